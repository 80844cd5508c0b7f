/*
 * Builds the third settings page. It has radio settings, per-unit temperature and delay rows for
 * units 2 to 8, general options, and sensor levels. Per-unit rows depend on the preference flags
 * "UnitN" and "UnitTypeN". A notice row replaces the temperature rows when no enabled unit is of
 * type 9012 or 9015. Extra general rows depend on the stored firmware version and unit type. The
 * apply button sends page 2 through Setting.generateAndSendSettingsSMS.
 */
package se.lanvevik.OntechControl.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import se.lanvevik.OntechControl.OcSharedPreferences;
import se.lanvevik.OntechControl.R;
import se.lanvevik.OntechControl.Relay;
import se.lanvevik.OntechControl.settings.Setting.setting;

public class Program9035page2 extends Activity {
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

		headers = getResources().getStringArray(R.array.settings9035_headers_page2);
		LinearLayout parent = (LinearLayout)findViewById(R.id.program9035);
		
		Program9035tabs.add_header_row(this, parent, headers[1]);
		settings.add(new Setting(this, parent, setting.RADIOON, R.array.settings9035_radioon));
		settings.add(new Setting(this, parent, setting.RADIOCHANNEL, R.array.settings9035_radiochannel));

		Program9035tabs.add_header_row(this, parent, headers[2]);
		// Adds a notice row only if none of units 2 to 8 is both enabled and of type 9012 or 9015.
		// In that case each temperature row below is skipped too, because it applies the same
		// test.
		addNoUnitInfo(parent, true);
		// Each call repeats the preference lookup for its unit. For example, if Unit2 is true and
		// UnitType2 equals the UNIT_TYPE_9015 value, all three unit 2 rows are added.
		addUnitSetting9012_9015(2, parent, setting.EXTTEMP2, R.array.settings9035_exttemp);
		addUnitSetting9012_9015(2, parent, setting.TEMPBELOW2, R.array.settings9035_tempbelow);
		addUnitSetting9012_9015(2, parent, setting.TEMPABOVE2, R.array.settings9035_tempabove);
		addUnitSetting9012_9015(3, parent, setting.EXTTEMP3, R.array.settings9035_exttemp);
		addUnitSetting9012_9015(3, parent, setting.TEMPBELOW3, R.array.settings9035_tempbelow);
		addUnitSetting9012_9015(3, parent, setting.TEMPABOVE3, R.array.settings9035_tempabove);
		addUnitSetting9012_9015(4, parent, setting.EXTTEMP4, R.array.settings9035_exttemp);
		addUnitSetting9012_9015(4, parent, setting.TEMPBELOW4, R.array.settings9035_tempbelow);
		addUnitSetting9012_9015(4, parent, setting.TEMPABOVE4, R.array.settings9035_tempabove);
		addUnitSetting9012_9015(5, parent, setting.EXTTEMP5, R.array.settings9035_exttemp);
		addUnitSetting9012_9015(5, parent, setting.TEMPBELOW5, R.array.settings9035_tempbelow);
		addUnitSetting9012_9015(5, parent, setting.TEMPABOVE5, R.array.settings9035_tempabove);
		addUnitSetting9012_9015(6, parent, setting.EXTTEMP6, R.array.settings9035_exttemp);
		addUnitSetting9012_9015(6, parent, setting.TEMPBELOW6, R.array.settings9035_tempbelow);
		addUnitSetting9012_9015(6, parent, setting.TEMPABOVE6, R.array.settings9035_tempabove);
		addUnitSetting9012_9015(7, parent, setting.EXTTEMP7, R.array.settings9035_exttemp);
		addUnitSetting9012_9015(7, parent, setting.TEMPBELOW7, R.array.settings9035_tempbelow);
		addUnitSetting9012_9015(7, parent, setting.TEMPABOVE7, R.array.settings9035_tempabove);
		addUnitSetting9012_9015(8, parent, setting.EXTTEMP8, R.array.settings9035_exttemp);
		addUnitSetting9012_9015(8, parent, setting.TEMPBELOW8, R.array.settings9035_tempbelow);
		addUnitSetting9012_9015(8, parent, setting.TEMPABOVE8, R.array.settings9035_tempabove);

		Program9035tabs.add_header_row(this, parent, headers[3]);
		addNoUnitInfo(parent, true);
		// Delay rows only need UnitN to be true; the unit's stored type is not checked here.
		addUnitSetting(2, parent, setting.DELAY2, R.array.settings9035_delay);
		addUnitSetting(3, parent, setting.DELAY3, R.array.settings9035_delay);
		addUnitSetting(4, parent, setting.DELAY4, R.array.settings9035_delay);
		addUnitSetting(5, parent, setting.DELAY5, R.array.settings9035_delay);
		addUnitSetting(6, parent, setting.DELAY6, R.array.settings9035_delay);
		addUnitSetting(7, parent, setting.DELAY7, R.array.settings9035_delay);
		addUnitSetting(8, parent, setting.DELAY8, R.array.settings9035_delay);
		
		Program9035tabs.add_header_row(this, parent, headers[6]);
		settings.add(new Setting(this, parent, setting.TIMER, R.array.settings9035_timer));
		settings.add(new Setting(this, parent, setting.NOBATTMESS, R.array.settings9035_nobattmess));		
		settings.add(new Setting(this, parent, setting.STATUS, R.array.settings9035_status));
		settings.add(new Setting(this, parent, setting.NOBLINK, R.array.settings9035_noblink));
		
