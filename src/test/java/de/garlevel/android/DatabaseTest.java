/*
 * Exercises the static Database helpers against the SQLite database of a Robolectric activity: the
 * name/value settings in tData and the report rows written by addItem and updateItem. Each test
 * first starts the main screen, so both tables exist before any helper is called.
 */
package de.garlevel.android;

import static de.garlevel.android.Screens.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.database.Cursor;

import de.garlevel.android.model.MeldungObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	/** setValue updates an existing name in place; a missing name or id reads as "" or null. */
	@Test
	public void settingsUpdateInPlaceAndMissingReads() {
		Activity a = main();
		Database.setValue(a, "mail", "a@example.org");
		Database.setValue(a, "mail", "b@example.org");
		// Counting rows with raw SQL shows that the second setValue replaced the "mail" row
		// instead of adding one, which getValue alone could not reveal.
		Cursor c = a.openOrCreateDatabase(Database.MY_DB_NAME, 0, null).rawQuery("SELECT value FROM tData WHERE name='mail'", null);
		assertEquals(1, c.getCount());
		assertEquals("b@example.org", Database.getValue(a, "mail"));
		assertEquals("", Database.getValue(a, "tel"));
		// No report was added in this fresh database, so id 99 has no row and getMeldung returns
		// null.
		assertNull(Database.getMeldung(a, 99));
	}

	/** updateItem stores every edited field, and getMeldung reads them all back. */
	@Test
	public void updateItemKeepsEveryField() {
		Activity a = main();
		MeldungObj m = Database.addItem(a, new MeldungObj(-1, MeldungObj.DEFAULT_TITLE));
		m.title = "defekte Ampel";
		m.text = "blinkt";
		m.address = "Berliner Ring 2";
		m.status = "send";
		m.formId = 17;
		Database.updateItem(a, m);
		MeldungObj back = Database.getMeldung(a, m.id);
		assertEquals("defekte Ampel", back.title);
		assertEquals("blinkt", back.text);
		assertEquals("Berliner Ring 2", back.address);
		assertEquals("send", back.status);
		assertEquals(17, back.formId);
	}
}
