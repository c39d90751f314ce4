/*
 * Checks the tabbed main screen. It has three labelled tabs with Info selected at start, and it
 * creates both database tables. The Info tab shows the version line. The settings tab fills its
 * fields from the stored values and writes edits back when another tab is selected.
 */
package de.garlevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldeAppActivityTest {
	private MeldeAppActivity main;

	@Before
	public void start() {
		main = Screens.main();
	}

	/** Three tabs, "Info" current, both tables created. */
	@Test
	public void showsThreeTabsOnInfoWithTables() {
		TabWidget tabs = main.getTabWidget();
		assertEquals(3, tabs.getTabCount());
		String[] labels = { "Meldungen", "Einstellung", "Info" };
		for (int i = 0; i < 3; i++) {
			// Each tab indicator holds its label in the standard android.R.id.title view.
			TextView title = tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(labels[i], title.getText().toString());
		}
		assertEquals("info", main.getTabHost().getCurrentTabTag());
		// sqlite_master lists the tables of the database file, so a count of 2 means both tData
		// and tItems exist.
		Cursor c = main.openOrCreateDatabase(Database.MY_DB_NAME, 0, null).rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name IN ('tData','tItems')", null);
		assertEquals(2, c.getCount());
	}

	/** The Info tab shows what the app is for and its version. */
	@Test
	public void infoTabShowsVersion() {
		Activity info = main.getCurrentActivity();
		assertTrue(info instanceof Tab3);
		// Tab3 sets a bare TextView as its content view, so that view is the first child of the
		// content frame.
		ViewGroup content = info.findViewById(android.R.id.content);
		String text = ((TextView) content.getChildAt(0)).getText().toString();
		assertTrue(text.contains("Version " + info.getString(R.string.app_versionName)));
	}

	/** Settings shows the stored values; what is typed is stored when the tab pauses. */
	@Test
	public void settingsShowStoredValuesAndStoreTyped() {
		Database.setValue(main, "name", "Erika Muster");
		Database.setValue(main, "tel", "05361 1234");
		Database.setValue(main, "mail", "erika@example.org");
		// The values are stored before the tab is first shown, so its fields can display them.
		Activity tab2 = Screens.showTab(main, 1);
		TextView name = tab2.findViewById(R.id.editText1);
		assertEquals("Erika Muster", name.getText().toString());
		assertEquals("05361 1234", ((TextView) tab2.findViewById(R.id.editText2)).getText().toString());
		assertEquals("erika@example.org", ((TextView) tab2.findViewById(R.id.editText3)).getText().toString());

		name.setText("Max Muster");
		// Selecting tab 2 pauses the settings tab, which stores the typed name; the unchanged mail
		// shows that the other fields are written back as they were.
		Screens.showTab(main, 2);
		assertEquals("Max Muster", Database.getValue(main, "name"));
		assertEquals("erika@example.org", Database.getValue(main, "mail"));
	}
}
