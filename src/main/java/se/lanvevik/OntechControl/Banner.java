/*
 * Shows a full-screen banner before the start screen, or forwards straight to StartScreen2 when
 * the "showbannerscreen" preference is false. The close image opens StartScreen2, and the
 * read-more image opens a web page through an ACTION_VIEW intent. Each path calls finish, so Back
 * never returns to the banner.
 */
package se.lanvevik.OntechControl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class Banner extends Activity {
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
	    // The default of true makes the banner appear until the preference is set to false.
	    if(preferences.getBoolean("showbannerscreen", true) == false) {
	    	Intent i = new Intent(getBaseContext(), StartScreen2.class);
			startActivity(i);
			finish();
			return;
	    }
	    // Window features must be requested before setContentView, otherwise Android throws.
	    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_banner);
		
		ImageView btnClose = (ImageView) findViewById(R.id.imageViewClose);
		ImageView btnMore = (ImageView) findViewById(R.id.imageViewReadMore);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getBaseContext(), StartScreen2.class);
				startActivity(i);
				finish();
			}
		});
		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/product/"));
				startActivity(browserIntent);
				finish();

			}
		});
	}

}
