package se.lanvevik.OntechControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** Shared steps of the tests: preferences as Preferences writes them, and the phone's sent SMS. */
class Helper {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void master(int i, String name, String phone, String password) {
		prefs().edit().putString("master" + i + "Master", name).putString("master" + i + "phonenumber", phone)
				.putString("master" + i + "password", password).commit();
	}

	static ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent);
		return c.setup().get();
	}

	/** The status row whose name reads name. */
	static View row(Activity sms, String name) {
		return row(sms, name, 0);
	}

	/** The nth (from 0) status row whose name reads name: the thermostat rows repeat the names. */
	static View row(Activity sms, String name, int nth) {
		return child(sms, R.id.linearLayout1, R.id.txtName, name, nth);
	}

	/** The nth (from 0) child of the list listId whose view textId reads text. */
	static View child(Activity activity, int listId, int textId, String text, int nth) {
		ViewGroup rows = activity.findViewById(listId);
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = rows.getChildAt(i).findViewById(textId);
			if (t != null && text.equals(t.getText().toString()) && nth-- == 0)
				return rows.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	/** The drawable resource that the image view id in row shows. */
	static int image(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Hands the answer of the activity that from started, and that has finished, back to from. */
	static void answer(Activity from, Activity started) {
		shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	/** Presses OK on the latest dialog. */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that from last started, as Android would, and returns it. */
	static Activity follow(Activity from) {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Starts the activity that next names, as Android would. */
	static Activity start(Intent next) {
		try {
			return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
