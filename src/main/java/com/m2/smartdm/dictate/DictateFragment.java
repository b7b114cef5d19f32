/*
 * Runs the dictation screen, where a dictation is recorded by appending, inserting or overwriting,
 * and is played, paused or cut between two marked points. Button taps go through onClick to
 * handlers that move the static playerStatus and isRecording flags. DMRecorder and DMMediaplayer
 * report back through updateProgress, updateWhilePlaying, playerStopped, onAnotherRecorderRunning
 * and onLowFreeSpace. Each capture is stopped in an AsyncTask; its UI-thread step then writes the
 * new duration and a fresh dictation date to the database, keyed by the old date. A phone call
 * sets a shared-preference flag that blocks every start path until InterruptCallEnded clears it.
 * onPause posts a notification while capture or playback runs, and onResume cancels it.
 */
package com.m2.smartdm.dictate;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.m2.smartdm.AppointmentsActivity;
import com.m2.smartdm.DictationPropertyActivity;
import com.m2.smartdm.R;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.settings.SettingsActivity;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Calendar;

/**
 * Most mode state is static (playerStatus, isRecording, isNew, PASSEDMODE and the saved
 * positions). It therefore outlives this fragment instance and is read by the next instance. Views
 * are looked up in onActivityCreated, so no handler may run before that.
 */
