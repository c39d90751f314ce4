/*
 * Edits the reporter's name, phone number and mail address, stored in Database under "name", "tel"
 * and "mail". The fields are filled once in onCreate and written back on every onPause, even when
 * unchanged, so MultipartSender reads whatever the fields held when this tab was last left.
 */
package de.garlevel.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Tab2 extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tab2);
	    String name = Database.getValue(this, "name");
	    String tel = Database.getValue(this, "tel");
	    String mail = Database.getValue(this, "mail");
	    
	    TextView tvName = (TextView) findViewById(R.id.editText1);
	    TextView tvTel = (TextView) findViewById(R.id.editText2);
	    TextView tvMail = (TextView) findViewById(R.id.editText3);
	    
	    tvName.setText(name);
	    tvTel.setText(tel);
	    tvMail.setText(mail);
	}
	
	@Override
	protected void onPause(){
	    TextView tvName = (TextView) findViewById(R.id.editText1);
	    TextView tvTel = (TextView) findViewById(R.id.editText2);
	    TextView tvMail = (TextView) findViewById(R.id.editText3);

	    Database.setValue(this, "name", tvName.getText().toString());
	    Database.setValue(this, "tel", tvTel.getText().toString());
	    Database.setValue(this, "mail", tvMail.getText().toString());
		super.onPause();
	}
}
