/*
 * Shows the demography settings layout under the app's action bar. Going back finishes this screen
 * through the default handler, then starts PreferenceActivity anew so the preference list
 * reappears.
 */
package com.m2.smartdm.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.ActionBar;

public class DemographyActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(this);
		setContentView(R.layout.activity_demography);
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	    Intent mIntent = new Intent(this, PreferenceActivity.class);
	    startActivity(mIntent);
    }

}
