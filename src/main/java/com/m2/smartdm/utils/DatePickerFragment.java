/*
 * Dialog fragment that opens a DatePickerDialog on the current date and passes the picked date to
 * its host activity.
 */
package com.m2.smartdm.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/* **********************************************************************************
 * Class :DatePickerFragment
 * Description :Date picker opened on today's date that reports to its activity's
 * DatePickerDialog.OnDateSetListener
 ********************************************************************************* */
public class DatePickerFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		// The host activity is cast to the listener, so it must implement
		// DatePickerDialog.OnDateSetListener or opening the dialog throws ClassCastException;
		// Calendar.MONTH is zero-based, as the dialog expects.
		return new DatePickerDialog(getActivity(), (DatePickerDialog.OnDateSetListener) getActivity(), cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
}
