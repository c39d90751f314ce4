/*
 * Drives the location button of the report editor under Robolectric. The tests cover the
 * permission explanation and request, a GPS fix that is geocoded into the address field, and the
 * toasts for a missing network and for a timer that runs out without a fix. Shadows of the
 * geocoder, location, connectivity and permission services supply each answer the editor receives.
 */
package de.garlevel.android;

import static de.garlevel.android.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
	/**
	 * The editor under test, opened anew before each test on a freshly stored report.
	 */
	private Meldung meldung;

	@Before
	public void openReport() {
		MeldeAppActivity main = main();
		meldung = open(main, store(main, "Sonstiges", "", "").id).get();
	}

	/**
	 * A geocoder result with one address line holding the given text.
	 */
	private static Address address(String line) {
		Address a = new Address(Locale.GERMANY);
		a.setAddressLine(0, line);
		return a;
	}

	/** Without the permission, the explanation dialog's OK asks for it; the answer shows its toast. */
	@Test
	public void permissionExplainedRequestedAndAnswered() {
		meldung.findViewById(R.id.bntLocation).performClick();
		// idle runs the queued main-looper work, so the explanation dialog is showing before it is
		// fetched.
		idle();
		Dialog explanation = ShadowDialog.getLatestDialog();
		((AlertDialog) explanation).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The shadow records the last requestPermissions call; its request code is handed back to
		// the result callback below.
		ShadowActivity.PermissionsRequest request = shadowOf(meldung).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, request.requestedPermissions);

		meldung.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("Permission Granted!", ShadowToast.getTextOfLatestToast());
		// An empty result array, as when the request is interrupted, also gives the denied toast.
		meldung.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
		assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());
	}

	/** The next fix is turned into an address (first lines of two results) in the address field. */
	@Test
	public void fixFillsAddressField() {
		grantLocation(meldung);
		// The editor's private geocoder is read by reflection so its shadow can be told what the
		// next lookup returns.
		Geocoder geocoder = ReflectionHelpers.getField(meldung, "geocoder");
		shadowOf(geocoder).setFromLocation(Arrays.asList(address("Porschestraße 1"), address("Rathaus")));
		meldung.findViewById(R.id.bntLocation).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		LocationManager lm = meldung.getSystemService(LocationManager.class);
		// The simulated fix reaches the registered listener. After idle, both lines are in the
		// field, each ending in a newline, the progress dialog is closed and no listener is left
		// registered.
		shadowOf(lm).simulateLocation(fix(52.42, 10.78));
		idle();
		assertEquals("Porschestraße 1\nRathaus\n", ((TextView) meldung.findViewById(R.id.tvAdress)).getText().toString());
		assertFalse(progress.isShowing());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/** Refusals of the GPS address: offline, and no fix when the timer ends. */
	@Test
	public void offlineAndNoFixShowToasts() {
		ConnectivityManager cm = meldung.getSystemService(ConnectivityManager.class);
		// The active network is saved so it can be restored after the offline case.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		meldung.findViewById(R.id.bntLocation).performClick();
		assertEquals("Adresse kann nicht empfangen werden. Besteht eine Datenverbindung?", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(online);
		grantLocation(meldung);
		meldung.findViewById(R.id.bntLocation).performClick();
		// Moving the main clock ten seconds ahead with no fix lets the editor's timer run out.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("GPS konnte nicht initialisiert werden. Ist GPS aktivert ?", ShadowToast.getTextOfLatestToast());
	}
}
