package de.garlevel.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Info tab: what the app is for and its version.
 */
public class Tab3 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		tv.setPadding(16, 16, 16, 16);
		tv.setText(getString(R.string.info) + "\n\nVersion " + getString(R.string.app_versionName));
		setContentView(tv);
	}
}
