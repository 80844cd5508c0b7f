/*
 * Main screen of an SMS remote control: it builds one Relay row per controllable item, composes
 * command SMS text from those rows, sends it with SmsManager and turns status SMS replies back
 * into row states. On start, and whenever another master is picked, the last stored status body is
 * parsed again so the rows show the last known state. Incoming bodies arrive as intent extras
 * through handleIntent. parseSMS normalises the text, splits it into rows and hands each section
 * to a parser, which pushes states to every Relay through setRelayState. Outgoing text is the
 * password followed by each row's pending command, each ending in '#'. The sent and delivered
 * results reach receivers that exist only between onStart and onStop, and several static fields
 * are shared with the static helpers.
 */
package se.lanvevik.OntechControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import se.lanvevik.OntechControl.Relay.Group;
import se.lanvevik.OntechControl.Relay.State;
import se.lanvevik.OntechControl.Relay.UnitTypes;
import se.lanvevik.OntechControl.customwidget.MySpinner;
import se.lanvevik.OntechControl.settings.Program9035tabs;

/**
 * Implements refreshInterface so rows or other screens can ask this activity to redraw every row's
 * name through refreshAllNames.
 */
public class SMS extends AppCompatActivity implements refreshInterface
{
	public final static String TAG = "OntechControl";
	/**
	 * While true, the debug menu items are hidden and do nothing, parse errors are only logged,
	 * and sendSMS shows a short "Sending SMS..." toast instead of the message text.
	 */
	public final static Boolean ReleaseVersion = true;
	/**
	 * SENT and DELIVERED serve as the PendingIntent actions in sendSMS and as the IntentFilter
	 * actions in sendSMSInitReceiver, so both places must use the same strings.
	 */
	final public static String SENT = "SMS_SENT";
	final public static String DELIVERED = "SMS_DELIVERED";
	/**
	 * Upper bound on the master slots scanned, both when filling the spinner and when matching a
	 * picked name in changeActiveMaster.
	 */
	public final static int MaxNumberOfMasters = 100;
	
	/**
	 * Static because the static sendSMS reads it; it is reloaded from the sms_delivery_report
	 * preference every time the receivers are registered in onStart.
	 */
	private static Boolean smsDeliveryReport = true;

	/**
	 * Slot number of the selected master, kept as a decimal string ("1".."100") and saved under
	 * activeMasterID; it is static so other screens can read it through getActiveMasterID.
	 */
	static String activeMasterID = "1";
	/**
	 * Static so the static updateMasterUnitSpinner and updateMasterSpinner can reach the spinner
	 * and the activity; both fields are set in onCreate.
	 */
	private static Spinner spinMasters;
	private static Context context = null;