public class DictateFragment extends Fragment implements View.OnClickListener,
		DMMediaplayer.PlayerListener, DMRecorderListener {

	private DatabaseHandler mDbHandler;
	/**
	 * Keeps the MyThread loop going; the loop ends once this is false.
	 */
	private static boolean dialogShown;
	ProgressDialog dialog;
	public CustomSeekbar mSeekBar;
	public TextView tvIndication;
	public LinearLayout LlBlinkShape;
	public Animation myFadeInAnimation;
	private Utils mUtils;
	/**
	 * Written by updateProgress on every recorder tick while in INSERT mode.
	 */
	public static long insertPos;
	public DMMediaplayer dmPlayer;
	private DMRecorder dmRecorder;
	/**
	 * Single source of the current mode for playback, insertion, overwrite and delete selection.
	 * Plain recording is tracked by isRecording instead, and playerStatus stays as it was.
	 */
	public static MediaMode playerStatus = MediaMode.STOP;
	/**
	 * Static copy of the last pause position, set together with mUtils' pause position.
	 */
	public static long pausePos;
	/**
	 * Pause position plus recorded time during overwrite, set in updateRecorderTimer.
	 * InterruptCallOccured hands it back as the pause position before stopping.
	 */
	public static long overwritePos;
	public ImageButton imbPlay, imbRecord, imbPause, imbInsert, imbOverwrite,
			imbDelete, imbAppointment, imbProperty, imbDiscardFile, imbSend,
			dummyRecordButton;
	private DictateUIupdate mUpdateUI;
	public TextView tvTimerleft,tvTimerRight;
	public static boolean isNew;
	public static boolean isFromDraft;
	/**
	 * Either "new" or "edit". It must be non-null before onActivityCreated, which calls equals on
	 * it, and it is saved under "passmode" for recreation.
	 */
	public static String PASSEDMODE;
	private DictationCard mDictationCard;
	/**
	 * Lets onLowFreeSpace act only on its first report. RecordOnClicked clears it on the next
	 * start.
	 */
	private static boolean isLowmemory;
	public static boolean OutGoingCallOnceOccured;
	/**
	 * Free space in bytes that must be exceeded: 10240 bytes. With 4096-byte blocks, 3 free blocks
	 * (12288) pass and 2 (8192) fail.
	 */
	long MINIMUM_REQUIRED_SIZE = 10240L;
	public Levelmeter mLevelmeter;
	public boolean isbackPressed = false;
	private boolean isAllPermissionGrnated = false;
	public boolean RequestActivityshown = true; 

	/**
	 * Distinct codes handed to CommonInterruptDialog together with this fragment, so each prompt
	 * carries its own code.
	 */
	public static final int CONFIRM_DELETION = 123423;
	public static final int CANCEL_DELETION = 888988;
	public static final int CONTINUE_PLAYING = 54625466;
	public static final int CONTINUE_RECORDING = 5467856;
	public static final int CONTINUE_INSERTION = 23412;
	public static final int CONTINUE_OVERWRITE = 675478;
	public static final int DISCARD_DICTATION = 435224;
	/**
	 * Seek bar position when a delete, insert or overwrite began. onEditAudio and
	 * setCursorToCurrentPosition place the cursor relative to it.
	 */
	private int lastCursorFocusPosition;
	private SmartDMApplication mSmartDMApplication;
	public static final int RECORDING_NOTIFY_ID = 894357;
	public static boolean isRecording;
	public static boolean isotherRecorderRecording;
	private RecordingStopAssync mRecordingStopAsync = null;
	Handler myhandler;
	/**
	 * Stops a plain (append) recording away from the UI thread, then brings the screen back to
	 * edit mode.
	 */
	public class RecordingStopAssync extends AsyncTask<String, Void, String> {

		private DictationCard dictcard;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The record button stays disabled until onPostExecute, so a second tap cannot start
			// another stop.
			imbRecord.setEnabled(false);
			// The card is taken on the UI thread. If the field is set to null while the stop runs,
			// doInBackground puts this copy back, and updateDODAndDuration can still use it.
			dictcard = mDictationCard;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				System.gc();
				Runtime.getRuntime().gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stopping may take time to finish the file, so it runs here and not on the UI thread.
			dmRecorder.stop(DMRecorder.STOP_APPEND);
			if (mDictationCard == null)
				mDictationCard = dictcard;

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			isRecording = false;
			// A first recording moves the dictation to EDIT status in memory and in the database,
			// which is keyed by the dictation date.
			if (isNew) {
				isNew = false;
				mDictationCard.setStatus(DictationStatus.EDIT.getValue());
				mDbHandler.updateDictationStatus(
						mSmartDMApplication.getSqliteDb(),
						mDictationCard.getDictationDate(),
						DictationStatus.EDIT.getValue());
			}
			PASSEDMODE = "edit";
			getActivity().getWindow().getDecorView()
					.findViewById(android.R.id.content)
					.setKeepScreenOn(false);
			
			// Must come before dmRecorder is set to null. It reads the new file length into the
			// seek bar and the right timer, then writes the duration and the new date to the
			// database.
			updateDODAndDuration();
			mUpdateUI.bringSeekbarToFront();
			imbRecord.clearAnimation();
			tvIndication.clearAnimation();
			// With dmRecorder null, updateProgress drops any tick still queued, so the timers set
			// above stay.
			dmRecorder = null;
			// Skipped when onAnotherRecorderRunning already reset the UI. A right timer of
			// "0:00:00" means nothing was recorded, so Play stays disabled and dimmed.
			if (!isotherRecorderRecording) {
				if (!tvTimerRight.getText().equals("0:00:00"))
					mUpdateUI.recordUpdateUI(isRecording);
				else {
					mUpdateUI.stopUpdateUI();
					imbPlay.setEnabled(false);
					imbPlay.getBackground().setAlpha(125);
				}
			}
			imbRecord.setEnabled(true);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_dictation, container,false);
		// The database handler and the SQLite handle come from the application object and are
		// shared with other screens.
		mSmartDMApplication = (SmartDMApplication) getActivity().getApplication();
		mDbHandler = mSmartDMApplication.getDBHandler();
		dialog = new ProgressDialog(getActivity());
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		outState.putString("passmode" , PASSEDMODE);
	}

	private SharedPreferences permSharedPref;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myhandler = new Handler();
		mUtils = new Utils();
		mUpdateUI = new DictateUIupdate(getActivity());
		myFadeInAnimation = AnimationUtils.loadAnimation(getActivity(),
				R.anim.record_button_animation);
		dmPlayer = new DMMediaplayer(this);

		intializeViews();
		setClickListeners();
		muteAllViewSounds();
		// A recreated fragment takes back the mode saved in onSaveInstanceState. Otherwise the
		// static value set elsewhere is used.
		if(savedInstanceState != null)
			PASSEDMODE =  savedInstanceState.getString("passmode");

		// A new dictation starts with a blank, disabled player. The call flag is cleared only when
		// SmartDMActivity reports no call, because getIsCallActivePreference reads true when
		// nothing was stored.
		if (PASSEDMODE.equals("new")) {
			ResetPlayerToNew();
			initializeUiforDictation();
			if (!SmartDMActivity.callactive) {
				setIsCallActivePreference(false);
			}
		} else {
			isNew = false;
			mSeekBar.setEnabled(true);
			// The seek bar is measured in milliseconds of the current audio file.
			mSeekBar.setMax((int) mUtils.getFileDuration(mUtils.getFilename()));
			Cursor dictationIsAciveAndEdit = mDbHandler.getDictationIsAciveAndEdit(mSmartDMApplication.getSqliteDb());
			
			updateRecorderTimer(0,(int) mUtils.getFileDuration(mUtils.getFilename()));

			// If a dictation is active and in edit, and the user arrived by choosing to record,
			// the user decides in a dialog whether to save or discard it. That branch hands the
			// cursor to the dialog and does not close it here. Otherwise the dictation is loaded,
			// and with no such row the plain active dictation is loaded instead.
			if (dictationIsAciveAndEdit.moveToFirst()) {
				if (mSmartDMApplication.isRecordingSelected()) {
					mUpdateUI.bringSeekbarToFront();
					new SaveOrDiscardDialog(DictateFragment.this, dictationIsAciveAndEdit);
					mSmartDMApplication.setRecordingSelected(false);
				} else {
					setActiveDictationToDictate(dictationIsAciveAndEdit);
				}
			} else {
				setActiveDictationToDictate(mDbHandler
						.getDictationIsAcive(mSmartDMApplication.getSqliteDb()));
			}
			// Both one-shot hand-over values are cleared, so a later resume does not act on them
			// again.
			mSmartDMApplication.setAppointmentCard(null);
			mSmartDMApplication.setRecordingSelected(false);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		isbackPressed = false;
		// Coming back from the schedule: a different appointment than the loaded dictation's opens
		// the save-or-discard dialog once. AppointmentsOnClicked clears saveOrDiscardDialog so it
		// can show again. The same appointment just stays in edit, and with no dictation in edit
		// the player resets to new.
		if (mSmartDMApplication.isFromSchedule()) {

			Cursor dictationIsAciveAndEdit = mDbHandler.getDictationIsAciveAndEdit(mSmartDMApplication.getSqliteDb());

			if (dictationIsAciveAndEdit.moveToFirst()) {
				
				if (!mDictationCard.getScheduleId().
						equalsIgnoreCase(mSmartDMApplication.getAppointmentCard().getPatientUniqueId())) {
					if(saveOrDiscardDialog == null)
						saveOrDiscardDialog = new SaveOrDiscardDialog(DictateFragment.this, dictationIsAciveAndEdit);
				} else {
					mSmartDMApplication.setFromSchedule(false);
					PASSEDMODE = "edit";
					dictationIsAciveAndEdit.close();
				}
			} else {
				dictationIsAciveAndEdit.close();
				mSmartDMApplication.setFromSchedule(false);
				ResetPlayerToNew();
				initializeUiforDictation();
			}

		}
		// The property screen gets the dictation date, so the card is reloaded from the database
		// by that date to pick up what was edited there.
		if (mSmartDMApplication.isFromProperty()) {
			Cursor dictationCursor = mDbHandler.getDictation(
					mSmartDMApplication.getSqliteDb(),
					mDictationCard.getDictationDate());
			dictationCursor.moveToFirst();
			mDictationCard = mDbHandler.getDictationCard(dictationCursor);
			dictationCursor.close();
			mSmartDMApplication.setFromProperty(false);

		}
		// Removes the notification that onPause posted for an ongoing capture or playback.
		if (playerStatus == MediaMode.INSERT
				|| playerStatus == MediaMode.OVERWRITE || isRecording
				|| dmPlayer.playerIsPlaying()) {
			CancelNotification(getActivity(), RECORDING_NOTIFY_ID);
		}
	}

	/**
	 * Copies the file smartDM_db from the app's databases directory to smartDM_db_backup.db in the
	 * public Music directory. It copies only when external storage is writable and the source
	 * exists. Any exception is printed, not thrown.
	 */
	public void pullThisDB() {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

			if (sd.canWrite()) {
				String currentDBPath = "/data/data/"
						+ getActivity().getPackageName() + "/databases/"
						+ "smartDM_db";
				String backupDBPath = "smartDM_db_backup.db";
				File currentDB = new File(currentDBPath);
				File backupDB = new File(data, backupDBPath);

				if (currentDB.exists()) {
					FileChannel src = new FileInputStream(currentDB)
							.getChannel();
					FileChannel dst = new FileOutputStream(backupDB)
							.getChannel();
					// One transfer copies the whole source, from position 0 for src.size() bytes.
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {

		super.onPause();
		// No notification is posted after a back press or while the call flag is set. Recording
		// comes first, then overwrite, insert and playback, so only one message is posted.
		if (!isbackPressed && !getIsCallActivePreference()) {
			if (isRecording) {
				sendNotification("SmartDM Recorder", "Recording...");
			} else if (playerStatus == MediaMode.OVERWRITE) {
				sendNotification("SmartDM Recorder", "Overwriting...");
			} else if (playerStatus == MediaMode.INSERT) {
				sendNotification("SmartDM Recorder", "Inserting...");
			} else if (dmPlayer.playerIsPlaying()) {
				sendNotification("SmartDM Player", "Playing...");
			} 
		}
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.Settings) {
			 // Settings can open only in PAUSE or STOP with no recording. The result of super is
			 // returned either way.
			 if (isRecording || playerStatus == MediaMode.INSERT
					||playerStatus == MediaMode.OVERWRITE
					|| playerStatus == MediaMode.PLAY
					|| playerStatus == MediaMode.DELETE) {
				Toast.makeText(getActivity(), "Dictation in progress.",
						Toast.LENGTH_SHORT).show();
			} else {
				getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
			}

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {

		// Each button has its own handler. An unknown id does nothing.
		switch (v.getId()) {
		case R.id.play:
			PlayOnClicked();
			break;
		case R.id.record:
			RecordOnClicked();
			break;
		case R.id.pause:
			PauseOnClicked();
			break;
		case R.id.insert:
			InsertOnClicked();
			break;
		case R.id.overwrite:
			OverWriteOnClicked();
			break;
		case R.id.delete:
			DeleteOnClicked();
			break;
		case R.id.imgbtnAppoint:
			AppointmentsOnClicked();
			break;
		case R.id.imgbtnProperty:
			PropertiesOnClicked();
			break;
		case R.id.imgbtnSend:
			SendOnClicked();
			break;
		case R.id.imgbtnDiscardFile:
			DiscardFileOnClicked(mDictationCard);
			break;

		}

	}

	/**
	 * An empty cursor changes nothing. The cursor is closed either way.
	 */
	public void setActiveDictationToDictate(Cursor dictationIsAciveAndEdit) {
		
		// Loading the row marks it EDIT in the database and points Utils at its audio file, after
		// which the seek bar and timers are refreshed.
		if (dictationIsAciveAndEdit.moveToFirst())
	    {
			makeDictationCard(dictationIsAciveAndEdit);			
			mUtils.setFilename(mDictationCard.getAudioFileName());
			mUpdateUI.stopUpdateUI();
			initializeUiforDictation();
			setTimerValue();
		}
		dictationIsAciveAndEdit.close();
	}

	public void makeDictationCard(Cursor dictationOnEditCursor) {
		// Builds the card from the cursor's current row, so the caller must have moved the cursor
		// first. The EDIT status is set in memory and in the row with the same dictation date.
		mDictationCard = mDbHandler.getDictationCard(dictationOnEditCursor);
		mDictationCard.setStatus(DictationStatus.EDIT.getValue());
		mDbHandler.updateDictationStatus(mSmartDMApplication.getSqliteDb(),mDictationCard.getDictationDate(), DictationStatus.EDIT.getValue());
	}

	public void setTimerValue() {
		tvTimerleft.setText("0:00:00");
		// The right timer shows the duration string stored on the card, not one read from the
		// file.
		tvTimerRight.setText(mDictationCard.getDuration());
	}

	public void resetSeekBar() {
		mSeekBar.setProgress(0);
	}

	public void initializeUiforDictation() {
		mUpdateUI.bringSeekbarToFront();
		// Removes any prepared player, so the next Play prepares again from the current file name.
		if (!dmPlayer.playerIsNull())
			dmPlayer.destroyPlayer();
		// The seek bar maximum and right timer come from the file only for an existing dictation
		// whose file is present. A new one keeps its zero state.
		if (!isNew && mUtils.fileExists(mUtils.getFilename())) {
			mUtils.setTotalDurationOfFile(mUtils.getFileDuration(mUtils
					.getFilename()));
			mSeekBar.setMax((int) (mUtils.getTotalDurationOfFile()));
			tvTimerRight.setText(mUtils.getDurationInTimerFormat(mUtils
					.getTotalDurationOfFile()));
			
		}

	}

	@Override
	public void updateWhilePlaying(final long mPlayerProgress) {
		// The UI is changed only on the main thread, so each player update is posted there.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mUtils.setCurrentPlayPostion(mPlayerProgress);
				mSeekBar.setProgress((int) mPlayerProgress);
			}
		});

	}

	@Override
	public void playerStopped() {
	    mSeekBar.setProgress(0); 
	    tvTimerleft.setText(mUtils.getDurationInTimerFormat(0L));
	    playerStatus = MediaMode.STOP;
	}

	@Override
	public void updateProgress(final int amplitude,final long current_duration,final long total_duration) {
		// The insert position is set at once, before the UI update runs.
		if (playerStatus == MediaMode.INSERT)
			insertPos = current_duration;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// A tick posted before Stop must not write over the timers that the stop task set.
				if (dmRecorder == null || dmRecorder.getState() != DMRecorder.DMRecorderStates.RECORDING)
					return;
				if (isNew && (current_duration > 1000)) {
					mSeekBar.setEnabled(true);
					imbRecord.setEnabled(true);
				}
				mLevelmeter.setProgress(amplitude);
				updateRecorderTimer(current_duration,total_duration);
			}
		});
	}

	@Override
	public void onAnotherRecorderRunning() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Resets the state as if recording had ended. isotherRecorderRecording makes
				// RecordOnClicked and RecordingStopAssync skip their own UI updates.
				isRecording = false;
				isotherRecorderRecording = true;
				mUpdateUI.bringSeekbarToFront();
				imbRecord.clearAnimation();
				imbPlay.setEnabled(false);
				CancelNotification(getActivity(), RECORDING_NOTIFY_ID);
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// Insert and overwrite leave the UI paused, and any other mode stops it. A
						// new dictation still has no audio, so Play, Properties, Discard and Send
						// are dimmed and disabled.
						if (playerStatus == MediaMode.OVERWRITE) {
							mUpdateUI.pauseUpdateUI();
						}
						else if (playerStatus == MediaMode.INSERT) {
							mUpdateUI.pauseUpdateUI();							
						} 
						else {
							mUpdateUI.stopUpdateUI();
						}
						playerStatus = MediaMode.STOP;
						if (isNew) {
							imbPlay.setEnabled(false);
							imbPlay.getBackground().setAlpha(125);
							imbProperty.setEnabled(false);
							imbDiscardFile.setEnabled(false);
							imbSend.setEnabled(false);
							imbProperty.getDrawable().setAlpha(75);
							imbDiscardFile.getDrawable().setAlpha(75);
							imbSend.getDrawable().setAlpha(75);
						}
					}
				});
				CommonInterruptDialog interruptDialog = new CommonInterruptDialog(
						getActivity(), "Alert","Unable to start recording. Another recorder application running.","OK");
			}
		});
	}

	private void pauseActionOnPlaying() {
		// Stores the seek bar position as the pause point in Utils and in the static pausePos.
		// Then the player is destroyed, so PlayOnClicked prepares it again and resumes from there.
		playerStatus = MediaMode.PAUSE;
		mUpdateUI.pauseUpdateUI();
		mUtils.setPausePostion(mSeekBar.getProgress());
		pausePos = mUtils.getPausePostion();
		dmPlayer.destroyPlayer();
		
	}

	public void PlayOnClicked() {

		// In delete mode Play cancels the selection. In PLAY mode it stops. Otherwise it starts
		// only with no live call and no call flag set.
		if (playerStatus == MediaMode.DELETE) {
			playerStatus = MediaMode.STOP;
			mUpdateUI.stopUpdateUI();
			dmPlayer.stopPlayer();
		} else {
			if (playerStatus != MediaMode.PLAY) {
				if (isCallActive(getActivity())) {
					new CommonInterruptDialog(getActivity(), "Alert",getString(R.string.disconnect_call),"OK");
				} else if (!getIsCallActivePreference()) {
					playerStatus = MediaMode.PLAY;
					mUpdateUI.playUpdateUI();
					// Playback from the end starts again at zero. For example, progress 9000 of
					// max 9000 restarts at 0.
					if(mSeekBar.getProgress() == mSeekBar.getMax())
						mSeekBar.setProgress(0);
					if (!tvTimerleft.isShown()) {
						tvTimerleft.setVisibility(View.VISIBLE);
					}
					// Without a player one is prepared from the card's audio file; otherwise the
					// existing one resumes.
					if (dmPlayer.playerIsNull()) {
						mUtils.setFilename(mDictationCard.getAudioFileName());
						dmPlayer.preparePlayer(mSeekBar, true);
					} else {
						dmPlayer.mMediaplayer.start();
					}
				} else {
					new CommonInterruptDialog(getActivity(), "Warning", "Please disconnect the active call and proceed", "OK");
				}
			} else {

				playerStatus = MediaMode.STOP;
				mUpdateUI.stopUpdateUI();
				dmPlayer.stopPlayer();
			}
		}
	}

	public void PauseOnClicked() {

		// Only playback is paused; in any other mode Pause stops.
		if (playerStatus == MediaMode.PLAY) {
			pauseActionOnPlaying();
		} else {
			playerStatus = MediaMode.STOP;
			mUpdateUI.stopUpdateUI();
			dmPlayer.stopPlayer();
		}
	}

	public void DeleteOnClicked() {
		// Delete takes two taps. The first stores the current position as the start and enters
		// DELETE mode. The second stores the stop and asks for confirmation only when the stop
		// lies after the start. For example, start 3000 and stop 8000 ask; start 8000 and stop
		// 3000 are refused.
		if (playerStatus != MediaMode.DELETE) {
			if (isCallActive(getActivity())) {
				new CommonInterruptDialog(getActivity(), "Alert", getString(R.string.disconnect_call), "OK");
				return;
			}
			// Kept so onEditAudio can put the cursor back here after the cut.
			lastCursorFocusPosition = mSeekBar.getProgress();
			playerStatus = MediaMode.DELETE;
			mUpdateUI.deletionUpdateUI();
			mUtils.setDeleteStartPostion(mSeekBar.getProgress());
		} else {
			mUtils.setDeleteStopPostion(mSeekBar.getProgress());
		
			if (mUtils.getDeleteStopPostion() > mUtils.getDeleteStartPostion()) {
				
				CommonInterruptDialog deleteInterruptDialog = new CommonInterruptDialog(
						this, "Alert","Do you want to delete the selected stream?", "OK", "Cancel",
						CONFIRM_DELETION);

			} else {
				CommonInterruptDialog deleteInterruptDialog = new CommonInterruptDialog(
						getActivity(), "Alert",
						"Unable to delete the selected segment", "OK");

			}
			// Both outcomes leave DELETE mode and stop playback. A confirmed cut is applied later
			// through onEditAudio.
			playerStatus = MediaMode.STOP;
			mUpdateUI.stopUpdateUI();
			dmPlayer.stopPlayer();
			mUpdateUI.disableBottombar();
		}
	}

	public void setRecordButtonEnabled(boolean status) {
		if (status)
			imbRecord.setEnabled(true);
		else
			imbRecord.setEnabled(false);
	}

	public void RecordOnClicked() {

		// Without all four permissions the request is made and this tap does nothing more. The
		// next tap checks them again.
		if (checkAndRequestPermissions()) {
			Log.d("permissions ", "Granted");
		} else {
			return;
		}

		// A second tap while recording stops it in the background, and the button stays disabled
		// until the stop has finished.
		if (isRecording) {
			dmRecorder.getTimerCurrentDuration();

			setRecordButtonEnabled(false);
			mRecordingStopAsync = new RecordingStopAssync();
			mRecordingStopAsync.execute();
		} else {
			if (isCallActive(getActivity())) {
				new CommonInterruptDialog(getActivity(),"Alert", getString(R.string.disconnect_call),"OK");
				return;
			}
		
			if (validateFreeSpace()) {
				if (!getIsCallActivePreference()) {
					isLowmemory = false;
					// A new dictation gets its card from the current appointment. The record
					// button stays off until updateProgress passes one second.
					if (isNew) {
						mDictationCard = mUtils.initializeDictationData(
								getActivity(), mSmartDMApplication.getAppointmentCard());
						imbRecord.setEnabled(false);
					}
					
					dmRecorder = new DMRecorder(getActivity());
					// Set before start, so callbacks that arrive during start see a recording in
					// progress.
					isRecording = true;
					isotherRecorderRecording = false;
					mUpdateUI.bringLevelmeterToFront();
	                // The screen is kept on while recording, and RecordingStopAssync turns this
	                // off again.
	                getActivity().getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(true);
					imbRecord.startAnimation(myFadeInAnimation);					
					dmPlayer.destroyPlayer();
					// mode 1: plain recording
					dmRecorder.setOutputFile(mUtils.getFilename(), DMRecorder.APPEND);
					// The listener is bound before start, so no progress or error callback is
					// lost.
					dmRecorder.bind(this);
					System.currentTimeMillis();
					dmRecorder.start();
					System.currentTimeMillis();
                    					
					if (!isotherRecorderRecording) {
						mUpdateUI.recordUpdateUI(isRecording);
					}
				} else {
					CommonInterruptDialog interruptDialog = new CommonInterruptDialog(
							getActivity(), "Warning",
							"Please disconnect the active call and proceed.", "OK");
				}
			} else {
				// With too little free space, new dictations dim Play; existing ones dim Insert
				// and Overwrite.
				if (isNew) {
					imbPlay.setEnabled(false);
					imbPlay.getBackground().setAlpha(125);
				} else {
					imbInsert.setEnabled(false);
					imbOverwrite.setEnabled(false);
					imbInsert.getBackground().setAlpha(125);
					imbOverwrite.getBackground().setAlpha(125);
				}
				CommonInterruptDialog interruptDialog = new CommonInterruptDialog(
						getActivity(),"Warning","Disk is full. Delete some data and try again.","OK");
			}

		}
	}

	public void onEditAudio() {
		mUtils.editAudioFile();
		// After a cut, less than one second of remaining audio discards the dictation row and its
		// file and resets to a new dictation. Otherwise the new length is saved and the player is
		// paused at the cursor from before the cut.
		if (mUtils.getFileDuration(mUtils.getFilename()) < 1000) {
			mDbHandler.discardDictation(mSmartDMApplication.getSqliteDb(),
					mDictationCard.getDictationDate());
			File file2delete = new File(SmartDMApplication.DICTATIONS_PATH
					+ mDictationCard.getAudioFileName());
			if (file2delete.exists())
				file2delete.delete();
			ResetPlayerToNew();
		} else {
			tvTimerRight.setText(mUtils.getDurationInTimerFormat(mUtils
					.getFileDuration(mUtils.getFilename())));
			mDbHandler.updateDuration(mSmartDMApplication.getSqliteDb(),
					mDictationCard.getDictationDate(), tvTimerRight.getText()
							.toString());
			mSeekBar.setMax((int) (mUtils.getFileDuration(mUtils.getFilename())));
			// The maximum is updated first, so the old cursor is limited to the shorter file.
			mSeekBar.setProgress(lastCursorFocusPosition);
			playerStatus = MediaMode.PAUSE;
			mUpdateUI.pauseUpdateUI();			
			mUtils.setPausePostion(mSeekBar.getProgress());
			pausePos = mUtils.getPausePostion();
			dmPlayer.destroyPlayer();
			dummyRecordButton.setVisibility(View.INVISIBLE);
		}

	}

	public void InsertOnClicked() {
		if (validateFreeSpace()) {
			// Insert toggles. The first tap records into the file at the cursor, and the second
			// stops in the background.
			if (playerStatus != MediaMode.INSERT) {
				if (isCallActive(getActivity())) {
					new CommonInterruptDialog(getActivity(),"Alert", getString(R.string.disconnect_call),"OK");
					return;
				} 
				if (!getIsCallActivePreference()) {
					// The cursor is kept as the insertion point. updateRecorderTimer shows it on
					// the left timer, and setCursorToCurrentPosition moves past it after the stop.
					lastCursorFocusPosition = mSeekBar.getProgress();
					mUtils.setPausePostion(mSeekBar.getProgress());
					playerStatus = MediaMode.INSERT;
					dmRecorder = new DMRecorder(getActivity());
					mUpdateUI.insertionUpdateUI();
					mUpdateUI.bringLevelmeterToFront();
					dmPlayer.destroyPlayer();
					// mode 2: insert at the cursor position
					dmRecorder.setOutputFile(mUtils.getFilename(), DMRecorder.INSERT);
	                getActivity().getWindow().getDecorView().findViewById(android.R.id.content).setKeepScreenOn(true);
					dmRecorder.bind(this);
					dmRecorder.start();
					
				} else {
					CommonInterruptDialog interruptDialog = new CommonInterruptDialog(getActivity(),"Warning","Please disconnect the active call and proceed","OK");
				}

			} else {
				InsertStopAssync stopAssinc = new InsertStopAssync();
				stopAssinc.execute();
			}
		} else {
			CommonInterruptDialog interruptDialog = new CommonInterruptDialog(
					getActivity(), "Warning", "Disk is full. Delete some data and try again.","OK");

		}
	}
	
	/**
	 * Ends an insertion off the UI thread, then reloads the file length and moves the cursor to
	 * the end of the inserted audio.
	 */
	public class InsertStopAssync extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {			
			// Must run before setCursorToCurrentPosition, which reads the recorded length from
			// this recorder and then sets it to null.
			dmRecorder.stop(DMRecorder.STOP_INSERT);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// Mode becomes STOP before updateDODAndDuration, so updateRecorderTimer there only
			// sets the right timer to the new length.
			playerStatus = MediaMode.STOP;
			mUpdateUI.stopUpdateUI();
			mUpdateUI.bringSeekbarToFront();
			mSeekBar.setProgress(0);
			if (!tvTimerleft.isShown()) {
				tvTimerleft.setVisibility(View.VISIBLE);
			}
            getActivity().getWindow().getDecorView().findViewById(android.R.id.content)
                    .setKeepScreenOn(false);
            
			updateDODAndDuration();
			// The new maximum is set before the cursor moves, so a position past the old length is
			// not cut back to it.
			mSeekBar.setMax((int) (mUtils.getFileDuration(mUtils.getFilename())));
			setCursorToCurrentPosition();
			mUpdateUI.disableBottombar();
		}
	}
	
	/**
	 * Ends an overwrite the same way InsertStopAssync ends an insertion. The left timer is also
	 * reset, because updateRecorderTimer may have hidden it once the overwrite ran past the old
	 * end.
	 */
	public class OverwriteStopAssync extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			dmRecorder.stop(DMRecorder.STOP_OVERWRITE);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			playerStatus = MediaMode.STOP;
			mUpdateUI.stopUpdateUI();
			mUpdateUI.bringSeekbarToFront();
			mSeekBar.setProgress(0);
			tvTimerleft.setText("0:00:00");
			if (!tvTimerleft.isShown()) {
				tvTimerleft.setVisibility(View.VISIBLE);
			}
            getActivity().getWindow().getDecorView().findViewById(android.R.id.content)
                    .setKeepScreenOn(false);
            
			updateDODAndDuration();
			mSeekBar.setMax((int) (mUtils.getFileDuration(mUtils.getFilename())));
			setCursorToCurrentPosition();
			mUpdateUI.disableBottombar();
		}
	}

	public void OverWriteOnClicked() {
		if (validateFreeSpace()) {
			// Overwrite toggles like Insert. Recording replaces audio from the cursor onward.
			if (playerStatus != MediaMode.OVERWRITE) {
				if (isCallActive(getActivity())) {
					new CommonInterruptDialog(getActivity(),"Alert", getString(R.string.disconnect_call),"OK");
					return;
				} 
				if (!getIsCallActivePreference()) {

					lastCursorFocusPosition = mSeekBar.getProgress();
					mUtils.setPausePostion(mSeekBar.getProgress());
					playerStatus = MediaMode.OVERWRITE;
					dmRecorder = new DMRecorder(getActivity());
					mUpdateUI.overwriteUpdateUI();
					mUpdateUI.bringLevelmeterToFront();
					dmPlayer.destroyPlayer();
					// mode 3: overwrite from the cursor position
					dmRecorder.setOutputFile(mUtils.getFilename(), DMRecorder.OVERWRITE);
		            getActivity().getWindow().getDecorView().findViewById(android.R.id.content)
		                    .setKeepScreenOn(true);		
					dmRecorder.bind(this);
					dmRecorder.start();
			       
				} else {
					CommonInterruptDialog interruptDialog = new CommonInterruptDialog(getActivity(),"Warning","Please disconnect the active call and proceed","OK");
				}
			} else {
				OverwriteStopAssync stopAssinc = new OverwriteStopAssync();
				stopAssinc.execute();
			}
		} else {
			CommonInterruptDialog interruptDialog = new CommonInterruptDialog(
					getActivity(), "Warning", "Disk is full. Delete some data and try again.","OK");

		}
	}

	public void AppointmentsOnClicked() {
		// Cleared so a later schedule return in onResume may show the save-or-discard dialog
		// again.
		saveOrDiscardDialog = null;
		getActivity().startActivity(new Intent(getActivity(),AppointmentsActivity.class));
	}

	public void PropertiesOnClicked() {
        Intent propertyIntent = new Intent(getActivity(),DictationPropertyActivity.class);
        // The property screen finds the dictation by this date, and onResume reloads it by the
        // same key.
        propertyIntent.putExtra("dict_date", mDictationCard.getDictationDate());        
        getActivity().startActivity(propertyIntent);		
	}

	public void SendOnClicked() {
		SendDictationDialog sendDialog = new SendDictationDialog(
				DictateFragment.this, mDictationCard);
	}

	public void ResetPlayerToNew() {
		// With the card null, a card exists again only after the next recording or dictation load.
		mDictationCard = null;
		PASSEDMODE = "new";
		isNew = true;
		if (!tvTimerleft.isShown()) {
			tvTimerleft.setVisibility(View.VISIBLE);
		}
		tvTimerleft.setText("0:00:00");
		tvTimerRight.setText("0:00:00");
		mSeekBar.setProgress(0);
		mSeekBar.setEnabled(false);
		if (!dmPlayer.playerIsNull())
			dmPlayer.destroyPlayer();
		mUpdateUI.stopUpdateUI();
		imbPlay.setEnabled(false);		
		imbDiscardFile.setEnabled(false);
		imbSend.setEnabled(false);
		imbProperty.setEnabled(false);
		imbPlay.setBackgroundResource(R.drawable.play_disabled);
		imbDiscardFile.getDrawable().setAlpha(125);
		imbSend.getDrawable().setAlpha(125);
		imbProperty.getDrawable().setAlpha(125);
	}

	public void DiscardFileOnClicked(DictationCard dictCard) {

		DictationDiscardDialog deleteDialog = new DictationDiscardDialog(
				getActivity(), this,
				getResources().getString(R.string.alert),
				getResources().getString(R.string.delete_dictation_message),
				getResources().getString(R.string.btn_yes),
				getResources().getString(R.string.btn_no), dictCard);
	}

	public void InterruptCallOccured() {

		// Set first, so every start path refuses until InterruptCallEnded clears it.
		setIsCallActivePreference(true);
		if (playerStatus == MediaMode.INSERT
				|| playerStatus == MediaMode.OVERWRITE || isRecording
				|| dmPlayer.playerIsPlaying()) {
			CancelNotification(getActivity(), RECORDING_NOTIFY_ID);
		}
		// Each mode shows a continue-or-stop prompt with its own code and then pauses or stops.
		// Playing pauses; recording, insert and overwrite are stopped through their toggle
		// handlers; a delete selection is closed by its second tap and the player is paused.
		if (dmPlayer.playerIsPlaying() && playerStatus != MediaMode.DELETE) {
			CommonInterruptDialog callInterruptDialog = new CommonInterruptDialog(
					DictateFragment.this, "Alert",
					"Do you want to continue playing?", "Continue", "Stop",
					CONTINUE_PLAYING);
			PauseOnClicked();
		} else if (isRecording) {
			RecordOnClicked();
			CommonInterruptDialog callInterruptDialog = new CommonInterruptDialog(
					DictateFragment.this, "Alert",
					"Do you want to continue recording?", "Continue", "Stop",
					CONTINUE_RECORDING);
		} else if (playerStatus == MediaMode.INSERT) {
			CommonInterruptDialog callInterruptDialog = new CommonInterruptDialog(
					DictateFragment.this, "Alert",
					"Do you want to continue insertion?", "Continue", "Stop",
					CONTINUE_INSERTION);
			InsertOnClicked();

		} else if (playerStatus == MediaMode.OVERWRITE) {
			CommonInterruptDialog callInterruptDialog = new CommonInterruptDialog(
					DictateFragment.this, "Alert",
					"Do you want to continue overwrite?", "Continue", "Stop",
					CONTINUE_OVERWRITE);
			// Gives the recorded end point back as the pause position before the stop.
			mUtils.setPausePostion(overwritePos);
			OverWriteOnClicked();
		} else if (playerStatus == MediaMode.DELETE) {
			DeleteOnClicked();
			dmPlayer.pausePlayer();
		}
	}

	public static boolean isCallActive(Context context){
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);      
		// Only MODE_IN_CALL counts as a call. Other audio modes return false.
		if(manager.getMode()==AudioManager.MODE_IN_CALL){
			return true;    
		}else{
			return false;  
		}
	} 	
	public void InterruptCallEnded() {
		setIsCallActivePreference(false);
	}
	
	
	private void intializeViews() {

		// Views are looked up through the activity, not the inflated view, so this works only once
		// the layout is attached, as in onActivityCreated.
		imbPlay = (ImageButton) getActivity().findViewById(R.id.play);
		imbRecord = (ImageButton) getActivity().findViewById(R.id.record);
		imbPause = (ImageButton) getActivity().findViewById(R.id.pause);
		imbInsert = (ImageButton) getActivity().findViewById(R.id.insert);
		imbOverwrite = (ImageButton) getActivity().findViewById(R.id.overwrite);
		imbDelete = (ImageButton) getActivity().findViewById(R.id.delete);
		imbAppointment = (ImageButton) getActivity().findViewById(R.id.imgbtnAppoint);
		imbProperty = (ImageButton) getActivity().findViewById(R.id.imgbtnProperty);
		imbSend = (ImageButton) getActivity().findViewById(R.id.imgbtnSend);
		imbDiscardFile = (ImageButton) getActivity().findViewById(R.id.imgbtnDiscardFile);
		imbRecord = (ImageButton) getActivity().findViewById(R.id.record);
		mLevelmeter = (Levelmeter) getActivity().findViewById(R.id.seekBar_levelmeter);
		mSeekBar = (CustomSeekbar) getActivity().findViewById(R.id.seekBar);
		tvTimerleft = (TextView) getActivity().findViewById(R.id.timer_left);
		tvTimerRight = (TextView) getActivity().findViewById(R.id.timer_right);
		tvIndication = (TextView) getActivity().findViewById(R.id.tv_indication);

	   dummyRecordButton = (ImageButton) getActivity().findViewById(R.id.dummyRecordButton);

	}

	private void setClickListeners() {
		imbPlay.setOnClickListener(this);
		imbPause.setOnClickListener(this);
		imbInsert.setOnClickListener(this);
		imbOverwrite.setOnClickListener(this);
		imbDelete.setOnClickListener(this);
		imbAppointment.setOnClickListener(this);
		imbProperty.setOnClickListener(this);
		imbSend.setOnClickListener(this);
		imbDiscardFile.setOnClickListener(this);
		imbRecord.setOnClickListener(this);
		// Dragging while playing or selecting pauses the player, and releasing seeks to the new
		// spot and starts again.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {

				if (playerStatus == MediaMode.PLAY
						|| playerStatus == MediaMode.DELETE) {
					dmPlayer.mMediaplayer.seekTo(seekBar.getProgress());
					dmPlayer.mMediaplayer.start();
				}

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				if (playerStatus == MediaMode.PLAY
						|| playerStatus == MediaMode.DELETE) {
					dmPlayer.pausePlayer();
				}
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The left timer follows the thumb but never shows more than the maximum.
				if (progress < seekBar.getMax())
					tvTimerleft.setText(mUtils
							.getDurationInTimerFormat((int) (progress)));
				else
					tvTimerleft.setText(mUtils
							.getDurationInTimerFormat((int) (seekBar.getMax())));
				// While paused, dragging moves the pause point with the thumb.
				if (playerStatus == MediaMode.PAUSE) {
					mUtils.setPausePostion(mSeekBar.getProgress());
				}
			}
		});
	}

	private void muteAllViewSounds() {
		imbAppointment.setSoundEffectsEnabled(false);
		imbDelete.setSoundEffectsEnabled(false);
		imbDiscardFile.setSoundEffectsEnabled(false);
		imbInsert.setSoundEffectsEnabled(false);
		imbOverwrite.setSoundEffectsEnabled(false);
		imbPause.setSoundEffectsEnabled(false);
		imbPlay.setSoundEffectsEnabled(false);
		imbProperty.setSoundEffectsEnabled(false);
		imbRecord.setSoundEffectsEnabled(false);
		imbSend.setSoundEffectsEnabled(false);
	}

	private void sendNotification(String titleText, String indicationText) {

		Intent intent = null;
		PendingIntent pendingIntent = null;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		
		// On Android O and later a channel with id "2" is created once. Its name is the text of
		// the first message posted, and later posts keep that name.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
			NotificationChannel channel=null;
			if(notificationManager.getNotificationChannel("2")==null){
				channel=new NotificationChannel("2",indicationText,NotificationManager.IMPORTANCE_HIGH);
				channel.enableVibration(false);
				notificationManager.createNotificationChannel(channel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
			intent = new Intent(getActivity(),com.m2.smartdm.SmartDMActivity.class);
			// A tap returns to the existing SmartDMActivity instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pendingIntent = PendingIntent.getActivity(getActivity(),0,intent,0);
			builder.setContentTitle(titleText).setContentText(indicationText)
					.setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher).setWhen(when)
					.setColor(getResources().getColor(R.color.black)).setContentIntent(pendingIntent);
			// A fixed id makes each post replace the last, and CancelNotification removes it by
			// the same id.
			notificationManager.notify(RECORDING_NOTIFY_ID, builder.build());
		}else{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
			intent = new Intent(getActivity(),SmartDMActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			pendingIntent = PendingIntent.getActivity(getActivity(),0,intent,0);
			// Before O the notification plays the default sound and uses high priority, since no
			// channel sets these.
			builder.setContentTitle(titleText).setSmallIcon(R.drawable.ic_launcher).setWhen(when).setColor(getResources().getColor(R.color.black))
					.setDefaults(NotificationCompat.DEFAULT_SOUND).setContentText(indicationText).setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true)
					.setContentIntent(pendingIntent);
			notificationManager.notify(RECORDING_NOTIFY_ID, builder.build());	
		}
	}
	public void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancel(notifyId);
	}

	public enum MediaMode {
		PLAY, PAUSE, STOP, INSERT, OVERWRITE, DELETE
	}
	
	
	SaveOrDiscardDialog saveOrDiscardDialog = null;
	public void updateRecorderTimer(long current_time,long max_time){
		
		if (playerStatus == MediaMode.OVERWRITE) {
			// During overwrite the shown time is the start point plus recorded time. For example,
			// start 5000 ms with 2000 recorded gives 7000. Before the old end (10000) the left
			// timer shows it; past the end, the left timer hides and the right shows the growing
			// length.
			overwritePos = current_time + mUtils.getPausePostion();
			if (overwritePos < max_time) {
				if (!tvTimerleft.isShown()) {
					tvTimerleft.setVisibility(View.VISIBLE);
				}
				tvTimerleft.setText(mUtils.getDurationInTimerFormat(overwritePos));
			} else {
				if (tvTimerleft.isShown())
					tvTimerleft.setVisibility(View.INVISIBLE);
				tvTimerRight.setText(mUtils.getDurationInTimerFormat(overwritePos));
			}
		} else if (playerStatus == MediaMode.INSERT) {
			// Insertion keeps the left timer at the insertion point while the right timer shows
			// the growing total.
			tvTimerleft.setText(mUtils.getDurationInTimerFormat(mUtils.getPausePostion()));
			tvTimerRight.setText(mUtils.getDurationInTimerFormat(max_time));
		} else {
			tvTimerRight.setText(mUtils.getDurationInTimerFormat(max_time));
		}
	}

	public void fileDeleted(){
		Toast.makeText(getActivity(), "dss", Toast.LENGTH_SHORT).show();
	}
	
	private void setIsCallActivePreference(boolean isActive) {
		SharedPreferences permSharedPref = getActivity().getSharedPreferences("PREFERENCE_SETTINGS", 0);
		SharedPreferences.Editor prefEditor = permSharedPref.edit();
		prefEditor.putBoolean(SmartDMApplication.IS_CALL_ACTIVE_KEY, isActive);
		prefEditor.commit();
	}

	private boolean getIsCallActivePreference() {
		SharedPreferences permSharedPref = getActivity().getSharedPreferences("PREFERENCE_SETTINGS", 0);
		// Reads true when the key was never written, so starting is refused until
		// setIsCallActivePreference(false) has been called once.
		return permSharedPref.getBoolean(SmartDMApplication.IS_CALL_ACTIVE_KEY,true);
	}
	

	
	/**
	 * Only the mode, card and file name change here; the UI is not refreshed.
	 */
	public void onDictationEditMode(Cursor editDictation) {
		PASSEDMODE = "edit";
		mDictationCard =  mDbHandler.getDictationCard(editDictation);
		mUtils.setFilename(mDictationCard.getAudioFileName());
	}	
	
	public void backPressed() {
		// Set first, so onPause posts no notification for the stops below. onResume clears it
		// again.
		isbackPressed = true;
		if (isRecording) {
			RecordOnClicked();
		} else if (playerStatus == MediaMode.INSERT) {
			InsertOnClicked();
		} else if (playerStatus == MediaMode.OVERWRITE) {
			OverWriteOnClicked();
		}
		if (playerStatus == MediaMode.PLAY) {
			dmPlayer.stopPlayer();
			dmPlayer.destroyPlayer();
		}
	}
	
	/**
	 * Stops whichever capture mode is active, as backPressed does.
	 */
	public void onRecorderError() {
		if (isRecording) {
			RecordOnClicked();
		} else if (playerStatus == MediaMode.INSERT) {
			InsertOnClicked();
		} else if (playerStatus == MediaMode.OVERWRITE) {
			OverWriteOnClicked();
		}
	}
	
	public static long getAvailableSpaceInBytes() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
                .getPath());
        // return the free space in bytes
        return (((long) statFs.getAvailableBlocks() * (long) statFs
                .getBlockSize()));
    }
	
    public boolean validateFreeSpace() {
        return getAvailableSpaceInBytes() > MINIMUM_REQUIRED_SIZE;
    }
    
    public void setCursorToCurrentPosition()
    {
    	mUpdateUI.pauseUpdateUI();
        // Needs the recorder from the capture just stopped and clears it after. The cursor lands
        // at the end of the new audio: a start at 4000 ms with 2500 recorded gives 6500.
        long currentPlayed = dmRecorder.getCurrentAudioDuration();
        int currentPlayed_int = (int) currentPlayed;
	    int cursorPos = 0;
	    cursorPos = lastCursorFocusPosition + currentPlayed_int; 
	    mSeekBar.setProgress(cursorPos);
	    dmRecorder = null;
	    dummyRecordButton.setVisibility(View.INVISIBLE);

     }
	
	private void updateDODAndDuration() {
        
        // The old date is kept because the database row is found by it. Both updates below use it,
        // and updateDictationDate then writes the new date.
        String oldDictationDate = mDictationCard.getDictationDate();
        
        Calendar newDictationDate = Calendar.getInstance();
        String dictationDateSqlite = mSmartDMApplication.getDeviceDateInSqliteFormat(newDictationDate);
        String dictationDate = mSmartDMApplication.getDeviceDate(newDictationDate);
        String dictationTime = mSmartDMApplication.generateHMS(newDictationDate);
        String Mdy = mSmartDMApplication.generateMDY(newDictationDate);
        
        // The right timer is written from the file length before being copied into the card and
        // database duration.
        mSeekBar.setMax((int) mUtils.getFileDuration(mUtils.getFilename()));
        updateRecorderTimer(0,mSeekBar.getMax());
		mDictationCard.setDuration(tvTimerRight.getText().toString());
        mDictationCard.setDictationDate(dictationDateSqlite);
        mDictationCard.setDod(dictationDate);
        mDictationCard.setHms(dictationTime);
        mDictationCard.setMdy(Mdy);                
		mDbHandler.updateDuration(
				mSmartDMApplication.getSqliteDb(),
				oldDictationDate, 
				tvTimerRight.getText().toString());
		mDbHandler.updateDictationDate(
				mSmartDMApplication.getSqliteDb(),
				oldDictationDate,
				mDictationCard);
	}
	
	public void onLowFreeSpace() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Only the first report acts until the next recording start clears the flag. It
				// stops the active capture, dims Play, and for existing dictations also Insert and
				// Overwrite.
				if (!isLowmemory) {
					isLowmemory = true;
					if (isRecording)
						RecordOnClicked();
					else if (playerStatus == MediaMode.OVERWRITE)
						OverWriteOnClicked();
					else if (playerStatus == MediaMode.INSERT)
						InsertOnClicked();
					if (isNew) {
						imbPlay.setEnabled(false);
						imbPlay.getBackground().setAlpha(125);
					} else {
						imbPlay.setEnabled(false);
						imbPlay.getBackground().setAlpha(125);

						imbInsert.setEnabled(false);
						imbOverwrite.setEnabled(false);
						imbInsert.getBackground().setAlpha(125);
						imbOverwrite.getBackground().setAlpha(125);
					}
					CommonInterruptDialog interruptDialog = new CommonInterruptDialog(
							getActivity(), "Warning",
							"Disk is full. Delete some data and try again.",
							"OK");

				}
			}
		});
	}
	
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean checkAndRequestPermissions() {
		
		String sdPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		String audioPermission = Manifest.permission.RECORD_AUDIO;
		String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
		String readPhonePermission = Manifest.permission.READ_PHONE_STATE;
		// All four permissions are requested together whenever any is missing, with request code
		// 1. The request goes through the activity, so the activity receives the result.
		String[] permissions = new String[] {readStoragePermission,sdPermission,audioPermission,readPhonePermission};
		
		boolean isAllPermissionGrnated = true;

		if(getActivity().checkSelfPermission(readStoragePermission) != PackageManager.PERMISSION_GRANTED) {
			isAllPermissionGrnated = false;
		}
		if (getActivity().checkSelfPermission(sdPermission) != PackageManager.PERMISSION_GRANTED) {
			isAllPermissionGrnated = false;
		}
		
		if(getActivity().checkSelfPermission(audioPermission) != PackageManager.PERMISSION_GRANTED) {
			isAllPermissionGrnated = false;
		}
		if(getActivity().checkSelfPermission(readPhonePermission) != PackageManager.PERMISSION_GRANTED) {
			isAllPermissionGrnated = false;
		}
		if(!isAllPermissionGrnated) {
			getActivity().requestPermissions(permissions, 1);		
		}
		return isAllPermissionGrnated;
	}

	public void InterruptBatteryLow() {
		
	}

	public void InterruptOutGoingCallOccured() {
		
	}
	
	public void InterruptScreenOn() {
	
	}

	public void InterruptScreenOff() {
		
	}
	
	public void InterruptShutDown() {
		
	}
	/**
	 * Loops every 300 ms while dialogShown is true, showing the progress dialog if it is hidden.
	 * It then dismisses the dialog and enters Looper.loop, which blocks this thread.
	 */
	class MyThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			while (dialogShown) {
				if (dialog != null) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}
			dialog.dismiss();
			Looper.loop();
		}
	}
	/**
	 * Shows the progress dialog before the background step and dismisses it after. The background
	 * step itself does nothing.
	 */
	class RecordOnClickNewTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dialog.dismiss();
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			return null;

		}
	}
}
