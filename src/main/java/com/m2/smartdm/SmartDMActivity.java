/*
 * Hosts a two-tab screen for dictating and for browsing recordings, passes device interrupt events
 * to the dictation fragment, and hands a finished dictation to an email client. onCreate registers
 * an InterruptBroadcastReceiver for shutdown, screen and call events, builds the "Dictate" and
 * "Recordings" tabs, restores the tab chosen for launch, and clears a leftover active flag on a
 * dictation. Interrupt codes arriving at gotInterruptBroadcast go to the fragment tagged "Dictate"
 * only while its tab is current. The email path runs onSendEmailClick, then
 * invokeEmailClientChooser, then sendEmail, then onActivityResult, and mEmailedFileName carries
 * pending file deletion from sendEmail to onActivityResult. Public static flags here, and
 * DictateFragment's static recording state, are shared with other classes.
 */
package com.m2.smartdm;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.Toast;

import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.dictate.DictateFragment.MediaMode;
import com.m2.smartdm.dictate.InterruptBroadcastReceiver;
import com.m2.smartdm.dictate.SendDictationDialog;
import com.m2.smartdm.dictate.Utils;
import com.m2.smartdm.recordings.RecordingsFragment;
import com.m2.smartdm.utils.ActionBar;
import com.m2.smartdm.utils.ChooserIntentListAdapter;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.IphStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the callback target for interrupt events, recording selection, the date picker, the
 * send-dictation dialog and tab changes, so each of those classes reports back to this one
 * activity.
 */
