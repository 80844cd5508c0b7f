/*
 * Builds and drives one row of the control screen for a single group, such as the master, a
 * numbered unit, its thermostat, the alarm, GPS or the balance line. The constructor inflates the
 * row, derives a preference key from the group and id, then sets visibility, label and icons from
 * stored preferences. Later calls from the owning screen either update what the row shows
 * (refresh, setState, clearBackgroundColors), record the option chosen in the control screen and
 * turn it into an SMS text (setCommand, getSMSCommand), or store a received reply. Taps open
 * ControlRelay or ControlAirHeatPump for a result, so the context must be an Activity.
 */
package se.lanvevik.OntechControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Relay {

	/**
	 * Model numbers of the units; checkVisible maps a stored integer back to one of these, and the
	 * number is also sent to the control screen as "unittype".
	 */
	public enum UnitTypes
	{
		UNIT_TYPE_9010 (9010),
		UNIT_TYPE_9012 (9012),
		UNIT_TYPE_9015 (9015);

		private int value;
		UnitTypes(int value)
		{
			this.value = value;
		}
		public int getValue() { return this.value;}
	}

	/**
	 * Every status a row can show, each carrying the drawable to display; the temperature states
	 * carry 0 because they change text, not an image. Only the ALARM_ states carry a label string,
	 * which setState writes into the name field.
	 */
	public enum State
	{
		RELAY_OFF (R.drawable.relay_off),
		RELAY_ON (R.drawable.relay_on),
		RELAY_NO_CONTACT (R.drawable.relay_no_contact),
		AIRHEATPUMP (R.drawable.airpump),
		GPS_POSITION (R.drawable.gps_position),
		GPS_ALARM (R.drawable.gps_position_triggered),
		SIM_CARD_SETTINGS (R.drawable.sim_settings),
		GET_SALDO (R.drawable.sim_settings),
		INT_TEMP_9012 (0),
		INT_TEMP(0),
		INT_TEMP_ALARM (R.drawable.alert_background),
		EXT_TEMP(0),
		EXT_TEMP_ALARM (R.drawable.alert_background),
		ALARM_ON (R.drawable.alarm_on,R.string.Alarm_enabled),
		ALARM_OFF (R.drawable.alarm_off,R.string.Alarm_disabled),
		ALARM_ALARM (R.drawable.alarm_triggered,R.string.Alarm_triggered),
		THERMOSTAT_OFF (R.drawable.thermostat_off),
		THERMOSTAT_ON (R.drawable.thermostat_on),
		INPUT_A_OFF (R.drawable.input_off),
		INPUT_A_ON (R.drawable.input_on),
		INPUT_A_ALARM (R.drawable.alert_background),
		INPUT_B_OFF (R.drawable.input_off),
		INPUT_B_ON (R.drawable.input_on),
		INPUT_B_ALARM (R.drawable.alert_background);

		State(int id) {
			this.resid = id;
			this.residText = 0;
		}

		State(int id, int idText)
		{
			this.resid = id;
			this.residText = idText;
		}

		private final int resid;
		private final int residText;

		public int getResid() { return this.resid;}
		public int getResidText() {return this.residText;}
	}

	/**
	 * Row kinds: the string resource gives the label or label format, and the group name is the
	 * text passed to the control screen as "group".
	 */
	public enum Group
	{
		MASTER(R.string.Master, "master"),
		UNIT(R.string.UnitID, "unit"),
		ALARM(R.string.Alarm, "alarm"),
		THERMOSTAT(R.string.UnitThermostatID, "unitThermostat"),
		GETSTATUS(R.string.GetStatus, "status"),
		AIRHEATPUMP(R.string.AirHeatPump,"airHeatPump"),
		GPS(R.string.Gps, "gps"),
		MASTERFUNCTIONS(R.string.MasterFunctions, "masterFunction"),
		SALDO(R.string.Saldo, "saldo");

		private final int resid;
		private final String groupName;

		/**
		 * When Customer.isLKSystems() is true, the master label is swapped for its alternate
		 * string; any other id is kept as given.
		 */
		Group(int id, String group) {
			if(Customer.isLKSystems() && id == R.string.Thermostat)
				this.resid = R.string.Thermostat_lksystems;
			else if(Customer.isLKSystems() && id == R.string.Master)
				this.resid = R.string.Master_lksystems;
			else
				this.resid = id;
			this.groupName = group;
		}
		public int getResId() { return this.resid;}
		public String getGroupName() { return this.groupName;}
	}
	
	public Relay(Context context, ViewGroup parent, Group mygroup)
	{
		this(context,parent,mygroup,0,null);
	}

	public Relay(Context context, ViewGroup parent, Group mygroup,int id)
	{
		this(context,parent,mygroup,id,null);
	}
	
	/**
	 * refreshCB may be null; it is only called after a rename, so that other rows can reload their
	 * names.
	 */
	public Relay(Context context, ViewGroup parent, Group mygroup,int id,refreshInterface refreshCB) {

		// Setup the basic master layout
		LayoutInflater vi = 
				(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without attaching it and then added at the end of parent, so rows
        // appear in the order they are constructed.
        v = vi.inflate(R.layout.relay_row, parent,false);
        parent.addView(v);

        refreshAllNamesCallback = refreshCB;
        // Get the necessary handles from the View
        tvName = (TextView)v.findViewById(R.id.txtName);
        imgIcon = (ImageView)v.findViewById(R.id.imgIcon);
        imgInputA = (ImageView)v.findViewById(R.id.imgInputA);
        imgInputB = (ImageView)v.findViewById(R.id.imgInputB);
        intTemp = (TextView)v.findViewById(R.id.txtInternalTemp);
        extTemp = (TextView)v.findViewById(R.id.txtExternalTemp);
        txtCommand = (TextView)v.findViewById(R.id.txtCommand);
        
        // Now we need our mygroup and id information
        prefs = new OcSharedPreferences(context);

        this.context = context;
        this.mygroup = mygroup;
        myid = id;
        typeOfUnit = UnitTypes.UNIT_TYPE_9010;
        selectedOption = ControlRelay.Option.DONOTHING.ordinal();
        currentState = State.RELAY_OFF;
        smsCommand = "";

        // UNIT and THERMOSTAT labels are format strings filled with the id, so several rows of the
        // same group get distinct keys; other groups start visible, and checkVisible may hide them
        // again.
        if(this.mygroup !=  Group.UNIT && this.mygroup != Group.THERMOSTAT)
        {
        	namekey = context.getString(mygroup.getResId());
            v.setVisibility(View.VISIBLE);
        }
        else
        	namekey = context.getString(mygroup.getResId(),myid);

        // Order matters: checkVisible loads typeOfUnit for unit rows before the icon listener
        // reads it, and setTextName needs namekey and prefs set above.
        checkVisible();
        setTextName();
        setupIcons();

        // Fix the Listeners
        final View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
        		showControlRelay();
			}
		};
		
        // Renaming by long press is offered only on master and unit rows.
        final View.OnLongClickListener longClickListener = new View.OnLongClickListener () {
			public boolean onLongClick(View v) {
				if(mygroup == Group.MASTER || mygroup == Group.UNIT)
					showChangeNameDialog();
				return true;
			}
		};
		
		// Tapping the icon on master, unit or alarm rows asks the control screen to step to the
		// next option; thermostat, master-function, balance and heat-pump rows open the full
		// control screen instead, and GPS or status rows do nothing.
		final View.OnClickListener iconClickListener = new View.OnClickListener() {

			public void onClick(View v) {

				// Units of type 9012 have no switchable relay from the icon.
				if(mygroup == Group.UNIT && typeOfUnit == UnitTypes.UNIT_TYPE_9012)
					return;
				
				if(mygroup == Group.MASTER || mygroup == Group.UNIT || mygroup == Group.ALARM)
		        	selectNextOption();
				if(mygroup == Group.THERMOSTAT || mygroup == Group.MASTERFUNCTIONS || mygroup == Group.SALDO || mygroup == Group.AIRHEATPUMP)
		        	showControlRelay();
			}
		};

        // Setup the listeners
		v.setOnClickListener(clickListener);
		v.setOnLongClickListener(longClickListener);
		imgIcon.setOnClickListener(iconClickListener);
	}

	public void refresh()
    {
    	checkVisible();
    	setTextName();
    }
    
	public View getView() { return v; }
	public String getNameKey() { return namekey; }
	public Group getGroup() { return mygroup;}

	/**
	 * Decides visibility from preferences on each refresh. Master, alarm, status and
	 * master-function rows are not touched here and keep the visibility set earlier.
	 */
	private void checkVisible()
	{
		
		int unitType = prefs.getInt("unitType",0);
		int versionNumber = prefs.getInt("versionNumber", 0);

		// For id 3 the keys are "Unit3" (enabled flag) and "UnitType3" (model); a stored model
		// that matches no UnitTypes value falls back to 9010.
		if(mygroup == Group.UNIT)
		{
			String name = String.format(Locale.US,"Unit%d",myid);
			int storedType = prefs.getInt(String.format(Locale.US, "UnitType%d",myid), UnitTypes.UNIT_TYPE_9010.getValue());
			typeOfUnit = UnitTypes.UNIT_TYPE_9010;
			for (UnitTypes t : UnitTypes.values())
			{
				if (t.getValue() == storedType)
					typeOfUnit = t;
			}

			if(prefs.getBoolean(name, false))
			{
				v.setVisibility(View.VISIBLE);
			}
			else
			{
				v.setVisibility(View.GONE);
			}
		}

		// A thermostat row needs its unit enabled with model 9015 and a stored versionNumber of at
		// least 34.
		if(mygroup == Group.THERMOSTAT)
		{
			String name = String.format(Locale.US,"Unit%d",myid);
			String namekey = String.format(Locale.US, "UnitType%d",myid);
			if(prefs.getBoolean(name, false) && prefs.getInt(namekey,-1) == UnitTypes.UNIT_TYPE_9015.getValue())
			{
				v.setVisibility(View.VISIBLE);
			}
			else
			{
				v.setVisibility(View.GONE);
			}

			if(versionNumber < 34)
			{
				v.setVisibility(View.GONE);
			}
		}

		// Thermostat 1 belongs to the master and is shown even when the checks above hid it.
		if(mygroup == Group.THERMOSTAT && myid == 1)
		{
			v.setVisibility(View.VISIBLE);
		}

		// The heat-pump header is found by tag inside linearLayout1 of the hosting Activity and is
		// shown or hidden together with this row; a missing header is skipped.
		if(mygroup == Group.AIRHEATPUMP)
		{
			Activity activity = (Activity) context;
			LinearLayout layout = (LinearLayout)activity.findViewById(R.id.linearLayout1);
			RelativeLayout group = (RelativeLayout)layout.findViewWithTag("airheatpumpheader");
			if((unitType == 9040 || (unitType == 9060))) {
				if(group != null)
					group.setVisibility(View.VISIBLE);
				v.setVisibility(View.VISIBLE);
			}
			else
			{
				if(group != null)
					group.setVisibility(View.GONE);
				v.setVisibility(View.GONE);
			}
		}

		// Shown only when the stored "hasGPS" flag is true; it defaults to false.
		if(mygroup == Group.GPS)
		{
			if(prefs.getBoolean("hasGPS", false))
				v.setVisibility(View.VISIBLE);
			else
				v.setVisibility(View.GONE);
		}

		// The balance row is hidden when no balance string is stored and for unit types 9009, 9020
		// and 9030.
		if(mygroup == Group.SALDO)
        {
            v.setVisibility(View.VISIBLE);
            if (Saldo.getSaldoString(context).equals(""))
                v.setVisibility(View.GONE);
			if(unitType == 9009 || (unitType == 9020) || (unitType == 9030))
				v.setVisibility(View.GONE);
        }

	}
	
	/**
	 * Only the unit row with the matching id reacts, so the same call can be sent to every row; it
	 * writes the enabled flag and model under the same keys checkVisible reads.
	 */
	public void setVisiblePrefs(Group setGroup,int setID,UnitTypes unitType)
	{
		if (setGroup == mygroup && mygroup == Group.UNIT && myid == setID)
		{
			this.typeOfUnit = unitType;
			OcEditor editor = prefs.edit();
			editor.putBoolean(String.format(Locale.US, "Unit%d", myid), true);
			editor.putInt(String.format(Locale.US, "UnitType%d",myid), unitType.getValue()).commit();			
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * option is the ordinal of ControlRelay.Option chosen in the control screen; name is shown
	 * under the label, and smscommand is a format string whose arguments depend on the option.
	 */
	public void setCommand(String name,int option,String smscommand,int setting)
	{
		selectedOption = option;
		TextView txtView = (TextView)v.findViewById(R.id.txtCommand);
		
		// No action restores the large label and hides the command line; choosing a rename opens
		// the dialog instead of showing a command.
		if(option == ControlRelay.Option.DONOTHING.ordinal())
		{
			tvName.setTextSize(18);			
			txtView.setVisibility(View.GONE);			
		}
		else if(option == ControlRelay.Option.CHANGENAME.ordinal())
		{
			tvName.setTextSize(18);			
			txtView.setVisibility(View.GONE);
			showChangeNameDialog();
		}
		else
		{
			tvName.setTextSize(16);			
			txtView.setVisibility(View.VISIBLE);
			txtView.setText(name);
		}
		
		// Fills the format with the row id and/or setting: for example relay-on-time on unit 2
		// with setting 30 formats smscommand with 2 and 30, while the plain thermostat option uses
		// only the setting; options not listed here use smscommand unchanged.
		if(option ==  ControlRelay.Option.RELAYONTIME.ordinal())
			smsCommand = String.format(smscommand,myid,setting);
		else if(option == ControlRelay.Option.RELAYTIMER.ordinal())
			smsCommand = String.format(smscommand, myid);
		else if(option == ControlRelay.Option.RELAYTHERMOSTAT.ordinal())
			smsCommand = String.format(smscommand, setting);
		else if(option == ControlRelay.Option.RELAYTHERMOSTAT_9015.ordinal())
			smsCommand = String.format(smscommand,myid,setting);
		else if(option == ControlRelay.Option.RELAYTHERMOSTATOFF_9015.ordinal())
			smsCommand = String.format(smscommand,myid);
		else if(option == ControlRelay.Option.RELAYON.ordinal() || option == ControlRelay.Option.RELAYOFF.ordinal())
			smsCommand = String.format(smscommand, myid);
        else if(option == ControlRelay.Option.GETSALDO.ordinal())
        {
            // The stored balance string is the single format argument.
            smsCommand = String.format(smscommand, Saldo.getSaldoString(context));
        }
		else
			smsCommand = smscommand;
	}
	
	public String getSMSCommand()
	{
		return smsCommand;
	}
	
	/**
	 * Puts the row back to its no-data look: alarm backgrounds removed, inputs off, temperatures
	 * hidden and a neutral icon per group, while the master icon is left as it was.
	 */
	public void clearBackgroundColors()
	{
		intTemp.setBackgroundResource(0);
		extTemp.setBackgroundResource(0);
		imgInputA.setBackgroundResource(0);
		imgInputA.setImageResource(State.INPUT_A_OFF.getResid());
		imgInputB.setBackgroundResource(0);
		imgInputB.setImageResource(State.INPUT_B_OFF.getResid());
		intTemp.setVisibility(View.GONE);
		extTemp.setVisibility(View.GONE);
		if(mygroup == Group.UNIT)
			imgIcon.setImageResource(State.RELAY_NO_CONTACT.getResid());
		if(mygroup == Group.THERMOSTAT)
			imgIcon.setImageResource(State.THERMOSTAT_OFF.getResid());
		if(mygroup == Group.GPS)
			imgIcon.setImageResource(State.GPS_POSITION.getResid());
		if(mygroup == Group.AIRHEATPUMP)
			imgIcon.setImageResource(State.AIRHEATPUMP.getResid());
	}

	/**
	 * Only the GPS row stores the reply, prefixed with the current local date and time and a
	 * newline, under "smsgps", then opens the control screen to show it.
	 */
	public void setGPSString(String smsText)
	{
		if(mygroup == Group.GPS)
		{
			Calendar cal = Calendar.getInstance();
			long time =  cal.getTime().getTime();
			String date = DateFormat.getDateTimeInstance().format(time);

			OcEditor editor = prefs.edit();
			editor.putString("smsgps", date + "\n" + smsText).commit();
			showControlRelay();
		}
	}

	/**
	 * Same pattern as setGPSString, for the master-function row and the "smssettings" key.
	 */
	public void setSettings(String settingsString)
	{
		if(mygroup == Group.MASTERFUNCTIONS)
		{
			Calendar cal = Calendar.getInstance();
			long time =  cal.getTime().getTime();
			String date = DateFormat.getDateTimeInstance().format(time);

			OcEditor editor = prefs.edit();
			editor.putString("smssettings", date + "\n" + settingsString).commit();
			showControlRelay();
		}
	}
	
	/**
	 * Shorthand with no text and id 0; it suits groups matched by group alone, since a unit or
	 * thermostat row matches only when its id equals 0.
	 */
	public void setState(State newState, Group setGroup)
	{
		setState(newState,"",setGroup,0);
	}

	public void setState(State newState,String str, Group setGroup, int setID)
	{
		// Unit 1 is the master, so its states are routed to the master row.
		if(setGroup == Group.UNIT && setID == 1)
		{
			setGroup = Group.MASTER;
			setID = 1;
		}
			
		// Unit and thermostat rows must match both group and id; other rows match on group alone,
		// so the caller can send each state to all rows.
		if (setGroup == Group.UNIT || setGroup == Group.THERMOSTAT)
		{
			if (setGroup != mygroup || setID != myid)
				return;
		}
		else
		{
			if(setGroup != mygroup)
				return;
		}
		
		// Only relay and alarm on/off are remembered in currentState, which selectNextOption sends
		// to the control screen.
		switch (newState)
		{
			case RELAY_OFF:
			case RELAY_ON:
			case ALARM_OFF:
			case ALARM_ON:
				currentState = newState;				
		}

		// Updates the matching part of the row; AIRHEATPUMP and any state not listed leave the row
		// unchanged.
		switch(newState)
		{
			case RELAY_OFF:
			case RELAY_ON:
			case GPS_POSITION:
			case SIM_CARD_SETTINGS:
            case GET_SALDO:
			case THERMOSTAT_OFF:
			case THERMOSTAT_ON:
			case GPS_ALARM:
				imgIcon.setImageResource(newState.getResid());
				break;
				
			case ALARM_OFF:
			case ALARM_ON:
			case ALARM_ALARM:
				imgIcon.setImageResource(newState.getResid());
				tvName.setText(newState.getResidText());
				break;

			case INT_TEMP:
				// The value is shown as received with a degree sign appended, so "21.5" becomes
				// "21.5°".
				String temp = String.format("%s°",str);
				intTemp.setText(temp);
				intTemp.setVisibility(View.VISIBLE);
				break;

			// A 9012 temperature report also sets the thermostat-off icon.
			case INT_TEMP_9012:
				imgIcon.setImageResource(State.THERMOSTAT_OFF.getResid());
				temp = String.format("%s°",str);
				intTemp.setText(temp);
				intTemp.setVisibility(View.VISIBLE);
				break;

			case EXT_TEMP:
				temp = String.format("%s°",str);				
				extTemp.setText(temp);
				extTemp.setVisibility(View.VISIBLE);
				break;
			case INT_TEMP_ALARM:
				intTemp.setBackgroundResource(newState.getResid());
				break;

			case EXT_TEMP_ALARM:
				extTemp.setBackgroundResource(newState.getResid());
				break;

			case INPUT_A_OFF:
			case INPUT_A_ON:
				imgInputA.setImageResource(newState.getResid());
				break;
				
			case INPUT_A_ALARM:
				imgInputA.setBackgroundResource(newState.getResid());
				break;

			case INPUT_B_OFF:
			case INPUT_B_ON:
				imgInputB.setImageResource(newState.getResid());
				break;
				
			case INPUT_B_ALARM:
				imgInputB.setBackgroundResource(newState.getResid());
				break;
		}
	}

	/**
	 * Opens the full control screen with request code 1 and passes the key, display name, group,
	 * id, model and the last selected option so the screen can restore them.
	 */
	private void showControlRelay()
	{
		Intent myIntent;
		
		if(mygroup == Group.AIRHEATPUMP)
			myIntent = new Intent(context,ControlAirHeatPump.class);
		else
			myIntent = new Intent(context,ControlRelay.class);	

		myIntent.putExtra("namekey", namekey);
		myIntent.putExtra("header", name);
		myIntent.putExtra("group", mygroup.getGroupName());		
		myIntent.putExtra("unitid", myid);
		myIntent.putExtra("unittype",typeOfUnit.getValue());
		myIntent.putExtra("selectedoption",selectedOption);
		((Activity)context).startActivityForResult(myIntent, 1);		
	}
	
	/**
	 * Opens ControlRelay in step mode: "selectnext" is true and the current relay or alarm state
	 * is sent, but no unit id or model.
	 */
	private void selectNextOption()
	{
		Intent myIntent = new Intent(context,ControlRelay.class);
		myIntent.putExtra("namekey", namekey);
		myIntent.putExtra("header", name);
		myIntent.putExtra("group", mygroup.getGroupName());
		myIntent.putExtra("currentstate", currentState.ordinal());
		myIntent.putExtra("selectedoption",selectedOption);
		myIntent.putExtra("selectnext", true);
		((Activity)context).startActivityForResult(myIntent, 1);		
	}

	/**
	 * Input icons and the internal temperature start INVISIBLE so they keep their space in the
	 * row; the external temperature and command line start GONE.
	 */
	private void setupIcons()
	{
		imgInputA.setVisibility(View.INVISIBLE);
		imgInputB.setVisibility(View.INVISIBLE);
		intTemp.setVisibility(View.INVISIBLE);
		extTemp.setVisibility(View.GONE);
		txtCommand.setVisibility(View.GONE);
		
		if(Customer.isLKSystems())
		{
			// Modify the width of the two entries
			ViewGroup.LayoutParams params;
			params = imgInputA.getLayoutParams();
			// Integer division shrinks each width to a tenth, so 40 becomes 4.
			params.width /= 10;
			imgInputA.setLayoutParams(params);			
			imgInputA.setVisibility(View.INVISIBLE);

			params = imgInputB.getLayoutParams();
			params.width /= 10;
			imgInputB.setLayoutParams(params);			
			imgInputB.setVisibility(View.INVISIBLE);
		}

		// Groups not listed keep the hidden inputs set above; the status row also hides its main
		// icon.
		switch(mygroup)
		{
			case MASTER:
			case UNIT:
				if(!Customer.isLKSystems())
				{
					imgInputA.setVisibility(View.VISIBLE);
					imgInputB.setVisibility(View.VISIBLE);
				}
				break;
				
			case GETSTATUS:
				imgIcon.setVisibility(View.INVISIBLE);
				break;
		}
	}

	/**
	 * The alarm label comes from setState, so for alarm rows name stays null and the control
	 * screen receives no header.
	 */
	private void setTextName()
	{
		if(tvName != null)
		{
			String myname = namekey;
			// Thermostat 1 reads the master's stored name; other thermostats replace
			// "UnitThermostat" with "Unit" in the key, so a key such as UnitThermostat2 reads the
			// name saved under Unit2.
			if(mygroup == Group.THERMOSTAT)
			{
				if(myid == 1)
					myname = "Master";
				else
					myname = myname.replace("UnitThermostat", "Unit");
			}

			// ALARM is handled in the setState()
			if(mygroup != Group.ALARM)
			{
				// With no stored name the key itself is shown; a stored empty name also falls back
				// to the key.
				name = prefs.getString(myname, myname);
				
				if(name.equals(""))
				{
					tvName.setText(myname);
					name = myname;
				}
				else
					tvName.setText(name);				
			}
		}
	}
	
	/**
	 * Shows a text box prefilled with the current name; Ok stores it, Cancel leaves everything
	 * unchanged.
	 */
	private void showChangeNameDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);		
		// Set an EditText view to get user input
		final EditText input = new EditText(context);		

		alert.setTitle(R.string.enter_new_name);
		input.setText(name);
		alert.setView(input);
		
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  // The trimmed text is saved under namekey, then this row, the master spinner and the
		  // optional callback all reload names.
		  String value = input.getText().toString().trim();
		  OcEditor editor = prefs.edit();
		  editor.putString(namekey, value).commit();
		  setTextName();
          SMS.updateMasterSpinner();
          if(refreshAllNamesCallback != null)
			  refreshAllNamesCallback.refreshAllNames();
		  }
		});
		
		alert.setNegativeButton("Cancel",
		  new DialogInterface.OnClickListener() {
		public void onClick(
		  DialogInterface dialog, int whichButton) {
			 dialog.cancel();
		  }
		});		
		alert.show();
	}
	
	private final refreshInterface refreshAllNamesCallback;
	private final View v;
	private final OcSharedPreferences prefs;
	/**
	 * Preference key for the stored name, and the label used when no name is stored.
	 */
	private final String namekey;
	private final Context context;
	private final Group mygroup;
	private final TextView tvName;
	private final ImageView imgIcon;
	private final ImageView imgInputA;
	private final ImageView imgInputB;
	private final TextView intTemp;
	private final TextView extTemp;
	private final TextView txtCommand;
	private final int myid;
	private UnitTypes typeOfUnit;
	/**
	 * Ordinal of ControlRelay.Option; DONOTHING until setCommand is called.
	 */
	private int selectedOption;
	private State currentState;
	private String smsCommand;
	/**
	 * Label currently shown, set by setTextName.
	 */
	private String name;
}
