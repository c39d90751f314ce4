package de.garlevel.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows and edits the sender's name, phone and mail, which MultipartSender reads when it builds a
 * report.
 */
public class Tab2 extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.tab2);
	    String name = Database.getValue(this, "name");
	    String tel = Database.getValue(this, "tel");
	    String mail = Database.getValue(this, "mail");
	    
	    TextView t1 = (TextView) findViewById(R.id.editText1);
	    TextView t2 = (TextView) findViewById(R.id.editText2);
	    TextView t3 = (TextView) findViewById(R.id.editText3);
	    
	    t1.setText(name);
	    t2.setText(tel);
	    t3.setText(mail);
	}
	
	@Override
	protected void onPause(){
	    TextView t1 = (TextView) findViewById(R.id.editText1);
	    TextView t2 = (TextView) findViewById(R.id.editText2);
	    TextView t3 = (TextView) findViewById(R.id.editText3);

	    Database.setValue(this, "name", t1.getText().toString());
	    Database.setValue(this, "tel", t2.getText().toString());
	    Database.setValue(this, "mail", t3.getText().toString());
		super.onPause();
	}
}
