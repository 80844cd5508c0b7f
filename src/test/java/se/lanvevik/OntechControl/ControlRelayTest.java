/*
 * Checks how choices made in ControlRelay come back to the SMS screen as row commands and one
 * combined SMS text. Each test taps a row or its icon, starts the activity SMS launched,
 * optionally checks a radio button and presses OK, then hands the result back through
 * Helper.answer.
 */
package se.lanvevik.OntechControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.lanvevik.OntechControl.ControlRelay.Option;

@RunWith(RobolectricTestRunner.class)
public class ControlRelayTest {
	private SMS sms;

	@Before
	public void setUp() {
		Helper.master(1, "Cabin", "0701234567", "1234");
		// Unit 2 is enabled as a 9015, so it gets both a relay row and a unit thermostat row.
		Helper.prefs().edit().putBoolean("master1Unit2", true).putInt("master1UnitType2", 9015).putInt("master1versionNumber", 34)
				.putString("master1smsbody", "*Ontech9040 - Ver 34\nUnits:\n1/17/4.8\n2/21/20.7\nThermostat:\n2/22").commit();
		sms = Helper.start(SMS.class, new Intent());
	}

	/** Taps view, lets ControlRelay choose option (with value) and hands its answer back. */
	private ControlRelay choose(View view, Option option, String value) {
		view.performClick();
		ControlRelay control = (ControlRelay) Helper.follow(sms);
		// A null option leaves the screen untouched; icon taps use it, since ControlRelay answers
		// and finishes inside onCreate.
		if (option != null) {
			((RadioGroup) control.findViewById(R.id.radioOptions)).check(option.ordinal() + 1);
			((EditText) control.findViewById(R.id.editValue)).setText(value);
			control.findViewById(R.id.btnOk).performClick();
		}
		Helper.answer(sms, control);
		return control;
	}

	private View icon(String row) {
		return Helper.row(sms, row).findViewById(R.id.imgIcon);
	}

	@Test
	public void unitRowOnForHours() {
		// RELAYONTIME fills "1*%d*%d" with unit 2 and 3 hours, giving "1*2*3".
		choose(Helper.row(sms, "Unit 2"), Option.RELAYONTIME, "3");
		assertEquals("On for hours: 3", ((TextView) Helper.row(sms, "Unit 2").findViewById(R.id.txtCommand)).getText().toString());
		assertEquals("1234#1*2*3#", Helper.text(sms, R.id.txtSMS));
	}

	@Test
	public void iconStepsOnThenNothing() {
		// The first tap on an unset row flips the shown state to RELAYON, "1*2"; the second tap
		// finds RELAYON selected and steps back to nothing, which clears the SMS.
		ControlRelay control = choose(icon("Unit 2"), null, null);
		assertTrue(control.isFinishing());
		assertEquals("1234#1*2#", Helper.text(sms, R.id.txtSMS));
		choose(icon("Unit 2"), null, null);
		assertEquals("", Helper.text(sms, R.id.txtSMS));
	}

	@Test
	public void alarmIconFlipsTheAlarmShown() {
		// The row shows the alarm on, so the step picks ALARMOFF, "6*0".
		choose(icon("Alarm on"), null, null);
		assertEquals("1234#6*0#", Helper.text(sms, R.id.txtSMS));
	}

	@Test
	public void thermostatsOfMasterAndUnit() {
		// The second "Cabin" and "Unit 2" rows are the thermostats; unit id 1 takes "4*%d", unit 2
		// takes "5*%d*%d", and the commands join in row order.
		choose(Helper.row(sms, "Cabin", 1), Option.RELAYTHERMOSTAT, "21");
		choose(Helper.row(sms, "Unit 2", 1), Option.RELAYTHERMOSTAT_9015, "21");
		assertEquals("1234#4*21#5*2*21#", Helper.text(sms, R.id.txtSMS));
	}

	@Test
	public void changeNameOpensTheRenameDialog() {
		choose(Helper.row(sms, "Unit 2"), Option.CHANGENAME, "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Enter a new name", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void cancelChangesNothing() {
		choose(Helper.row(sms, "Unit 2"), Option.RELAYON, "");
		// Reopening the row prechecks RELAYON, the stored choice, and cancel keeps it.
		Helper.row(sms, "Unit 2").performClick();
		ControlRelay control = (ControlRelay) Helper.follow(sms);
		assertEquals(Option.RELAYON.ordinal() + 1, ((RadioGroup) control.findViewById(R.id.radioOptions)).getCheckedRadioButtonId());
		control.findViewById(R.id.btnCancel).performClick();
		Helper.answer(sms, control);
		assertEquals("1234#1*2#", Helper.text(sms, R.id.txtSMS));
	}

	@Test
	public void saldoWithTheChosenOperator() {
		// The balance row stays hidden until an operator flag is set and the SMS screen is started
		// again.
		assertEquals(View.GONE, Helper.row(sms, "Balance").getVisibility());
		Helper.prefs().edit().putBoolean("saldo_telia", true).commit();
		sms = Helper.start(SMS.class, new Intent());
		assertEquals(View.VISIBLE, Helper.row(sms, "Balance").getVisibility());
		choose(Helper.row(sms, "Balance"), Option.GETSALDO, "");
		assertEquals("1234#8*9*120#", Helper.text(sms, R.id.txtSMS));
	}
}