public class SmartDMActivity extends ActionBarActivity implements InterruptBroadcastReceiver.InterruptListner,
		RecordingsFragment.OnRecordingSelectedListener, DatePickerDialog.OnDateSetListener,
		SendDictationDialog.OnSendEmailClickListener, TabHost.OnTabChangeListener {

	/**
	 * Tab 0 is tagged "Dictate" and tab 1 is tagged "Recordings". Fragments are found by these
	 * tags and tab widgets by these positions, so reordering addTab calls breaks both lookups.
	 */
	public FragmentTabHost mTabHost;
	private SmartDMApplication mApplication;
	private DatabaseHandler mDbHandler;
	private InterruptBroadcastReceiver mInterruptHandler;
	private String mDictDate;

	/**
	 * Read once by onCreate, which jumps to the launch tab and then resets the flag to false.
	 * onResume acts on it only if it has been set again.
	 */
	public static boolean onlaunchingActivity;
	/**
	 * Index of the last selected tab, written by onCreate and onTabChanged.
	 */
	public static int selecedTab = 0;

	/**
	 * True from a CALL_OCCURED event to the next CALL_ENDED event, and updated only while the
	 * Dictate tab is current.
	 */
	public static boolean callactive = false;

	/**
	 * First holds the sticky intent returned by registerReceiver, which is null when none of the
	 * filtered actions has a sticky broadcast. invokeEmailClientChooser later replaces it with its
	 * query intent.
	 */
	public Intent baseIntent = null;

    ProgressBar progress;

    /**
     * Ties the email client's return to the file cleanup in onActivityResult.
     */
    private final int EMAIL_SEND_REQ_CODE = 1111;
    // audio file of a dictation dropped after sending by email, deleted when the client returns
    private String mEmailedFileName;
    private boolean isAllPermissionGrnated = false;
	private SharedPreferences permSharedPref;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

            // Window features must be requested before any content is added, so this call comes
            // before super.onCreate and setContentView.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(SmartDMActivity.this);


		setContentView(R.layout.fragmentactivity_smartdm);

		// Runs on every create, but it clears the stored user details only the first time, as
		// decided by a flag it keeps in preferences.
		forceUserToValidateForFirstTime();

		mApplication = (SmartDMApplication)getApplication();
		mDbHandler = mApplication.getDBHandler();

		mInterruptHandler = new InterruptBroadcastReceiver();
		// The filter covers device shutdown, screen on and off, outgoing calls and phone state
		// changes.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

		baseIntent = registerReceiver(mInterruptHandler, filter);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must come before addTab. It binds the tab host to the support fragment manager and
		// to the realtabcontent container that the tab fragments fill.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		mTabHost.addTab(mTabHost.newTabSpec("Dictate").setIndicator("Dictate", getResources().getDrawable(R.drawable.dictate)),
				DictateFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("Recordings").setIndicator("Recordings", getResources().getDrawable(R.drawable.recordings)),
				RecordingsFragment.class, null);


		// A saved launch tab overwrites the static default. If the key is absent, the current
		// static value is passed back and stays unchanged.
		SharedPreferences sharedPrefsSettings = getSharedPreferences("PREFERENCE_SETTINGS", MODE_PRIVATE);
		SmartDMApplication.ON_LAUNCH_SELECTED = sharedPrefsSettings.getInt(SmartDMApplication.SELECTED_ITEM_ONLAUNCH,
				SmartDMApplication.ON_LAUNCH_SELECTED);

		if (onlaunchingActivity) {
			mTabHost.setCurrentTab(SmartDMApplication.ON_LAUNCH_SELECTED);
			selecedTab = SmartDMApplication.ON_LAUNCH_SELECTED;
			onlaunchingActivity = false;
		}

		// On startup, a dictation still flagged active but not being edited has its is_active flag
		// reset to 0, keyed by its dictation_date. Only the cursor's first row is handled.
		Cursor mCheckCursor = mDbHandler.getDictationIsAciveNotEdit(mApplication.getSqliteDb());

		if (mCheckCursor.moveToFirst()) {
			mDbHandler.updateIsActiveValue(mApplication.getSqliteDb(), mCheckCursor.getString(mCheckCursor.getColumnIndex("dictation_date")), 0);
		}
		mCheckCursor.close();

		// The listener is attached after the launch tab is selected, so that first selection does
		// not run onTabChanged or clear the Recordings search.
		mTabHost.setOnTabChangedListener(this);


	}



	@SuppressWarnings("deprecation")
	private void forceUserToValidateForFirstTime() {
		SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_SETTINGS", MODE_PRIVATE);
		boolean forceUserValidation = sharedPref.getBoolean(
				"FORCE_USER_VALIDATION_FOR_FIRST_TIME", false);
		if (!forceUserValidation) {
			// to force user validation for first time, invalidating the stored user details.
			invalidateUser();

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("FORCE_USER_VALIDATION_FOR_FIRST_TIME", true);
			editor.commit();
		}
	}

	/**
	 * Blanks five user detail keys. commit writes them at once, so later reads in this create see
	 * the empty values.
	 */
	private void invalidateUser() {
		SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_SETTINGS", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("USER_DOCTORID", "");
		editor.putString("USER_CLINICID", "");
		editor.putString("USER_HOSPITALID", "");
		editor.putString("USER_PROCESSINGLEVEL", "");
		editor.putString("USER_DOCTORNAME", "");
		editor.commit();
	}

	/**
	 * Cancels the notification with the given id through the system notification service of the
	 * given context.
	 */
	public void CancelNotification(Context ctx, int id)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager)ctx.getSystemService(ns);
		nMgr.cancel(id);
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.isFinishing();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// The recording notification is removed before teardown, whatever tab is showing.
		CancelNotification(SmartDMActivity.this, DictateFragment.RECORDING_NOTIFY_ID);
		super.onDestroy();

		try{
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Any exception here is swallowed so that teardown goes on.
			unregisterReceiver(mInterruptHandler);

		} catch(Exception e)
		{

		}

		// When the Dictate tab is current, the fragment's handler for whichever of record, insert
		// or overwrite is running is called, checked in that order. At most one of them is called.
		if (mTabHost.getCurrentTab() == SmartDMApplication.FRAGMENT_DICTATE_CODE) {
			if (DictateFragment.isRecording) {
				((DictateFragment)getSupportFragmentManager().
						findFragmentByTag("Dictate")).RecordOnClicked();

			}
			else if(DictateFragment.playerStatus == MediaMode.INSERT)
			{
				((DictateFragment)getSupportFragmentManager().
						findFragmentByTag("Dictate")).InsertOnClicked();
			}
			else if(DictateFragment.playerStatus == MediaMode.OVERWRITE)
			{
				((DictateFragment)getSupportFragmentManager().
						findFragmentByTag("Dictate")).OverWriteOnClicked();

			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (onlaunchingActivity) {
			mTabHost.setCurrentTab(SmartDMApplication.ON_LAUNCH_SELECTED);
		}

	}

	/**
	 * Both tab indicators, index 1 and index 0, are enabled or disabled together.
	 */
	public void enableRecordingsFragment(boolean status) {

		mTabHost.getTabWidget().getChildAt(1).setEnabled(status);
		mTabHost.getTabWidget().getChildAt(0).setEnabled(status);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the screen only when no record, insert, overwrite, delete or play operation
		// is active. The two interrupt flags are reset in either case.
		if (!(DictateFragment.isRecording ||
			DictateFragment.playerStatus == MediaMode.INSERT ||
			DictateFragment.playerStatus == MediaMode.OVERWRITE || DictateFragment.playerStatus == MediaMode.DELETE ||
			DictateFragment.playerStatus == MediaMode.PLAY)) {
			super.onBackPressed();
		}
		InterruptBroadcastReceiver.OnceCalledCallEnded = false;
		InterruptBroadcastReceiver.OnceCalledCallOccured = false;
	}

	public void keepScreenOn(boolean status) {
		// Setting this flag on the content view holds the screen on only while that view is
		// visible.
		getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(status);
	}

	@Override
	public void gotInterruptBroadcast(int iCode) {

		// Any event code, received while another tab is current, dismisses every dialog in the
		// shared list and empties it. Nothing is forwarded to the fragment then.
		if (mTabHost.getCurrentTab() == SmartDMApplication.FRAGMENT_DICTATE_CODE) {
			switch (iCode) {
			case SmartDMApplication.SCREEN_ON: { // screen on
					((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).InterruptScreenOn();
				}
				break;

			case SmartDMApplication.SCREEN_OFF: { // screen off
					((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).InterruptScreenOff();
				}
				break;

			case SmartDMApplication.BATTERY_LOW: { // battery low
					((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).InterruptBatteryLow();
				}
				break;

			case SmartDMApplication.CALL_OCCURED: { // call occurred
					((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).InterruptCallOccured();
					callactive = true;
				}
				break;

			case SmartDMApplication.CALL_ENDED: { // call ended
					((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).InterruptCallEnded();
					callactive = false;
				}
				break;

			case SmartDMApplication.OUTGOING_CALL_OCCURED: { // outgoing call
				// The flag is set for every outgoing call, even when nothing is running. Record,
				// insert and overwrite are each stopped, with the notification cancelled and a
				// toast shown. Delete mode is stopped and its player paused, with no toast.
				DictateFragment.OutGoingCallOnceOccured = true;				
				if (DictateFragment.isRecording) {
						((DictateFragment)getSupportFragmentManager().
								findFragmentByTag("Dictate")).RecordOnClicked();
						((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).CancelNotification(mApplication, DictateFragment.RECORDING_NOTIFY_ID);
						Toast.makeText(SmartDMActivity.this,"Recording stopped.",Toast.LENGTH_SHORT).show();
				}
				else if(DictateFragment.playerStatus == MediaMode.INSERT)
				{
					((DictateFragment)getSupportFragmentManager().
							findFragmentByTag("Dictate")).InsertOnClicked();
					((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).CancelNotification(mApplication, DictateFragment.RECORDING_NOTIFY_ID);
					Toast.makeText(SmartDMActivity.this,"Insertion stopped.",Toast.LENGTH_SHORT).show();
				}
				else if(DictateFragment.playerStatus == MediaMode.OVERWRITE)
				{
					((DictateFragment)getSupportFragmentManager().
							findFragmentByTag("Dictate")).OverWriteOnClicked();
					((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).CancelNotification(mApplication, DictateFragment.RECORDING_NOTIFY_ID);
					Toast.makeText(SmartDMActivity.this,"Overwrite stopped.",Toast.LENGTH_SHORT).show();
				}
				else if(DictateFragment.playerStatus == MediaMode.DELETE)
				{
					((DictateFragment)getSupportFragmentManager().
							findFragmentByTag("Dictate")).DeleteOnClicked();
					((DictateFragment)getSupportFragmentManager().
							findFragmentByTag("Dictate")).dmPlayer.pausePlayer();							
				}
				}
				break;

				case SmartDMApplication.DEVICE_SHUTDOWN: { // shutdown

					((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).InterruptShutDown();
				}
				break;

			}
		} else {
			closeDialogs();
			SmartDMApplication.dialogs.clear();
		}

	}

	/**
	 * Dismisses only the dialogs still showing. The list itself is left intact, and
	 * gotInterruptBroadcast clears it afterwards.
	 */
	public void closeDialogs() {
		
		for (AlertDialog alertDialog : SmartDMApplication.dialogs) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
	}

	@Override
	public void onRecordingSelected(Cursor c) {

		mTabHost.setCurrentTab(SmartDMApplication.FRAGMENT_DICTATE_CODE);
		// The cursor is captured for the delayed runnable and is not closed here, so the Dictate
		// fragment receives it still open.
		final Cursor cursor = c;
		Handler hndr = new Handler();
		// give the Dictate tab time to attach its fragment before editing
		hndr.postDelayed(new Runnable() {

			@Override
			public void run() {
				((DictateFragment)getSupportFragmentManager().
						findFragmentByTag("Dictate")).onDictationEditMode(cursor);
			}
		}, 100);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		String day, month;
		monthOfYear++;
		if (monthOfYear < 10) {
			month = "0" + String.valueOf(monthOfYear);
		} else {
			month = String.valueOf(monthOfYear);
		}
		if (dayOfMonth < 10) {
			day = "0" + String.valueOf(dayOfMonth);
		} else {
			day = String.valueOf(dayOfMonth);
		}
		String selectedDate = month + "/" + day + "/" + year;

		// The search field is filled only while date_set_key is true.
		// RecordingsFragment.date_picker is set either way.
		if (date_set_key) {
			RecordingsFragment.mEditSearch.setText(selectedDate);
		}

		RecordingsFragment.date_picker = true;
	}

	/**
	 * Starts as true, so a picked date fills the Recordings search field until other code clears
	 * the flag.
	 */
	public static boolean date_set_key = true;

	@Override
	public void onSendEmailClick(String dictDate) {
		invokeEmailClientChooser(dictDate);
	}

	@Override
	public void onTabChanged(String tabId) {
		
		// The switch reads the current tab index from the host and does not use the tabId
		// argument.
		switch (mTabHost.getCurrentTab()) {
			case SmartDMApplication.FRAGMENT_DICTATE_CODE:
				selecedTab = SmartDMApplication.FRAGMENT_DICTATE_CODE;
				break;
			case SmartDMApplication.FRAGMENT_RECORDINGS_CODE:
				selecedTab = SmartDMApplication.FRAGMENT_RECORDINGS_CODE;
	
				RecordingsFragment mRecordingsFragment = (RecordingsFragment)getSupportFragmentManager().findFragmentByTag("Recordings");
	
				if (mRecordingsFragment != null) {
					
					// The search criteria are cleared each time the Recordings tab becomes
					// current, but only if its fragment has already been created.
					mRecordingsFragment.clearSearchCriteria();
	
				}
	
				break;
	
			default:
				break;
		}
	}

	private void invokeEmailClientChooser(String dictDate) {

		// The query intent only finds activities that accept a multi-attachment send of
		// message/rfc822. sendEmail builds a separate intent for the real send.
		baseIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		baseIntent.setType("message/rfc822");
		List<ResolveInfo> activities = getPackageManager().queryIntentActivities(baseIntent, 0);
		List<ResolveInfo> emailList = new ArrayList<ResolveInfo>();

		if (!activities.isEmpty()) {
            for (int i = 0; i < activities.size(); i++) {
                // An activity is kept when its package name, lowercased, contains "mail" or "gm".
                // Other apps that can send stay out of the list.
                if (activities.get(i).activityInfo.packageName.toLowerCase().contains("mail") || activities.get(i).activityInfo.packageName.toLowerCase().contains("gm")) {
                    emailList.add(activities.get(i));
                }
            }
		}


        AlertDialog.Builder builder;
        AlertDialog alertDialog ;
        final ChooserIntentListAdapter adapter;

        builder = new AlertDialog.Builder(SmartDMActivity.this);
        builder.setTitle("Select Email client");
        builder.setCancelable(false);
        // With no client to list, the dialog says so and an OK button closes it.
        if (emailList.isEmpty()) {
            builder.setMessage("No email client found");
            builder.setPositiveButton(R.string.btn_ok, null);
        }

        // The adapter is built even from an empty list. Its row order matches emailList, so a
        // click's selection index maps straight to a ResolveInfo.
        adapter = new ChooserIntentListAdapter(this, R.layout.email_chooser_row, emailList.toArray());
        final String finalDictDate = dictDate;
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selection) {
                // The chosen row's package name makes sendEmail target that one client directly.
                String packageName = ((ResolveInfo)adapter.getItem(selection)).activityInfo.packageName;
                sendEmail(finalDictDate, packageName);
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

	/**
	 * The steps run in order: clear is_active, load the dictation card, build the attachment
	 * intent, start the client, then discard or mark the row as sent. Dictation rows are keyed by
	 * their dictation date.
	 */
	public void sendEmail(String dictDate, String packageName) {
		mDictDate = dictDate;
		//set is_active to 0, for particular dictation row
		mDbHandler.updateIsActiveValue(mApplication.getSqliteDb(), mDictDate, 0);
		
		// This first cursor only fills the DictationCard and is closed at once. The second cursor,
		// dictationCursor, supplies the audio file name and stays open until the method ends.
		Cursor dictCursor = mDbHandler.getDictation(mApplication.getSqliteDb(), dictDate);
		dictCursor.moveToFirst();
		DictationCard card = mDbHandler.getDictationCard(dictCursor);
		dictCursor.close();
		
		final Cursor dictationCursor = mDbHandler.getDictation(mApplication.getSqliteDb(), mDictDate);

		dictationCursor.moveToFirst();

		String existingFileName = dictationCursor.getString(dictationCursor.getColumnIndex("audio_file_name"));
		// The extension is cut at the last dot, so "abc.amr" becomes "abc" and the XML attachment
		// is XML_PATH + "abc.xml". A file name with no dot makes substring(0, -1) throw.
		String file_name = existingFileName.substring(0, existingFileName.lastIndexOf("."));

		String xmlFilepath = SmartDMApplication.XML_PATH + file_name + ".xml";
		final File xmlFile = new File(xmlFilepath);

		// Send Email
		SharedPreferences sharedPrefs = getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE);


		String strTo = sharedPrefs.getString(SmartDMApplication.EMAIL_RECEPIENT, "");
		String strSubject = sharedPrefs.getString(SmartDMApplication.EMAIL_SUBJECT,"");
		String strMessage = sharedPrefs.getString(SmartDMApplication.EMAIL_MESSAGE, "");

		// The recipient setting is split on commas. An empty setting yields one empty string, not
		// an empty array.
		String[] arrTo = strTo.split(",");

		Intent it = new Intent(Intent.ACTION_SEND_MULTIPLE);

        final File file = new File(SmartDMApplication.DICTATIONS_PATH + dictationCursor.getString(dictationCursor.getColumnIndex("audio_file_name")));

        it.setType("file/*");
		it.putExtra(Intent.EXTRA_EMAIL, arrTo);
		it.putExtra(Intent.EXTRA_SUBJECT,strSubject);
		it.putExtra(Intent.EXTRA_TEXT,strMessage);

        ArrayList<Uri> uris = new ArrayList<Uri>();

        if (Build.VERSION.SDK_INT >= 24) {
            Uri audioUri = FileProvider.getUriForFile(this, "com.m2.smartdm.provider", file);
            uris.add(audioUri);
            Uri xmlUri = FileProvider.getUriForFile(this, "com.m2.smartdm.provider", xmlFile);
            uris.add(xmlUri);
        } else {
            Uri audioUri = Uri.fromFile(file);
            uris.add(audioUri);
            Uri xmlUri = Uri.fromFile(xmlFile);
            uris.add(xmlUri);
        }

        it.putExtra(Intent.EXTRA_STREAM, uris);

        // setPackage limits the send to the client picked in the chooser. Because of the request
        // code, that client's return is delivered to onActivityResult.
        it.setPackage(packageName);
        startActivityIfNeeded(it, EMAIL_SEND_REQ_CODE);


		SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_SETTINGS", MODE_PRIVATE);		
		String histDaysStr = sharedPref.getString(SmartDMApplication.ENTERED_HISTORYDAYS,"10");
		// A history setting of "0" or empty removes the dictation row right after the hand-off,
		// and its files once the email client returns. Any other value, with "10" as the default,
		// keeps the row and marks it as sent with today's date.
		if(histDaysStr.equals("0") || histDaysStr.equals(""))
		{
			// The row is dropped now, but the audio file name is kept so that the files stay
			// readable until the email client returns.
			mDbHandler.discardDictation(mApplication.getSqliteDb(), card.getDictationDate());

			mEmailedFileName = card.getAudioFileName();
		}
		else
		{
			mDbHandler.updateDictationStatus(mApplication.getSqliteDb(), mDictDate,
				DictationStatus.SENT_VIA_EMAIL.getValue());
			// The sent date is taken from the device clock and written in the format the database
			// uses.
			String sqliteDate = mApplication.getDeviceDateInSqliteFormat(Calendar
					.getInstance());

			mDbHandler.updateSentDate(mApplication.getSqliteDb(), mDictDate, sqliteDate);
			if (card.isFromSchedule() == 1) {
				// Dictations made from a schedule also have their appointment marked as sent, on a
				// background thread, using the card's schedule id.
				new UpdateAppointmentStatusTask().execute(card.getScheduleId());

			}
			// The recordings list is refreshed only if its tab is the one showing.
			if (mTabHost.getCurrentTab() == SmartDMApplication.FRAGMENT_RECORDINGS_CODE) {

					((RecordingsFragment)getSupportFragmentManager().findFragmentByTag("Recordings")).onRefreshRecordingsList();
				
			}
		}
		// Whichever history branch ran, the Dictate player is reset to a new dictation when that
		// tab is current.
		if (mTabHost.getCurrentTab() == SmartDMApplication.FRAGMENT_DICTATE_CODE) {
			((DictateFragment)getSupportFragmentManager().findFragmentByTag("Dictate")).ResetPlayerToNew();
		}

		dictationCursor.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored, so the files are deleted however the client reports back.
		// Clearing the name stops a later result from deleting again.
		if (requestCode == EMAIL_SEND_REQ_CODE && mEmailedFileName != null) {
			mApplication.deleteDictationFiles(mEmailedFileName);
			mEmailedFileName = null;
		}
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// An interrupted permission request delivers empty arrays. Nothing is decided in that
		// case, and the super call is skipped.
		if (permissions.length == 0) {
			return;
		}

		// One denied result is enough to mark the whole request as not granted.
		boolean allGranted = true;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}
		}

		if (!allGranted) {
			String deniedGroups = "";
			boolean neverAskAgain = false;
			for (String permission : permissions) {
				// Each permission falls into one of three groups: still able to show a rationale,
				// granted, or, in the final else branch, treated as set to never ask again.
				if (shouldShowRequestPermissionRationale(permission)) {
					Log.e("denied", permission);
				} else if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
					Log.e("allowed", permission);
				} else {
					// permission was denied with "never ask again"
					if (permission.equalsIgnoreCase("android.permission.READ_PHONE_STATE")) {
						if (deniedGroups.equalsIgnoreCase("")) {
							deniedGroups = deniedGroups + "Phone";
						} else {
							deniedGroups = deniedGroups + ",Phone";
						}
					}
					if (permission.equalsIgnoreCase("android.permission.RECORD_AUDIO")) {
						if (deniedGroups.equalsIgnoreCase("")) {
							deniedGroups = deniedGroups + "Microphone";
						} else {
							deniedGroups = deniedGroups + ",Microphone";
						}
					}
					if (permission.equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE")) {
						if (deniedGroups.equalsIgnoreCase("")) {
							deniedGroups = deniedGroups + "Storage";
						} else {
							deniedGroups = deniedGroups + ",Storage";
						}
					}
					Log.e("set to never ask again", permission);
					neverAskAgain = true;
				}
			}

			// The dialog appears only if at least one permission fell into the never-ask-again
			// branch. Its Settings button opens this app's details page, and Cancel only closes
			// the dialog.
			if (neverAskAgain) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.permissionReq)
						.setMessage(getResources().getString(R.string.permissionAccess) + "\n\n"
								+ getResources().getString(R.string.permission) + "(" + deniedGroups + ")")
						.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
										Uri.fromParts("package", getPackageName(), null));
								// The settings page is started in a new task.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setCancelable(false)
						.create()
						.show();
			}
		} else {
			// Full approval is saved as "allperm" in the separate "permissions" preference file,
			// so it lasts across launches.
			permSharedPref = getSharedPreferences("permissions", MODE_PRIVATE);
			SharedPreferences.Editor editor = permSharedPref.edit();
			editor.putBoolean("allperm", true);
			editor.commit();
			isAllPermissionGrnated = true;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


    /**
     * Runs the appointment status update off the main thread. params[0] is the schedule id passed
     * from sendEmail, and the context and application come from the enclosing activity.
     */
    private class UpdateAppointmentStatusTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			Utils utils = new Utils();
			utils.updateAppointmentStatus(getApplicationContext(),
					(SmartDMApplication) getApplication(),
					params[0],
					IphStatus.SENT_VIA_EMAIL.getValue());
			return null;
		}
	}
}
