/*
 * Lets the user choose air heat pump settings with four spinners (power, temperature, mode, fan)
 * and returns them to the calling activity as a readable command text and an SMS string. Each
 * spinner writes its position to OcSharedPreferences as soon as it changes. Those stored positions
 * restore the spinners on the next opening and are also what createCommand reads, so the result
 * depends on the listeners having run. The power position decides whether the other three rows are
 * shown. Cancel returns an empty command with the DONOTHING action instead.
 */
package se.lanvevik.OntechControl;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class ControlAirHeatPump extends Activity {

	private static final String
        PREF_NAME_POWER = "air_pump_power",
        PREF_NAME_TEMPERATURE = "air_pump_temperature",
        PREF_NAME_MODE = "air_pump_mode",
        PREF_NAME_FAN = "air_pump_fan";

	/**
	 * Temperature spinner positions map to degrees by adding this offset, so position 0 is 16 and
	 * position 5 is 21.
	 */
	private static final int TEMPERATURE_OFFSET = 16;

	/**
	 * These are positions in the power spinner's list, in the order On, Off, Low-mode.
	 */
	private static final Integer SPINNER_POS_POWER_OFF = 1;	// Off
	private static final Integer SPINNER_POS_POWER_ON = 0;	// On
	private static final Integer SPINNER_POS_POWER_LOW = 2;	// Low-mode
	
	private String namekey;
	private RelativeLayout relLayoutPower, relLayoutTemperature, relLayoutMode, relLayoutFan,
	btnCreateCommand, btnCancel;
	private Spinner spinnerPower, spinnerTemperature, spinnerMode, spinnerFan;
	private OcSharedPreferences prefs;
	private int masterVersion;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        
        // Without extras the method returns before setContentView, so no layout is shown and no
        // result is set.
        if(extras == null)
            return;
        
        namekey = extras.getString("namekey");
        String header = extras.getString("header");
        setContentView(R.layout.control_air_heat_pump);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
    	prefs = new OcSharedPreferences(this);
       	masterVersion = prefs.getInt("versionNumber", 0);
        
        relLayoutPower = (RelativeLayout) findViewById(R.id.relativeLayoutAirPumpPower);
        relLayoutTemperature = (RelativeLayout) findViewById(R.id.relativeLayoutAirPumpTemperature);
        relLayoutMode = (RelativeLayout) findViewById(R.id.relativeLayoutAirPumpMode);
        relLayoutFan = (RelativeLayout) findViewById(R.id.relativeLayoutAirPumpFan);
        
        spinnerPower = (Spinner) findViewById(R.id.spinnerAirPumpPower);
        spinnerTemperature = (Spinner) findViewById(R.id.spinnerAirPumpTemperature);
        spinnerMode = (Spinner) findViewById(R.id.spinnerAirPumpMode);
        spinnerFan = (Spinner) findViewById(R.id.spinnerAirPumpFan);
        
        btnCreateCommand = (RelativeLayout) findViewById(R.id.relativeLayoutAirPumpCreateCommand);
        btnCancel = (RelativeLayout) findViewById(R.id.relativeLayoutAirPumpCancel);

        // Previous selections are restored, with power defaulting to Off. The listeners registered
        // below still receive this initial selection when the spinners are laid out, which applies
        // the matching row visibility.
        spinnerPower.setSelection(prefs.getInt(PREF_NAME_POWER, SPINNER_POS_POWER_OFF));
        spinnerTemperature.setSelection(prefs.getInt(PREF_NAME_TEMPERATURE, 0));
        spinnerMode.setSelection(prefs.getInt(PREF_NAME_MODE, 0));
        spinnerFan.setSelection(prefs.getInt(PREF_NAME_FAN, 0));
               
        ((TextView) findViewById(R.id.txtHeader)).setText(header);
        
        // The whole row is clickable and opens the spinner's drop-down, not only the spinner
        // itself.
        relLayoutPower.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerPower.performClick();
            }
        });
        
        relLayoutTemperature.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerTemperature.performClick();
            }
        });
        
        relLayoutMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerMode.performClick();
            }
        });
        
        relLayoutFan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spinnerFan.performClick();
            }
        });
        
        spinnerPower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        	public void onItemSelected(AdapterView<?> parent, View view, int position,
        			long id) {
        		// Only On shows temperature, mode and fan. Off and Low-mode hide them because
        		// their commands below ignore those values.
        		if(position == SPINNER_POS_POWER_ON) {
        			relLayoutTemperature.setVisibility(View.VISIBLE);
        			relLayoutFan.setVisibility(View.VISIBLE);
        			relLayoutMode.setVisibility(View.VISIBLE);
        		} else {
        			relLayoutTemperature.setVisibility(View.GONE);
        			relLayoutMode.setVisibility(View.GONE);
        			relLayoutFan.setVisibility(View.GONE);
        		}
                prefs.writeInt(PREF_NAME_POWER, position);
        	}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        spinnerTemperature.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        	public void onItemSelected(AdapterView<?> parent, View view, int position,
        			long id) {
        		prefs.writeInt(PREF_NAME_TEMPERATURE, position);
        	}
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        	public void onItemSelected(AdapterView<?> parent, View view, int position,
        			long id) {
        		prefs.writeInt(PREF_NAME_MODE, position);
        	}
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        spinnerFan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        	public void onItemSelected(AdapterView<?> parent, View view, int position,
        			long id) {
        		prefs.writeInt(PREF_NAME_FAN, position);
        	}
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        btnCreateCommand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	createCommand();
                finish();
            }
        });
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	clearCommand();
                finish();
            }
        });
    }
    
    private void createCommand() {
    	String command, command_arg = "";
    	String command_smsstring;
    	Integer command_smsarg = 0;
    	String mode = "";
    	String fan = "";
    	
    	// Off sends the fixed SMS string "3".
    	if(prefs.getInt(PREF_NAME_POWER, SPINNER_POS_POWER_OFF) == SPINNER_POS_POWER_OFF) {
        	command = getString(R.string.AirPump_ShutOff);
        	command_smsstring = "3";
    	} else if (prefs.getInt(PREF_NAME_POWER, SPINNER_POS_POWER_OFF) == SPINNER_POS_POWER_LOW) {
    		command = getString(R.string.AirPump_LowMode);
    		command_smsstring = "3*8";
    	} else {
    		// The stored position becomes degrees, so a stored 5 gives 21.
    		Integer tempValue = prefs.getInt(PREF_NAME_TEMPERATURE, 0) + TEMPERATURE_OFFSET;

    	    Integer modeValue = prefs.getInt(PREF_NAME_MODE, 0);
    	    // Positions 0 to 3 map to Auto, Cool, Heat and Dry. Any other stored value leaves mode
    	    // as an empty string.
    	    switch(modeValue) {
    	    case 0:
    	    	mode = getString(R.string.AirPump_Mode_Auto);
    	    	break;
    	    case 1:
    	    	mode = getString(R.string.AirPump_Mode_Cool);
    	    	break;
    	    case 2:
    	    	mode =getString(R.string.AirPump_Mode_Heat);
    	    	break;
    	    case 3:
    	    	mode = getString(R.string.AirPump_Mode_Dry);
    	    	break;
    	    }
    	    
    	    Integer fanValue = prefs.getInt(PREF_NAME_FAN, 0);
    	    // Positions 0 to 3 map to Auto, Min, Normal and Max. Any other value leaves fan empty.
    	    switch(fanValue) {
    	    case 0:
    	    	fan = getString(R.string.AirPump_Fan_Auto);
    	    	break;
    	    case 1:
    	    	fan = getString(R.string.AirPump_Fan_Min);
    	    	break;
    	    case 2:
    	    	fan = getString(R.string.AirPump_Fan_Normal);
    	    	break;
    	    case 3:
    	    	fan = getString(R.string.AirPump_Fan_Max);
    	    	break;
    	    }
    	    
    	    command = getString(R.string.AirPump_Set_Deg_Mode_Fan, tempValue, mode, fan);
        	// The SMS order is temperature, fan, mode, which differs from the display text order.
        	// For example, temperature position 5, fan 2 and mode 1 give "3*21*2*1".
        	command_smsstring = "3*"+tempValue+"*"+fanValue+"*"+modeValue;
    	}

	    // The result carries the caller's namekey back, with -1 for both action and smsarg. The
	    // command itself travels in the command and smsstring extras.
	    Intent data = new Intent();
	    data.putExtra("namekey", namekey);
	    data.putExtra("command", command);
	    data.putExtra("action", -1);
	    data.putExtra("smsstring", command_smsstring);
	    data.putExtra("smsarg", -1);
	    setResult(Activity.RESULT_OK, data);
	    finish();
    }
    
    /**
     * Returns RESULT_OK rather than RESULT_CANCELED, under the same namekey, with an empty command
     * and SMS string and the DONOTHING ordinal as action.
     */
    private void clearCommand() {
	    Intent data = new Intent();
	    data.putExtra("namekey", namekey);
	    data.putExtra("command","");
	    data.putExtra("action", ControlRelay.Option.DONOTHING.ordinal());
	    data.putExtra("smsstring","");
	    data.putExtra("smsarg", -1);
	    setResult(Activity.RESULT_OK, data);
	    finish();	
    }
}
