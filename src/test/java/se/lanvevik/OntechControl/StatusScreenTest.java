/*
 * Exercises the SMS status screen directly. Reports are handed to the running activity as
 * SmsReceiver passes them, and the tests read back row icons, texts, alert backgrounds, dialogs,
 * toasts and the per-master preferences the screen writes. Outgoing commands are checked through
 * Helper.lastSms. Master 1 is stored with its master1Unit2 and master1Unit3 flags before the
 * screen starts. Tests that add a second master start the screen again so it reads both masters.
 */
package se.lanvevik.OntechControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import se.lanvevik.OntechControl.settings.Program9035tabs;

@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {
	private static final String REPORT = "*Ontech9040 - Ver 34\nAlarm:\n1/ExtTemp\n2b\nInputs:\n2b\nUnits:\n1/17/4.8\n2*/21/20.7\n3/15/15.3\nThermostat:\n2/22";
	private SMS sms;
	/**
	 * The last MediaPlayer created, caught by the create listener, so a test can check that the
	 * alarm sound plays.
	 */
	private MediaPlayer alarmSound;

	@Before
	public void setUp() {
		// ShadowMediaPlayer needs media info for each data source it is given; the alarm resource
		// is registered with a 500 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse("android.resource://se.lanvevik.OntechControl/" + R.raw.alarm)), new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> alarmSound = player);
		Helper.master(1, "Cabin", "0701111111", "1234");
		Helper.prefs().edit().putBoolean("master1Unit2", true).putBoolean("master1Unit3", true).commit();
		sms = Helper.start(SMS.class, new Intent());
	}

	/** Delivers a report to the running screen as SmsReceiver does. */
	private void deliver(String body, long time, String master) {
		// onNewIntent is followed by onResume, the order Android uses when it hands a new intent
		// to an existing activity.
		sms.onNewIntent(new Intent().putExtra("se.lanvevik.OntechControl.SMSBody", body)
				.putExtra("se.lanvevik.OntechControl.SMSTime", time).putExtra("se.lanvevik.OntechControl.activeMaster", master));
		sms.onResume();
	}

	private String rowText(String row, int id) {
		return ((TextView) Helper.row(sms, row).findViewById(id)).getText().toString();
	}

	private int image(String row, int id) {
		return image(row, 0, id);
	}

	/**
	 * nth picks among rows with the same label: Unit 2 has its relay row at 0 and its thermostat
	 * row at 1.
	 */
	private int image(String row, int nth, int id) {
		return Helper.image(Helper.row(sms, row, nth), id);
	}

	/** The drawable resource that the view id in row shows as its background. */
	private int background(String row, int id) {
		return shadowOf(Helper.row(sms, row).findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Runs the menu item's action as if it had been tapped in the toolbar.
	 */
	private void menu(int item) {
		((Toolbar) sms.findViewById(R.id.myToolbar)).getMenu().performIdentifierAction(item, 0);
	}

	@Test
	public void version34ReportIsShownAndStored() {
		// Time 1000 is stored under master1smstime and shown in the default date-time format.
		deliver(REPORT, 1000L, "1. Cabin");
		assertTrue(alarmSound.isPlaying());
		assertEquals(R.drawable.alarm_triggered, image("Alarm triggered", R.id.imgIcon));
		assertEquals(R.drawable.relay_on, image("Unit 2", R.id.imgIcon));
		assertEquals("21°", rowText("Unit 2", R.id.txtInternalTemp));
		assertEquals("20.7°", rowText("Unit 2", R.id.txtExternalTemp));
		assertEquals(R.drawable.input_on, image("Unit 2", R.id.imgInputB));
		assertEquals(R.drawable.alert_background, background("Unit 2", R.id.imgInputB));
		assertEquals(R.drawable.relay_off, image("Unit 3", R.id.imgIcon));
		// Index 1 reaches unit 2's thermostat row, which is filled from the Thermostat line.
		assertEquals(R.drawable.thermostat_on, image("Unit 2", 1, R.id.imgIcon));
		assertEquals("22°", ((TextView) Helper.row(sms, "Unit 2", 1).findViewById(R.id.txtInternalTemp)).getText().toString());
		assertEquals(REPORT, Helper.prefs().getString("master1smsbody", ""));
		assertEquals(1000L, Helper.prefs().getLong("master1smstime", 0));
		assertEquals(java.text.DateFormat.getDateTimeInstance().format(1000L), Helper.text(sms, R.id.txtLastStatus));
	}

	@Test
	public void temperatureAlarmIsNotARelayOn() {
		deliver("*Ontech9040 - Ver 36\nUnits:\n6/8/*-30\n2*/*31/8.5", 1000L, "1. Cabin");
		assertEquals(R.drawable.relay_off, image("Unit 6", R.id.imgIcon));
		assertEquals("-30°", rowText("Unit 6", R.id.txtExternalTemp));
		assertEquals(R.drawable.alert_background, background("Unit 6", R.id.txtExternalTemp));
		assertEquals(R.drawable.relay_on, image("Unit 2", R.id.imgIcon));
		assertEquals("31°", rowText("Unit 2", R.id.txtInternalTemp));
		assertEquals(R.drawable.alert_background, background("Unit 2", R.id.txtInternalTemp));
	}

	@Test
	public void olderReportAndBadReport() {
		// The Ontech9030 format keeps units, temperatures and thermostat in separate sections. Its
		// single row takes the master's name, Cabin, and shows 30° inside, with a thermostat row
		// at index 1.
		deliver("Ontech9030\nUnits:\n1\nTemp:\n30;--\nTstat:\n29", 1000L, "1. Cabin");
		assertEquals("30°", rowText("Cabin", R.id.txtInternalTemp));
		assertEquals(R.drawable.thermostat_on, image("Cabin", 1, R.id.imgIcon));
		// A unit field that is not a number keeps this report from being stored, so the stored
		// time stays at the first report's 1000.
		deliver("Ontech9030\nUnits:\nx/17", 2000L, "1. Cabin");
		assertEquals(1000L, Helper.prefs().getLong("master1smstime", 0));
	}

	@Test
	public void specialReports() {
		// A Number reply for slot 07 marks user-list slot 7 green for master 1.
		deliver("Ontech9040 - Ver 34\nNumber:\n07 234567", 1L, "1. Cabin");
		assertEquals("green", Helper.prefs().getString("master1user_list_status_7", ""));
		// GPS and settings replies are kept as text under their own keys and shown in the
		// txtStored view of the screen that follow returns. A later Last valid GPS reply replaces
		// the stored GPS text.
		deliver("Ontech9020\nGPS Alarm\nLat 59.3 Lon 18.0", 2L, "1. Cabin");
		assertEquals(R.drawable.gps_position_triggered, image("GPS", R.id.imgIcon));
		assertTrue(Helper.prefs().getString("master1smsgps", "").endsWith("GPS Alarm\nLat 59.3 Lon 18.0"));
		assertTrue(Helper.text(Helper.follow(sms), R.id.txtStored).endsWith("GPS Alarm\nLat 59.3 Lon 18.0"));
		deliver("Ontech9020\nLast valid GPS\nLat 59.3 Lon 18.0", 3L, "1. Cabin");
		assertTrue(Helper.prefs().getString("master1smsgps", "").endsWith("Last valid GPS\nLat 59.3 Lon 18.0"));
		deliver("Ontech9040 - Ver 34\nAlarmrelay: 1\nTemp sens: 2", 4L, "1. Cabin");
		assertTrue(Helper.prefs().getString("master1smssettings", "").endsWith("Alarmrelay: 1\nTemp sens: 2"));
		assertTrue(Helper.text(Helper.follow(sms), R.id.txtStored).endsWith("Alarmrelay: 1\nTemp sens: 2"));
		// Power messages and their expected alert icons pair up by index; each report gets a later
		// time, 10 plus the index.
		String[] power = {"Charge battery", "Battery empty", "No main power", "Internal battery empty", "Main power restored"};
		int[] icons = {R.drawable.pow_charge_ext_bat, R.drawable.pow_batt_empty, R.drawable.pow_mains_no,
				R.drawable.pow_int_bat_empty, R.drawable.pow_mains_restored};
		for (int i = 0; i < power.length; i++) {
			deliver("Ontech9040 - Ver 34\n" + power[i], 10L + i, "1. Cabin");
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(alert).getMessage().toString().endsWith(power[i]));
			assertEquals(icons[i], shadowOf(alert).getIconId());
		}
	}

	@Test
	public void sendAndUpdate() {
		Helper.row(sms, "Unit 2").findViewById(R.id.imgIcon).performClick();
		// Once the screen opened by tapping unit 2's icon answers, Send sends 1234#1*2# to master
		// 1's number and empties the text field.
		Helper.answer(sms, Helper.follow(sms));
		sms.findViewById(R.id.btnSendSMS).performClick();
		assertEquals("0701111111", Helper.lastSms().getDestinationAddress());
		assertEquals("1234#1*2#", Helper.lastSms().getText());
		assertEquals("", Helper.text(sms, R.id.txtSMS));

		// With the field empty, Update first asks for confirmation and sends only the bare status
		// request 1234#8# after OK.
		sms.findViewById(R.id.updateButton).performClick();
		assertEquals("1234#1*2#", Helper.lastSms().getText());
		Helper.ok();
		assertEquals("1234#8#", Helper.lastSms().getText());

		// With a command pending, Update sends at once and appends the status request:
		// 1234#1*2#8#.
		Helper.row(sms, "Unit 2").findViewById(R.id.imgIcon).performClick();
		Helper.answer(sms, Helper.follow(sms));
		sms.findViewById(R.id.updateButton).performClick();
		assertEquals("1234#1*2#8#", Helper.lastSms().getText());
	}

	@Test
	public void sendWithoutPasswordWarns() {
		// An empty password makes Send show the warning instead of sending. The shadow's last
		// message is cleared first so that no earlier message can fail the null check.
		Helper.master(1, "Cabin", "0701111111", "");
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		sms.findViewById(R.id.btnSendSMS).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_phonenumber_password),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(Helper.lastSms());
	}

	@Test
	public void longPressRenamesAUnit() {
		Helper.row(sms, "Unit 2").performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(" Pump house ");
		Helper.ok();
		assertEquals("Pump house", Helper.prefs().getString("master1Unit 2", ""));
		assertEquals("Pump house", rowText("Pump house", R.id.txtName));
	}

	@Test
	public void switchingMasterReplaysItsOwnReport() {
		Helper.master(2, "Barn", "0702222222", "4321");
		// Master 2 gets a stored 9030 report with its thermostat OFF. The screen is started again
		// so it sees two masters and shows the spinner.
		Helper.prefs().edit().putString("master2smsbody", "Ontech9030\nUnits:\n1\nTemp:\n12;--\nTstat:\nOFF")
				.putString("master2Master", "Barn").putString("number_of_masters", "2").commit();
		sms = Helper.start(SMS.class, new Intent());
		Spinner masters = sms.findViewById(R.id.masterSpinner);
		assertEquals(View.VISIBLE, masters.getVisibility());
		masters.setSelection(1);
		// The spinner's selection reaches its listener only through the main looper, so the looper
		// is idled before the active master is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", SMS.getActiveMasterID());
		// Switching replays master 2's stored report, whose row is named Barn, showing 12°.
		assertEquals("12°", rowText("Barn", R.id.txtInternalTemp));
		// A report from master 1 switches back to it and is stored as its own
		deliver(REPORT, 5L, "1. Cabin");
		assertEquals("1", SMS.getActiveMasterID());
		assertEquals(REPORT, Helper.prefs().getString("master1smsbody", ""));
		assertEquals("21°", rowText("Unit 2", R.id.txtInternalTemp));
	}

	@Test
	public void unitKeepsItsOwnMastersType() {
		Helper.master(2, "Barn", "0702222222", "4321");
		Helper.prefs().edit().putString("number_of_masters", "2").commit();
		sms = Helper.start(SMS.class, new Intent());
		deliver(REPORT, 1L, "1. Cabin");
		// Master 2's report leaves master 2 active, and the same tap on Unit 2 then starts
		// nothing; after switching back to master 1 it opens ControlRelay.
		deliver("Ontech9040 - Ver 34\nUnits:\n2*/9", 2L, "2. Barn");
		Helper.row(sms, "Unit 2").findViewById(R.id.imgIcon).performClick();
		assertNull(shadowOf(sms).getNextStartedActivity());
		((Spinner) sms.findViewById(R.id.masterSpinner)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", SMS.getActiveMasterID());
		Helper.row(sms, "Unit 2").findViewById(R.id.imgIcon).performClick();
		assertEquals(ControlRelay.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sentAndDeliveredFeedback() {
		// The initial result code is what the screen's receiver reads as the send or delivery
		// outcome, and the looper must be idled before the toast or dialog exists.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(SMS.SENT), null, null, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(SMS.SENT), null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No service", ShadowToast.getTextOfLatestToast());
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(SMS.DELIVERED), null, null, null, Activity.RESULT_CANCELED, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sms_not_delivered),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void menu() {
		Toolbar toolbar = sms.findViewById(R.id.myToolbar);
		// Both debug fill items are hidden.
		assertFalse(toolbar.getMenu().findItem(R.id.debug_fill_numbers).isVisible());
		assertFalse(toolbar.getMenu().findItem(R.id.debug_fill_smsstring).isVisible());
		// Each getNextStartedActivity call takes one start off the queue, so every check sees only
		// what the preceding action started.
		menu(R.id.preferences);
		assertEquals(Preferences.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
		menu(R.id.help);
		assertEquals(Help.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());

		// program_SIM depends on master1unitType: 9040 opens Program9035tabs at once, 9000 shows a
		// dialog whose OK starts nothing, and 9030 starts ProgramSIM only after OK.
		Helper.prefs().edit().putInt("master1unitType", 9040).commit();
		menu(R.id.program_SIM);
		assertEquals(Program9035tabs.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
		Helper.prefs().edit().putInt("master1unitType", 9000).commit();
		menu(R.id.program_SIM);
		Helper.ok();
		assertNull(shadowOf(sms).getNextStartedActivity());
		Helper.prefs().edit().putInt("master1unitType", 9030).commit();
		menu(R.id.program_SIM);
		assertNull(shadowOf(sms).getNextStartedActivity());
		Helper.ok();
		assertEquals(ProgramSIM.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());

		// The user list needs confirmation for type 9030 but opens directly for 9040.
		menu(R.id.user_list);
		assertNull(shadowOf(sms).getNextStartedActivity());
		Helper.ok();
		assertEquals(UserList.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
		Helper.prefs().edit().putInt("master1unitType", 9040).commit();
		menu(R.id.user_list);
		assertEquals(UserList.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
	}
}
