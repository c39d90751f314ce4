/*
 * Helpers through which the tests act on the app under Robolectric. They start the main screen,
 * switch tabs, pick context-menu entries and open the report editor by intent or id. They also
 * store reports, locate a report's photo, build location fixes and grant the location permission.
 */
package de.garlevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import de.garlevel.android.model.MeldungObj;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** What a user does on the screens, shared by the tests. */
class Screens {
	static void idle() {
		// Runs every task already due on the main looper, such as posted dialogs and lifecycle
		// calls, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen, which creates the tables. */
	static MeldeAppActivity main() {
		// visible() attaches the window, so views are laid out and can be clicked and drawn.
		return Robolectric.buildActivity(MeldeAppActivity.class).setup().visible().get();
	}

	static Activity showTab(MeldeAppActivity main, int index) {
		// Switching tabs starts or resumes that tab's activity and pauses the previous one; idle
		// lets those calls run before the current activity is returned.
		main.getTabHost().setCurrentTab(index);
		idle();
		return main.getCurrentActivity();
	}

	/** Picks the entry with this title from the context menu that shows. */
	static void choose(String title) {
		idle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(title)) {
				// A null view is passed; the position and the id are both i.
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Opens the editor as the app starts it with this intent. */
	static ActivityController<Meldung> open(Intent intent) {
		return Robolectric.buildActivity(Meldung.class, intent).setup();
	}

	static ActivityController<Meldung> open(Activity context, int id) {
		// MeldungID is the extra the editor reads to load a stored report; without it the editor
		// makes a new one.
		return open(new Intent(context, Meldung.class).putExtra("MeldungID", id));
	}

	static MeldungObj store(Activity context, String title, String text, String address) {
		// Id -1 marks a record not yet stored; the returned object carries the id used by the
		// update.
		MeldungObj m = Database.addItem(context, new MeldungObj(-1, title));
		m.text = text;
		m.address = address;
		return Database.updateItem(context, m);
	}

	static File photo(Activity context, int id) {
		// Photos live in the app's external Pictures directory as "Meldung" plus the id plus
		// ".png", for example Meldung3.png.
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Meldung" + id + ".png");
	}

	static Location fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static void grantLocation(Activity activity) {
		// Granted on the application, where the activities' permission checks look.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}
}
