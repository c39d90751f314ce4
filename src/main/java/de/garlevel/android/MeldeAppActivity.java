package de.garlevel.android;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TabHost;

/**
 * Main screen: a tab host with three tabs, each showing its own activity.
 */
public class MeldeAppActivity extends TabActivity
{
    /** Called when the activity is first created. 
     * Creates the tabHost with icons and labels
     * 
     * 
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // geht in den Fullscreen Modus
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The tables are created before any tab is added, so they already exist when the tab
        // activities start.
        Database.onCreateDBAndDBTables(this);
     
        
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, Tab1.class);
   
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("meldungen").setIndicator("Meldungen",
                          res.getDrawable(R.drawable.ic_tab_meldungen))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, Tab2.class);
        // The tag "einstellungen" identifies the tab in code, and the label "Einstellung" is the
        // text the user sees.
        spec = tabHost.newTabSpec("einstellungen").setIndicator("Einstellung",
                          res.getDrawable(R.drawable.ic_tab_einstellungen))
                      .setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, Tab3.class);
        spec = tabHost.newTabSpec("info").setIndicator("Info",
                          res.getDrawable(R.drawable.ic_tab_info))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Index 2 is the third tab added, "info", so the app opens on Info rather than Meldungen.
        tabHost.setCurrentTab(2);
    }
}