		// A missing version reads as 0, so the server mode and alarm-at-boot rows appear only when
		// version 40 or higher has been stored.
		int versionNumber = prefs.getInt("versionNumber", 0);
		if (versionNumber >= 40) {
			settings.add(new Setting(this, parent, setting.SERVERMODE, R.array.settings9035_server_mode));
			settings.add(new Setting(this, parent, setting.ALARMATBOOT, R.array.settings9035_alarm_at_boot));
		}

		int unitType = prefs.getInt("unitType", 0);
		// The GPS fence and voltage rows appear only when the stored unitType is exactly 9025.
		if (unitType == 9025) {
			settings.add(new Setting(this, parent, setting.GPSFENCE, R.array.settings9035_gpsfence));
			settings.add(new Setting(this, parent, setting.VOLT, R.array.settings9035_volt));
		}
		
		Program9035tabs.add_header_row(this, parent, headers[7]);
		settings.add(new Setting(this, parent, setting.SENSOR, R.array.settings9035_sensor));
		settings.add(new Setting(this, parent, setting.LEVELUNDER1, R.array.settings9035_levelunder));
		settings.add(new Setting(this, parent, setting.LEVELOVER1, R.array.settings9035_levelover));

		ImageView buttonView = new ImageView(this);
		buttonView.setBackgroundResource(R.drawable.sendbutton__apply);
		LinearLayout.LayoutParams mParamsButton = 
				new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Setting.convertPx(56, this)) ;
		mParamsButton.gravity = Gravity.CENTER_HORIZONTAL;
		buttonView.setLayoutParams(mParamsButton);
		buttonView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Page index 2 selects this page's settings for the SMS.
				Setting.generateAndSendSettingsSMS(context, 2);
			}
		});
		parent.addView(buttonView);
    }            
	
	/**
	 * Adds a row only if the flag "Unit" followed by the unit number is true. For example, unit 3
	 * reads "Unit3", and a missing key counts as false, so no row is created for that unit.
	 */
	private void addUnitSetting(int unit, ViewGroup parent, setting s, int arrayId) {
		boolean addUnit = prefs.getBoolean(String.format("Unit%d", unit), false);
		if (addUnit)
			settings.add(new Setting(this, parent, s, arrayId));
	}
	
	/**
	 * Adds a row only if the unit is enabled and its "UnitType" value, for example "UnitType5",
	 * equals the 9012 or 9015 type value. A missing type reads as 0, which matches neither.
	 */
	private void addUnitSetting9012_9015(int unit, ViewGroup parent, setting s, int arrayId) {
		boolean addUnit = prefs.getBoolean(String.format("Unit%d", unit), false);
		if (addUnit) {
			int unitTypeInt = prefs.getInt(String.format("UnitType%d", unit), 0);
			if ((unitTypeInt == Relay.UnitTypes.UNIT_TYPE_9012.getValue()) || (unitTypeInt == Relay.UnitTypes.UNIT_TYPE_9015.getValue()))
				settings.add(new Setting(this, parent, s, arrayId));
		}
	}
	
	/**
	 * Checks units 2 to 8 (the loop stops before 9). noUnits stays true unless at least one
	 * enabled unit has type 9012 or 9015, and any such unit makes the method return without adding
	 * anything. The flag only picks the message text, and both callers here pass true.
	 */
	private void addNoUnitInfo(ViewGroup parent, boolean type9012or9015) {
		boolean noUnits = true;
		for (int i = 2; i < 9; i++) {
			boolean addUnit = prefs.getBoolean(String.format("Unit%d", i), false);
			if (addUnit) {
				int unitType = prefs.getInt(String.format("UnitType%d", i), 0);
				if ((unitType == Relay.UnitTypes.UNIT_TYPE_9012.getValue()) || (unitType == Relay.UnitTypes.UNIT_TYPE_9015.getValue())) 
					noUnits = false;
			}
		}
		
		if (!noUnits)
			return;
		
		// The notice row spans the parent's width, and its height is 56 converted by
		// Setting.convertPx.
		RelativeLayout myColorLayout = new RelativeLayout(this);
		myColorLayout.setBackgroundResource(R.drawable.button_background);
		LayoutParams mParams = 
				new LayoutParams(LayoutParams.MATCH_PARENT, Setting.convertPx(56f, context)) ;
		myColorLayout.setLayoutParams(mParams);
		myColorLayout.setGravity(Gravity.LEFT);

		TextView txtView = new TextView(context);				
    	LayoutParams mParamsTextView = 
				new LayoutParams(Setting.convertPx(240f, context), LayoutParams.WRAP_CONTENT);
        mParamsTextView.addRule(RelativeLayout.CENTER_VERTICAL);
        mParamsTextView.leftMargin = Setting.convertPx(12f, context);
        mParamsTextView.rightMargin = Setting.convertPx(0f, context);
        txtView.setLayoutParams(mParamsTextView);
        txtView.setTextColor(context.getResources().getColor(R.color.black));
        if (type9012or9015)
        	txtView.setText(R.string.noUnits9012or9015);
        else
            txtView.setText(R.string.noUnits9015);
        txtView.setId(R.id.my_ids_1);
        
        // Put the text into the row
        myColorLayout.addView(txtView);        
        
        // Add the object to the root ViewGroup  
        parent.addView(myColorLayout);		
	}
}
