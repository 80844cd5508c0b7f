/*
 * Tabbed screen that hosts the three settings pages. Each tab is an Intent that launches the page
 * activity, and its label comes from element 0 of that page's header array. The third tab is left
 * out when Customer.isLKSystems() is true. The screen also shows the stored master unit name. The
 * static add_header_row is the helper the pages call to add section headers.
 */
package se.lanvevik.OntechControl.settings;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import se.lanvevik.OntechControl.Customer;
import se.lanvevik.OntechControl.OcSharedPreferences;
import se.lanvevik.OntechControl.R;

public class Program9035tabs extends TabActivity {
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature must be called before setContentView; after content has been added,
        // Android rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.program_unit9035_tabs);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		Resources res = getResources();
		String[] headers0 = res.getStringArray(R.array.settings9035_headers_page0);
		String[] headers1 = res.getStringArray(R.array.settings9035_headers_page1);
		String[] headers2 = res.getStringArray(R.array.settings9035_headers_page2);
        
	    OcSharedPreferences prefs = new OcSharedPreferences(this);
		
		TextView txtMasterUnit = (TextView)findViewById(R.id.txtMasterUnit);
		// Shows an empty string when no "Master" value has been stored.
		txtMasterUnit.setText(prefs.getString("Master", ""));

		TabHost tabHost = getTabHost();
        TabSpec tabSpec;
        View tabview;
        Intent intent;

        // setup intent and view for tab 0
        intent = new Intent().setClass(this, Program9035page0.class);
        tabview = createTabView(this, tabHost.getTabWidget(), headers0[0]);
    	// The tag "page0" names this tab in the TabHost, and the view returned by createTabView
    	// becomes its indicator.
    	tabSpec = tabHost.newTabSpec("page0").setIndicator(tabview).setContent(intent);
        tabHost.addTab(tabSpec);
        
        // setup intent and view for tab 1
        intent = new Intent().setClass(this, Program9035page1.class);
        tabview = createTabView(this, tabHost.getTabWidget(), headers1[0]);
        tabSpec = tabHost.newTabSpec("page1").setIndicator(tabview).setContent(intent);
        tabHost.addTab(tabSpec);

		if (!Customer.isLKSystems()) {
	        // setup intent and view for tab 2
	        intent = new Intent().setClass(this, Program9035page2.class);
	        tabview = createTabView(this, tabHost.getTabWidget(), headers2[0]);
	        // This tab's tag is "page3" even though it launches Program9035page2, so any lookup by
	        // tag must use that string.
	        tabSpec = tabHost.newTabSpec("page3").setIndicator(tabview).setContent(intent);
	        tabHost.addTab(tabSpec);
		}

        // The screen always opens on the first tab, whatever tab was shown last.
        tabHost.setCurrentTab(0);
    }
    
    /**
     * Inflates a header row, adds it to the end of parent, and sets the header text in bold black.
     * It hides textView1 and textView2 with GONE, so they take no space. The pages rely on headers
     * and Setting rows appearing in the order they are called.
     */
    public static void add_header_row(Context parent_context, ViewGroup parent, String header) {
    	LayoutInflater inflater = (LayoutInflater) parent_context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ;
    	// Passing parent with attachToRoot false lets the row get layout params that suit parent;
    	// addView then attaches it.
    	View v = inflater.inflate(R.layout.header_row, parent, false);

    	parent.addView(v);    	
    	TextView textHeader = (TextView)v.findViewById(R.id.textHeader);
    	textHeader.setText(header);
    	textHeader.setTextColor(parent_context.getResources().getColor(R.color.black));
    	textHeader.setTypeface(null, Typeface.BOLD);

    	TextView textView1 = (TextView)v.findViewById(R.id.textView1);
    	textView1.setVisibility(View.GONE);

    	TextView textView2 = (TextView)v.findViewById(R.id.textView2);
    	textView2.setVisibility(View.GONE);
    }
    
    private static View createTabView(final Context con, ViewGroup parent, final String text) {
        // The tab view is inflated without being attached, because TabHost adds the indicator
        // itself when the tab is added.
        View tabview = LayoutInflater.from(con).inflate(R.layout.custom_tabview, parent, false);
        TextView textView = (TextView) tabview.findViewById(R.id.title);
        textView.setText(text);
        return tabview;
    }    
}
