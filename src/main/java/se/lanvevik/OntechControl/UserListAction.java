/*
 * Edits one user slot and sends the matching command SMS to the device. The slot id and the three
 * preference keys arrive as intent extras from UserListItem, and the name and number are read
 * through those keys to fill the fields. Each button sends a command prefixed with the stored
 * password, marks the slot status "yellow", returns the slot id as the result code so UserList
 * redraws that row, and finishes. Save and erase also overwrite the stored name and number.
 */
package se.lanvevik.OntechControl;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class UserListAction extends AppCompatActivity {
    private int id;
    private String name_key;
    private String number_key;
    private String status_key;
    private String name;
    private String number;
    private OcSharedPreferences prefs;
    private EditText nameEdit;
    private EditText numberEdit;
    private Button sendButton;
    private Button eraseButton;
    private Button getButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_list_action);
        ActionBar ab = getSupportActionBar();
        ab.hide();

        Bundle b = getIntent().getExtras();
        if(b == null) return;

        prefs = new OcSharedPreferences(this);
        id = b.getInt("position");
        name_key = b.getString("name_key");
        number_key = b.getString("number_key");
        status_key = b.getString("status_key");
        name = prefs.getString(name_key, "");
        number = prefs.getString(number_key, "");

        TextView header = findViewById(R.id.txtHeader);
        header.setText(getString(R.string.user_list_x, id));

        nameEdit = findViewById(R.id.editTextName);
        nameEdit.setText(name);

        numberEdit = findViewById(R.id.editTextNumber);
        numberEdit.setText(number);

        sendButton = findViewById(R.id.buttonSend);
        eraseButton = findViewById(R.id.buttonErase);
        getButton = findViewById(R.id.buttonGet);

        View.OnClickListener sendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameEdit.getText().toString();
                number = numberEdit.getText().toString();

                // Remove everything except digits, plus and dot
                number = number.replaceAll("[^0-9\\+\\.]", "");
                // Only the last six digits are sent; e.g. "+46 70-123 4567" is stripped to
                // "+46701234567" and gives "234567".
                String num6 = "";
                try {
                    // With fewer than six characters the start index is negative, so substring
                    // throws and num6 stays empty.
                    num6 = number.substring(number.length() - 6);
                    // If a plus or dot falls within the last six characters, removing it leaves
                    // fewer than six digits, and the number is rejected below.
                    num6 = num6.replaceAll("[^0-9]", "");
                } catch (IndexOutOfBoundsException e) {
                    // Fewer than six characters
                }

                if (num6.length() != 6) { // No phone number
                    new AlertDialog.Builder(UserListAction.this)
                         .setIcon(R.drawable.alert_dialog_icon)
                         .setTitle(R.string.alert_dialog_attention)
                         .setMessage(R.string.illegal_phone_number)
                         .setPositiveButton(R.string.alert_dialog_ok, null)
                         .show();                    
                    return;
                }

                String fmt = "8*3*%02d*%s#";
                // For slot 5 and "234567" this yields "8*3*05*234567#".
                String s = String.format(Locale.US, fmt, id, num6);
                sendSMS(s);
                // The full cleaned number is stored, not just the six digits that were sent.
                updatePrefsAndFinish(name, number);
            }
        };

        View.OnClickListener eraseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For slot 5 the command is "8*3*05*#", and the stored name and number are then
                // cleared.
                String fmt = "8*3*%02d*#";
                String s = String.format(Locale.US, fmt, id);
                sendSMS(s);

                updatePrefsAndFinish("", "");
            }
        };

        View.OnClickListener getListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This sends a query only, so the name and number are unchanged, but the status
                // goes back to yellow until a reply is parsed.
                String fmt = "8*3*%02d#";
                String s = String.format(Locale.US, fmt, id);
                sendSMS(s);

                OcEditor edit = prefs.edit();
                edit.putString(status_key, "yellow");
                edit.commit();

                setResult(id);
                finish();
            }
        };

        sendButton.setOnClickListener(sendListener);
        eraseButton.setOnClickListener(eraseListener);
        getButton.setOnClickListener(getListener);
    }

    private void updatePrefsAndFinish(String name, String number) {
        OcEditor edit = prefs.edit();
        edit.putString(name_key, name);
        edit.putString(number_key, number);
        edit.putString(status_key, "yellow");
        edit.commit();

        setResult(id);
        finish();
    }

    private void sendSMS(String command) {
        // The password defaults to "0000" and is followed by "#", so slot 5's query becomes
        // "0000#8*3*05#", sent to the number under "phonenumber".
        String pw = prefs.getString("password", "0000") + "#";
        String message = pw + command;
        String number = prefs.getString("phonenumber", "");
        SMS.sendSMS(getBaseContext(), number, message);
    }
}
