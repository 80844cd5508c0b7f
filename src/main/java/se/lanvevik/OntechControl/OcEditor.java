/*
 * Wraps a SharedPreferences editor so each put and remove writes under the active master's prefix
 * from OcSharedPreferences.masterKey. The prefix is taken when each put runs, not at commit, so
 * changing the active master between two puts sends them to different masters.
 */
package se.lanvevik.OntechControl;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * Editor of OcSharedPreferences: every key is written as "master" + SMS.getActiveMasterID() + key.
 */
public class OcEditor implements SharedPreferences.Editor {
	private final SharedPreferences.Editor editor;

	OcEditor(SharedPreferences.Editor editor) {
		this.editor = editor;
	}

	@Override
	public OcEditor putString(String key, String value) { editor.putString(OcSharedPreferences.masterKey(key), value); return this; }

	@Override
	public OcEditor putStringSet(String key, Set<String> values) { editor.putStringSet(OcSharedPreferences.masterKey(key), values); return this; }

	@Override
	public OcEditor putInt(String key, int value) { editor.putInt(OcSharedPreferences.masterKey(key), value); return this; }

	@Override
	public OcEditor putLong(String key, long value) { editor.putLong(OcSharedPreferences.masterKey(key), value); return this; }

	@Override
	public OcEditor putFloat(String key, float value) { editor.putFloat(OcSharedPreferences.masterKey(key), value); return this; }

	@Override
	public OcEditor putBoolean(String key, boolean value) { editor.putBoolean(OcSharedPreferences.masterKey(key), value); return this; }

	@Override
	public OcEditor remove(String key) { editor.remove(OcSharedPreferences.masterKey(key)); return this; }

	/**
	 * Passed through unprefixed, so it empties the whole underlying file, every master's keys
	 * included.
	 */
	@Override
	public OcEditor clear() { editor.clear(); return this; }

	/**
	 * Nothing is written until commit or apply; commit returns whether the write succeeded.
	 */
	@Override
	public boolean commit() { return editor.commit(); }

	@Override
	public void apply() { editor.apply(); }
}
