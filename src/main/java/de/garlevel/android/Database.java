/*
 * Static helpers keep the app's data in one private SQLite database: a name/value settings table
 * tData and a reports table tItems whose rows become MeldungObj instances. onCreateDBAndDBTables
 * has to run before the other methods, because it is what creates both tables. Each method that
 * reads or writes data opens the database itself through the Activity it is given. setValue
 * depends on checkSetValueExists to find an existing row's rowid. The settings methods catch and
 * log exceptions and fall back to -1 or an empty string, while the item methods let exceptions
 * propagate.
 */
package de.garlevel.android;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.garlevel.android.model.MeldungObj;

import java.util.ArrayList;
import java.util.List;

public class Database extends Activity {
	/**
	 * Database name passed to openOrCreateDatabase by every method that touches data.
	 */
	static final String MY_DB_NAME = "config";
	static final String MY_DB_TABLE = "tableConfig";

	// Create a table in DB if not exists
	public static void onCreateDBAndDBTables(Activity context) {
		SQLiteDatabase db;
		// Create or open the database
		db = context.openOrCreateDatabase(MY_DB_NAME, context.MODE_PRIVATE,
				null);
		// Only tData's presence is checked, so both tables are created together on first run and
		// neither is touched afterwards.
		String q = "SELECT name FROM sqlite_master WHERE type='table' AND name='tData'";
		Cursor c1 = db.rawQuery(q, null);
		if (!c1.moveToNext()) {
			// Create a Table in the Database.
			db
					.execSQL("CREATE TABLE \"tData\" (\"name\" TEXT PRIMARY KEY  NOT NULL , \"value\" TEXT, \"id\" TEXT)");

			// Rows are addressed by SQLite's implicit rowid; time defaults to the insert moment,
			// fSendStatus to false and fItemId to -1.
			db
					.execSQL("CREATE TABLE \"tItems\" (\"formId\" VARCHAR, \"name\" VARCHAR,\"time\" TIMESTAMP DEFAULT (CURRENT_TIMESTAMP) , "
							+ "\"fLongText\" TEXT DEFAULT  \"\", \"fAddress\" TEXT DEFAULT \"\", \"fPosition\" TEXT DEFAULT \"\", \"fSendStatus\" BOOL DEFAULT false, \"fItemId\" INTEGER DEFAULT -1)");
		}
		c1.close();
		db.close();
	}

	// check if value exists return id of name if exists
	public static int checkSetValueExists(Activity context, String name) {
		// Select All Query
		try {

			SQLiteDatabase db;
			String selectQuery = "SELECT rowid,name,value from tData";

			db = context.openOrCreateDatabase(MY_DB_NAME, context.MODE_PRIVATE,
					null);
			Cursor cursor = db.rawQuery(selectQuery, null);
	
			
			int index_name = cursor.getColumnIndex("name");
			int index_id = cursor.getColumnIndex("rowid");
			int index_value = cursor.getColumnIndex("value");
			if (cursor != null) {
				// Scans and logs every settings row and returns the rowid of the first exact name
				// match, e.g. 3 when "server" is stored in rowid 3.
				while (cursor.moveToNext()) {
					int id = cursor.getInt(index_id);
					String cname = cursor.getString(index_name);
					Log.i("Meldung", id+" value of "+cname+" is "+cursor.getString(index_value));
					if (name.equals(cname)) {
						cursor.close();
						return id;
					}
				}
				cursor.close();
			}			
		}
		catch (Exception e) {
			Log.e("Meldung", "Database error in checkSetValueExists name:"+name, e);
		}

		// Reached when nothing matched or an exception was logged, so callers treat -1 as "not
		// stored".
		return -1;
	}

	public static void setValue(Activity context, String name, String value)  {

		try {
			// Existing names are updated in place by rowid and new names are inserted, so each
			// name keeps a single row, which the primary key also enforces.
			int id = checkSetValueExists(context, name);
			SQLiteDatabase db = context.openOrCreateDatabase(MY_DB_NAME,
					context.MODE_PRIVATE, null);

			if (id != -1) {
				ContentValues cv = new ContentValues();
				cv.put("value", value);
				db.update("tData", cv, "rowid=" + id, null);
			} else {
				db
						.execSQL("INSERT INTO tData (name,value) VALUES (?,?)",
								new Object[] { name, value });

			}
			
		}
		catch (Exception e) {
			Log.e("Meldung", "Database error in setvalue name:"+name+" value:"+value, e);
		}
	}

	/**
	 *    get value, or an empty string if none is stored
	 */
	
	public static String getValue(Activity context, String name)
			{
		try {
		SQLiteDatabase db = context.openOrCreateDatabase(MY_DB_NAME,
				context.MODE_PRIVATE, null);
		// The name is bound as a parameter, and because it is tData's primary key at most one row
		// comes back.
		Cursor cursor = db.rawQuery(
				"SELECT rowid,name,value from tData where name=?", new String[] { name });
		// Only One Row is returned.

		int index_value = cursor.getColumnIndex("value");
		if (cursor.moveToNext()) {
			String value = cursor.getString(index_value);
			cursor.close();
			Log.i("Meldung", "Value "+name+" is "+value );
			return value;
		}
		cursor.close();
		}
		catch (Exception e) {
			Log.e("Meldung", "Database error in getValue name:"+name, e);
		}
		return "";
	}

