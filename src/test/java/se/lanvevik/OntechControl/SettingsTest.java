/*
 * Robolectric tests that drive the settings screens with a stored master 1 (Cabin, 0701111111,
 * password 1234) and check both the views built and the SMS commands sent. They cover the
 * Preferences activity (master count, operator checkboxes, tidying of entries on pause),
 * ProgramSIM's list and detail pages and their command texts, and the Program9035tabs pages, whose
 * last row sends the page's settings as hex text. Helper provides preference access, activity
 * start, the dialog OK button and the last sent SMS. Each check of Helper.lastSms() comes right
 * after the click that sends.
 */
package se.lanvevik.OntechControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.lanvevik.OntechControl.customwidget.MySpinner;
import se.lanvevik.OntechControl.settings.Program9035tabs;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void setUp() {
		// Runs before each test, so every activity reads a configured master 1; its password 1234
		// starts every expected SMS.
		Helper.master(1, "Cabin", "0701111111", "1234");
	}

	/**
	 * Clicks through the list view instead of calling setChecked, so the preference's own click
	 * handling and change listener run. A key that is not in the adapter clicks nothing.
	 */
	private static void clickPreference(Preferences screen, String key) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == screen.findPreference(key))
				list.performItemClick(null, i, 0);
	}

	@Test
	public void preferencesShowTheChosenNumberOfMasters() {
		// A second master named Barn lets the test check that a master's title carries its name.
		Helper.master(2, "Barn", "", "");
		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		Preferences screen = controller.get();
		ListPreference number = (ListPreference) screen.findPreference("number_of_masters");
		// Mimics the framework: the change listener runs first, and the value is stored only if
		// the listener returns true.
		if (number.getOnPreferenceChangeListener().onPreferenceChange(number, "3"))
			number.setValue("3");
		PreferenceCategory masters = (PreferenceCategory) screen.findPreference("prefcategory_main_units");
		assertEquals(3, masters.getPreferenceCount());
		assertEquals("GSM unit 2 (Barn)", masters.getPreference(1).getTitle().toString());
		PreferenceScreen third = (PreferenceScreen) masters.getPreference(2);
		// The third master's screen must hold its own master3-prefixed keys, including unit rows.
		for (String key : new String[] {"master3Master", "master3phonenumber", "master3password", "master3Unit2", "master3Unit8"})
			assertTrue(key, third.findPreference(key) != null);

		// Checking Telia after Telenor must leave Telenor unchecked, so the two operator options
		// act as a single choice.
		clickPreference(screen, "saldo_telenor");
		clickPreference(screen, "saldo_telia");
		assertTrue(((CheckBoxPreference) screen.findPreference("saldo_telia")).isChecked());
		assertFalse(((CheckBoxPreference) screen.findPreference("saldo_telenor")).isChecked());

		// Stores a padded name and a number containing spaces, a plus sign and a dash. Pausing the
		// screen must trim the name to Cabin and reduce the number to +467012345.
		Helper.master(1, " Cabin ", "+46 70-123 45", "1234");
		controller.pause();
		assertEquals("+467012345", Helper.prefs().getString("master1phonenumber", ""));
		assertEquals("Cabin", Helper.prefs().getString("master1Master", ""));
	}

	private ProgramSIM sim;

	/**
	 * Matches row1=KEYWORD followed by a comma, so a keyword does not also match a longer keyword
	 * that starts the same way. The main looper is then idled so that posted work, such as the
	 * page flip, runs.
	 */
	private void open(String keyword) {
		ListView list = sim.findViewById(R.id.ListView01);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().contains("row1=" + keyword + ","))
				list.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Encodes the visibility of the ID, phone number and setting layouts as three digits; for
	 * example, 110 means ID and phone number are shown.
	 */
	private String fields() {
		return "" + (sim.findViewById(R.id.layoutID).getVisibility() == View.VISIBLE ? 1 : 0)
				+ (sim.findViewById(R.id.layoutPhoneNumber).getVisibility() == View.VISIBLE ? 1 : 0)
				+ (sim.findViewById(R.id.layoutSetting).getVisibility() == View.VISIBLE ? 1 : 0);
	}

	/**
	 * Sends the back key straight to onKeyDown. The tests expect it to flip back to the list from
	 * a detail page and to finish the activity from the list.
	 */
	private void back() {
		sim.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void programSimPages() {
		sim = Helper.start(ProgramSIM.class, new Intent());
		ViewFlipper flipper = sim.findViewById(R.id.ViewFlipper01);
		// Each keyword pairs with the fields() code at the same index: RESET shows none of the
		// fields, SMS shows ID and number, and TEMP shows only the setting.
		String[] keywords = {"RESET", "SMS", "DELAY", "TEMP", "DEGREE", "EXTTEMP", "ALARMRELAY", "POWERFAIL", "GPSFENCE", "TIMER", "STATUS", "NOBLINK", "VOLT"};
		String[] shown = {"000", "110", "110", "001", "010", "001", "001", "010", "010", "001", "010", "001", "001"};
		for (int i = 0; i < keywords.length; i++) {
			open(keywords[i]);
			assertEquals(keywords[i], 1, flipper.getDisplayedChild());
			assertEquals(keywords[i], shown[i], fields());
			back();
			assertEquals(0, flipper.getDisplayedChild());
		}
		// Back from the list page must finish the activity, and only after every detail page has
		// returned to child 0.
		assertFalse(sim.isFinishing());
		back();
		assertTrue(sim.isFinishing());
	}

	@Test
	public void programSimSends() {
		sim = Helper.start(ProgramSIM.class, new Intent());
		open("SMS");
		((MySpinner) sim.findViewById(R.id.spinUnit)).setSelection(2);
		((EditText) sim.findViewById(R.id.editPhoneNumber)).setText("0701234567");
		sim.findViewById(R.id.btnSend).performClick();
		// The command is password#8*4*KEYWORD followed by * and each argument; here spinner
		// selection 2 appears as SMS3. It goes to master 1's number.
		assertEquals("1234#8*4*SMS3*0701234567#", Helper.lastSms().getText());
		assertEquals("0701111111", Helper.lastSms().getDestinationAddress());
		open("TEMP");
		sim.findViewById(R.id.btnSend).performClick();
		assertEquals("1234#8*4*TEMP#", Helper.lastSms().getText());
		// TEMP is opened again before choosing a setting. With no setting chosen the command has
		// no argument; with index 1 it gets *1.
		open("TEMP");
		((MySpinner) sim.findViewById(R.id.spinSettings)).setSelection(1);
		sim.findViewById(R.id.btnSend).performClick();
		assertEquals("1234#8*4*TEMP*1#", Helper.lastSms().getText());
		open("STATUS");
		sim.findViewById(R.id.btnSend).performClick();
		assertEquals("1234#8*4*STATUS#", Helper.lastSms().getText());
		// The reset button sends command group 5 instead of 4, without opening a page.
		sim.findViewById(R.id.btn_reset_unit).performClick();
		assertEquals("1234#8*5*RESET#", Helper.lastSms().getText());
	}

	/**
	 * Collects the text of the view and of every descendant TextView, depth first. It returns the
	 * same list, so calls can be chained.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView)
			into.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), into);
		return into;
	}

	/** The settings row whose title starts with title. */
	private static View settingRow(LinearLayout page, String title) {
		// Returns the first child whose texts include one starting with title, so Alarm below also
		// matches a title followed by more text.
		for (int i = 0; i < page.getChildCount(); i++)
			if (texts(page.getChildAt(i), new ArrayList<>()).stream().anyMatch(t -> t.startsWith(title)))
				return page.getChildAt(i);
		throw new AssertionError("no row " + title);
	}

	/** Starts the page of the tab, as the tab host does. */
	private static LinearLayout page(Program9035tabs tabs, String tab) {
		// Looks up the tab spec by tag, starts the intent it holds as its own activity and returns
		// that activity's program9035 layout. Each call builds a fresh page.
		return Helper.start(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tab)).getContentAsIntent()).findViewById(R.id.program9035);
	}

	/** Types value into the open setting's edit dialog and presses OK. */
	private static void enter(String value) {
		((EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1)).setText(value);
		// The edit text is taken as the second child of the dialog's custom view; pressing OK then
		// stores the typed value.
		Helper.ok();
	}

	private static String apply(LinearLayout page) {
		// The last child of a page is treated as its send row. Clicking it sends the page's
		// settings, which are read back as the last SMS.
		page.getChildAt(page.getChildCount() - 1).performClick();
		return Helper.lastSms().getText();
	}

	private static String repeat(String s, int times) {
		// An array of times NUL characters, each replaced by s, gives s repeated; repeat("ff", 3)
		// is ffffff.
		return new String(new char[times]).replace("\0", s);
	}

	@Test
	public void tabsFollowTheUnitTypeAndUnits() {
		// Unit type 9040 is expected to show the Air heat pump row and, with no units stored, the
		// no-units text on page3.
		Helper.prefs().edit().putInt("master1unitType", 9040).commit();
		Program9035tabs tabs = Helper.start(Program9035tabs.class, new Intent());
		String[] labels = {"Alarms", "SMS", "Units"};
		String[] tags = {"page0", "page1", "page3"};
		for (int i = 0; i < 3; i++)
			assertEquals(labels[i], ((TextView) shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tags[i])).getIndicatorAsView()
					.findViewById(R.id.title)).getText().toString());
		assertEquals("Cabin", Helper.text(tabs, R.id.txtMasterUnit));
		assertTrue(texts(page(tabs, "page0"), new ArrayList<>()).contains("Air heat pump"));
		List<String> unitPage = texts(page(tabs, "page3"), new ArrayList<>());
		assertTrue(unitPage.contains(tabs.getString(R.string.noUnits9012or9015)));

		// Switches to type 9035 with unit 3 enabled as a 9015 named Garage. The name key contains
		// a space (Unit 3), unlike the Unit3 flag key.
		Helper.prefs().edit().putInt("master1unitType", 9035).putBoolean("master1Unit3", true).putInt("master1UnitType3", 9015)
				.putString("master1Unit 3", "Garage").commit();
		// The activity is started again so the tabs are built from the new preferences.
		tabs = Helper.start(Program9035tabs.class, new Intent());
		assertFalse(texts(page(tabs, "page0"), new ArrayList<>()).contains("Air heat pump"));
		unitPage = texts(page(tabs, "page3"), new ArrayList<>());
		assertFalse(unitPage.contains(tabs.getString(R.string.noUnits9012or9015)));
		assertTrue(unitPage.contains("Alarm below\n(Garage)"));
	}

	@Test
	public void settingRowsAndApply() {
		Helper.prefs().edit().putInt("master1unitType", 9040).commit();
		Program9035tabs tabs = Helper.start(Program9035tabs.class, new Intent());
		LinearLayout page0 = page(tabs, "page0");

		settingRow(page0, "Outside sensor").performClick();
		// Choosing item 1 of the sensor dialog stores External@1, the label shown and the value
		// sent joined by @.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("External@1", Helper.prefs().getString("master1EXTTEMP", ""));
		assertTrue(texts(settingRow(page0, "Outside sensor"), new ArrayList<>()).contains("External"));

		settingRow(page0, "Alarm below").performClick();
		// -55 lies below the accepted range, and the test expects it stored as -40 in both parts.
		enter("-55");
		assertEquals("-40@-40", Helper.prefs().getString("master1TEMPBELOW", ""));
		settingRow(page0, "Alarm above").performClick();
		// An empty entry is stored with an empty shown part and emptyvalue as the sent part.
		enter("");
		assertEquals("@emptyvalue", Helper.prefs().getString("master1TEMPABOVE", ""));

		// EXTTEMP 1, TEMPBELOW -40 + 100, TEMPABOVE off, DELAY1, ALARMRELAY1, INPUTSNO, POWERFAIL off,
		// SMSRELAY and NOOVERHEAT not shown, AIRHEATPUMP, then the unused bytes
		assertEquals("1234#8*6*00" + "01" + "3c" + "fe" + "00" + "00" + "00" + "fd" + "fe" + "fe" + "00" + repeat("ff", 63), apply(page0));

		// Page1 starts with a header row, so its first SMS number row is child 1.
		LinearLayout page1 = page(tabs, "page1");
		page1.getChildAt(1).performClick(); // SMS0, below the header
		// The expected text is page 01, the entered number's eight bytes, then eight unused slots
		// of fe followed by seven ff each, and a final ff.
		enter("+46 (1)-2");
		assertEquals("1234#8*6*01" + "a4612ffe" + "ffffffff" + repeat("fe" + repeat("ff", 7), 8) + "ff", apply(page1));

		// The page3 tab is sent as page 02; only its length is checked, 146 hex characters after
		// the header.
		String page2 = apply(page(tabs, "page3"));
		assertTrue(page2.startsWith("1234#8*6*02"));
		assertEquals("1234#8*6*02".length() + 146, page2.length());
	}
}
