/*
 * Takes the launcher activity from the manifest instead of naming it, and builds whatever activity
 * the splash asks for from that very intent. The printed labels and the screenshot reflect the
 * screen after setup. The qualifiers fix a phone-sized window, so the screenshot always has the
 * same dimensions.
 */
package de.garlevel.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on its host, Robolectric (run by the README's start command, not by the tests):
 * starts the launcher activity, ends the splash with a touch, starts the activity it asked for,
 * prints the tabs and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("de.garlevel.android");
		// The first activity matching MAIN and LAUNCHER in this package is used; an empty result
		// throws IndexOutOfBoundsException.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> splashClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity splash = Robolectric.buildActivity(splashClass).setup().get();
		splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent next;
		// This loop has no limit, so it waits as long as the splash takes to start its successor.
		while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
			Thread.sleep(50);
		}
		Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		// The intent the splash sent is passed on, so the next activity gets the same extras.
		Activity main = Robolectric.buildActivity(nextClass, next).setup().visible().get();

		TabHost tabHost = main.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			TextView title = tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			System.out.println("Tab: " + title.getText() + (i == tabHost.getCurrentTab() ? " (current)" : ""));
		}

		View root = main.getWindow().getDecorView();
		// The decor view has been laid out by visible(), so its width and height are those of the
		// configured screen.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The relative path resolves against the working directory; without a target directory,
		// FileOutputStream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
