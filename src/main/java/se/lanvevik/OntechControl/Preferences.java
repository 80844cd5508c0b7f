/*
 * Builds a settings screen that, for each master slot from 1 to SMS.MaxNumberOfMasters, fills a
 * sub-screen from the layout resource with name, phone number and password fields and checkboxes
 * for units 2 to 8. It then shows only as many of those sub-screens as the "number_of_masters"
 * list selects. The shared field pScreen is set by updatePrefScreenName, and onCreate then adds
 * children to it, so that call must come first in each loop pass. Changing the count removes every
 * master sub-screen from the category and re-adds the first N from allPreferenceScreens. Five
 * balance checkboxes behave as a one-of group, and onPause normalises the stored phone numbers and
 * names.
 */
package se.lanvevik.OntechControl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.widget.EditText;

import java.util.ArrayList;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	/**
	 * Default shared preferences, read in the build loop and rewritten in onPause.
	 */
	private SharedPreferences prefs;
	/**
	 * Shared cursor: whichever master sub-screen was last looked up by updatePrefScreenName or by
	 * the count listener.
	 */
	private PreferenceScreen pScreen;
	
	private ArrayList<CheckBoxPreference> cbp_list = new ArrayList<CheckBoxPreference>();
	
	/**
	 * Holds every master sub-screen in slot order, including detached ones, so they can be
	 * re-added later.
	 */
	private ArrayList<PreferenceScreen> allPreferenceScreens;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Perfs written in preferences.xml
		addPreferencesFromResource(R.xml.preferences);
		
		// Get the perfs and put them on screen
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		PreferenceScreen root = (PreferenceScreen)findPreference("main_screen");
		PreferenceCategory pcatGeneral = (PreferenceCategory)findPreference("general_settings");
		// The general settings category is detached from the root, so it never appears on this
		// screen.
		root.removePreference(pcatGeneral);

		//Create number of pref_Screen that previous was selected
		ListPreference listNrMaster = (ListPreference) findPreference("number_of_masters");
		// The list value must be a digit string such as "2"; any other text makes parseInt throw.
		int number_of_masters = Integer.parseInt(listNrMaster.getValue());
		
		
		PreferenceCategory pcat = (PreferenceCategory) findPreference("prefcategory_main_units");
				
		allPreferenceScreens = new ArrayList<PreferenceScreen>();
		
		for (int i=1; i<=SMS.MaxNumberOfMasters; i++) {
			
			String name;
			
			name = prefs.getString("master"+i+"Master", "Master "+i);
			// Besides setting the title, this points pScreen at "prefscreen_master"+i, which the
			// following lines fill.
			updatePrefScreenName(i, name);
			
			// Index i-1 holds master i's screen, which the count listener relies on when it
			// re-adds screens.
			allPreferenceScreens.add(pScreen);
			
			// Add a sub-category within the Main Unit-category
			PreferenceCategory pcatMaster1 = new PreferenceCategory(this);
			pcatMaster1.setTitle(getString(R.string.master_unit));
			pScreen.addPreference(pcatMaster1);
			
			// Add master name field
			EditTextPreference etxt = new EditTextPreference(this);
			etxt.setKey("master"+i+"Master");
			etxt.setTitle(getString(R.string.name));
			etxt.setSummary(getString(R.string.enter_name_for_gsm_unit));
			etxt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference listInfo, Object value) {
					// Stripping non-digits from the key recovers the slot, e.g. "master3Master"
					// gives 3, so the screen title follows the edited name.
					int no = Integer.parseInt(listInfo.getKey().replaceAll("\\D", ""));
					updatePrefScreenName(no, (String) value);
					return true;
				}
			});		
			pcatMaster1.addPreference(etxt);
			
			// Add phone-number field
			EditTextPreference etxtPhone = new EditTextPreference(this);
			etxtPhone.setKey("master"+i+"phonenumber");
			etxtPhone.setTitle(getString(R.string.phone_number2));
			etxtPhone.setSummary(getString(R.string.enter_number_to_gsm_unit));
			etxtPhone.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
			pcatMaster1.addPreference(etxtPhone);	
			
			// Password
			EditTextPreference etxtPass = new EditTextPreference(this);
			etxtPass.setKey("master"+i+"password");
			etxtPass.setTitle(getString(R.string.password));
			etxtPass.setSummary(getString(R.string.enter_password_for_gsm_unit));
			EditText et = etxtPass.getEditText();
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			pcatMaster1.addPreference(etxtPass);

			// Add sub-category slaves
			PreferenceCategory pcatMaster2 = new PreferenceCategory(this);
			pcatMaster2.setTitle(getString(R.string.connected_9010_units));
			pcatMaster2.setSummary(getString(R.string.connected_9010_units_summary));
			pcatMaster2.setLayoutResource(R.layout.preference_category_summary);
			pScreen.addPreference(pcatMaster2);
					
			// Add check boxes for slaves
			for (int k=2;k<9; k++) {
				CheckBoxPreference checkBoxPref = new CheckBoxPreference(this);	
				checkBoxPref.setKey("master"+i+"Unit"+k);
				checkBoxPref.setTitle(getString(R.string.unit)+k);
				pcatMaster2.addPreference(checkBoxPref);	
			}
			
			// Now rem elements > desired # elements
			if (i > number_of_masters)
				pcat.removePreference(pScreen);
				
		}	
		
		listNrMaster.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference listInfo, Object value) {			
				PreferenceCategory pcat = (PreferenceCategory)findPreference("prefcategory_main_units");
				
				//remove all items from category
				for (int i=1; i<=SMS.MaxNumberOfMasters; i++) {
					// This reassigns the shared pScreen field, and absent screens come back null
					// and are skipped.
					pScreen = (PreferenceScreen)findPreference("prefscreen_master"+i);
					if (pScreen != null) pcat.removePreference(pScreen);
				}
				
				//add selected # items to category
				int number = Integer.parseInt((String) value);
				for (int i=1;i<=number;i++) {
					// Skips counts larger than the number of stored screens.
					if(!(allPreferenceScreens.size() < i)) 
						pcat.addItemFromInflater(allPreferenceScreens.get(i-1));
				}
				// Returning true lets the new count be saved.
				return true;
			}
		});	
		
		//Add checkbox preferences
		cbp_list.add((CheckBoxPreference) getPreferenceManager().findPreference("saldo_telia"));
		cbp_list.add((CheckBoxPreference) getPreferenceManager().findPreference("saldo_tele2_comviq"));
		cbp_list.add((CheckBoxPreference) getPreferenceManager().findPreference("saldo_telenor"));
		cbp_list.add((CheckBoxPreference) getPreferenceManager().findPreference("saldo_halebop"));
		cbp_list.add((CheckBoxPreference) getPreferenceManager().findPreference("saldo_use_custom"));
		//Listen for changes prefs to saldo		
		for ( CheckBoxPreference pref : cbp_list) { 
		   	// Each click is routed to onPreferenceClick below, which enforces the one-checked
		   	// rule.
		   	pref.setOnPreferenceClickListener(this);
		}
	
	}//End onCreate()

	
	@Override
	protected void onPause() {
    	
    	super.onPause();
    	
    	/** Format the phone numbers and names for storage **/  		
    	for (int i=1; i<=SMS.MaxNumberOfMasters; i++) {
    		// Keeps only digits and '+', e.g. "+46 70-123" becomes "+4670123".
    		String s = prefs.getString("master"+i+"phonenumber", "");
    		s = s.replaceAll("[^0-9\\+]", "");
    		SharedPreferences.Editor editor = prefs.edit();
			editor.putString("master"+i+"phonenumber", s);
			editor.commit();
			
			// An unset name is stored as the default "Master i" after trimming.
			String nameStr = prefs.getString("master"+i+"Master", "Master "+i);
			nameStr = nameStr.trim();
			SharedPreferences.Editor editor2 = prefs.edit();
			editor2.putString("master"+i+"Master", nameStr);
			editor2.commit();
    	}    	
		
    }
	
	private void updatePrefScreenName(int number, String nameInput) {
		pScreen = (PreferenceScreen)findPreference("prefscreen_master"+number);
		// A non-empty name is wrapped in parentheses, e.g. "Boat" becomes "(Boat)". An empty name
		// is passed on as "".
		if (!nameInput.equals("")) nameInput = "("+nameInput+")";
		String title= getString(R.string.master_gsm_unit, number, nameInput);
		pScreen.setTitle(title);
		pScreen.setSummary(getString(R.string.setup_name_phonenumber));
	}


	@Override
	public boolean onPreferenceClick(Preference preference) {
		for ( CheckBoxPreference pref : cbp_list) { 
			// Unchecks every other checkbox in the group, so at most one stays checked after any
			// click.
			if (!pref.getKey().equals(preference.getKey())) {
				if(pref.isChecked())
						pref.setChecked(false);
			}				
		}
		// Returning false lets the usual click handling continue.
		return false;
	}	
	
}
