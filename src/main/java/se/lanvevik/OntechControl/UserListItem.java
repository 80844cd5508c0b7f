/*
 * Holds one row of the user list, plus static helpers that map slot ids to preference keys and
 * parse a device reply. A row reads the name, number and status for its id from preferences each
 * time update() runs, so a change in preferences shows only after update() is called. Tapping a
 * row opens UserListAction for that slot through startActivityForResult, which needs the context
 * to be an Activity. parseUserListSMS writes a reply line into the same keys and returns the slot
 * id for the caller to refresh.
 */
package se.lanvevik.OntechControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class UserListItem {
    private static final String PREF_NAME = "user_list_name_";
    private static final String PREF_NUMBER = "user_list_number_";
    private static final String PREF_STATUS = "user_list_status_";

    private final int id;
    private final Context context;
    private final View itemView;
    private SharedPreferences prefs;

    public UserListItem(Context context, ViewGroup userListLayout, int index, OcSharedPreferences prefs) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.id = index;
        this.context = context;
        this.prefs = prefs;
        this.itemView = inflater.inflate(R.layout.user_list_item, userListLayout, false);
        userListLayout.addView(this.itemView);
        TextView t = this.itemView.findViewById(R.id.textViewId);
        t.setText("" + index);
        this.update();
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserListActivity();
            }
        });
    } 

    public void update() {
        String name = prefs.getString(getPrefNameKey(id), "");
        String number = prefs.getString(getPrefNumberKey(id), "");
        // Status defaults to "yellow"; only "green" shows the green dot, and any other value shows
        // the yellow one.
        String status = prefs.getString(getPrefStatusKey(id), "yellow");

        ImageView imgStatus = itemView.findViewById(R.id.imgStatus);
        TextView n = itemView.findViewById(R.id.txtName);
        n.setText(name);
        n = itemView.findViewById(R.id.txtNumber);
        n.setText(number);
        if (status.equals("green"))
            imgStatus.setImageResource(R.drawable.userlist_greendot);
        else
            imgStatus.setImageResource(R.drawable.userlist_yellowdot);
    }

    public static int parseUserListSMS(OcSharedPreferences prefs, String smsLine) {
        if (smsLine == null || smsLine.length() < 3)
            return -1;
        int pos;
        try {
            // The slot number is the first two characters, so "05 123456" gives 5; a leading space
            // or letter makes parseInt throw, and the method returns -1.
            pos = Integer.parseInt(smsLine.substring(0, 2));
        } catch (NumberFormatException e) {
            return -1;
        }
        if (pos < 1)
            return -1;
        String number = "";
        String name = "";
        // "Empty" anywhere in the line clears the slot's name and number.
        if (smsLine.contains("Empty")) {
            number = "";
            name = "";
        } else {
            // The reported digits start after the two-digit slot number and one separator
            // character.
            String num6 = smsLine.substring(3);

            number = prefs.getString(getPrefNumberKey(pos), "xxxxxx");
            // A short or missing stored number is replaced by six characters so the substring
            // below cannot fail.
            if (number.length() < 6)
                number = "xxxxxx";
            String last6 = number.substring(number.length() - 6);

            // If the stored number ends in the reported digits, the saved name is kept; otherwise
            // the number becomes e.g. "...123456" and the name is dropped.
            if (last6.equals(num6)) {
                name = prefs.getString(getPrefNameKey(pos), "");
            } else {
                number = "..." + num6;
                name = "";
            }
        }
        OcEditor edit = prefs.edit();
        edit.putString(getPrefNameKey(pos), name);
        edit.putString(getPrefNumberKey(pos), number);
        // Green marks a slot confirmed by a reply, and UserListAction sets it back to yellow.
        edit.putString(getPrefStatusKey(pos), "green");
        edit.commit();

        return pos;
    }

    private static String getPrefNameKey(int id) {
        return PREF_NAME + id;
    }

    private static String getPrefNumberKey(int id) {
        return PREF_NUMBER + id;
    }

    private static String getPrefStatusKey(int id) {
        return PREF_STATUS + id;
    }

    private void showUserListActivity() {
        Intent intent = new Intent(context, UserListAction.class);
        intent.putExtra("position", id);
        intent.putExtra("name_key", getPrefNameKey(id));
        intent.putExtra("number_key", getPrefNumberKey(id));
        intent.putExtra("status_key", getPrefStatusKey(id));
        ((Activity)context).startActivityForResult(intent, 1);
    }
}
