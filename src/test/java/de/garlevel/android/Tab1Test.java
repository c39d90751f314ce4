/*
 * Tests the report list tab. It lists stored reports by title and reloads when shown again. It
 * starts the editor for a new report or for a clicked one, and removes a report with its photo
 * through the context menu. The editor is reached by building it from the intent the tab recorded
 * as started.
 */
package de.garlevel.android;

import static de.garlevel.android.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.garlevel.android.model.MeldungObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Tab1Test {
	private MeldeAppActivity main;

	@Before
	public void start() {
		main = main();
	}

	private Tab1 showList() {
		return (Tab1) showTab(main, 0);
	}

	private static ListView list(Tab1 tab1) {
		ListView lv = tab1.findViewById(R.id.list);
		// A ListView creates its rows only on layout, so measuring and laying it out over 480x800
		// makes getChildAt and row clicks work.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		return lv;
	}

	private Meldung openFrom(Tab1 tab1) {
		// Robolectric records the tab's startActivity without running it, so the recorded intent
		// is used to build the editor as the app would start it.
		Intent intent = shadowOf(tab1).getNextStartedActivity();
		return open(intent).get();
	}

	/** The stored reports are listed, and the list is reloaded on return. */
	@Test
	public void listsStoredReportsAndReloadsOnResume() {
		// Rows come out in insertion order, and a report titled "Bitte wählen" is listed as "Neue
		// Meldung".
		store(main, "Bitte wählen", "", "");
		store(main, "Vandalismus", "Graffiti", "Porschestraße 1");
		ListView lv = list(showList());
		assertEquals(2, lv.getCount());
		assertEquals("Neue Meldung", lv.getItemAtPosition(0).toString());
		assertEquals("Vandalismus", lv.getItemAtPosition(1).toString());

		store(main, "Sonstiges", "", "");
		// Leaving for Info and coming back resumes the list tab, which now counts the third
		// report.
		showTab(main, 2);
		assertEquals(3, list(showList()).getCount());
	}

	/** "btnNew" opens the editor on a new stored report with the placeholder image. */
	@Test
	public void newButtonOpensNewReport() throws Exception {
		// The first report in the empty table gets id 1, so a file planted at that photo path
		// checks that creating a report deletes an older photo with its id.
		File leftOver = photo(main, 1);
		leftOver.getParentFile().mkdirs();
		leftOver.createNewFile();
		Tab1 tab1 = showList();
		((Button) tab1.findViewById(R.id.btnNew)).performClick();
		Meldung meldung = openFrom(tab1);

		assertEquals("Bitte wählen", ((Button) meldung.findViewById(R.id.btnTypArt)).getText().toString());
		assertEquals(1, Database.getItems(main).size());
		assertFalse(leftOver.exists());
		// The shadow records which resource the drawable came from, here the placeholder image.
		assertEquals(R.drawable.ig_dummy,
				shadowOf(((ImageView) meldung.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
	}

	/** A click on an item, or its context menu entry "bearbeiten", opens that report. */
	@Test
	public void itemClickAndEditOpenReport() {
		store(main, "Sonstiges", "", "");
		MeldungObj stored = store(main, "defekte Ampel", "blinkt nicht", "Berliner Ring 2");
		Tab1 tab1 = showList();
		ListView lv = list(tab1);

		// Position 1 is the second stored report; position and id 1 are passed to the click
		// listener.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Meldung meldung = openFrom(tab1);
		assertEquals(stored.id, meldung.getIntent().getIntExtra("MeldungID", -1));
		assertEquals("defekte Ampel", ((Button) meldung.findViewById(R.id.btnTypArt)).getText().toString());
		assertEquals("blinkt nicht", ((TextView) meldung.findViewById(R.id.tvDescEdit)).getText().toString());
		assertEquals("Berliner Ring 2", ((TextView) meldung.findViewById(R.id.tvAdress)).getText().toString());

		// The same row's "bearbeiten" entry must start the editor for that report too.
		lv.getChildAt(1).showContextMenu();
		choose("bearbeiten");
		assertEquals(stored.id, shadowOf(tab1).getNextStartedActivity().getIntExtra("MeldungID", -1));
	}

	/** "entfernen" removes the row and its photo and rebuilds the list. */
	@Test
	public void removeDeletesRowAndPhoto() throws Exception {
		MeldungObj gone = store(main, "Vandalismus", "", "");
		store(main, "Sonstiges", "", "");
		File file = photo(main, gone.id);
		file.getParentFile().mkdirs();
		file.createNewFile();
		Tab1 tab1 = showList();

		// Row 0 is the first stored report, the one to be removed; afterwards only "Sonstiges"
		// should remain.
		list(tab1).getChildAt(0).showContextMenu();
		choose("entfernen");
		assertNull(Database.getMeldung(main, gone.id));
		// list is called again so the rebuilt list gets its rows laid out before it is read.
		ListView lv = list(tab1);
		assertEquals(1, lv.getCount());
		assertEquals("Sonstiges", lv.getItemAtPosition(0).toString());
		assertFalse(file.exists());
	}
}
