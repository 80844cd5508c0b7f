/*
 * Builds a list of 99 user slots and keeps the rows current as replies and edits come in. Each
 * UserListItem draws its row from shared preferences, and the list holds the items in id order, so
 * slot n sits at index n-1. Rows are refreshed by id from two sources: the result code that
 * UserListAction returns, and an SMS body passed in the launching intent or a later one.
 * UserListItem.parseUserListSMS writes that body into preferences before the row is redrawn.
 */
package se.lanvevik.OntechControl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class UserList extends AppCompatActivity {
    private OcSharedPreferences prefs;
    private ArrayList<UserListItem> userList = new ArrayList<UserListItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list);
        ActionBar ab = getSupportActionBar();
        ab.hide();

        LinearLayout userListLayout = findViewById(R.id.userlist);

        prefs = new OcSharedPreferences(this);
        // Create items for free users
        for (int i = 1; i < 4; i++)
            userList.add(new UserListItem(this, userListLayout, i, prefs));

        // Fill in the not free users
        add_header_row(userListLayout, R.string.user_list_non_free);
        for (int i = 4; i < 100; i++)
            userList.add(new UserListItem(this, userListLayout, i, prefs));

        // Intent may carry an SMS body in its extras
        handleIntent(getIntent());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // item id == position in userList + 1 (always sorted)
        if (resultCode > 0 && resultCode <= userList.size())
            userList.get(resultCode - 1).update();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String body = intent.getStringExtra("se.lanvevik.OntechControl.SMSBody");
        if (body == "" || body == null)
            return;

        // Line endings are unified first so that CRLF and CR replies split the same way, e.g.
        // "Ontech\r\nNumber:\r\n05 123456" gives three lines.
        String userListLines[] = body.replace("\r\n","\n").replace("\r","\n").split("\n");
        if (userListLines.length < 3)
            return;

        // Identify incoming userlist message then parse it
        if (!userListLines[0].startsWith("Ontech") && !userListLines[0].startsWith("*Ontech"))
            return;

        int userId = -1;

        // Identify 'get' message + parse it
        if (userListLines[1].startsWith("Number:"))
            userId = UserListItem.parseUserListSMS(prefs, userListLines[2]);

        // The parser returns -1 on bad input and does not check the upper bound, so both cases are
        // checked here.
        if (userId >= 1 && userId <= userList.size())
            userList.get(userId - 1).update();
    }

    private void add_header_row(ViewGroup parent, int stringId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.header_row, parent, false);
        parent.addView(view);
        TextView header = view.findViewById(R.id.textHeader);
        header.setText(stringId);
        header = view.findViewById(R.id.textView1);
        header.setVisibility(View.GONE);
        header = view.findViewById(R.id.textView2);
        header.setVisibility(View.GONE);
    }
}
