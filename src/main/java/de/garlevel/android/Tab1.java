/*
 * Shows the stored reports in a list and opens the Meldung screen to create, view or edit one. The
 * list is rebuilt from Database.getItems in onCreate, in onResume and after each delete, so
 * changes made on the Meldung screen appear when the user returns. A long press offers edit, which
 * passes the report id as the "MeldungID" extra, and delete, which removes the database entry and
 * then the report's photo file.
 */
package de.garlevel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import de.garlevel.android.model.MeldungObj;

import java.io.File;
import java.util.List;

public class Tab1 extends Activity {
    /**
     * Context menu item ids; onContextItemSelected switches on them and passes any other id to the
     * superclass.
     */
    public static final int EDIT_ID = Menu.FIRST;
    public static final int DELETE_ID = Menu.FIRST + 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview);
        
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped row's object is cast to MeldungObj, so the adapter must hold only
				// MeldungObj items.
				Intent i = new Intent(Tab1.this, Meldung.class);
		        i.putExtra("MeldungID", ((MeldungObj)((ListView) findViewById(R.id.list)).getItemAtPosition(position)).id);
		        startActivity(i);
			}});
        
        Button btnNew = (Button) findViewById(R.id.btnNew);
		// if button is clicked, open a new report
		btnNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No MeldungID extra is added, which opens Meldung for a new report.
				Intent i = new Intent(Tab1.this, Meldung.class);
				startActivity(i);
			}
		});
		
		List<MeldungObj> mol = Database.getItems(this);
		lv.setAdapter(new ArrayAdapter<MeldungObj>(this,
				R.layout.list_item, mol.toArray(new MeldungObj[mol.size()])));

		registerForContextMenu(lv);
    }
    
    @Override
    public void onResume(){
        // Reloads on every return to this screen; a new adapter replaces the previous one instead
        // of updating it.
        List<MeldungObj> mol = Database.getItems(this);
        ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(new ArrayAdapter<MeldungObj>(this,
				R.layout.list_item, mol.toArray(new MeldungObj[mol.size()])));

    	super.onResume();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Bitte w\u00e4hlen");
        menu.add(0, EDIT_ID, 0, "bearbeiten");
        menu.add(0, DELETE_ID, 0, "entfernen");
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
    	// info.position is the long-pressed row, looked up in the list's current adapter.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	
    	ListView lv = (ListView) findViewById(R.id.list);

    	MeldungObj mo = (MeldungObj)lv.getItemAtPosition(info.position);
    	
        switch (item.getItemId()) {
        case EDIT_ID:
            Intent i = new Intent(this, Meldung.class);
            i.putExtra("MeldungID", mo.id);
            Log.v("", "Edit with id: "+info.id+" - "+mo.id);
            startActivity(i);
            return true;
        case DELETE_ID:
            // The database entry is removed and the list redrawn before the file is touched, so a
            // failed file delete is only logged and the entry stays removed.
            Database.removeItem(this, mo);
            List<MeldungObj> mol = Database.getItems(this);
    		lv.setAdapter(new ArrayAdapter<MeldungObj>(this,
    				R.layout.list_item, mol.toArray(new MeldungObj[mol.size()])));

    		try {
    			// The photo lives in the app's pictures directory, where the camera, Meldung and
    			// MultipartSender use it.
    			File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    			File file = new File(dir, Meldung.getFileName(mo));
    			// A report without a photo has no file, so nothing is deleted.
    			if (file.exists()) {
    				file.delete();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			Log.e("Tab1", e.getLocalizedMessage());
    		}
    		return true;
        }
        return super.onContextItemSelected(item);
    }
}
