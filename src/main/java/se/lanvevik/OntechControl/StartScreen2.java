/*
 * Decides at launch whether to show a start screen or go straight to the SMS activity. When the
 * screen is shown, it offers to open SMS with or without an update request. The login details and
 * the show flag come from the default shared preferences, while the last-update time comes from
 * OcSharedPreferences under "smstime". Every path finishes this activity after starting SMS, so it
 * does not stay on the back stack.
 */
package se.lanvevik.OntechControl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;

public class StartScreen2 extends Activity {
	private Intent intent;
	private SharedPreferences preferences;
	private OcSharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this call comes before
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);		

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String phonenumber =  preferences.getString("master1phonenumber", "");
		String password =  preferences.getString("master1password", "");
		// if disabled in options or no login details filled in go right to the SMS activity
		if(!preferences.getBoolean("showstartscreen", true) || "".equals(phonenumber) || "".equals(password)){
			intent = new Intent(getBaseContext(), SMS.class);
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.start_screen);
		TextView txtUpdated = (TextView) 	findViewById(R.id.txtUpdated);
		ImageView btnUpdate = (ImageView) 	findViewById(R.id.btnUpdate);
		ImageView btnNoUpdate = (ImageView) 	findViewById(R.id.btnNoUpdate);
		prefs = new OcSharedPreferences(this);
		long lastUpdate = prefs.getLong("smstime", 0);
		// A stored time of 0 means no update has been recorded, so the label is left blank.
		if (lastUpdate == 0)
			txtUpdated.setText("");
		else
			txtUpdated.setText(getString(R.string.last_update, DateFormat.getDateTimeInstance().format(lastUpdate)));
		
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), SMS.class);
				// The "doupdate" extra is the only difference from the intent the other button
				// sends.
				intent.putExtra("doupdate", true);
				startActivity(intent);
				finish();
			}
		});
		btnNoUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {						
				Intent intent = new Intent(getBaseContext(), SMS.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
