/*
 * A screen that lists SIM setting commands read from a string array. Tapping one decides which
 * input rows (unit, number or value, setting spinner) are visible and flips to a form. Send then
 * builds an SMS from the chosen command and the visible inputs and sends it to the stored phone
 * number. The command and restart flag are fields shared between the list listener and buildSMS,
 * so the message always reflects the most recent list tap. Back and Cancel flip away from the
 * form, Back on the list closes the screen, and a reset icon sends a fixed reset SMS at once.
 */
package se.lanvevik.OntechControl;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.lanvevik.OntechControl.customwidget.MySpinner;
import se.lanvevik.OntechControl.customwidget.OnMyClickListener;

public class ProgramSIM extends AppCompatActivity  {
	
	// Spinner ids
	private static final int TIMER = 3;
	/**
	 * Ids passed to MySpinner.setCallBack to tag each settings spinner. NOT_USED tags the unit
	 * spinner, and the callback installed here ignores all of them.
	 */
	private static final int TEMP = 0;
	private static final int NOT_USED = 99;
	private static final int EXTTEMP = 1;
	private static final int ALARMRELAY = 2;
	private static final int NOBLINK = 4;
	private static final int VOLT = 5;

	
	/**
	 * Set only for the RESET command, and it switches the SMS prefix from "#8*4*" to "#8*5*".
	 */
	private boolean restart = false;
	
	private ViewFlipper flipper;
	
	//Views
	private MySpinner spinUnit;
	private MySpinner spinSettings;
	private EditText editPhoneNumber;
	
	private TextView txtUnitId;
	private TextView txtPhoneNumber;
	private TextView txtSetting;
	private TextView txtCommand;
	private TextView txtHelp;
	
	private LinearLayout layoutID; 
	private LinearLayout layoutPhoneNumber;
	private LinearLayout layoutSetting;
	
	/**
	 * The view shown first, used by onKeyDown to tell whether Back should close the screen or flip
	 * back.
	 */
	private View main_flipper;
	
	//Selected command
	private String cmd = "";
	
	private OcSharedPreferences prefs;
	
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // requestFeature has to run before setContentView, otherwise the window rejects it.
         getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         setContentView(R.layout.program_unit);
         
         // For this customer variant, both the help header and the command array are swapped.
         if (Customer.isLKSystems()) {
        	 TextView tv = (TextView)findViewById(R.id.textViewHelpHeader);
        	 tv.setText(R.string.help_sim_settings_lksystems);
         }
         
         //Get prefs
         prefs = new OcSharedPreferences(this);
         
         //Find views
         final ImageView btn = (ImageView)findViewById(R.id.btn_reset_unit);
         final Button btnSend = (Button)findViewById(R.id.btnSend);
         final Button btnCancel = (Button)findViewById(R.id.btnCancel);
         final ListView listView = (ListView)findViewById(R.id.ListView01);
         flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
         
		 main_flipper = flipper.getCurrentView();
         //Texts ID: Unit-no/Volume/etc
         txtUnitId = (TextView)findViewById(R.id.TextView02);
         
         //Texts
         txtCommand = (TextView)findViewById(R.id.txtCommand);
         txtPhoneNumber = (TextView)findViewById(R.id.txtPhoneNumber);
         txtSetting = (TextView)findViewById(R.id.txtSetting);
         txtHelp = (TextView)findViewById(R.id.txtHelp);
         
         //Layouts
         layoutID = (LinearLayout)findViewById(R.id.layoutID);
         layoutPhoneNumber = (LinearLayout)findViewById(R.id.layoutPhoneNumber);
         layoutSetting = (LinearLayout)findViewById(R.id.layoutSetting);
		 
		 //Spinners
		 spinUnit = (MySpinner)findViewById(R.id.spinUnit);
		 
		 //Editviews
		 editPhoneNumber = (EditText)findViewById(R.id.editPhoneNumber);
		 
		 //Spinners
		 spinSettings = (MySpinner)findViewById(R.id.spinSettings);
         
	     // For the list in general
	     String[] from = new String[] {"row1","row2","row3"};
	     int[] to = new int[] {R.id.list_row_1,R.id.list_row_2,R.id.list_row_3};
	     String[] InfoArray;
	     if (Customer.isLKSystems())
	    	 InfoArray = getResources().getStringArray(R.array.sim_settings_lksystems);
	     else
	    	 InfoArray = getResources().getStringArray(R.array.sim_settings);	     

	     List<HashMap<String, String>> fillMaps = new ArrayList<>();
	     for (String Info : InfoArray) {
	       HashMap<String, String> map = new HashMap<>();
	       // Each entry is split at '@' into up to three rows, e.g. "A@B@C" fills row1 to row3.
	       // Parts beyond the third are dropped, and row1 later becomes the command.
	       String[] Infos = Info.split("@");
	       if (Infos.length==1) {
		      map.put("row1", Infos[0]);
		      map.put("row2", "");
		      map.put("row3", "");
	       } else if (Infos.length==2) {
		      map.put("row1", Infos[0]);
		      map.put("row2", Infos[1]);
		      map.put("row3", "");
	       } else {
		      map.put("row1", Infos[0]);
		      map.put("row2", Infos[1]);
		      map.put("row3", Infos[2]);
	       }
	       fillMaps.add(map);
	     }
			 
