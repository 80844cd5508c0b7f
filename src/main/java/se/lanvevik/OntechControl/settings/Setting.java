/*
 * Builds one tappable row for a device setting and packs a whole settings page into a hex SMS. The
 * constructor reads a string-array resource: row 0 holds the kind plus minimum and maximum, row 1
 * holds the title, description and help, and later rows are "label@value" choices. A pick or an
 * edit is stored in the preferences as one "label@value" string, which the static getters split
 * again later. generateAndSendSettingsSMS reads these strings for every enum constant on a page
 * and writes them to fixed byte offsets. All of this goes through the static prefs, which only the
 * constructor assigns, so a Setting must be built before the static methods are used.
 */
package se.lanvevik.OntechControl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.InvalidPreferencesFormatException;

import se.lanvevik.OntechControl.OcEditor;
import se.lanvevik.OntechControl.OcSharedPreferences;
import se.lanvevik.OntechControl.R;
import se.lanvevik.OntechControl.SMS;

public class Setting {
	private static final String TAG = "GSMSetting";
	private static final String EMPTYVALUE = "emptyvalue";
	/**
	 * Byte count of the SMS payload; page 1 fills it exactly, since SMS0..SMS8 are nine phone
	 * numbers of NUMBER_LEN bytes each (9 × 8 = 72 bytes).
	 */
	private static final int SIZE_OF_SMS_SETTINGS = 73;
	private static final int NUMBER_LEN = 8;
	/**
	 * Sentinel that getSelectedValue returns for an empty or unparsable value; 254 is also the
	 * 0xfe "off" byte used in the SMS.
	 */
	private static final int FUNCTION_OFF = 254;
	
	private String[] values;
	private Boolean isSpinner;
	private String title;
	private String description;
	private String helptext;
	private String prefName;
	private int unitid;
	private Boolean addUnitName;
	private TextView tvValue;
	/**
	 * Index of the first choice row in the resource array; rows 0 and 1 describe the setting
	 * itself.
	 */
	private final int STARTROW = 2;
	/**
	 * Static and replaced by each constructor call, so all rows and the static helpers share the
	 * latest instance.
	 */
	private static OcSharedPreferences prefs;

