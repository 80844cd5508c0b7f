/*
 * Works out the code used for a SIM balance request from the default preferences.
 */
package se.lanvevik.OntechControl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Saldo {
    private static SharedPreferences sp;

    /**
     * The flags are checked in a fixed order, and the first true one wins. With none set, the
     * result is the empty string, which makes Relay hide the saldo row.
     */
    public static String getSaldoString(Context context)
    {
        sp = PreferenceManager.getDefaultSharedPreferences(context);

        if(sp.getBoolean("saldo_telia", false))
            return "120";
        else if(sp.getBoolean("saldo_tele2_comviq", false))
            return "111";
        else if(sp.getBoolean("saldo_telenor", false))
            return "121";
        else if(sp.getBoolean("saldo_halebop", false))
            return "101";
        else if(sp.getBoolean("saldo_use_custom", false))
            return sp.getString("saldo_custom","");
        else
            return "";
    }
}
