package com.m2.smartdm.utils;

import android.support.v7.app.ActionBarActivity;

import com.m2.smartdm.R;

/* **********************************************************************************
 * Class :ActionBar
 * Description :Sets up the support action bar of a screen with the app's title and icon
 ********************************************************************************* */
public class ActionBar {

	public static void setActionBar(ActionBarActivity activity) {
		android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.app_name);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setDisplayShowHomeEnabled(true);
		}
	}
}
