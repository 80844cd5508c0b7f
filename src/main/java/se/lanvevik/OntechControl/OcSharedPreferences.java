/*
 * Wraps the default shared preferences so that the typed getters and contains() look up the active
 * master's copy of a key, while getAll() and listener registration act on the whole unprefixed
 * store. The prefix is built on every call from SMS.getActiveMasterID(), so changing the active
 * master redirects later reads without a new instance. Writes go through the OcEditor returned by
 * edit().
 */
package se.lanvevik.OntechControl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;

/**
 * The active master's view of the default shared preferences: every key is read as
 * "master" + SMS.getActiveMasterID() + key, so "phonenumber" is "master1phonenumber".
 */
public class OcSharedPreferences implements SharedPreferences {
	private final SharedPreferences preferences;

	public OcSharedPreferences(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Builds the prefix on each call rather than caching it. It is package-private, so classes in
	 * this package can form the stored key themselves.
	 */
	static String masterKey(String key) {
		return "master" + SMS.getActiveMasterID() + key;
	}

	/**
	 * Commits synchronously through edit(), so the value is stored when this returns; the key is
	 * passed to OcEditor exactly as given.
	 */
	public void writeInt(String key, int value) {
		edit().putInt(key, value).commit();
	}

	/**
	 * Returns every stored entry under its full stored key, for all masters and not only the
	 * active one.
	 */
	@Override
	public Map<String, ?> getAll() { return preferences.getAll(); }

	@Override
	public String getString(String key, String defValue) { return preferences.getString(masterKey(key), defValue); }

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues) { return preferences.getStringSet(masterKey(key), defValues); }

	@Override
	public int getInt(String key, int defValue) { return preferences.getInt(masterKey(key), defValue); }

	@Override
	public long getLong(String key, long defValue) { return preferences.getLong(masterKey(key), defValue); }

	@Override
	public float getFloat(String key, float defValue) { return preferences.getFloat(masterKey(key), defValue); }

	@Override
	public boolean getBoolean(String key, boolean defValue) { return preferences.getBoolean(masterKey(key), defValue); }

	@Override
	public boolean contains(String key) { return preferences.contains(masterKey(key)); }

	@Override
	public OcEditor edit() { return new OcEditor(preferences.edit()); }

	/**
	 * Listeners are registered on the underlying store, so the key they receive is the full stored
	 * key, e.g. master1phonenumber rather than phonenumber.
	 */
	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		preferences.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		preferences.unregisterOnSharedPreferenceChangeListener(listener);
	}
}