	/**
	 * Builds the row, adds it to viewGroup, and installs either a single-choice dialog or a
	 * text-entry dialog as its click handler.
	 */
	public Setting(final Context context, ViewGroup viewGroup, final setting id,
			final int arrayId) {

		prefName = id.toString();

		prefs = new OcSharedPreferences(context);
		values = context.getResources().getStringArray(arrayId);
		// Seeds the preference with the array's default row on first use; if no row has
		// "@default", the exception is only printed and the preference stays empty.
		if (prefs.getString(prefName, "").equals("")) {
			try {
				setDefaultPref(prefName, values);
			} catch (InvalidPreferencesFormatException e) {
				e.printStackTrace();
			}
		}
		// Row 1 is expected to split into exactly title, description and help text; anything else
		// is only logged.
		if (values[1].split("@").length != 3) {
			Log.e(TAG, values[1]);
		}
		if (values[0].contains("spinner")) {
			isSpinner = true;
		} else {
			isSpinner = false;
		}
		title = getSubString(values[1], 0);
		addUnitName = false;
		// These ranges depend on enum declaration order, for example DELAY4 gives 2 + 2 = unit 4.
		if ((id.ordinal() >= setting.DELAY2.ordinal())
				&& (id.ordinal() <= setting.DELAY8.ordinal())) {
			unitid = id.ordinal() - setting.DELAY2.ordinal() + 2;
			addUnitName = true;
		}
		if ((id.ordinal() >= setting.ALARMRELAY2.ordinal())
				&& (id.ordinal() <= setting.ALARMRELAY8.ordinal())) {
			unitid = id.ordinal() - setting.ALARMRELAY2.ordinal() + 2;
			addUnitName = true;
		}
		if ((id.ordinal() >= setting.INPUTSNO2.ordinal())
				&& (id.ordinal() <= setting.INPUTSNO8.ordinal())) {
			unitid = id.ordinal() - setting.INPUTSNO2.ordinal() + 2;
			addUnitName = true;
		}
		if ((id.ordinal() >= setting.EXTTEMP2.ordinal())
				&& (id.ordinal() <= setting.TEMPABOVE8.ordinal())) {
			// Each unit has three consecutive constants (EXTTEMP, TEMPBELOW, TEMPABOVE);
			// TEMPBELOW3 is 4 past EXTTEMP2, so 4 / 3 + 2 = unit 3.
			unitid = (id.ordinal() - setting.EXTTEMP2.ordinal()) / 3 + 2;
			addUnitName = true;
		}
		if (addUnitName) {
			String unitidStr = context.getString(R.string.UnitID, unitid);
			// The formatted unit label doubles as the preference key of the user's unit name; a
			// stored empty name falls back to the label itself.
			String unitName = prefs.getString(unitidStr, unitidStr);			
			title += "\n(" + (unitName.equals("") ? unitidStr : unitName) + ")";
		}
		description = getSubString(values[1], 1);
		// "$$" must be replaced before "$", otherwise each "$$" would turn into "<<" instead of
		// ">".
		helptext = getSubString(values[1], 2).replace("$$", ">").replace("$",
				"<");

		final RelativeLayout relLayout = new RelativeLayout(context);
		relLayout.setBackgroundResource(R.drawable.button_background);
		// Height 56 dp, converted to pixels for this screen's density.
		relLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				convertPx(56, context)));
		relLayout.setGravity(Gravity.LEFT);

		ImageView ival = new ImageView(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, convertPx(4, context), 0, convertPx(4, context));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ival.setLayoutParams(params);
		ival.setBackgroundResource(R.drawable.help);
		ival.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(Html.fromHtml(helptext))
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}
		});

		relLayout.addView(ival);

		TextView tv = new TextView(context);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				convertPx(120, context),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		params1.leftMargin = convertPx(12, context);
		params1.rightMargin = convertPx(0, context);
		tv.setLayoutParams(params1);
		tv.setTextColor(context.getResources().getColor(R.color.black));
		tv.setText(title);
		// The id lets tvValue be laid out to the right of the title through the RIGHT_OF rule
		// below.
		tv.setId(R.id.my_ids_1);
		relLayout.addView(tv);

		tvValue = new TextView(context);
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				convertPx(150, context),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.CENTER_VERTICAL);
		params2.addRule(RelativeLayout.RIGHT_OF, tv.getId());
		params2.leftMargin = convertPx(5, context);
		tvValue.setLayoutParams(params2);

		tvValue.setTextColor(context.getResources().getColor(R.color.black));
		tvValue.setText(getSelectedSetting(prefName));
		relLayout.addView(tvValue);

		if (isSpinner) {
			relLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Preselects the choice whose numeric value matches the stored one; with no
					// match, selected stays -1 and nothing is checked.
					int selectedValue = getSelectedValue(prefName);
					String[] tmpValues = new String[values.length - STARTROW];
					int selected = -1;
					for (int i = STARTROW; i < values.length; i++) {
						tmpValues[i - STARTROW] = getSubString(values[i], 0);
						// Every choice row needs an integer second part, or parseInt throws here.
						if (selectedValue == Integer.parseInt(getSubString(
								values[i], 1))) {
							selected = i - STARTROW;
						}
					}
					new AlertDialog.Builder(context)
							.setTitle(title)
							.setSingleChoiceItems(tmpValues, selected,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The whole choice row is stored, so "@default" may
											// ride along; readers only use parts 0 and 1.
											OcEditor ed = prefs.edit();
											ed.putString(prefName,
													values[which + STARTROW]);
											ed.commit();
											tvValue.setText(getSelectedSetting(prefName));
											dialog.dismiss();
										}

									}).show();
				}
			});
		} else {
			relLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LinearLayout layout = new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					TextView textView = new TextView(context);
					textView.setText(description);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.setMargins(10, 10, 10, 10);
					layout.addView(textView, lp);
					final EditText input = new EditText(context);
					InputFilter fArray[] = new InputFilter[1];

					// Temperatures accept a sign and three characters such as "-25"; phone numbers
					// take up to 16 characters, which matches NUMBER_LEN bytes of two digits each.
					if (id.isTemperature()) {
						input.setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED
								| InputType.TYPE_CLASS_NUMBER);
						fArray[0] = new InputFilter.LengthFilter(3);
					} else if (id.isPhoneNumber()) {
						input.setInputType(InputType.TYPE_CLASS_PHONE);
						fArray[0] = new InputFilter.LengthFilter(16);
					} else {
						input.setInputType(InputType.TYPE_CLASS_NUMBER);
						fArray[0] = new InputFilter.LengthFilter(3);
					}
					input.setFilters(fArray);
					input.setText(getSelectedSetting(prefName));
					layout.addView(input);

					new AlertDialog.Builder(context)
							.setTitle(title)
							.setView(layout)
							.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											String value = input.getText()
													.toString();
											
											if (id.isPhoneNumber()) {
												// For phone numbers, everything but digits and '+'
												// is dropped before range checks.
												value = value.replaceAll("[^0-9\\+]","");
											}
											
											// Bounds come from parts 1 and 2 of row 0; for
											// example, with bounds 0 and 120, an entry of 150 is
											// stored as 120.
											Long min = Long
													.parseLong(getSubString(
															values[0], 1));
											Long max = Long
													.parseLong(getSubString(
															values[0], 2));
											// Empty text fails parseLong and falls through to the
											// empty case below unchanged.
											try {
												if (Long.parseLong(value) < min) {
													value = min.toString();
												}
												if (Long.parseLong(value) > max) {
													value = max.toString();
												}
											} catch (NumberFormatException e) {
												// Not a number: stored as entered
											}

											OcEditor ed = prefs.edit();
											// Non-empty entries use the text as both label and
											// value, for example "30@30".
											if (value.length()==0) {
												ed.putString(prefName, "@"+EMPTYVALUE);
											} else {
												ed.putString(prefName,
														value + "@" + value);
											}
											ed.commit();
											tvValue.setText(getSelectedSetting(prefName));
										}
									})
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();

				}
			});

		}

		viewGroup.addView(relLayout);

	}

	private void setDefaultPref(String name, String[] vals)
			throws InvalidPreferencesFormatException {
		for (String s : vals) {
			if (s.contains("@default")) {
				OcEditor ed = prefs.edit();
				ed.putString(name, s);
				ed.commit();
				return;
			}
		}
		throw new InvalidPreferencesFormatException(
				"Wrong format of preference array list. No default value.");
	}

	/**
	 * Scales dp by densityDpi / 160; for example, 56 dp at 320 dpi gives 112 px.
	 */
	public static int convertPx(float dp, Context context) {

		return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));

	}

	/**
	 * Returns the label part, or "" when nothing is stored.
	 */
	private static String getSelectedSetting(String key) {
		String setting = prefs.getString(key, "");
		return getSubString(setting, 0);
	}

	/**
	 * Returns the value part, with the empty marker turned into "".
	 */
	private static String getSelectedValueString(String key) {
		String s = getSubString(prefs.getString(key, ""), 1);
		return s.equals(EMPTYVALUE) ? "" : s;
	}

	/**
	 * Unparsable values are logged outside release builds and reported as FUNCTION_OFF, like empty
	 * ones.
	 */
	private static int getSelectedValue(String key) {
		String value = getSubString(prefs.getString(key, ""), 1);
		int val = FUNCTION_OFF;
		if (!value.equals(EMPTYVALUE)) {
			try {
				val = Integer.parseInt(value);
			} catch (NumberFormatException e) {
				if (!SMS.ReleaseVersion) {
					Log.e(TAG, "getSelectedValue: " + key + "=" + value);
				}
			}
		}
		return val;
	}

	/**
	 * Returns "" when the part is missing, and turns { and } into < and > for HTML display.
	 */
	private static String getSubString(String value, int part) {
		String[] array = value.split("@");
		if (part < array.length) {
			return array[part].replace("{", "<").replace("}", ">");
		} else {
			return "";
		}
	}

	/**
	 * Only constants whose page matches contribute; every other byte stays 255.
	 */
	public static void generateAndSendSettingsSMS(Context context, int page) {

		int msg[] = new int[SIZE_OF_SMS_SETTINGS];
		Map<setting, Integer> map = new HashMap<setting, Integer>();
		
		SMS.showMsgAndStartIntent(context, R.string.settings_tabs_info, null);

		for (int i = 0; i < msg.length; i++) {
			msg[i] = 255;
		}
		int i = 0;
		// Offsets follow enum order: phone numbers take NUMBER_LEN bytes and everything else takes
		// one, so page 0's ten constants use bytes 0 to 9.
		for (setting s : setting.values()) {
			if (page == s.getPage()) {
				map.put(s, i);
				if (!SMS.ReleaseVersion) {
					Log.d(TAG, "Put: " + s + " = " + i);
				}
				if (s.isPhoneNumber()) {
					i += NUMBER_LEN;
				} else {
					i++;
				}
			}
		}

		if (!SMS.ReleaseVersion){
			for (setting s : setting.values()) {
				if (page == s.getPage()) {
					String name = s.toString();
					Log.d(TAG, name + " (" + map.get(s).toString() + ") = " + 
							getSelectedValueString(name));
				}
			}
		}

		for (setting s : setting.values()) {
			if (page == s.getPage()) {
				String name = s.toString();

				int idx = map.get(s);
				if (s.isPhoneNumber()) {

					String pnum = getSelectedValueString(name);
					// Odd lengths are padded with '?', which yields the low nibble 15, so "+4670"
					// becomes ":4670?".
					if (pnum.length() % 2 ==1) {	// Add one character
						pnum += "?";
					}
					// '+' becomes ':', whose code minus '0' is 10, so it packs as nibble A.
					pnum = pnum.replaceAll("\\+", ":");
					for (int k = 0; k < pnum.length(); k += 2) {
						// Two characters form one byte, high nibble first: ":4670?" packs to 0xA4,
						// 0x67, 0x0F.
						msg[idx] = 16 * (pnum.charAt(k) - 48);
						char c = pnum.charAt(k + 1);
						msg[idx] += c - 48;
						idx++;
					}
					// A number shorter than 16 characters gets a 0xfe terminator after its last
					// byte, and an empty number is just 0xfe; a full 16 characters leaves no room
					// and gets none.
					if (pnum.length() < 2 * NUMBER_LEN) {
						msg[idx] = 0xfe;
					}

				} else if (s.isTemperature()) {
					// Temperatures are offset by 100, so -20 is sent as 80 (0x50), and off becomes
					// 0xfe.
					int temp = getSelectedValue(name);
					if (temp != FUNCTION_OFF) {
						temp += 100;
						msg[idx] = temp;
					} else {
						msg[idx] = 0xfe;
					}
				} else if (s == setting.POWERFAIL) {
					int temp = getSelectedValue(name);
					if (temp != FUNCTION_OFF) {
						msg[idx] = temp;
					} else {
						msg[idx] = 0xfd;
					}
				} else {
					msg[idx] = getSelectedValue(name);
				}
			}
		}

		// The payload starts with "0" and the page number, followed by two lowercase hex digits
		// per byte, so page 1 gives 2 + 146 characters.
		String msgStr = "0" + String.format("%d", page);

		for (int k = 0; k < msg.length; k++) {
			msgStr += String.format("%02x", msg[k] & 0xff);
		}
		// The message takes the form password (default "0000"), then "#8*6*", then the payload,
		// and it goes to the number stored under "phonenumber".
		String messageText = prefs.getString("password", "0000") + "#8*6*"
				+ msgStr;
		if (!SMS.ReleaseVersion) {
			Log.d(TAG, "Len=" + messageText.length() + " " + msgStr);
		}
		SMS.sendSMS(context, prefs.getString("phonenumber", ""), messageText);
	}

	/**
	 * Declaration order matters: the constructor's ordinal ranges and the SMS byte offsets both
	 * derive from it.
	 */
	public enum setting {
		EXTTEMP(0, 0), TEMPBELOW(0, 2), TEMPABOVE(0, 2), DELAY1(0, 0), ALARMRELAY1(0, 0), INPUTSNO(
				0, 0), POWERFAIL(0, 0), SMSRELAY(0, 0), NOOVERHEAT(0, 0), AIRHEATPUMP(0, 0), SMS0(
				1, 1), SMS1(1, 1), SMS2(1, 1), SMS3(1, 1), SMS4(1, 1), SMS5(1,
				1), SMS6(1, 1), SMS7(1, 1), SMS8(1, 1), RADIOON(2, 0), RADIOCHANNEL(
				2, 0), EXTTEMP2(2, 0), TEMPBELOW2(2, 2), TEMPABOVE2(2, 2), EXTTEMP3(
				2, 0), TEMPBELOW3(2, 2), TEMPABOVE3(2, 2), EXTTEMP4(2, 0), TEMPBELOW4(
				2, 2), TEMPABOVE4(2, 2), EXTTEMP5(2, 0), TEMPBELOW5(2, 2), TEMPABOVE5(
				2, 2), EXTTEMP6(2, 0), TEMPBELOW6(2, 2), TEMPABOVE6(2, 2), EXTTEMP7(
				2, 0), TEMPBELOW7(2, 2), TEMPABOVE7(2, 2), EXTTEMP8(2, 0), TEMPBELOW8(
				2, 2), TEMPABOVE8(2, 2), DELAY2(2, 0), DELAY3(2, 0), DELAY4(2, 0), DELAY5(
				2, 0), DELAY6(2, 0), DELAY7(2, 0), DELAY8(2, 0), ALARMRELAY2(2, 0), ALARMRELAY3(
				2, 0), ALARMRELAY4(2, 0), ALARMRELAY5(2, 0), ALARMRELAY6(2, 0), ALARMRELAY7(
				2, 0), ALARMRELAY8(2, 0), INPUTSNO2(2, 0), INPUTSNO3(2, 0), INPUTSNO4(2, 0), INPUTSNO5(
				2, 0), INPUTSNO6(2, 0), INPUTSNO7(2, 0), INPUTSNO8(2, 0), TIMER(2, 0), NOBATTMESS(
				2, 0), STATUS(2, 1), NOBLINK(2, 0), REMEMBERRELAY(2, 0), GPSFENCE(2, 0), VOLT(
				2, 0), SENSOR(2, 0), LEVELUNDER1(2, 2), LEVELUNDER2(2, 2), LEVELUNDER3(
				2, 2), LEVELUNDER4(2, 2), LEVELUNDER5(2, 2), LEVELOVER1(2, 2), LEVELOVER2(
				2, 2), LEVELOVER3(2, 2), LEVELOVER4(2, 2), LEVELOVER5(2, 2), SERVERMODE(
				2, 0), ALARMATBOOT(2, 0);

		protected int page;
		protected boolean isphonenumber;
		protected boolean istemperature;

		/**
		 * A kind of 1 marks a phone number and 2 a temperature; any other value means neither.
		 */
		private setting(int _page, int _kind) {
			this.page = _page;
			if (_kind == 1) {
				this.isphonenumber = true;
				this.istemperature = false;
			} else if (_kind == 2) {
				this.isphonenumber = false;
				this.istemperature = true;
			} else {
				this.isphonenumber = false;
				this.istemperature = false;
			}
		}

		int getPage() {
			return page;
		}

		boolean isPhoneNumber() {
			return isphonenumber;
		}

		boolean isTemperature() {
			return istemperature;
		}
	}

}
