/*
 * Launch activity that opens Banner straight away and finishes itself, so it never stays in the
 * back stack.
 */
package se.lanvevik.OntechControl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

public class StartScreen extends Activity {
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must run before any content view is set, or the window throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);              
        this.intent = new Intent(getBaseContext(), Banner.class);
        startActivity(intent);
        finish();
    }

	private SharedPreferences preferences;	
	private Intent intent;
	private OcSharedPreferences prefs;
}