	/**
	 * Outgoing text rebuilt by buildSmsMessage from the password and the row commands; the button
	 * handlers may append "8#" before sending it.
	 */
	private String SmsMessage = " ";
	private ImageView btnSendSMS , updateButton;
	private BroadcastReceiver receiver_sms_sent = null;
	private BroadcastReceiver receiver_sms_delivered = null;
	/**
	 * All rows in screen order; every parser call fans out over this list, so a row that is not
	 * added here never receives status.
	 */
	private ArrayList<Relay> buttons = new ArrayList<>();
	/**
	 * preferences holds the master list, the active master and app settings; prefs holds phone
	 * number, password, last status body and time, unit type and version.
	 */
	private SharedPreferences preferences;
	private OcSharedPreferences prefs;
	/**
	 * Sample status bodies that the debug menu item steps through in turn; none of them is used
	 * while ReleaseVersion is true.
	 */
	private final static String[] debug_sms =
            {
                "*Ontech9040 - Ver 34\nAlarm:\n\nInputs:\n2b\nUnits:\n1/17/4.8\n2*/21/20.7\n3/15/15.3\nThermostat:\n2/22",
                "*Ontech9040 - Ver 34\nUnits:\n1/17/4.8\n2*/21/20.7\n3/15/15.3\nThermostat:\n2/22",
                "*Ontech9040 - Ver 40\nUnits:\n1/17/4.8\n2*/21/20.7\n3/15/15.3\nThermostat:\n2/22",
                "*Ontech9040 - Ver 34\nAlarm:\n1/ExtTemp\n2b\nInputs:\n2b\nUnits:\n1/17/4.8\n2*/21/20.7\n3/15/15.3\nThermostat:\n2/22",
                "*Ontech9030\nUnits:\n1\nTemp:\n30;--\nTstat:\n29"
            };

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState);
        // The built-in action bar is hidden because the layout's own Toolbar, wired at the end of
        // onCreate, carries the menu.
        getSupportActionBar().hide();
		setContentView(R.layout.main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The static context must be set before updateMasterUnitSpinner runs below, because that
        // method reads preferences and views through it.
        context = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The active master is restored before the spinner is filled so its selection can be set
        // to the matching entry.
        activeMasterID = preferences.getString("activeMasterID", "1");

        prefs = new OcSharedPreferences(this);
	    
		spinMasters = (Spinner) findViewById(R.id.masterSpinner);
	    updateMasterUnitSpinner(spinMasters);
        
        btnSendSMS = (ImageView) findViewById(R.id.btnSendSMS);
        updateButton = (ImageView) findViewById(R.id.updateButton);
        
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
        // Headers and rows are added to the same LinearLayout in order, so the order of these
        // calls is the on-screen order and also the order in which commands are joined into the
        // SMS.
        add_header_row(linearLayout, R.string.Alarm, 0, 0);
        buttons.add(new Relay(this, linearLayout, Group.ALARM));

        // When the Customer variant check is true, one header covers the master row and no air
        // heat pump or unit 2..8 rows exist; otherwise an air heat pump row and column headers for
        // inputs A and B are added.
        if (Customer.isLKSystems())
        {
            add_header_row(linearLayout, R.string.Units_lksystems, 0, 0);
        }
        else
        {
            // The tag is set on the header view so it can be looked up later; headers added
            // through the four-argument overload get an empty tag.
            add_header_row(linearLayout, R.string.AirHeatPump, 0, 0, "airheatpumpheader");
            Relay r = new Relay(this, linearLayout, Group.AIRHEATPUMP);
            r.setState(State.AIRHEATPUMP, Group.AIRHEATPUMP);
            buttons.add(r);

            add_header_row(linearLayout, R.string.Units, R.string.InputA, R.string.InputB);
        }

        // The master is unit 1; units 2..8 below are Group.UNIT rows that also receive this
        // activity as their refreshInterface.
        buttons.add(new Relay(this, linearLayout, Group.MASTER, 1));

        if (!Customer.isLKSystems())
        {
            buttons.add(new Relay(this, linearLayout, Group.UNIT, 2, this));
            buttons.add(new Relay(this, linearLayout, Group.UNIT, 3, this));
            buttons.add(new Relay(this, linearLayout, Group.UNIT, 4, this));
            buttons.add(new Relay(this, linearLayout, Group.UNIT, 5, this));
            buttons.add(new Relay(this, linearLayout, Group.UNIT, 6, this));
            buttons.add(new Relay(this, linearLayout, Group.UNIT, 7, this));
            buttons.add(new Relay(this, linearLayout, Group.UNIT, 8, this));
        }

        if (Customer.isLKSystems())
        {
            add_header_row(linearLayout, R.string.other_lksystems, 0, 0);
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 1));
        }
        else
        {
            add_header_row(linearLayout, R.string.thermostats, 0, 0);
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 1));
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 2));
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 3));
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 4));
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 5));
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 6));
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 7));
            buttons.add(new Relay(this, linearLayout, Group.THERMOSTAT, 8));

            add_header_row(linearLayout, R.string.other, 0, 0);
        }

        if(Customer.isLanvevik())
        {
            Relay r = new Relay(this, linearLayout, Group.GPS);
            r.setState(State.GPS_POSITION, Group.GPS);
            buttons.add(r);
        }

		// The master-functions and balance rows are added for every variant, after the optional
		// GPS row.
		Relay r = new Relay(this, linearLayout, Group.MASTERFUNCTIONS);
		r.setState(State.SIM_CARD_SETTINGS, Group.MASTERFUNCTIONS);
		buttons.add(r);

        Relay r2 = new Relay(this, linearLayout, Group.SALDO);
        r2.setState(State.GET_SALDO, Group.SALDO);
        buttons.add(r2);

        // Run once all rows exist, so the command text view and the last-update time match the
        // restored state.
        buildSmsMessage();
        updateLastUpdateTime();

        // When no SMS body came with the launch intent, the last stored body is parsed quietly (no
        // sound, no alerts, no visibility changes). Both branches parse the same way; the password
        // check only adds its dialog when phone number or password is missing.
        if (!handleIntent(getIntent()))
        {
            if (checkPhonenumberPassword())
            {
                String sms = prefs.getString("smsbody", "Ontech9000\nUnits:\n1\nTstat:\nOFF\n");
                parseSMS(false, sms);
            }
            else
            {
                String sms = prefs.getString("smsbody", "Ontech9000\nUnits:\n1\nTstat:\nOFF\n");
                parseSMS(false, sms);
            }
        }
	    
	    // Spinner entries look like "    3. Name"; trimming gives "3. Name", which is the form
	    // changeActiveMaster compares against, and pending commands are dropped only when the
	    // master really changed.
	    spinMasters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	    {
	    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	    	{
                String newMasterSelected = ((String)parent.getItemAtPosition(pos)).trim();
                Boolean changedMaster = changeActiveMaster(newMasterSelected);

                if (changedMaster)
                {
                    cleanButtonCommands();
                }
	    	}
	    	
	    	public void onNothingSelected(AdapterView<?> parent) 
	    	{
	    	}
	    });
        // Commands are rebuilt right before sending so the text matches the rows, and they are
        // cleared afterwards whether or not anything was sent.
        btnSendSMS.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(checkPhonenumberPassword())
                {
                    buildSmsMessage();
                    sendSMS(SMS.this, prefs.getString("phonenumber", ""), SmsMessage);
                }
	        	cleanButtonCommands();
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(checkPhonenumberPassword())
                {
                    buildSmsMessage();
                    // "8#" is appended as the status request unless a "#8#" command is already in
                    // the text. With password "1234", "1234#" becomes "1234#8#", seven characters,
                    // meaning only a status request, which is confirmed in a dialog first; longer
                    // text carries other commands and is sent at once.
                    if (!SmsMessage.contains("#8#"))
                    {
                        SmsMessage = SmsMessage + "8#";
                    }
					if (SmsMessage.length() == 7)
					{
						showAlertDialogAndSendSms(SMS.this, prefs.getString("phonenumber", ""), SmsMessage);
					}
					else
					{
						sendSMS(SMS.this, prefs.getString("phonenumber", ""), SmsMessage);
					}
                }
	        	cleanButtonCommands();
            }
        });


        // Toolbar menu clicks are routed to onOptionsItemSelected, so the toolbar and the options
        // menu share one handler.
        Toolbar myToolbar = (Toolbar) this.findViewById(R.id.myToolbar);
        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                onOptionsItemSelected(item);
                return true;
            }
        });
        myToolbar.inflateMenu(R.menu.menu);
        hideDebugMenu(myToolbar.getMenu());
	}

	/**
	 * A running activity receives a new SMS body here, since onCreate is not called again.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		handleIntent(intent);
	}

	/**
	 * Rows and the master list are re-read from preferences each time the screen comes back, so
	 * names and masters edited in other screens are shown.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
        for (Relay b : buttons) { b.refresh(); }
		updateMasterUnitSpinner(spinMasters);
	}

	@Override
	protected void onStart()
	{
		// The receivers are registered here and removed in onStop, so sent and delivered feedback
		// appears only while the screen is visible.
		super.onStart();
		sendSMSInitReceiver();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Each field is set to null after unregistering so a later onStop does not unregister the
		// same receiver twice.
		if (receiver_sms_sent != null)
		{
			unregisterReceiver(receiver_sms_sent);
			receiver_sms_sent = null;
		}
		if (receiver_sms_delivered != null)
		{
			unregisterReceiver(receiver_sms_delivered);
			receiver_sms_delivered = null;
		}
	}
	
	private void playAlarmSound()
	{
		// The "alarmsound" preference defaults to true, so sound plays unless the user turned it
		// off.
		if (!preferences.getBoolean("alarmsound", true))
		{
			return;
		}

		Uri alarmSound = Uri.parse("android.resource://se.lanvevik.OntechControl/" + R.raw.alarm);
		MediaPlayer player = new MediaPlayer();
        // The alarm stream is used so the sound follows the alarm volume instead of the media
        // volume.
        player.setAudioStreamType(AudioManager.STREAM_ALARM);

		// A failed setDataSource is only printed; prepare below then fails as well and releases
		// the player.
		try {
			player.setDataSource(getBaseContext(), alarmSound);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			player.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			player.release();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
			return;
		}
		player.start();
		// The player is released on completion, since no reference to it is kept after this method
		// returns.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// After playback, the MediaPlayer's resources should be released
			public void onCompletion(MediaPlayer mediaPlayer) {
				mediaPlayer.release();
			}
		});
	}
	
	private void updateLastUpdateTime()
	{
    	TextView textViewSmsStatus = (TextView) findViewById(R.id.txtLastStatus);
    	
    	// Zero is the default when no status has been stored, and then the field is blanked rather
    	// than showing the epoch date.
    	long lastTime = prefs.getLong("smstime", 0);
    	DateFormat sdf = DateFormat.getDateTimeInstance();
    	String dateString = sdf.format(lastTime);
    	if (lastTime != 0)
    	{
    		textViewSmsStatus.setText(dateString);
    	}
    	else
    	{
    		textViewSmsStatus.setText("");
    	}
	}

	/**
	 * Returns true whenever the intent carries an SMS body, even if parsing failed; onCreate uses
	 * this to skip reparsing the stored body.
	 */
	private Boolean handleIntent(Intent intent)
	{
		String sms = intent.getStringExtra("se.lanvevik.OntechControl.SMSBody");
		long smstime = intent.getLongExtra("se.lanvevik.OntechControl.SMSTime", 0);
        String activeMaster = intent.getStringExtra("se.lanvevik.OntechControl.activeMaster");

		if (sms != null)
		{
			changeActiveMaster(activeMaster);
            
			// A new timestamp means a fresh SMS: it is parsed with alerts and sound, and stored as
			// the last status only when parseSMS returns true. GPS, settings, user-list and power
			// replies return false, so they never replace the stored status body.
			if (smstime != prefs.getLong("smstime", 0))
			{
				if (parseSMS(true, sms))
				{
					OcEditor editor = prefs.edit();
					editor.putString("smsbody", sms);
					editor.putLong("smstime", smstime);
					editor.commit();

					updateLastUpdateTime();
				}
			}
			else
			{
				// The same timestamp as the stored one means this SMS was already handled, so it
				// is only parsed again quietly to redraw the rows.
				parseSMS(false, sms);
			}
		}
		else
		{
			// The "doupdate" extra sends a status request right away, without the confirmation
			// dialog used by the update button.
			if (intent.getBooleanExtra("doupdate", false))
			{
				// Request a status update from the master
				buildSmsMessage();
				SmsMessage = SmsMessage + "8#";
				sendSMS(SMS.this, prefs.getString("phonenumber", ""), SmsMessage);
			}
		}
		
		// Only the presence of the body decides the result, not whether it parsed.
		if (sms != null)
			return true;
		else
			return false;
	}

	private Boolean checkPhonenumberPassword()
	{
		String phoneNumber = prefs.getString("phonenumber", "");
		String password = prefs.getString("password", "");

		// Both values must be non-empty; when either is missing the dialog is shown and false is
		// returned, so callers skip sending.
		if (phoneNumber.equals("") || password.equals("")) {
            new AlertDialog.Builder(this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.alert_dialog_attention)
			.setMessage(R.string.no_phonenumber_password)
			.setPositiveButton(R.string.alert_dialog_ok, 
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
					}
				}
			)
			.show();
			
			return false;
		}
		return true;
	}

	private void add_header_row(ViewGroup linearLayout, int titleResourceId, int text1ResourceId, int text2ResourceId)
	{
		// Headers added through this overload get an empty tag.
		add_header_row(linearLayout, titleResourceId, text1ResourceId, text2ResourceId, "");
	}

	private void add_header_row(ViewGroup linearLayout, int titleResourceId, int text1ResourceId, int text2ResourceId, String tag)
	{
  		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

    	// Inflated with attachToRoot false so the header_row layout params apply, then added by
    	// hand at the end of the list.
    	View layout = inflater.inflate(R.layout.header_row, linearLayout, false);
    	layout.setTag(tag);
    	linearLayout.addView(layout);

		TextView textViewMaster = (TextView) layout.findViewById(R.id.textHeader);
		if (textViewMaster != null)
		{
			textViewMaster.setText(titleResourceId);
			textViewMaster.setTypeface(null, Typeface.BOLD);
		}
		TextView textView1 = (TextView) layout.findViewById(R.id.textView1);
		if (textView1 != null)
		{
			// A resource ID of 0 means the column has no title and its text is blanked.
			if (text1ResourceId != 0)
			{
				textView1.setText(text1ResourceId);
				textView1.setTypeface(null, Typeface.BOLD);
			}
			else
				textView1.setText("");
		}
		TextView textView2 = (TextView) layout.findViewById(R.id.textView2);
		if (textView2 != null)
		{
			if (text2ResourceId != 0)
			{
				textView2.setText(text2ResourceId);
				textView2.setTypeface(null, Typeface.BOLD);
			}
			else
				textView2.setText("");
		}
	}
	
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData)
	{
		// aRequestCode - id to see where this result has come from
		// aResultCode - RESULT_OK or RESULT_CANCELED
		// aData - data returned

		if (aResultCode == RESULT_OK && aRequestCode == 1)
		{
			if (aData.hasExtra("action")) {
				String namekey = aData.getExtras().getString("namekey");
				String command = aData.getExtras().getString("command");
				// getInt returns 0 when "action" or "smsarg" is absent, so those default to 0.
				Integer action = aData.getExtras().getInt("action");
				String smsstring = aData.getExtras().getString("smsstring");
				Integer smsarg = aData.getExtras().getInt("smsarg");
	
				for (Relay r: buttons)
				{
					if (r.getNameKey().equals(namekey))
					{
						r.setCommand(command, action, smsstring, smsarg);
					}
				}
		
				buildSmsMessage();
			}
		}
	}
	
   	/**
   	 * Asks the user before sending a message that only requests status; sending happens on OK,
   	 * nothing on Cancel.
   	 */
   	private static void showAlertDialogAndSendSms(final Context context, final String phoneNumber, final String smsMessage)
   	{
   		new AlertDialog.Builder(context)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.alert_dialog_attention)
		.setMessage(R.string.alert_dialog_request_status_sms)
		.setPositiveButton(R.string.alert_dialog_ok, 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
					sendSMS(context, phoneNumber, smsMessage);
				}
			}
		)
		.setNegativeButton(R.string.alert_dialog_cancel, 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.dismiss();
				}
			}
		)
		.show();
   	}
	
	/**
	 * Shows the message and starts aIntent after OK; with a null intent it is an information
	 * dialog only.
	 */
	public static void showMsgAndStartIntent(final Context context, int aResourceIdMsg, final Intent aIntent)
   	{
   		new AlertDialog.Builder(context)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.alert_dialog_attention)
		.setMessage(aResourceIdMsg)
		.setPositiveButton(R.string.alert_dialog_ok, 
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
		        	dialog.dismiss();
		        	if (aIntent != null)
		        		context.startActivity(aIntent);
				}
			}
		)
		.show();
   	}

    /**
     * Called for both the toolbar menu and the options menu so both hide the same items; the user
     * list item is hidden for the Customer variant.
     */
    public static void hideDebugMenu(Menu menu)
    {
        if (ReleaseVersion)
        {
            menu.findItem(R.id.debug_fill_numbers).setVisible(false);
            menu.findItem(R.id.debug_fill_smsstring).setVisible(false);
        }
        if (Customer.isLKSystems())
        {
            menu.findItem(R.id.user_list).setVisible(false);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
        hideDebugMenu(menu);
		return true;	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.debug_fill_numbers:
            // Debug items return early in release builds, so these branches act only when
            // ReleaseVersion is false.
            if (ReleaseVersion) return true;

			// Fills six master slots in the default preferences with test names, numbers and
			// passwords.
			SharedPreferences.Editor editor = preferences.edit();

			editor.putString("master1Master", "Test Site A");
			editor.putString("master1phonenumber", "0701740605");
			editor.putString("master1password", "1234");

			editor.putString("master2Master", "Test Site B-not-used");
			editor.putString("master2phonenumber", "0701740606");
			editor.putString("master2password", "1234");

            editor.putString("master3Master", "Test Site C");
			editor.putString("master3phonenumber", "0701740607");
			editor.putString("master3password", "1234");

			editor.putString("master4Master", "Test Site D (Telia4)-active");
			editor.putString("master4phonenumber", "0701740608");
			editor.putString("master4password", "4321");
			editor.commit();

            editor.putString("master5Master", "Test Site E");
            editor.putString("master5phonenumber", "0701740609");
            editor.putString("master5password", "1234");
            editor.commit();

			editor.putString("master6Master", "Telit-Test Site F");
			editor.putString("master6phonenumber", "00467017406100");
            editor.putString("master6password", "1234");
            editor.commit();
			break;
		case R.id.debug_fill_smsstring:
            if (ReleaseVersion) return true;

            Calendar c = Calendar.getInstance();
            int i = 0, numberOfExamples = debug_sms.length;

            // Pick the example following the currently stored one
            for (i = 0; i < numberOfExamples; i++)
            {
                String oldsms = prefs.getString("smsbody", "");
                if (debug_sms[i].equals(oldsms))
                {
                    i += 1;
                    break;
                }
            }

            if (i >= numberOfExamples)
            {
                i = 0;
            }

            OcEditor oldEditor = prefs.edit();
			oldEditor.putString("smsbody", debug_sms[i]);
			// The current time is stored as the SMS time so the sample is treated like a newly
			// received status.
			oldEditor.putLong("smstime", c.getTime().getTime());
            oldEditor.commit();

			parseSMS(true, debug_sms[i]);
	        for (Relay b: buttons) { b.refresh(); }
			updateLastUpdateTime();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(debug_sms[i]).show();
			break;

        case R.id.preferences:
            startActivity(new Intent(this, Preferences.class));
            break;

		case R.id.program_SIM:
			// unitType comes from the last parsed status, defaulting to 0. Listed types open the
			// tabbed programming screen; 9000 is the type parsed from the built-in fallback body,
			// so the user is first asked to request an update; any other value opens ProgramSIM
			// after a version notice.
			int unittype = prefs.getInt("unitType", 0);
			if (unittype == 9025 || unittype == 9035 || unittype == 9040 || unittype == 9060 || unittype == 9065)
			{
                Intent intent = new Intent(this, Program9035tabs.class);
				startActivity(intent);
			}
			else if (unittype == 9000)
			{
				showMsgAndStartIntent(this, R.string.first_press_update, null);
			}
			else
			{
				Intent intent = new Intent(this, ProgramSIM.class);

				if (Customer.isLKSystems())
				{
					showMsgAndStartIntent(this, R.string.only_supported_in_version_7_lksystems, intent);
				}
				else
				{
					showMsgAndStartIntent(this, R.string.only_supported_in_version_7, intent);
				}
			}
			break;

        case R.id.help:
            startActivity(new Intent(this, Help.class));
            break;

        case R.id.user_list:
            Intent intent = new Intent(this, UserList.class);
            // These unit types get a version notice before the user list opens; all others open it
            // directly.
            unittype = prefs.getInt("unitType", 0);
            if (unittype == 9009 || unittype == 9020 || unittype == 9030)
                showMsgAndStartIntent(this, R.string.only_supported_in_version_16, intent);
            else
                context.startActivity(intent);
            break;
		}
		return true;
	}
	
	/**
	 * Every row receives each setRelayState call with the group, and the unit number where given;
	 * which rows take the state on is left to Relay.
	 */
	private void setRelayState(State state, Group group)
	{
		for (Relay r: buttons)
		{
			r.setState(state, group);
		}
	}

	private void setRelayState(State state, Group group, int anUnitNumber)
	{
        for (Relay r: buttons)
		{
			r.setState(state, "", group, anUnitNumber);
		}
	}
	
	private void setRelayState(State state, String text, Group group, int anUnitNumber)
	{
        for (Relay r: buttons)
		{
			r.setState(state, text, group, anUnitNumber);
		}
	}

	/**
	 * The four characters after "Ontech" are the unit type: in "*Ontech9040 - Ver 34" "Ontech"
	 * starts at index 1, so characters 7..10 give 9040. A non-numeric value throws
	 * NumberFormatException, which parseSMS catches.
	 */
	private void parseUnitType(String sms)
	{
        int i = sms.indexOf("Ontech");
        int offset = "Ontech".length();
        int unittype = Integer.parseInt(sms.substring(i+offset,i+offset+4));

        OcEditor editor = prefs.edit();
        editor.putInt("unitType", unittype);
        editor.commit();

        OcEditor editor2 = prefs.edit();
        // hasGPS is true only for types 9020 and 9025 and is rewritten on every parsed status.
        if(unittype == 9020 || unittype == 9025)
            editor2.putBoolean("hasGPS", true);
        else
            editor2.putBoolean("hasGPS", false);
        editor2.commit();

        OcEditor editor3 = prefs.edit();
        if(unittype == 9025 || unittype == 9035 || unittype == 9040 || unittype == 9060 || unittype == 9065)
        {
            // For the listed types everything after "Ver " to the end of the top row is the
            // version, so "… - Ver 34" stores 34; every other type stores version 0.
            int posVer = sms.indexOf("Ver ");
            int offsetVer = "Ver ".length();
            int version = Integer.parseInt(sms.substring(posVer+offsetVer));

            editor3.putInt("versionNumber", version);
        }
        else
            editor3.putInt("versionNumber", 0);

        editor3.commit();
    }
	
	/**
	 * Alarm items are separated by ';'. "IntTemp…" and "ExtTemp…" at the start mark master alarms
	 * and "Sensor…" items are skipped. Otherwise the first digit is the unit (1..9) and the
	 * letters or tags after it select alarms: "2b" is an input B alarm on unit 2, "1/ExtTemp" an
	 * outside temperature alarm on unit 1.
	 */
	private void parseAlarmInputs(String alarm)
	{
		String[] allAlarms = alarm.split(";");
		for (String alarmRelay : allAlarms)
		{
            // Empty items, from a leading, trailing or doubled ';' or an empty alarm row, are
            // skipped.
            if(alarmRelay.length() == 0)
                continue;

			if(alarmRelay.startsWith("IntTemp")) // Temperatur larm inne, master (aktuell master för denna units får vara röd)
			{
				setRelayState(State.INT_TEMP_ALARM, Group.MASTER);
			}
			else if( alarmRelay.startsWith("ExtTemp")) // Temperatur larm ute, master
			{
				setRelayState(State.EXT_TEMP_ALARM, Group.MASTER);
			}
			else if( alarmRelay.startsWith("Sensor")) // Sensor larm , masters
			{
                // Sensor alarms are ignored
			}
			else
			{
				int unitNumber;
                try
                {
                    unitNumber = Integer.parseInt(alarmRelay.substring(0,1));
                }
                catch (NumberFormatException nfe)
                {
                    Log.d(TAG, "parseAlarmInputs: Error: number format exception. " + alarm);
                    continue;
                }
																									
				if(alarmRelay.contains("a"))
				{
					setRelayState(State.INPUT_A_ALARM, "", Group.UNIT, unitNumber);
				}
				if(alarmRelay.contains("b")) 
				{
					setRelayState(State.INPUT_B_ALARM, "", Group.UNIT, unitNumber);
				}
				if(alarmRelay.contains("IntTemp"))
				{
					setRelayState(State.INT_TEMP_ALARM, "", Group.UNIT, unitNumber);
				}
				if(alarmRelay.contains("ExtTemp")) 
				{
					setRelayState(State.EXT_TEMP_ALARM, "", Group.UNIT, unitNumber);
				}
			}
		}																
	}
	
	private void parseInputs(String relays)
	{
		// Strings of zero or one character are ignored. Otherwise each ';'-separated item begins
		// with a unit digit; "2b" turns on input B of unit 2, and a non-digit start throws
		// NumberFormatException, which rejects the whole SMS in parseSMS.
		if (relays.length()<=1) return;

		String[] allRelays = relays.split(";");
		for (String relay : allRelays)
		{
			int unitNumber = Integer.parseInt(relay.substring(0, 1));
			
			if(relay.contains("a")) 
				setRelayState(State.INPUT_A_ON, "", Group.UNIT, unitNumber);
			if(relay.contains("b"))
				setRelayState(State.INPUT_B_ON, "", Group.UNIT, unitNumber);
		}
	}

	private void parseUnits(String units, boolean updateVisibleButtons)
	{
		if (units.length()==0) return;

		//Ex.: "1/17/4.8;2*/21/20.7;3/15/15.3"
		String[] allUnits = units.split(";");
		for (String singleUnit : allUnits)
		{
			int unitNumber = Integer.parseInt(singleUnit.substring(0, 1));
			UnitTypes unittypeOfUnit = UnitTypes.UNIT_TYPE_9010;
			// Only the part before the first '/' is checked for '*', so a '*' in front of a
			// temperature marks an alarm instead of relay on.
			if (singleUnit.split("/")[0].contains("*")) // Cool/Heat is on
				setRelayState(State.RELAY_ON, "", Group.UNIT, unitNumber);
			else
				setRelayState(State.RELAY_OFF, "", Group.UNIT, unitNumber);
			
			if (singleUnit.contains("/"))
			{
				String[] tempString = singleUnit.split("/");

				if (tempString.length == 2)
				{
					// 9012- Unit, one temp (and maybe a temp alarm)
					unittypeOfUnit = UnitTypes.UNIT_TYPE_9012;
					String tempString1 = tempString[1];
					if (tempString1.startsWith("*"))
					{
						// A temperature starting with '*' turns the alarm row to alarm and flags
						// that unit; the '*' is cut off before the value is shown.
						setRelayState(State.ALARM_ALARM, Group.ALARM);
						tempString1 = tempString1.substring(1); // Remove the asterisks
						setRelayState(State.INT_TEMP_ALARM, "", Group.UNIT, unitNumber);
					}

					setRelayState(State.INT_TEMP_9012, tempString1, Group.UNIT, unitNumber);
				}

				else if (tempString.length == 3)
				{
					// 9015-Unit, two temps (and maybe one temp alarm)
					unittypeOfUnit = UnitTypes.UNIT_TYPE_9015;
					String tempString1 = tempString[1];
					if (tempString1.startsWith("*"))
					{
						setRelayState(State.ALARM_ALARM, Group.ALARM);
						tempString1 = tempString1.substring(1); // Remove the asterisks
						setRelayState(State.INT_TEMP_ALARM, "", Group.UNIT, unitNumber);
					}
					String tempString2 = tempString[2];
					if (tempString2.startsWith("*"))
					{
						setRelayState(State.ALARM_ALARM, Group.ALARM);
						tempString2 = tempString2.substring(1); // Remove the asterisks
						setRelayState(State.EXT_TEMP_ALARM, "", Group.UNIT, unitNumber);
					}

					setRelayState(State.INT_TEMP, tempString1, Group.UNIT, unitNumber);
					// "--" as the second temperature means no outside value is shown for this
					// unit.
					if (!tempString2.equals("--"))
						setRelayState(State.EXT_TEMP, tempString2, Group.UNIT, unitNumber);
				}
			}
            // Row visibility is updated with the detected unit type only for fresh SMS, so quiet
            // reparses keep the current layout.
            if (updateVisibleButtons)
            {
                for (Relay r : buttons)
                {
                    r.setVisiblePrefs(Group.UNIT, unitNumber, unittypeOfUnit);
                }
            }
		}						
	}
	
	private void parseTemp(String temp)
	{
		// Master temperatures, inside first and optional outside after ';'. "9;10" shows inside 9
		// and outside 10, "*3;10" also raises the alarm row and the master inside temperature
		// alarm, and "30;--" shows only the inside value.
		if (temp.length()==0) return;
		
		//Ex.: "9;10" or "*3;10" (can also be "12" or "*2", but this is "Thermostat" and don't contain ; followed by number)
		String[] tempString = temp.split(";");
		String tempString1 = tempString[0];
		if (tempString1.startsWith("*"))
		{
			setRelayState(State.ALARM_ALARM, Group.ALARM);
			tempString1 = tempString1.substring(1); // Remove the asterisks
			setRelayState(State.INT_TEMP_ALARM, Group.MASTER);
		}
		
		// This is the interior temp.
		setRelayState(State.INT_TEMP, tempString1, Group.MASTER, 1);

        // A single value has no outside temperature, so the method ends after the inside one.
        if(tempString.length < 2) return;
		
		if (!tempString[1].equals("--"))
		{
			// This is the exterior temp, if it don't contain "--"
			String tempString2 = tempString[1];

			if (tempString2.startsWith("*"))
			{
				setRelayState(State.ALARM_ALARM, Group.ALARM);
				tempString2 = tempString2.substring(1); // Remove the asterisks
				setRelayState(State.EXT_TEMP_ALARM, Group.MASTER);
			}

			setRelayState(State.EXT_TEMP, tempString2, Group.MASTER, 1);
		}
	}
	
	private void parseThermostat(String thermostat)
	{
		// Without '/' the value belongs to thermostat 1: a value containing "OFF" switches it off,
		// anything else such as "29" switches it on and shows that value as its temperature.
		if (thermostat.length()==0) return;

		if (!thermostat.contains("/"))
		{
			// Thermostat in 9000
			if (thermostat.contains("OFF"))
			{
				setRelayState(State.THERMOSTAT_OFF, Group.THERMOSTAT, 1);
			}
			else
			{
				setRelayState(State.THERMOSTAT_ON, Group.THERMOSTAT, 1);
				setRelayState(State.INT_TEMP, thermostat, Group.THERMOSTAT, 1);
			}
		}
		else
		{
			// Thermostat in 9010
	    	String[] allThermostats = thermostat.split(";");
			
			for (String singleThermostat : allThermostats)
			{
				String[] tempThermo = singleThermostat.split("/");
				
				int unitNumber = Integer.parseInt(tempThermo[0]);
				String temp = tempThermo[1];

				setRelayState(State.THERMOSTAT_ON, Group.THERMOSTAT, unitNumber);
				setRelayState(State.INT_TEMP, temp, Group.THERMOSTAT, unitNumber);
			}
		}
	}
	
	/**
	 * The whole SMS body is passed to every GPS row, which extracts what it shows.
	 */
	private void parseGPS(String gpsString)
	{
		for (Relay r: buttons)
		{
			if (r.getGroup() == Group.GPS)
			{
				r.setGPSString(gpsString);
			}
		}
	}
	
	private void parseSettings(String settingsString)
	{
		String newSettings = "";

		for (Relay r: buttons)
		{
			if (r.getGroup() == Group.MASTERFUNCTIONS)
			{
                // For the Customer variant the settings text is rewritten line by line: a line
                // starting "Ver:127" becomes "Ver:7", lines starting "GPS" are dropped, and each
                // kept line ends with '\n'.
                if (Customer.isLKSystems())
                {
                    // Remove all lines with GPS
                    // Replace ver: 127 with ver: 7
                    String[] st = settingsString.split("\n");
                    for (String s : st)
                    {
                        if (s.startsWith("Ver:127"))
                        {
                            newSettings += "Ver:7";
                            newSettings += "\n";
                        }
                        else if (!s.startsWith("GPS"))
                        {
                            newSettings += s;
                            newSettings += "\n";
                        }
                    }
                    r.setSettings(newSettings);
                }
                else
                {
                    r.setSettings(settingsString);
                }
			}
		}
	}

    private void showAlert(String text, int picture)
    {
        // The time shown is when the dialog opens on the phone, not a time read from the SMS.
        long lastSmsTime = Calendar.getInstance().getTime().getTime();

        DateFormat sdf = DateFormat.getDateTimeInstance();
        String dateString = sdf.format(lastSmsTime);

        // The static context and a Theme_Dialog wrapper are used, and the icon is chosen by the
        // caller per power event.
        new AlertDialog.Builder(new ContextThemeWrapper(context, android.R.style.Theme_Dialog))
                .setTitle(" ")
                .setIcon(picture)
                .setMessage(dateString + "\n" + text)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                            }
                        }
                )
                .show();
    }

    /**
     * Splits the top row on spaces and reads a number only when there are exactly four tokens:
     * "*Ontech9040 - Ver 34" gives 34, while "*Ontech9030" has one token and gives the default 1.
     */
    private int getVersion(String topRow)
    {
        int newVersion = 1;
        String[] ver = topRow.split(" ");
        if (ver.length == 4)
        {
            newVersion = Integer.parseInt(ver[3]);
        }
        return newVersion;
    }

    //
    // Convert(if necessary) from new smsstring format to "old"
    // Ex. (new)1/17/4.8;2*/21/20.7;3/15/15 -> (old)Units:\n1/17/4.8;2*/21/20.7;3/15/15.3
    //     (new)1b;2b -> (old)Inputs:\n1b;2b
    //
    private String[] preParseNewSMSFormat(String[] newRows)
    {
        String oldRow = "";
        List<String> list = new ArrayList<>();

        for (String s: newRows)
        {
            // Digit-led rows are joined in runs, so a run of unit lines becomes one row of items.
            // Any other row, including an empty one, ends the run and is kept as is, so "Alarm:"
            // followed by "" still leaves an empty alarm row for parseAlarmInputs to skip.
            if (s.length() > 0 && Character.isDigit(s.charAt(0)))
            {
                if (oldRow.equals(""))
                    oldRow = s;
                else
                    oldRow += ";" + s;
            }
            else
            {
                if (!oldRow.equals(""))
                    list.add(oldRow);
                list.add(s);
                oldRow = "";
            }
        }
        if (!oldRow.equals(""))
            list.add(oldRow);

        return list.toArray(new String[list.size()]);
    }


	/**
	 * Returns true only when the body was read as a status and its sections were applied; empty,
	 * foreign, non-status or malformed bodies return false, and callers use that to decide whether
	 * to store it.
	 */
	private Boolean parseSMS(Boolean updateWidget, String smsbody)
	{
        if (smsbody.equals(""))
            return false;

		try
		{
            // Normalises variants of the reply: commas become ';' item separators, and "Temp: x"
            // or "Tstat: x" on one line are split so the value is always on the row after its
            // header.
            smsbody = smsbody.replace(",", ";").replace("Temp: ", "Temp:\n").replace("Tstat: ", "Tstat:\n");

            // A "Tstat:" header not yet followed by a newline gets one, then "Thermostat:" is
            // renamed so later code only looks for "Tstat:".
            if (!smsbody.contains("Tstat:\n"))
                smsbody = smsbody.replace("Tstat:", "Tstat:\n");

            if (smsbody.contains("Thermostat:"))
                smsbody = smsbody.replace("Thermostat:", "Tstat:");

            String[] allRows = smsbody.split("\n");

			// The first row must start with "Ontech", optionally after the '*' that marks an
			// alarm; anything else is not a status reply.
			if (!allRows[0].startsWith("Ontech") && !allRows[0].startsWith("*Ontech"))
   		 	{
  		      	return false;
   		 	}

            // Version 34 and later send each unit or input on its own line, so those lines are
            // merged into the single ';'-separated row the section parsers expect.
            if (getVersion(allRows[0]) >= 34)
                allRows = preParseNewSMSFormat(allRows);

			// The main alarm row is set from the leading '*' before the reply type is known, so
			// even non-status replies update it.
			if (allRows[0].startsWith("*")) // Alarm in main unit
                setRelayState(State.ALARM_ON, Group.ALARM);
			else
                setRelayState(State.ALARM_OFF, Group.ALARM);

            // The unit type and version are stored for every recognised reply, including GPS,
            // settings and user-list replies.
            parseUnitType(allRows[0]);

            // The second row picks the reply type. User list, GPS and settings replies are handled
            // here and return false, so they never become the stored status; sound and GPS or
            // settings details apply only to fresh SMS.
            if (allRows[1].startsWith("Number:"))
            {
                UserListItem.parseUserListSMS(prefs, allRows[2]);
                return false;
            }
            else if (allRows[1].startsWith("GPS Alarm"))
            {
                if (updateWidget)
                {
                    playAlarmSound();
                }

                setRelayState(State.ALARM_ALARM, Group.ALARM);
                setRelayState(State.GPS_ALARM, Group.GPS);

                if (updateWidget)
                {
                    parseGPS(smsbody);
                }
                return false;
            }
            else if (allRows[1].startsWith("No valid GPS") || allRows[1].startsWith("Last valid GPS"))
            {
                setRelayState(State.GPS_POSITION, Group.GPS);

                if (updateWidget)
                {
                    parseGPS(smsbody);
                }
                return false;
            }
            else if (allRows[1].startsWith("Alarmrelay") || allRows[1].startsWith("Temp sens") || allRows[1].startsWith("Radio channel"))
            {
                if (updateWidget)
                    parseSettings(smsbody);
                return false;
            }

            else if (updateWidget)
            {
                if (allRows[1].startsWith("Charge battery"))
                {
                    showAlert(allRows[1], R.drawable.pow_charge_ext_bat);
                    return false;
                }
                else if (allRows[1].startsWith("Battery empty"))
                {
                    showAlert(allRows[1], R.drawable.pow_batt_empty);
                    return false;
                }
                else if (allRows[1].startsWith("No main power"))
                {
                    showAlert(allRows[1], R.drawable.pow_mains_no);
                    return false;
                }
                else if (allRows[1].startsWith("Internal battery empty"))
                {
                    showAlert(allRows[1], R.drawable.pow_int_bat_empty);
                    return false;
                }
                else if (allRows[1].startsWith("Main power restored"))
                {
                    showAlert(allRows[1], R.drawable.pow_mains_restored);
                    return false;
                }
            }

            // Row backgrounds are cleared just before the section loop sets new states for this
            // body.
            for (Relay b : buttons) { b.clearBackgroundColors(); }

            // Every header's data is on the row after it, so a header as the last row makes
            // allRows[line + 1] throw ArrayIndexOutOfBoundsException, which rejects the SMS below.
            for (int line = 1; line < allRows.length; line++)
            {
                if (allRows[line].startsWith("Alarm:"))
                {
                    if (updateWidget)
                    {
                        playAlarmSound();
                    }
                    setRelayState(State.ALARM_ALARM, Group.ALARM);
                    parseAlarmInputs(allRows[line + 1]);
                }
                else if (allRows[line].startsWith("Inputs:"))
                {
                    parseInputs(allRows[line + 1]);
                }
                else if (allRows[line].startsWith("Units:"))
                {
                    parseUnits(allRows[line + 1], updateWidget);
                }
                else if (allRows[line].startsWith("Temp:"))
                {
                    parseTemp(allRows[line + 1]);
                }
                else if (allRows[line].startsWith("Tstat:"))
                {
                    parseThermostat(allRows[line + 1]);
                }
                else if (allRows[line].startsWith("Sensor:"))
                {
                    parseSensor(allRows[line + 1]);
                }
            }
		}
		catch (NumberFormatException nfe)
		{
			// Malformed numbers or missing rows reject the whole SMS with false; states already
			// applied before the failure stay on the rows.
			Log.e(TAG, "Invalid SMS, number format exception.");
			if (!ReleaseVersion)
			{
                new AlertDialog.Builder(this).setMessage("Error! Invalid SMS, number format exception.").show();
			}
			return false;
		}
		catch (ArrayIndexOutOfBoundsException oobe)
		{
			Log.e(TAG, "Invalid SMS, array out of bounds..");
			if (!ReleaseVersion)
			{
                new AlertDialog.Builder(this).setMessage("Error! Invalid SMS, array out of bounds..").show();
			}
			return false;
		}
		return true;
	}
    
    private void cleanButtonCommands()
    {
   		for (Relay r: buttons)
   		{
   			// Each row gets the DONOTHING option with empty text and argument 0, so getSMSCommand
   			// is expected to return "" and the preview is rebuilt empty.
   			r.setCommand("", ControlRelay.Option.DONOTHING.ordinal(), "", 0);
  		}
		
   		buildSmsMessage();
	}
    
    private void buildSmsMessage()
    {
   		// The password defaults to "0000" when none is stored; every command then ends with '#'.
   		// With password "1234" and one row command "C" the text is "1234#C#".
   		SmsMessage = prefs.getString("password", "0000") + "#";

    	Boolean needTextMessage = false;

   		for (Relay r: buttons)
   		{
   			String sms = r.getSMSCommand();

   			if (!sms.equals(""))
   			{
   				SmsMessage += sms + "#";
   				needTextMessage = true;
   			}
  		}
   		 
    	TextView textViewSMS = (TextView) findViewById(R.id.txtSMS);
    	// The preview shows the text only when at least one row has a command; the password alone
    	// is never displayed.
    	if (needTextMessage)
    		textViewSMS.setText(SmsMessage);
    	else
    		textViewSMS.setText("");
    }


	/**
	 * Creates and registers both receivers; the sent one shows a toast per result code, the
	 * delivered one an OK or not-delivered dialog, and result codes not listed show nothing.
	 */
	private void sendSMSInitReceiver()
	{
	// ---when the SMS has been sent---
	receiver_sms_sent = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			switch (getResultCode())
			{
				case Activity.RESULT_OK:
				Toast.makeText(getBaseContext(), "SMS sent", Toast.LENGTH_SHORT).show();
				break;
				
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Toast.makeText(getBaseContext(), "Generic failure", Toast.LENGTH_LONG).show();
				break;
				
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				Toast.makeText(getBaseContext(), "Radio off", Toast.LENGTH_LONG).show();
				break;
				
				case SmsManager.RESULT_ERROR_NULL_PDU:
				Toast.makeText(getBaseContext(), "Null PDU", Toast.LENGTH_LONG).show();
				break;
				
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				Toast.makeText(getBaseContext(), "No service", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	registerReceiver(receiver_sms_sent, new IntentFilter(SENT));
	
	receiver_sms_delivered = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			switch (getResultCode())
			{
				case Activity.RESULT_OK:
		    	    new AlertDialog.Builder(SMS.this)
	    					.setMessage(R.string.sms_delivered)
	     	    			.setPositiveButton(R.string.alert_dialog_ok, 
	     	     					new DialogInterface.OnClickListener() 
	     					{
	     						public void onClick(DialogInterface dialog, int whichButton) 
	     						{
	     						}
	     					}
	     				)
	    		   		.show();
				break;
				
				case Activity.RESULT_CANCELED:
		    	    new AlertDialog.Builder(SMS.this)
	     					.setIcon(R.drawable.alert_dialog_icon)
	    					.setMessage(R.string.sms_not_delivered)
	     	    			.setPositiveButton(R.string.alert_dialog_ok, 
	     	     					new DialogInterface.OnClickListener() 
	     					{
	     						public void onClick(DialogInterface dialog, int whichButton) 
	     						{
	     						}
	     					}
	     				)
	    		   		.show();
				break;                
			}              
		}
	};
	registerReceiver(receiver_sms_delivered, new IntentFilter(DELIVERED)); 

    // Read here so a change to the delivery report setting takes effect the next time the screen
    // starts.
    smsDeliveryReport = preferences.getBoolean("sms_delivery_report", true);
	}

	private static void updateMasterUnitSpinner(Spinner aSpinner)
    {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A new adapter is set on every call, so the list always reflects the current preferences.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aSpinner.setAdapter(adapter);

        String v = sharedPrefs.getString("number_of_masters", "1");
        int numberOfMastersInt = Integer.parseInt(v);

        int masterCount = 0;
        
        // Slots run from 1 up to the smaller of number_of_masters and MaxNumberOfMasters, and
        // slots with a blank name are skipped.
        for (int i=1; i<=MaxNumberOfMasters && i<=numberOfMastersInt; i++)
        {
        	String masterString = sharedPrefs.getString("master" + i + "Master", "");
        	
        	if (masterString.trim().length() > 0)
        	{
        		adapter.add("    " + i + ". " + masterString);
        		
        		// masterCount is the adapter position, which can differ from the slot number: with
        		// slots 1 and 3 named and 2 blank, an active ID "3" selects position 1.
        		if (activeMasterID.equals(""+i))
        			aSpinner.setSelection(masterCount);
        		
        		masterCount++;
        	}
        }
        
        // The selector is shown only when more than one master is named and the Customer variant
        // check is false.
        if (masterCount > 1 && !Customer.isLKSystems())
        {
        	((Activity)context).findViewById(R.id.masterSpinnerLayout).setVisibility(View.VISIBLE);
        	aSpinner.setVisibility(View.VISIBLE);

        }
        else
        {
        	((Activity)context).findViewById(R.id.masterSpinnerLayout).setVisibility(View.GONE);
        	aSpinner.setVisibility(View.GONE);
        }
    }
    
    /**
     * mastername must be "N. name" without leading spaces. Returns false when it equals the stored
     * active name or matches no slot; otherwise it saves the new ID and name, reparses the stored
     * body quietly, refreshes rows and the update time, and returns true.
     */
    private boolean changeActiveMaster(String mastername)
    {
        String master = preferences.getString("activeMasterName", "");

        if (master.equals(mastername))
        {
            return false;
        }

        for (int i=1; i<=MaxNumberOfMasters; i++)
        {
        	// Names are trimmed on this side only, so the match relies on the spinner text being
        	// trimmed by the caller.
        	if (mastername.equals(i + ". " + preferences.getString("master" + i + "Master", "").trim()))
			{
                activeMasterID = "" + i;

                SharedPreferences.Editor e = preferences.edit();
                e.putString("activeMasterID", activeMasterID);
                e.putString("activeMasterName", mastername);
                e.commit();

				String sms = prefs.getString("smsbody", "Ontech9000\nUnits:\n1\nTstat:\nOFF\n");
	            parseSMS(false, sms);

				for (Relay b: buttons)
				{
					b.refresh();
                }

				updateLastUpdateTime();

				return true;
            }
        }

        return false;
    }
    
	public static void sendSMS(Context context, String myPhoneNumber, String textsms)
	{
        // Text of five characters or fewer is not sent; with a four-digit password that is
        // "1234#", a message with no command at all.
        if (textsms.length() <= 5)
        {
            return;
        }

		// Request code 0 and flags 0 mean the same PendingIntent for SENT is reused on every send.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

		SmsManager sms = SmsManager.getDefault();
		if (!ReleaseVersion)
			Log.d("SMS", "" + textsms);
		try
		{
            // A delivery PendingIntent is attached only when delivery reports are enabled;
            // otherwise only the sent result is reported.
            if (smsDeliveryReport)
            {
                PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);
                sms.sendTextMessage(myPhoneNumber, null, textsms, sentPI, deliveredPI);
            }
            else
            {
                sms.sendTextMessage(myPhoneNumber, null, textsms, sentPI, null);
            }
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			Toast.makeText(context, "Error in phone number:" + myPhoneNumber, Toast.LENGTH_LONG).show();
			return;
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			Toast.makeText(context, "Error in phone number:" + myPhoneNumber, Toast.LENGTH_LONG).show();
			return;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			try
			{
	    	    new AlertDialog.Builder(context)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_dialog_attention)
					.setMessage(R.string.sms_not_allowed)
	     	    	.setPositiveButton(R.string.alert_dialog_ok, 
	     	     		new DialogInterface.OnClickListener() 
					{
				     	public void onClick(DialogInterface dialog, int whichButton) 
				     	{
				     	}
				    }
	     		)
	    		.show();
			}
			catch (WindowManager.BadTokenException e1)
			{
				e1.printStackTrace();
				Toast.makeText(context, R.string.sms_not_allowed, Toast.LENGTH_LONG).show();
			}
			
			return;
		}

		if (ReleaseVersion)
			Toast.makeText(context, "Sending SMS...", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(context, textsms, Toast.LENGTH_LONG).show();
	}	

    //Spinner: Connect (link) spinner, add data and resources. Return the spinner
    public static MySpinner connectMySpinner(Activity aActivity, int aResIdSpinner, int aResIdArray)
    {
        MySpinner spinner = (MySpinner) aActivity.findViewById(aResIdSpinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(aActivity, R.layout.simple_spinner_item_white);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        String[] stringArray = aActivity.getResources().getStringArray(aResIdArray);
        for (String s: stringArray)
        {
            int i = s.indexOf("@");
            if (i == -1)
            {
                adapter.add(s);
            }
            else
            {
                adapter.add(s.substring(0, i));
            }
        }
        spinner.addItemList(stringArray);

        return spinner;
    }

    /**
     * Lets other screens read the selected master's slot number without a reference to this
     * activity.
     */
    public static String getActiveMasterID() { return activeMasterID; }

    /**
     * Lets other screens refill the master selector after editing the master list; it uses the
     * static spinner and context set in onCreate.
     */
    public static void updateMasterSpinner() { updateMasterUnitSpinner(spinMasters); }

    /**
     * Redraws every row, which re-reads each row's name and state.
     */
    @Override
	public void refreshAllNames()
	{
        for (Relay r: buttons)
        {
            r.refresh();
        }
	}

	private void parseSensor(String text)
	{
	}
}
