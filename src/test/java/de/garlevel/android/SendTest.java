package de.garlevel.android;

import static de.garlevel.android.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.TextView;

import de.garlevel.android.model.MeldungObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Sending, against the form server's stand-in (stubs/formserver.sh starts it). */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
	private static final byte[] PHOTO = "not really a picture \u0000\u00ff".getBytes(StandardCharsets.ISO_8859_1);
	private MeldeAppActivity main;
	private MeldungObj report;

	@Before
	public void readyToSend() throws Exception {
		main = main();
		Database.setValue(main, "name", "Erika Muster");
		Database.setValue(main, "tel", "05361 1234");
		Database.setValue(main, "mail", "erika@example.org");
		report = store(main, "Straßenschaden", "Schlagloch <tief>", "Porschestraße 1, Wolfsburg");
		Files.createDirectories(photo(main, report.id).getParentFile().toPath());
		Files.write(photo(main, report.id).toPath(), PHOTO);
		grantLocation(main);
		shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.42, 10.78));
	}

	/** Clicks "Senden" and waits for the toast that ends the send. */
	private static String send(Meldung meldung) throws InterruptedException {
		ShadowToast.reset();
		meldung.findViewById(R.id.button2).performClick();
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** The stand-in holds the form with photo; the report is closed with its id. */
	@Test
	public void sendStoresFormAndClosesReport() throws Exception {
		Meldung meldung = open(main, report.id).get();
		assertEquals("Übermittlung war erfolgreich", send(meldung));

		MeldungObj sent = Database.getMeldung(main, report.id);
		assertEquals("send", sent.status);
		Button button = meldung.findViewById(R.id.button2);
		assertEquals("Status: Gesendet, ID " + sent.formId, button.getText().toString());
		assertFalse(button.isEnabled());
		assertEquals(meldung.getString(R.string.app_versionName), Database.getValue(main, "id"));

		Path forms = Path.of("target/formserver/forms");
		String form = Files.readString(forms.resolve(sent.formId + ".xml"));
		for (String part : new String[] { "<Art>Straßenschaden</Art>", "<Beschreibung>Schlagloch &lt;tief&gt;</Beschreibung>",
				"<Adresse>Porschestraße 1, Wolfsburg</Adresse>", "<Name>Erika Muster</Name>",
				"<E_Mail>erika@example.org</E_Mail>", "<TelNr>05361 1234</TelNr>", "<GPS_X>10.78</GPS_X>",
				"<GPS_Y>52.42</GPS_Y>" }) {
			assertTrue(part, form.contains(part));
		}
		assertArrayEquals(PHOTO, Files.readAllBytes(forms.resolve(sent.formId + ".png")));
	}

	/** A non-numeric answer leaves the report open and shows the error. */
	@Test
	public void refusedFormShowsError() throws Exception {
		Database.setValue(main, "name", "");
		Meldung meldung = open(main, report.id).get();
		assertTrue(send(meldung).startsWith("Es ist ein Fehler aufgetreten: Error "));
		assertNull(Database.getMeldung(main, report.id).status);
		assertTrue(meldung.findViewById(R.id.button2).isEnabled());
	}

	/** Each refusal with its toast: offline, short address, no type, no photo, bad mail, no or far fix, no permission. */
	@Test
	public void refusals() throws Exception {
		Meldung meldung = open(main, report.id).get();
		TextView address = meldung.findViewById(R.id.tvAdress);
		Button type = meldung.findViewById(R.id.btnTypArt);
		ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("Meldung kann nicht gesendet werden. Besteht eine Datenverbindung?", send(meldung));
		shadowOf(cm).setActiveNetworkInfo(online);

		address.setText("Markt 1");
		assertEquals("Ihre Standort Adresse ist nicht korrekt.", send(meldung));
		address.setText("Porschestraße 1, Wolfsburg");

		type.setText(MeldungObj.DEFAULT_TITLE);
		assertEquals("Bitte wählen Sie einen Meldungstyp.", send(meldung));
		type.setText("Sonstiges");

		photo(main, report.id).delete();
		assertEquals("Bitte fügen Sie ein Bild hinzu.", send(meldung));
		Files.write(photo(main, report.id).toPath(), PHOTO);

		Database.setValue(main, "mail", "erika@");
		assertEquals("Bitte geben Sie eine gültige E-Mail Adresse an.", send(meldung));
		Database.setValue(main, "mail", "erika@example.org");

		String outside = "Sie befinden sich außerhalb des Stadtgebietes. Dieses App funktioniert nur im Bereich der Stadt Wolfsburg.";
		LocationManager lm = main.getSystemService(LocationManager.class);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.52, 13.40));
		assertEquals(outside, send(meldung));
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertEquals(outside, send(meldung));

		shadowOf(main.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		meldung.findViewById(R.id.button2).performClick();
		idle();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertNull(Database.getMeldung(main, report.id).status);
	}
}
