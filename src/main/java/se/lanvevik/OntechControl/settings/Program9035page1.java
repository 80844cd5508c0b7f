/*
 * Builds the second settings page: one header followed by nine SMS rows, added in order to the
 * program9035 layout. An apply button at the bottom sends page 1 through
 * Setting.generateAndSendSettingsSMS.
 */
package se.lanvevik.OntechControl.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.lanvevik.OntechControl.R;
import se.lanvevik.OntechControl.settings.Setting.setting;

public class Program9035page1 extends Activity {
	private ArrayList<Setting> settings = new ArrayList<Setting>();
	private Context context;
	private String[] headers;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        
        setContentView(R.layout.program_unit9035);
        
        // Element 0 of this array is the tab title used by Program9035tabs, so the section header
        // here comes from index 1.
        headers = getResources().getStringArray(R.array.settings9035_headers_page1);
        LinearLayout parent = (LinearLayout)findViewById(R.id.program9035);
		Program9035tabs.add_header_row(this, parent, headers[1]);
		// All nine rows use the same option array and are told apart only by their setting
		// constant, SMS0 through SMS8.
		settings.add(new Setting(this, parent, setting.SMS0, R.array.settings9035_sms));
		settings.add(new Setting(this, parent, setting.SMS1, R.array.settings9035_sms));
		settings.add(new Setting(this, parent, setting.SMS2, R.array.settings9035_sms));
		settings.add(new Setting(this, parent, setting.SMS3, R.array.settings9035_sms));
		settings.add(new Setting(this, parent, setting.SMS4, R.array.settings9035_sms));
		settings.add(new Setting(this, parent, setting.SMS5, R.array.settings9035_sms));
		settings.add(new Setting(this, parent, setting.SMS6, R.array.settings9035_sms));
		settings.add(new Setting(this, parent, setting.SMS7, R.array.settings9035_sms));
		settings.add(new Setting(this, parent, setting.SMS8, R.array.settings9035_sms));

		ImageView buttonView = new ImageView(this);
		buttonView.setBackgroundResource(R.drawable.sendbutton__apply);
		LinearLayout.LayoutParams mParamsButton = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Setting.convertPx(56, this)) ;
		mParamsButton.gravity = Gravity.CENTER_HORIZONTAL;
		buttonView.setLayoutParams(mParamsButton);
		buttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Page index 1 selects which page's settings go into the SMS.
				Setting.generateAndSendSettingsSMS(context, 1);
			}
		});
		parent.addView(buttonView);
    }        
}