	     //Handle the SMS-List
	     listView.setOnItemClickListener(new MyListlistener()); 
	     SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.listview_three_rows, from, to);
	     listView.setAdapter(adapter);
		 
		//Handel Cancel
	    btnCancel.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
					 // Takes the same step as Back does on the form.
					 flipper.showNext();
			 } 
	    });  
         
		 //Handle Send
		 btnSend.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 // buildSMS depends on the layout visibility left by the last list tap.
				 String smsMessage = buildSMS();
				 Toast toastMessage = Toast.makeText(getBaseContext(), smsMessage, Toast.LENGTH_LONG);
				 toastMessage.show(); 
				 // The target number comes from the "phonenumber" preference and is empty if none
				 // is stored.
				 String phoneNumber = prefs.getString("phonenumber", ""); 
				 SMS.sendSMS(getBaseContext(), phoneNumber, smsMessage); //Send the SMS
				 flipper.showNext();//Show the layout
			 } 
		 });
		 
		 //Handle Reset
		 btn.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 //Build the SMS (password#setup*reset#)
				 String smsMessage = prefs.getString("password", "") + "#8*5*" +"RESET" + "#";
				 Toast toastMessage = Toast.makeText(getBaseContext(), smsMessage, Toast.LENGTH_LONG);
				 toastMessage.show(); 
				 String phoneNumber = prefs.getString("phonenumber", ""); 
				 SMS.sendSMS(getBaseContext(), phoneNumber, smsMessage); //Send the SMS
			 } 
		 });    
	} //End oncreate 	
	
     
