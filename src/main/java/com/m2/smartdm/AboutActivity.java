package com.m2.smartdm;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.m2.smartdm.settings.SettingsActivity;
import com.m2.smartdm.utils.ActionBar;

/**
 * About screen reached from the fifth row of the settings list: the app's name and version.
 */
public class AboutActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(this);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextView about = new TextView(this);
		about.setGravity(Gravity.CENTER);
		about.setTextSize(20);
		about.setText(getString(R.string.app_name) + "\nVersion " + version);
		setContentView(about);
	}

	/**
	 * Back lands on the settings list, as from the other settings screens.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity(new Intent(this, SettingsActivity.class));
	}
}
