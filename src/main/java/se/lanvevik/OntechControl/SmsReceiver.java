/*
 * Handles incoming SMS broadcasts: joins the message parts, checks whether the sender matches one
 * of the stored master phone numbers, and drops messages without the expected marker or that
 * mention passwords, settings or overheating. For a matching sender it may stop the broadcast from
 * going on to other receivers and starts either the user list screen or the SMS screen with
 * sender, body, time and master label.
 */
package se.lanvevik.OntechControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Calendar;

public class SmsReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String phoneNumber = "";
		String smsMessage = "";		
		Bundle bundle = intent.getExtras();
		SmsMessage[] msg;
		
		if (bundle != null) {
			Object[] pdus = (Object[])bundle.get("pdus");
			// A long SMS arrives as several parts; their bodies are joined in order, and the
			// sender is read from the first part.
			msg = new SmsMessage[pdus.length];
			for (int i=0; i<msg.length; i++) {
				msg[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
				smsMessage += msg[i].getMessageBody();
			}
			phoneNumber = msg[0].getOriginatingAddress();
			
			SharedPreferences prefs = context.getSharedPreferences("se.lanvevik.OntechControl_preferences",Context.MODE_PRIVATE);
			Boolean foundNumber = false;
			String master = "";
            // Stored numbers are compared against the sender by their last six characters when
            // both are longer than five, so numbers that differ only in the country prefix still
            // match; shorter numbers must be equal.
            for (int i=1;i<=SMS.MaxNumberOfMasters;i++ )
            {
            	// After a match the rest of the loop is skipped, so master keeps the label of the
            	// matched entry, such as "2. " followed by its stored name; without a match it
            	// holds the last entry's label.
            	if(foundNumber)
            		continue;
            	
                String num = prefs.getString("master" + i + "phonenumber", "");
                master = i + ". " + prefs.getString("master"+i+"Master", "").trim();
                if(num.length() > 5 && phoneNumber.length() > 5)
                {
                	num = num.substring(num.length() - 6);
                	String phone = phoneNumber.substring(phoneNumber.length() - 6);
                	if (num.equals(phone))
                    {
                    	foundNumber = true;                    	
                    }
                }
                else
                if (num.equals(phoneNumber))
                {
                	foundNumber = true;
                }
             }                        
            // Is it an Ontech message?
            if(!smsMessage.contains("Ontech"))
            	return;

            if(smsMessage.contains("Password") || smsMessage.contains("password"))
                return;

            if(smsMessage.contains("Settings") || smsMessage.contains("settings") || smsMessage.contains("Overheated"))
                return;
			if(foundNumber)
			{
                // Create a new date
                Calendar cal = Calendar.getInstance();
                
                // Abort the broadcast so we don't show it to user
                if(!smsMessage.contains("Sensor"))
                {
                    if(prefs.getBoolean("remove_sms",false))
                        abortBroadcast();
                }

                // Start up the SMS activity
                Intent thisIntent = new Intent();
                
                // Replies containing "Number:" go to the user list screen, all others to the SMS
                // screen.
                if(smsMessage.contains("Number:"))
                	thisIntent.setClassName("se.lanvevik.OntechControl", "se.lanvevik.OntechControl.UserList");
                else
                	thisIntent.setClassName("se.lanvevik.OntechControl", "se.lanvevik.OntechControl.SMS");
                
                thisIntent.putExtra("se.lanvevik.OntechControl.SMSPhoneNumber", phoneNumber);
                thisIntent.putExtra("se.lanvevik.OntechControl.SMSBody", smsMessage);
                thisIntent.putExtra("se.lanvevik.OntechControl.SMSTime", cal.getTime().getTime());
                thisIntent.putExtra("se.lanvevik.OntechControl.activeMaster", master);
                // A receiver has no activity task of its own, so the new-task flag is required to
                // start an activity from here.
                thisIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(thisIntent);
			}
		}                         
	}
}
