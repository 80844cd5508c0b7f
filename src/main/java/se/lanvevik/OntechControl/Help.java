/*
 * Inflates the help layout and adds no behaviour of its own; the help item of the SMS screen's
 * toolbar opens it.
 */
package se.lanvevik.OntechControl;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text.
 */
public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
