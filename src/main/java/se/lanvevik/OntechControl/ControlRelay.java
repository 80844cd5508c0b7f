package se.lanvevik.OntechControl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import se.lanvevik.OntechControl.Relay.Group;
import se.lanvevik.OntechControl.Relay.State;

/**
 * Lets the user pick the command of one status row, or, with "selectnext", steps the row to its
 * next command without a screen. The answer goes back to SMS.onActivityResult, which hands it to
 * Relay.setCommand.
 */
public class ControlRelay extends Activity {

	/**
	 * The commands of the rows. Relay.setCommand formats the SMS text with the unit id, the value
	 * entered or the balance number; SMS.buildSmsMessage adds each "#".
	 */
	public enum Option
	{
		DONOTHING (R.string.option_nothing, ""),
		CHANGENAME (R.string.option_change_name, ""),
		RELAYON (R.string.option_on, "1*%d"),							// function 1: relay of the unit on
		RELAYOFF (R.string.option_off, "0*%d"),							// function 0: relay of the unit off
		RELAYONTIME (R.string.option_on_time, "1*%d*%d"),				// function 1: relay on for a number of hours
		RELAYTIMER (R.string.option_timer, "2*%d"),						// function 2: start the unit's timer
		RELAYTHERMOSTAT (R.string.option_thermostat_on, "4*%d"),		// function 4: master's thermostat at degrees
		RELAYTHERMOSTATOFF (R.string.option_thermostat_off, "4"),		// function 4, no degrees: master's thermostat off
		RELAYTHERMOSTAT_9015 (R.string.option_thermostat_on, "5*%d*%d"),	// function 5: unit's thermostat at degrees
		RELAYTHERMOSTATOFF_9015 (R.string.option_thermostat_off, "5*%d"),	// function 5, no degrees: unit's thermostat off
		ALARMON (R.string.option_alarm_on, "6*1"),						// function 6: alarm on
		ALARMOFF (R.string.option_alarm_off, "6*0"),					// function 6: alarm off
		GETGPS (R.string.option_get_gps, "8*1"),						// function 8*1: GPS position report
		GETSETTINGS (R.string.option_get_settings, "8*2"),				// function 8*2: settings report
		GETSALDO (R.string.option_get_saldo, "8*9*%s");					// function 8*9: balance from the operator's number

		private final int resid;
		private final String smsString;

		Option(int id, String sms) {
			this.resid = id;
			this.smsString = sms;
		}

		boolean takesValue() {
			return this == RELAYONTIME || this == RELAYTHERMOSTAT || this == RELAYTHERMOSTAT_9015;
		}
	}

	private String namekey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		namekey = extras.getString("namekey");
		Group group = Group.SALDO;
		for (Group g : Group.values()) {
			if (g.getGroupName().equals(extras.getString("group")))
				group = g;
		}
		int selected = extras.getInt("selectedoption", Option.DONOTHING.ordinal());

		// Master, unit and alarm rows: nothing -> the command that flips the state shown -> nothing
		if (extras.getBoolean("selectnext", false)) {
			Option next = Option.DONOTHING;
			int state = extras.getInt("currentstate");
			if (selected == Option.DONOTHING.ordinal()) {
				if (group == Group.ALARM)
					next = (state == State.ALARM_ON.ordinal()) ? Option.ALARMOFF : Option.ALARMON;
				else
					next = (state == State.RELAY_ON.ordinal()) ? Option.RELAYOFF : Option.RELAYON;
			}
			answer(next, 0);
			return;
		}

		setContentView(R.layout.control_relay);
		((TextView) findViewById(R.id.txtHeader)).setText(extras.getString("header"));
		OcSharedPreferences prefs = new OcSharedPreferences(this);
		TextView txtStored = (TextView) findViewById(R.id.txtStored);
		if (group == Group.GPS)
			txtStored.setText(prefs.getString("smsgps", ""));
		else if (group == Group.MASTERFUNCTIONS)
			txtStored.setText(prefs.getString("smssettings", ""));

		final RadioGroup radioOptions = (RadioGroup) findViewById(R.id.radioOptions);
		final EditText editValue = (EditText) findViewById(R.id.editValue);
		editValue.setVisibility(View.GONE);
		for (Option o : optionsOf(group, extras.getInt("unitid"), extras.getInt("unittype"))) {
			RadioButton button = new RadioButton(this);
			// Ids start at 1, as a view id may not be 0
			button.setId(o.ordinal() + 1);
			button.setText(o.resid);
			radioOptions.addView(button);
		}
		radioOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup g, int checkedId) {
				editValue.setVisibility(Option.values()[checkedId - 1].takesValue() ? View.VISIBLE : View.GONE);
			}
		});
		if (radioOptions.findViewById(selected + 1) != null)
			radioOptions.check(selected + 1);

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int checkedId = radioOptions.getCheckedRadioButtonId();
				if (checkedId == -1)
					return;
				Option o = Option.values()[checkedId - 1];
				int value = 0;
				if (o.takesValue()) {
					try {
						value = Integer.parseInt(editValue.getText().toString());
					} catch (NumberFormatException e) {
						// Stays open until hours or degrees are entered
						return;
					}
				}
				answer(o, value);
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private static Option[] optionsOf(Group group, int unitid, int unittype) {
		switch (group) {
		case MASTER:
		case UNIT:
			// A 9012 unit only measures temperature
			if (unittype == Relay.UnitTypes.UNIT_TYPE_9012.getValue())
				return new Option[] {Option.CHANGENAME, Option.DONOTHING};
			return new Option[] {Option.RELAYON, Option.RELAYOFF, Option.RELAYONTIME, Option.RELAYTIMER, Option.CHANGENAME, Option.DONOTHING};
		case THERMOSTAT:
			if (unitid == 1)
				return new Option[] {Option.RELAYTHERMOSTAT, Option.RELAYTHERMOSTATOFF, Option.DONOTHING};
			return new Option[] {Option.RELAYTHERMOSTAT_9015, Option.RELAYTHERMOSTATOFF_9015, Option.DONOTHING};
		case ALARM:
			return new Option[] {Option.ALARMON, Option.ALARMOFF, Option.DONOTHING};
		case GPS:
			return new Option[] {Option.GETGPS, Option.DONOTHING};
		case MASTERFUNCTIONS:
			return new Option[] {Option.GETSETTINGS, Option.DONOTHING};
		default:
			return new Option[] {Option.GETSALDO, Option.DONOTHING};
		}
	}

	private void answer(Option option, int value) {
		Intent data = new Intent();
		data.putExtra("namekey", namekey);
		data.putExtra("command", option.takesValue() ? getString(option.resid) + " " + value : getString(option.resid));
		data.putExtra("action", option.ordinal());
		data.putExtra("smsstring", option.smsString);
		data.putExtra("smsarg", value);
		setResult(RESULT_OK, data);
		finish();
	}
}
