/*
 * Shows the preference list and turns a tapped row into a dialog that writes one value to the
 * PREFERENCE_SETTINGS shared preferences. onCreate builds the list through PreferenceList and
 * records the screen size class in the static SmartDMApplication.DEVICE_SCREEN_SIZE. The dialogs
 * read that value to grow on large screens. The launch choice is also kept in the static
 * ON_LAUNCH_SELECTED. Saving history days at once asks the database handler to clear dictation
 * history using the new value. The demography row and the back button both start another activity
 * and finish this one.
 */
package com.m2.smartdm.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.ActionBar;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.SmartDMApplication;

import java.util.ArrayList;

public class PreferenceActivity extends ActionBarActivity {

	private ListView lvPreferencelist;
	private ArrayList<PreferenceObjects> PreferenceObjectsList;
	/**
	 * PASSCODE starts null, so the security-code box is empty until a code is stored; HISTORYDAYS
	 * is the ten-day value shown before any history setting is saved.
	 */
	private String PASSCODE, HISTORYDAYS = "10";
	private SmartDMApplication mApplication;
	private DatabaseHandler mDbHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(this);
		setContentView(R.layout.activity_preferences);

		// The database handler is taken from the application object and is needed by the history
		// dialog to clear old dictations.
		mApplication = (SmartDMApplication) getApplication();
		mDbHandler = mApplication.getDBHandler();

