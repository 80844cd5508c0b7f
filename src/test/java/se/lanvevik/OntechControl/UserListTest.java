/*
 * Robolectric tests of the user list. Each test opens a slot, fills the UserListAction screen with
 * the name Anna and a number, and presses a button; when the action finishes, Helper passes its
 * result back to the list. The tests check the SMS sent to master 1, the number shown in the slot
 * and the status dot. The dot turns yellow when a command is sent and green when a reply body
 * listing the slot's number arrives through onNewIntent.
 */
package se.lanvevik.OntechControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserListTest {
	private UserList list;

	@Before
	public void setUp() {
		Helper.master(1, "Cabin", "0701111111", "1234");
		list = Helper.start(UserList.class, new Intent());
	}

	private View slot(int id) {
		return Helper.child(list, R.id.userlist, R.id.textViewId, "" + id, 0);
	}

	private int dot(int id) {
		return Helper.image(slot(id), R.id.imgStatus);
	}

	/**
	 * Opens the slot, follows the started intent to UserListAction and returns that action. Its
	 * result is delivered only when it finishes, so a refused entry leaves the list unchanged.
	 */
	private UserListAction action(int id, String number, int button) {
		slot(id).performClick();
		UserListAction action = (UserListAction) Helper.follow(list);
		((EditText) action.findViewById(R.id.editTextName)).setText("Anna");
		((EditText) action.findViewById(R.id.editTextNumber)).setText(number);
		action.findViewById(button).performClick();
		if (action.isFinishing())
			Helper.answer(list, action);
		return action;
	}

	@Test
	public void slotsSendEraseAndGet() {
		// Looking up slot 99 checks that the highest two-digit slot is listed.
		slot(99);
		action(7, "+46 70-123 45 67", R.id.buttonSend);
		// The command carries slot 07 and the last six digits, 234567, while the slot shows the
		// number with spaces and dashes removed, +46701234567.
		assertEquals("1234#8*3*07*234567#", Helper.lastSms().getText());
		assertEquals("0701111111", Helper.lastSms().getDestinationAddress());
		assertEquals("+46701234567", ((TextView) slot(7).findViewById(R.id.txtNumber)).getText().toString());
		assertEquals(R.drawable.userlist_yellowdot, dot(7));

		// A reply listing 07 with 234567 confirms the slot, turning it green and keeping the name
		// Anna.
		list.onNewIntent(new Intent().putExtra("se.lanvevik.OntechControl.SMSBody", "Ontech9040 - Ver 34\nNumber:\n07 234567"));
		assertEquals(R.drawable.userlist_greendot, dot(7));
		assertEquals("Anna", ((TextView) slot(7).findViewById(R.id.txtName)).getText().toString());

		action(7, "", R.id.buttonGet);
		assertEquals("1234#8*3*07#", Helper.lastSms().getText());
		assertEquals(R.drawable.userlist_yellowdot, dot(7));
		// CRLF line endings and a trailing line break must give the same result.
		list.onNewIntent(new Intent().putExtra("se.lanvevik.OntechControl.SMSBody", "Ontech9040 - Ver 34\r\nNumber:\r\n07 234567\r\n"));
		assertEquals(R.drawable.userlist_greendot, dot(7));

		action(7, "", R.id.buttonErase);
		// Erase sends an empty number and clears the number shown in the slot.
		assertEquals("1234#8*3*07*#", Helper.lastSms().getText());
		assertEquals("", ((TextView) slot(7).findViewById(R.id.txtNumber)).getText().toString());
	}

	@Test
	public void shortNumberIsRefused() {
		// Clears the shadow's last sent message, so lastSms is null unless this test sends one.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		UserListAction action = action(5, "12345", R.id.buttonSend);
		assertEquals(list.getString(R.string.illegal_phone_number),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(Helper.lastSms());
		assertEquals(false, action.isFinishing());
	}
}
