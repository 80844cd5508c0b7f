/*
 * Builds the first settings page as a vertical list inside the program9035 layout. Each section is
 * a header row from Program9035tabs.add_header_row followed by Setting rows, and the rows appear
 * in the order they are created. Some sections are shown or hidden by the stored unit type, by
 * Customer.isLKSystems() and by SMS.ReleaseVersion. An apply button at the bottom calls
 * Setting.generateAndSendSettingsSMS with page index 0.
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

import se.lanvevik.OntechControl.Customer;
import se.lanvevik.OntechControl.OcSharedPreferences;
import se.lanvevik.OntechControl.R;
import se.lanvevik.OntechControl.SMS;
import se.lanvevik.OntechControl.settings.Setting.setting;

public class Program9035page0 extends Activity {
	private ArrayList<Setting> settings = new ArrayList<Setting>();
	private Context context;
	private String[] headers;
	private OcSharedPreferences prefs;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.program_unit9035);

        prefs = new OcSharedPreferences(this);        
        // Element 0 is the tab title that Program9035tabs reads. This page takes its section
        // headers from index 1 onward, and uses index 10 for the air heat pump section.
        headers = getResources().getStringArray(R.array.settings9035_headers_page0);
        LinearLayout parent = (LinearLayout)findViewById(R.id.program9035);
        
        // A missing value reads as 0, so the air heat pump section is shown only when the stored
        // type is 9040 or 9060.
        int unitType = prefs.getInt("unitType", 0);
        if ((unitType == 9040) || (unitType == 9060)) {
			Program9035tabs.add_header_row(this, parent, headers[10]);
			settings.add(new Setting(this, parent, setting.AIRHEATPUMP, R.array.settings9035_airheatpump));        	
        }
        
		Program9035tabs.add_header_row(this, parent, headers[1]);
		settings.add(new Setting(this, parent, setting.EXTTEMP, R.array.settings9035_exttemp));
		settings.add(new Setting(this, parent, setting.TEMPBELOW, R.array.settings9035_tempbelow));
		settings.add(new Setting(this, parent, setting.TEMPABOVE, R.array.settings9035_tempabove));		
		
		// When Customer.isLKSystems() is true, the delay header and row are left out entirely.
		if (!Customer.isLKSystems()) {
			Program9035tabs.add_header_row(this, parent, headers[2]);
			settings.add(new Setting(this, parent, setting.DELAY1, R.array.settings9035_delay));
		}
		
		Program9035tabs.add_header_row(this, parent, headers[3]);
		settings.add(new Setting(this, parent, setting.ALARMRELAY1, R.array.settings9035_alarmrelay));

		Program9035tabs.add_header_row(this, parent, headers[4]);
		settings.add(new Setting(this, parent, setting.INPUTSNO, R.array.settings9035_inputsno));

		Program9035tabs.add_header_row(this, parent, headers[5]);
		settings.add(new Setting(this, parent, setting.POWERFAIL, R.array.settings9035_powerfail));
		
		// These two rows use the "not_official" option arrays and appear only when
		// SMS.ReleaseVersion is false.
		if (!SMS.ReleaseVersion) { 
			Program9035tabs.add_header_row(this, parent, headers[6]);
			settings.add(new Setting(this, parent, setting.SMSRELAY, R.array.settings9035_smsrelay_not_official));		
			settings.add(new Setting(this, parent, setting.NOOVERHEAT, R.array.settings9035_nooverheat_not_official));
		}

		ImageView buttonView = new ImageView(this);
		buttonView.setBackgroundResource(R.drawable.sendbutton__apply);
		LinearLayout.LayoutParams mParamsButton = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Setting.convertPx(56, this)) ;
		mParamsButton.gravity = Gravity.CENTER_HORIZONTAL;
		buttonView.setLayoutParams(mParamsButton);
		buttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the saved context field because inside the anonymous listener "this" refers
				// to the listener. The 0 tells the sender which page is being sent.
				Setting.generateAndSendSettingsSMS(context, 0);
			}
		});
		parent.addView(buttonView);
    }    
}
