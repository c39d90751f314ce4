/*
 * Covers the report editor Meldung. A type is chosen from a context menu. Description and address
 * are saved on pause. A new report survives recreation as a single row. A sent report has its
 * controls disabled, hidden or inert. The tests pause or destroy the controller before reading
 * rows back, because the editor stores its edits on pause.
 */
package de.garlevel.android;

import static de.garlevel.android.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.garlevel.android.model.MeldungObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeldungTest {
	private MeldeAppActivity main;

	@Before
	public void start() {
		main = main();
	}

	/** The type button's context menu sets the type, stored when the editor pauses. */
	@Test
	public void typeMenuSetsType() {
		MeldungObj m = store(main, "Bitte wählen", "", "");
		ActivityController<Meldung> c = open(main, m.id);
		Button type = c.get().findViewById(R.id.btnTypArt);
		// The click opens the type context menu; choose picks the entry by its text.
		type.performClick();
		choose("defekte Laterne");
		assertEquals("defekte Laterne", type.getText().toString());
		// Pausing the controller writes the chosen title to the stored row.
		c.pause();
		assertEquals("defekte Laterne", Database.getMeldung(main, m.id).title);
	}

	/** Description and address are stored when the editor pauses and shown on reopening. */
	@Test
	public void descriptionAndAddressStoredOnPause() {
		MeldungObj m = store(main, "Sonstiges", "", "");
		ActivityController<Meldung> c = open(main, m.id);
		((TextView) c.get().findViewById(R.id.tvDescEdit)).setText("Schlagloch");
		((TextView) c.get().findViewById(R.id.tvAdress)).setText("Porschestraße 1");
		// Destroying the first editor means the reopened one can take its values only from the
		// stored row.
		c.pause().stop().destroy();

		Meldung again = open(main, m.id).get();
		assertEquals("Schlagloch", ((TextView) again.findViewById(R.id.tvDescEdit)).getText().toString());
		assertEquals("Porschestraße 1", ((TextView) again.findViewById(R.id.tvAdress)).getText().toString());
	}

	/** A new report recreated, as on rotation, keeps its record and what was typed. */
	@Test
	public void newReportKeepsItsRecordWhenRecreated() {
		// An intent without a MeldungID extra starts the editor on a new report.
		ActivityController<Meldung> c = open(new Intent(main, Meldung.class));
		((TextView) c.get().findViewById(R.id.tvDescEdit)).setText("Schlagloch");
		// recreate saves state, destroys the activity and builds a new one, as on rotation;
		// exactly one row afterwards means the new instance added no second report.
		c.recreate();
		assertEquals(1, Database.getItems(main).size());
		assertEquals("Schlagloch", ((TextView) c.get().findViewById(R.id.tvDescEdit)).getText().toString());
	}

	/** A sent report opens closed and ignores its controls. */
	@Test
	public void sentReportIsClosed() {
		MeldungObj m = store(main, "Vandalismus", "Graffiti", "Porschestraße 1");
		m.status = "send";
		m.formId = 4711;
		Database.updateItem(main, m);
		Meldung meldung = open(main, m.id).get();

		Button send = meldung.findViewById(R.id.button2);
		assertEquals("Status: Gesendet, ID 4711", send.getText().toString());
		assertFalse(send.isEnabled());
		assertFalse(meldung.findViewById(R.id.btnTypArt).isEnabled());
		assertEquals(View.GONE, meldung.findViewById(R.id.bntLocation).getVisibility());
		assertEquals(View.GONE, meldung.findViewById(R.id.tvDescEdit).getVisibility());
		TextView desc = meldung.findViewById(R.id.tvDesc);
		assertEquals(View.VISIBLE, desc.getVisibility());
		assertEquals("Graffiti", desc.getText().toString());

		// callOnClick calls the listener directly, even on a disabled or gone view, so these lines
		// check that the listeners themselves do nothing for a sent report.
		meldung.findViewById(R.id.imageView1).performClick();
		send.callOnClick();
		meldung.findViewById(R.id.bntLocation).callOnClick();
		meldung.findViewById(R.id.btnTypArt).callOnClick();
		idle();
		// No started activity, toast or dialog after idle means none of the clicks reached the
		// camera, the send, the location lookup or the type menu.
		assertNull(shadowOf(meldung).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
