/*
 * Drives SmsReceiver through Robolectric by sending SMS_RECEIVED ordered broadcasts that carry
 * hand-built PDUs, then checks which activity it starts and with which extras. A second receiver
 * registered in setUp records whether each broadcast got past SmsReceiver, which shows when
 * SmsReceiver aborted it. Two masters are stored before each test, and senders are matched against
 * their numbers.
 */
package se.lanvevik.OntechControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	private static final String REPORT = "*Ontech9040 - Ver 34\nUnits:\n1/17/4.8\n2*/21/20.7";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only ever set to true, so within a test it tells whether any broadcast so far reached the
	 * later receiver.
	 */
	private boolean reachedPhoneApp;

	@Before
	public void setUp() {
		Helper.master(1, "Cabin", "0701111111", "1234");
		Helper.master(2, "Barn", "0701234567", "4321");
		// The phone's SMS app, below SmsReceiver's priority
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				reachedPhoneApp = true;
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	/** An SMS-DELIVER PDU in UCS-2 per 70 characters of text. */
	private static Object[] pdus(String from, String text) {
		List<Object> pdus = new ArrayList<>();
		// UCS-2 uses two bytes per character, so each 70-character slice fills the 140-byte user
		// data of one PDU.
		for (int start = 0; start < text.length(); start += 70) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			String digits = from.replace("+", "");
			// An empty service-centre address, then the SMS-DELIVER first octet, then the sender's
			// digit count rather than its byte count.
			o.write(0);
			o.write(0x04);
			o.write(digits.length());
			// 0x91 marks a number given with a plus as international; 0x81 is used for one
			// without.
			o.write(from.startsWith("+") ? 0x91 : 0x81);
			// Digits are packed two per byte with each pair swapped, and an odd count is padded
			// with F: 46701234567 becomes the bytes 64 07 21 43 65 F7.
			String d = digits.length() % 2 == 1 ? digits + "F" : digits;
			for (int i = 0; i < d.length(); i += 2)
				o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
			// Protocol identifier 0, then data coding 0x08 for UCS-2, then a fixed seven-byte
			// timestamp.
			o.write(0);
			o.write(0x08);
			o.writeBytes(new byte[] {0x62, 0x21, 0x71, 0x41, 0x00, 0x00, 0x00});
			byte[] ud = text.substring(start, Math.min(text.length(), start + 70)).getBytes(StandardCharsets.UTF_16BE);
			o.write(ud.length);
			o.writeBytes(ud);
			pdus.add(o.toByteArray());
		}
		return pdus.toArray();
	}

	private Intent receive(String from, String text) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus(from, text));
		app.sendOrderedBroadcast(sms, null);
		// Broadcasts wait on the paused main looper, so without idling no receiver would have run
		// yet.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the receiver started no activity, which the ignore test relies on.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void reportFromAMasterStartsTheStatusScreen() {
		// The +46 sender is expected to match master 2, which is stored as 0701234567.
		Intent started = receive("+46701234567", REPORT);
		assertEquals(SMS.class.getName(), started.getComponent().getClassName());
		assertEquals(REPORT, started.getStringExtra("se.lanvevik.OntechControl.SMSBody"));
		assertEquals("2. Barn", started.getStringExtra("se.lanvevik.OntechControl.activeMaster"));
		assertTrue(started.getLongExtra("se.lanvevik.OntechControl.SMSTime", 0) > 0);
		assertTrue(reachedPhoneApp);
	}

	@Test
	public void unknownSenderOrOtherTextIsIgnored() {
		assertNull(receive("+46709999999", REPORT));
		assertNull(receive("+46701234567", "Hello, see you at eight"));
	}

	@Test
	public void removeSmsAbortsAllButSensorTexts() {
		// With remove_sms on, the report is aborted before it reaches the later receiver, but a
		// Sensor reply is still let through.
		Helper.prefs().edit().putBoolean("remove_sms", true).commit();
		assertEquals(SMS.class.getName(), receive("+46701234567", REPORT).getComponent().getClassName());
		assertFalse(reachedPhoneApp);
		receive("+46701234567", "Ontech9040 - Ver 34\nSensor:\n1");
		assertTrue(reachedPhoneApp);
	}

	@Test
	public void numberReplyGoesToTheUserList() {
		Intent started = receive("0701234567", "Ontech9040 - Ver 34\nNumber:\n07 234567");
		assertEquals(UserList.class.getName(), started.getComponent().getClassName());
	}
}
