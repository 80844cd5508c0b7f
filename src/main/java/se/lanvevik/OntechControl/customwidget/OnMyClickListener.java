/*
 * Callback that MySpinner uses to report a dialog choice along with the id set by setCallBack.
 */
package se.lanvevik.OntechControl.customwidget;

import android.content.Context;

public interface OnMyClickListener {
	public void onMyClick(Context context, int id, int which);
}
