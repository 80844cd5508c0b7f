/*
 * Drives the air heat pump screen from the SMS status list with Robolectric. Each pick opens
 * ControlAirHeatPump from its row, sets spinners, presses create or cancel and hands the result
 * back; then the row's command text and the composed SMS are checked.
 */
package se.lanvevik.OntechControl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirHeatPumpTest {
	private SMS sms;

	@Before
	public void setUp() {
		Helper.master(1, "Cabin", "0701111111", "1234");
		// A version 34 status body for master 1, after which the SMS screen shows the air heat
		// pump row.
		Helper.prefs().edit().putString("master1smsbody", "Ontech9040 - Ver 34\nUnits:\n1/17/4.8").commit();
		sms = Helper.start(SMS.class, new Intent());
	}

	/** Opens the air heat pump screen from its row, picks the spinner positions and presses button. */
	private ControlAirHeatPump choose(int button, int... positions) {
		Helper.row(sms, "Air heat pump").performClick();
		ControlAirHeatPump pump = (ControlAirHeatPump) Helper.follow(sms);
		int[] spinners = {R.id.spinnerAirPumpPower, R.id.spinnerAirPumpTemperature, R.id.spinnerAirPumpMode, R.id.spinnerAirPumpFan};
		// Positions fill the spinners in the order power, temperature, mode, fan; idling the main
		// looper lets each selection listener run before the next spinner is set.
		for (int i = 0; i < positions.length; i++) {
			((Spinner) pump.findViewById(spinners[i])).setSelection(positions[i]);
			shadowOf(Looper.getMainLooper()).idle();
		}
		pump.findViewById(button).performClick();
		Helper.answer(sms, pump);
		return pump;
	}

	@Test
	public void commandsOfTheAirHeatPump() {
		assertEquals(View.VISIBLE, Helper.row(sms, "Air heat pump").getVisibility());
		choose(R.id.relativeLayoutAirPumpCreateCommand, 0, 4, 1, 2);
		assertEquals("20°, Cool, fan Normal",
				((TextView) Helper.row(sms, "Air heat pump").findViewById(R.id.txtCommand)).getText().toString());
		assertEquals("1234#3*20*2*1#", Helper.text(sms, R.id.txtSMS));
		choose(R.id.relativeLayoutAirPumpCreateCommand, 1);
		assertEquals("1234#3#", Helper.text(sms, R.id.txtSMS));
		choose(R.id.relativeLayoutAirPumpCreateCommand, 2);
		assertEquals("1234#3*8#", Helper.text(sms, R.id.txtSMS));
		// Cancel clears the pending SMS, yet the screen still holds temperature position 4 from
		// the first pick, so that choice outlives later picks and a cancel.
		ControlAirHeatPump pump = choose(R.id.relativeLayoutAirPumpCancel, 0);
		assertEquals("", Helper.text(sms, R.id.txtSMS));
		assertEquals(4, ((Spinner) pump.findViewById(R.id.spinnerAirPumpTemperature)).getSelectedItemPosition());
	}
}