// Listen for backkey
 @Override
 public boolean onKeyDown(int keyCode, KeyEvent event) {
     if (keyCode == KeyEvent.KEYCODE_BACK) {
         // Reference comparison with the view captured in onCreate.
         if(flipper.getCurrentView() == main_flipper) {
        	 finish();
         } else {
        	 flipper.showNext();
         }
         return true;
     } else {
         return super.onKeyDown(keyCode, event);
     }
 }
	
	    
	private class MyListlistener implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		
			@SuppressWarnings("unchecked")
			HashMap<String, String> o = (HashMap<String, String>) l.getItemAtPosition(position);
			// row1 is the command token that is copied into the SMS.
			cmd = (o.get("row1"));
			String txt = (o.get("row2"));
			txtCommand.setText(txt);
			
			//Default texts
			txtPhoneNumber.setText(R.string.phone_number);
			txtSetting.setText(R.string.setting_setting);
			
			//hide all layouts (default)
			layoutID.setVisibility(View.GONE);
			layoutPhoneNumber.setVisibility(View.GONE);
			layoutSetting.setVisibility(View.GONE); 
			
			//Default selection
			spinUnit.setSelection(0);
			editPhoneNumber.setText("");
			spinSettings.setSelection(0);
			
			restart = false; //Default value
			
			MySpinnerCallback spinCallback = new MySpinnerCallback();
			
			//Show required layouts (defined by setting)
			if (cmd.compareTo("RESET")==0) {
				restart = true;
			} 
			else if (cmd.compareTo("SMS")==0) {
				layoutID.setVisibility(View.VISIBLE);
				txtUnitId.setText(R.string.alarm_list_place);
				connectMySpinner(NOT_USED, R.id.spinUnit, R.array.spinunit_sms_position, spinCallback);	
				layoutPhoneNumber.setVisibility(View.VISIBLE);
				txtHelp.setText(R.string.help_alarm_list);				
			}
			else if (cmd.compareTo("DELAY")==0) {
				layoutID.setVisibility(View.VISIBLE);
				txtUnitId.setText(R.string.unit_no);
				connectMySpinner(NOT_USED, R.id.spinUnit, R.array.spinunit_units, spinCallback);	
				txtPhoneNumber.setText(R.string.seconds);
				layoutPhoneNumber.setVisibility(View.VISIBLE);
				txtHelp.setText(R.string.help_delay_alarm);				
			}
			else if (cmd.compareTo("TEMP")==0) {
				layoutSetting.setVisibility(View.VISIBLE);
				txtSetting.setText(R.string.alarm_when);
				connectMySpinner(TEMP, R.id.spinSettings, R.array.settings_temp, spinCallback);
				txtHelp.setText(R.string.help_temperature_guard);				
			}	
			else if (cmd.compareTo("DEGREE")==0) {
				txtPhoneNumber.setText(R.string.degrees);
				layoutPhoneNumber.setVisibility(View.VISIBLE);
				txtHelp.setText(R.string.help_degree);				
			}
			else if (cmd.compareTo("EXTTEMP")==0) {
				layoutSetting.setVisibility(View.VISIBLE);
				txtSetting.setText(R.string.choose_sensor);
				connectMySpinner(EXTTEMP, R.id.spinSettings, R.array.settings_exttemp, spinCallback);
				txtHelp.setText(R.string.help_exttemp);				
			}			
			else if (cmd.compareTo("ALARMRELAY")==0) {
				layoutSetting.setVisibility(View.VISIBLE);
				connectMySpinner(ALARMRELAY, R.id.spinSettings, R.array.settings_alarmrelay, spinCallback);
				txtHelp.setText(R.string.help_alarm_relay);				
			}
			else if (cmd.compareTo("POWERFAIL")==0) {
				txtPhoneNumber.setText(R.string.minutes);
				layoutPhoneNumber.setVisibility(View.VISIBLE);
				txtHelp.setText(R.string.help_powerfail);				
			}
			else if (cmd.compareTo("GPSFENCE")==0) {
				txtPhoneNumber.setText(R.string.multiple_of_50meters);
				layoutPhoneNumber.setVisibility(View.VISIBLE);
				txtHelp.setText(R.string.help_gpsfence);				
			}			
			else if (cmd.compareTo("TIMER")==0) {
				txtSetting.setText(R.string.time_unit);
				layoutSetting.setVisibility(View.VISIBLE);	
				connectMySpinner(TIMER, R.id.spinSettings, R.array.settings_timer, spinCallback);
				txtHelp.setText(R.string.help_timer);				
			}	
			else if (cmd.compareTo("STATUS")==0) {
				layoutPhoneNumber.setVisibility(View.VISIBLE);
				txtHelp.setText(R.string.help_status);				
			}	
			else if (cmd.compareTo("NOBLINK")==0) {
				layoutSetting.setVisibility(View.VISIBLE);
				connectMySpinner(NOBLINK, R.id.spinSettings, R.array.settings_noblink, spinCallback);
				txtHelp.setText(R.string.help_noblink);				
			} 
			else if (cmd.compareTo("VOLT")==0) {				
				layoutSetting.setVisibility(View.VISIBLE);
				connectMySpinner(VOLT, R.id.spinSettings, R.array.settings_volt, spinCallback);
				txtHelp.setText(R.string.help_24volt_setting);				
			} else return; //No setting
			
			flipper.showNext();
		}
		
	}//End of Class
	
	
	private class MySpinnerCallback implements OnMyClickListener{
		/**
		 * Spinner clicks are accepted but have no effect here, and the values are read only when
		 * Send is pressed.
		 */
		public void onMyClick(Context context, int spinID, int position) {
		}
	}
	
	
	private MySpinner connectMySpinner(int spinID, int spinLayoutID, int spinArrayID, MySpinnerCallback listener) {
		// SMS.connectMySpinner fills the spinner from the array, and the tag id is then attached
		// with the empty callback.
		MySpinner retSpin = SMS.connectMySpinner(this, spinLayoutID, spinArrayID);
		retSpin.setCallBack(listener, spinID);
		return retSpin;
	}	

	 
	private String buildSMS() {
		//Build SMS (password#setup*command*settings*number#)
		String smsMessage="";
		// Prefix is password, then "#8*", then 5 for reset or 4 for a setting.
		if (restart)
			smsMessage = prefs.getString("password", "") + "#8*5*";
		else
			smsMessage = prefs.getString("password", "") + "#8*4*";
		smsMessage = smsMessage + cmd;
		
		//Add Unit# if needed
		if (layoutID.getVisibility()==View.VISIBLE) {
			int number = spinUnit.getSelectedItemPosition();
			String id = spinUnit.getValueAtPos(number);
			smsMessage = smsMessage + id;
		} 
		
		//Add phone-number if needed
		if (layoutPhoneNumber.getVisibility()==View.VISIBLE) {
			// An empty field adds nothing, e.g. STATUS alone gives "1234#8*4*STATUS#".
			if (editPhoneNumber.getText().toString().length() > 0)
				smsMessage = smsMessage + "*"+ editPhoneNumber.getText().toString();		
		} 			
		else if (layoutSetting.getVisibility()==View.VISIBLE) {
			int Setting = spinSettings.getSelectedItemPosition();
			String strSetting = spinSettings.getValueAtPos(Setting);
			// For TEMP, the value "0" sends no setting part, giving "1234#8*4*TEMP#".
			if(cmd.equals("TEMP") && strSetting.equals("0"))
				smsMessage = smsMessage + "";
			else
				smsMessage = smsMessage + "*"+strSetting;		
		}	
		// Every message ends with '#', including the reset form built from the list.
		smsMessage = smsMessage + "#";    	
		
		return smsMessage;
	}	
	
}
