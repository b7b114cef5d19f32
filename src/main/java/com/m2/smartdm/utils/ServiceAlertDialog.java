/*
 * Activity whose only job is to show one alert, with its title and message taken from the
 * dialog_title and dialog_message extras of the intent that started it. The activity ends when the
 * alert's OK button is pressed.
 */
package com.m2.smartdm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.m2.smartdm.R;

/* **********************************************************************************
 * Class :ServiceAlertDialog
 * Description :Shows the alert that a background upload asks for ("dialog_title",
 * "dialog_message"); OK closes it
 ********************************************************************************* */
public class ServiceAlertDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setCancelable(false) stops the back key and taps outside the alert from closing it, so
		// OK is the only way to leave it.
		new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getIntent().getStringExtra("dialog_title"))
				.setMessage(getIntent().getStringExtra("dialog_message"))
				.setCancelable(false)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Finishing after the dismiss removes the activity that hosted the dialog,
						// instead of leaving an empty screen behind.
						finish();
					}
				}).show();
	}
}