		lvPreferencelist = (ListView) findViewById(R.id.Preference_list);
		lvPreferencelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				
				// Positions must match the title order in PreferenceAdapter: 0 is on launch, 1 is
				// history, 2 is security code, 3 is demography.
				if(position == 0){ OnLaunch(); }
				if(position == 1){ History(); }
				if(position == 2){ Passcode(); }
				// Finishing here works with DemographyActivity's back handler, which starts a
				// fresh PreferenceActivity on its own.
				if(position == 3){ startActivity(new Intent(getApplicationContext(), DemographyActivity.class)); finish(); }

			}
		});

		PreferenceList();

		// Masking keeps only the size bits of screenLayout, giving a class such as
		// SCREENLAYOUT_SIZE_LARGE. The dialogs test for exactly that value, so normal and xlarge
		// screens keep the default dialog size.
		SmartDMApplication.DEVICE_SCREEN_SIZE = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Five entries are added, but the adapter reports four rows, so only the first four
	 * positions are shown.
	 */
	public void PreferenceList() {
		// All five entries carry the same placeholder text; the titles shown come from the
		// adapter's own array.
		PreferenceObjectsList = new ArrayList<PreferenceObjects>();

		final PreferenceObjects setmObj = new PreferenceObjects("titles");
		PreferenceObjectsList.add(setmObj);

		final PreferenceObjects ftpObj = new PreferenceObjects("titles");
		PreferenceObjectsList.add(ftpObj);

		final PreferenceObjects ONLAUNCHOBJ = new PreferenceObjects("titles");
		PreferenceObjectsList.add(ONLAUNCHOBJ);

		final PreferenceObjects HISTORYOBJ = new PreferenceObjects("titles");
		PreferenceObjectsList.add(HISTORYOBJ);

		final PreferenceObjects PASSCODEOBJ = new PreferenceObjects("titles");
		PreferenceObjectsList.add(PASSCODEOBJ);


		lvPreferencelist.setAdapter(new PreferenceAdapter(this,
				PreferenceObjectsList));
	}
	
	public void OnLaunch(){
		
		// Reloads the saved index, with the current static value as the default, so the dialog
		// preselects the last choice.
		SmartDMApplication.ON_LAUNCH_SELECTED = getSharedPreferences(
				"PREFERENCE_SETTINGS", 0).getInt(SmartDMApplication.SELECTED_ITEM_ONLAUNCH, SmartDMApplication.ON_LAUNCH_SELECTED);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this);
        builder.setTitle("On Launch");
        builder.setCancelable(false);
        builder.setSingleChoiceItems(SmartDMApplication.ON_LAUNCH_ITEMS, SmartDMApplication.ON_LAUNCH_SELECTED, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// Tapping an item saves it at once and closes the dialog. There is no OK button,
            	// and Cancel leaves both the stored value and the static value unchanged.
            	SmartDMApplication.ON_LAUNCH_SELECTED = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
            	setOnLaunchPreference(SmartDMApplication.SELECTED_ITEM_ONLAUNCH, SmartDMApplication.ON_LAUNCH_SELECTED);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog devicedialog = builder.create();
        devicedialog.show();
        if(SmartDMApplication.DEVICE_SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE){
        	// Only on large screens is the window set to 400 by 500 pixels, and only once it is
        	// showing.
        	devicedialog.getWindow().setLayout(400, 500);
        }
	}
	
	/**
	 * Saves the chosen index as an int with a synchronous commit; OnLaunch passes
	 * SELECTED_ITEM_ONLAUNCH as the key.
	 */
	public void setOnLaunchPreference(String KEY, int ON_LAUNCH_SELECTED) {
		final SharedPreferences mshredpref = PreferenceActivity.this
				.getSharedPreferences("PREFERENCE_SETTINGS", 0);
		SharedPreferences.Editor mshred = mshredpref.edit();
		mshred.putInt(KEY, ON_LAUNCH_SELECTED);
		mshred.commit();
	}
	
	/**
	 * Asks for the number of days of history to keep, prefilled with the stored value or the
	 * ten-day default.
	 */
	public void History() {
		final SharedPreferences mshredpref = getApplicationContext()
		.getSharedPreferences("PREFERENCE_SETTINGS", 0);
		AlertDialog.Builder alert = new AlertDialog.Builder(
				PreferenceActivity.this);
		alert.setTitle("Enter keep history (days)");
		alert.setIcon(R.drawable.ic_launcher);
		alert.setCancelable(false);
		final EditText INPUT_HISTORY = new EditText(PreferenceActivity.this);
		// The length filter and the number input type together allow at most three digits, so an
		// entry runs from 0 to 999 or is empty.
		INPUT_HISTORY.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3)});
		INPUT_HISTORY.setText(mshredpref.getString(SmartDMApplication.ENTERED_HISTORYDAYS, HISTORYDAYS));
		if(SmartDMApplication.DEVICE_SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE){
			INPUT_HISTORY.setHeight(70);
			INPUT_HISTORY.setTextSize(30);
		}
		INPUT_HISTORY.setInputType(InputType.TYPE_CLASS_NUMBER);
			alert.setView(INPUT_HISTORY);
			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							// The trimmed text is saved as a string, and the same text is then
							// passed to clearDictationHistory, so an empty entry is stored and
							// passed on as an empty string. Example: typing 30 stores "30" and
							// clears history using "30".
							String VALUE = INPUT_HISTORY.getText().toString().trim();
							
							setHistoryPreference(SmartDMApplication.ENTERED_HISTORYDAYS, VALUE);
							mDbHandler.clearDictationHistory(mApplication.getSqliteDb(), VALUE);
							dialog.cancel();
						}
					});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						dialog.cancel();
					}
				});
		
		AlertDialog devicedialog = alert.create();
        devicedialog.show();
        if(SmartDMApplication.DEVICE_SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE){
        	devicedialog.getWindow().setLayout(400, 500);
        }
	}
	
	/**
	 * Stores the history-days text as a string, not a number, with a synchronous commit.
	 */
	public void setHistoryPreference(String KEY, String VALUE) {
		final SharedPreferences mshredpref = PreferenceActivity.this
				.getSharedPreferences("PREFERENCE_SETTINGS", 0);
		SharedPreferences.Editor mshred = mshredpref.edit();
		mshred.putString(KEY, VALUE);
		mshred.commit();
	}

	/**
	 * Asks for a numeric security code that is masked while typed and prefilled with any stored
	 * code.
	 */
	public void Passcode() {
		final SharedPreferences mshredpref = PreferenceActivity.this
				.getSharedPreferences("PREFERENCE_SETTINGS", 0);
		// Reading with PASSCODE as its own default keeps the last loaded code in the field while
		// nothing is stored yet.
		PASSCODE = mshredpref.getString(SmartDMApplication.ENTERED_PASSCODE, PASSCODE);
		AlertDialog.Builder alert = new AlertDialog.Builder(
				PreferenceActivity.this);
		alert.setTitle("Enter Security Code");
		alert.setIcon(R.drawable.ic_launcher);
		alert.setCancelable(false);
		final EditText INPUT_TEXT = new EditText(PreferenceActivity.this);
		INPUT_TEXT.setInputType(InputType.TYPE_CLASS_NUMBER);
		INPUT_TEXT.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
		INPUT_TEXT.setText(mshredpref.getString(SmartDMApplication.ENTERED_PASSCODE, PASSCODE));
		if(SmartDMApplication.DEVICE_SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE){
			INPUT_TEXT.setHeight(70);
			INPUT_TEXT.setTextSize(30);
		}
			alert.setView(INPUT_TEXT);
			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							final String VALUE = INPUT_TEXT.getText().toString().trim();
							// The trimmed code replaces any stored one; an empty entry stores an
							// empty string.
							setPasscodePreference(SmartDMApplication.ENTERED_PASSCODE, VALUE);
							dialog.cancel();
						}
					});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int whichButton) {
						dialog.cancel();
					}
				});
		
		AlertDialog devicedialog = alert.create();
        devicedialog.show();
        if(SmartDMApplication.DEVICE_SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE){
        	devicedialog.getWindow().setLayout(400, 500);
        }
	}
	
	public void setPasscodePreference(String KEY, String VALUE) {
		final SharedPreferences mshredpref = PreferenceActivity.this
				.getSharedPreferences("PREFERENCE_SETTINGS", 0);
		SharedPreferences.Editor mshred = mshredpref.edit();
		mshred.putString(KEY, VALUE);
		mshred.commit();
	}

	/**
	 * Finishes this screen, then opens SettingsActivity as a new instance.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent mIntent = new Intent(this, SettingsActivity.class);
		startActivity(mIntent);
	}

}
