/*
 * A spinner that, after its selection dialog reports a choice, passes the chosen index and an id
 * stored by setCallBack to a listener. It also keeps a string list from addItemList whose entries
 * can be read whole or as the text after the first '@'.
 */
package se.lanvevik.OntechControl.customwidget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class MySpinner extends AppCompatSpinner {
	int MyId;
	OnMyClickListener callback = null;
	String[] items = null;
	Context MyContext;
	
	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		MyContext = context;
	}
	
	 @Override
	 public void onClick(DialogInterface dialog, int which) {
		 super.onClick(dialog, which);
		 // No listener is registered until setCallBack runs, so earlier clicks only do the base
		 // spinner handling.
		 if (callback != null) {
			 callback.onMyClick(MyContext, MyId, which);
		 }
	 }
	 
	 public void setCallBack(OnMyClickListener cb, int id) {
		 callback = cb;
		 MyId = id;
	 }
	 
	 public void addItemList(String[] list) {
		 items = list;
	 }
	 
	 public String getItemAtPos(int pos) {
		 if (items == null) 
			 return "";
		 else if (pos >= 0 && pos < items.length) { 
			 return items[pos];
		 } else 
			 return "";
	 }
	 
	 public String getValueAtPos(int pos) {
		 int index;
		 if (items == null) 
			 return "";
		 if ((pos >= 0) && (pos < items.length)) {
			 // For example, "Off@0" gives "0". An entry without '@' gives an empty string, as do a
			 // null list and an out-of-range position.
			 index = items[pos].indexOf("@");
			 if (index == -1) 
				 return "";
			 else
				 return items[pos].substring(index+1);
		 } else
			 return "";
	 }
}
