/*
 * Walks the start-up chain and the help menu with Robolectric, reading which activity each screen
 * started rather than running it, except where Helper.follow starts the next one. Preferences
 * decide the route: the banner and start screens can be turned off, and an empty password skips
 * the start screen.
 */
package se.lanvevik.OntechControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;

import java.text.DateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Class name of the next activity from has started, taken off Robolectric's queue of started
	 * intents.
	 */
	private static String next(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launcherOpensBanner() {
		StartScreen start = Helper.start(StartScreen.class, new Intent());
		assertEquals(Banner.class.getName(), next(start));
		assertTrue(start.isFinishing());
	}

	@Test
	public void bannerButtons() {
		Banner banner = Helper.start(Banner.class, new Intent());
		banner.findViewById(R.id.imageViewClose).performClick();
		assertEquals(StartScreen2.class.getName(), next(banner));

		banner = Helper.start(Banner.class, new Intent());
		// Read more opens a web page through ACTION_VIEW instead of another screen.
		banner.findViewById(R.id.imageViewReadMore).performClick();
		Intent page = shadowOf(banner).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://www.vendor.example/product/", page.getDataString());

		// With the banner turned off it forwards straight away and finishes.
		Helper.prefs().edit().putBoolean("showbannerscreen", false).commit();
		banner = Helper.start(Banner.class, new Intent());
		assertEquals(StartScreen2.class.getName(), next(banner));
		assertTrue(banner.isFinishing());
	}

	@Test
	public void startScreenOffersAnUpdate() {
		Helper.master(1, "Cabin", "0701111111", "1234");
		// A last update time of 1000 ms after the epoch, shown with the default date-time format.
		Helper.prefs().edit().putLong("master1smstime", 1000L).commit();
		StartScreen2 start = Helper.start(StartScreen2.class, new Intent());
		assertEquals("Last update: " + DateFormat.getDateTimeInstance().format(1000L), Helper.text(start, R.id.txtUpdated));
		start.findViewById(R.id.btnUpdate).performClick();
		// The status request is read only after the next screen has been started, and goes to
		// master 1's number with its password.
		Helper.follow(start);
		assertEquals("0701111111", Helper.lastSms().getDestinationAddress());
		assertEquals("1234#8#", Helper.lastSms().getText());

		// Clearing the record lets the null check prove that skipping the update sends nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		start = Helper.start(StartScreen2.class, new Intent());
		start.findViewById(R.id.btnNoUpdate).performClick();
		assertTrue(Helper.follow(start) instanceof SMS);
		assertNull(Helper.lastSms());
	}

	@Test
	public void startScreenSkippedWithoutPasswordOrWhenTurnedOff() {
		Helper.master(1, "Cabin", "0701111111", "");
		StartScreen2 start = Helper.start(StartScreen2.class, new Intent());
		assertEquals(SMS.class.getName(), next(start));
		assertTrue(start.isFinishing());

		Helper.master(1, "Cabin", "0701111111", "1234");
		Helper.prefs().edit().putBoolean("showstartscreen", false).commit();
		start = Helper.start(StartScreen2.class, new Intent());
		assertEquals(SMS.class.getName(), next(start));
	}

	@Test
	public void menuOpensHelp() {
		Helper.master(1, "Cabin", "0701111111", "1234");
		// Its toolbar's help item is then fired directly, as a tap would fire it.
		SMS sms = Helper.start(SMS.class, new Intent());
		((Toolbar) sms.findViewById(R.id.myToolbar)).getMenu().performIdentifierAction(R.id.help, 0);
		Activity help = Helper.follow(sms);
		assertEquals(sms.getString(R.string.help_text), Helper.text(help, R.id.txtHelp));
	}
}
