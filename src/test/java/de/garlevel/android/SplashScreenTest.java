/*
 * Checks that a touch ends the splash screen early, that it then starts the main tabbed activity,
 * and that it finishes itself.
 */
package de.garlevel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	/** A touch ends the splash at once, which then opens the main screen. */
	@Test
	public void touchEndsSplashAndOpensMainScreen() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Intent next = null;
		// Sleeping without idling waits for a start that does not come from the main looper. The
		// loop gives up after 20 tries of 100 ms, two seconds; if nothing was started, next stays
		// null and the following line fails with a NullPointerException.
		for (int i = 0; i < 20 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MeldeAppActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