	/**
	 * Stores only the title, with time set by datetime() (UTC), and then reads rows newest-first
	 * so the first rowid becomes obj.id. For example, after rows 1 to 4 the insert gets 5 and
	 * obj.id is 5. The other fields are persisted only by a later updateItem.
	 */
	public static MeldungObj addItem(Activity context, MeldungObj obj) {
		SQLiteDatabase db = context.openOrCreateDatabase(MY_DB_NAME,
				context.MODE_PRIVATE, null);
		db.execSQL("INSERT INTO tItems (name,  time) VALUES (?, datetime());",
				new Object[] { obj.title });
		Cursor cursor = db
				.rawQuery(
						"SELECT rowid,name,time,fSendStatus,fAddress,fLongText from tItems ORDER by rowid DESC",
						null);
		int index_id = cursor.getColumnIndex("rowid");
		if (cursor.moveToNext()) {
			obj.id = cursor.getInt(index_id);
		}
		cursor.close();
		return obj;
	}

	/**
	 * Builds one MeldungObj per tItems row in query order; fSendStatus is read as a string and
	 * formId as an int.
	 */
	public static List<MeldungObj> getItems(Activity context) {

		List<MeldungObj> list = new ArrayList<MeldungObj>();
		SQLiteDatabase db = context.openOrCreateDatabase(MY_DB_NAME,
				context.MODE_PRIVATE, null);
		Cursor cursor = db
				.rawQuery(
						"SELECT rowid,name,formId,time,fSendStatus,fAddress,fLongText from tItems",
						null);
		int index_name = cursor.getColumnIndex("name");
		int index_formId = cursor.getColumnIndex("formId");
		int index_id = cursor.getColumnIndex("rowid");
		int index_status = cursor.getColumnIndex("fSendStatus");
		int index_address = cursor.getColumnIndex("fAddress");
		int index_long = cursor.getColumnIndex("fLongText");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(index_id);
				MeldungObj obj = new MeldungObj(id, cursor
						.getString(index_name).toString());
				obj.text = cursor.getString(index_long);
				obj.status = cursor.getString(index_status);
				obj.address = cursor.getString(index_address);
				obj.formId = cursor.getInt(index_formId);
				list.add(obj);
			}
			cursor.close();
		}
		db.close();
		return list;
	}

	public static void removeItem(Activity context, MeldungObj meldung) {

		SQLiteDatabase db = context.openOrCreateDatabase(MY_DB_NAME,
				context.MODE_PRIVATE, null);
		db.execSQL("DELETE from tItems where rowid=" + meldung.id);
	}

	/**
	 * Returns null when no row has that rowid.
	 */
	public static MeldungObj getMeldung(Activity context, int meldungsId) {
		
		MeldungObj obj = null;
		SQLiteDatabase db = context.openOrCreateDatabase(MY_DB_NAME,
				context.MODE_PRIVATE, null);
		Cursor cursor = db
				.rawQuery(
						"SELECT rowid,formId,name,time,fSendStatus,fAddress,fLongText from tItems where rowid="
								+ meldungsId, null);
		int index_name = cursor.getColumnIndex("name");
		int index_id = cursor.getColumnIndex("rowid");
		int index_formId = cursor.getColumnIndex("formId");
		int index_status = cursor.getColumnIndex("fSendStatus");
		int index_address = cursor.getColumnIndex("fAddress");
		int index_long = cursor.getColumnIndex("fLongText");
		if (cursor != null) {
			if (cursor.moveToNext()) {
				int id = cursor.getInt(index_id);
				obj = new MeldungObj(id, cursor.getString(index_name)
						.toString());
				obj.text = cursor.getString(index_long);
				obj.status = cursor.getString(index_status);
				obj.address = cursor.getString(index_address);
				obj.formId = cursor.getInt(index_formId);

			}
			cursor.close();
		}
		return obj;
	}

	/**
	 * Doubles each single and double quote, so it's becomes it''s and a"b becomes a""b, and copies
	 * every other character unchanged.
	 */
	public static String sqlQuote(String value) {
		StringBuffer sb = new StringBuffer();

		for (int j = 0; j < value.length(); j++) {
			sb.append(value.charAt(j));
			if (value.charAt(j) == '\'') {
				sb.append('\'');
			}
			if (value.charAt(j) == '"') {
				sb.append('"');
			}
		}
		return sb.toString();
	}

	/**
	 * Writes every editable field back to the row with obj.id; time is left unchanged, and the
	 * same object is returned.
	 */
	public static MeldungObj updateItem(Activity context, MeldungObj obj) {

		SQLiteDatabase db = context.openOrCreateDatabase(MY_DB_NAME,
				context.MODE_PRIVATE, null);
		ContentValues cv = new ContentValues();
		cv.put("formId", obj.formId);
		cv.put("name", obj.title);
		cv.put("fSendStatus", obj.status);
		cv.put("fAddress", obj.address);
		cv.put("fLongText", obj.text);
		db.update("tItems", cv, "rowid=" + obj.id, null);
		return obj;
	}

}
