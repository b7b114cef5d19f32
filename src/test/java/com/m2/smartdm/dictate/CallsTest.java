/*
 * Drives how the Dictate tab reacts to phone calls, and to the app being left while it records.
 * Calls are imitated by broadcasting phone state or outgoing call intents to the main activity
 * held by AppHost. State is read from DictateFragment's static isRecording and playerStatus, from
 * SmartDMActivity.callactive, from the latest alert or toast, and from the notification manager's
 * shadow. Each test starts through Dictation, so permissions are granted and the Dictate tab is
 * showing.
 */
package com.m2.smartdm.dictate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.m2.smartdm.Dictation;
import com.m2.smartdm.R;
import com.m2.smartdm.Seed;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	/** The phone's state changes, as Android broadcasts it. */
	static void phone(String state) {
		// The new state travels in EXTRA_STATE, as in a real phone state broadcast.
		AppHost.systemBroadcast(AppHost.main.get(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	@Test
	public void aCallStopsTheRecordingAndContinueRecordsOn() {
		SmartDMActivity main = Dictation.start();
		// The first take creates the active row and its audio file, which the next take records
		// on.
		Dictation.capture(R.id.record, 1000);
		File audio = new File(com.m2.smartdm.utils.SmartDMApplication.DICTATIONS_PATH + Dictation.row().getAudioFileName());
		main.findViewById(R.id.record).performClick();
		AppHost.idle(1000);
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		// The ringing stops the recording, but not within this call, so the test waits for it.
		AppHost.settle(() -> !DictateFragment.isRecording && main.findViewById(R.id.record).isEnabled());
		long kept = audio.length();
		// The first take and the second take's second before the call must have left at least 100
		// frames after the 6-byte header.
		assertTrue(kept >= 6 + 32 * 100);
		assertTrue(SmartDMActivity.callactive);
		assertEquals("Do you want to continue recording?", Seed.latestAlertMessage());
		// This dialog is kept because Play and Record below raise alerts that replace the latest
		// one.
		AlertDialog question = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();

		// while the call lasts, Play and Record are refused
		main.findViewById(R.id.play).performClick();
		assertEquals("Please disconnect the active call and proceed", Seed.latestAlertMessage());
		assertEquals(DictateFragment.MediaMode.STOP, DictateFragment.playerStatus);
		main.findViewById(R.id.record).performClick();
		assertFalse(DictateFragment.isRecording);

		// Once the call ends, callactive clears, and the kept dialog's positive button resumes the
		// recording.
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(SmartDMActivity.callactive);
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
		assertTrue(DictateFragment.isRecording);
		AppHost.idle(1000);
		AppHost.settle(() -> main.findViewById(R.id.record).isEnabled());
		main.findViewById(R.id.record).performClick();
		AppHost.settle(() -> !DictateFragment.isRecording && main.findViewById(R.id.record).isEnabled());
		// The extra second must have added at least 50 more frames of 32 bytes.
		assertTrue(audio.length() >= kept + 32 * 50);
	}

	@Test
	public void aCallWhilePlayingPausesAndAsks() {
		SmartDMActivity main = Dictation.start();
		Dictation.capture(R.id.record, 2000);
		main.findViewById(R.id.play).performClick();
		AppHost.idle(500);
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		// The call pauses playback rather than stopping it, so playing can continue from the same
		// place.
		assertEquals(DictateFragment.MediaMode.PAUSE, DictateFragment.playerStatus);
		assertEquals("Do you want to continue playing?", Seed.latestAlertMessage());
	}

	@Test
	public void anOutgoingCallStopsTheRecording() {
		SmartDMActivity main = Dictation.start();
		main.findViewById(R.id.record).performClick();
		AppHost.idle(1500);
		// An outgoing call stops the recording even though no phone state broadcast comes with it.
		AppHost.systemBroadcast(AppHost.main.get(), new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		AppHost.settle(() -> !DictateFragment.isRecording);
		assertEquals("Recording stopped.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingWhileRecordingPostsTheNotificationAndComingBackRemovesIt() {
		Dictation.start();
		NotificationManager notifications = (NotificationManager) Seed.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Dictation.main.findViewById(R.id.record).performClick();
		AppHost.idle(500);
		// Pausing during a recording posts the recorder notification, and resuming cancels it.
		AppHost.main.pause();
		assertNotNull(shadowOf(notifications).getNotification(DictateFragment.RECORDING_NOTIFY_ID));
		assertEquals("SmartDM Recorder", shadowOf(shadowOf(notifications).getNotification(DictateFragment.RECORDING_NOTIFY_ID)).getContentTitle());
		assertEquals("Recording...", shadowOf(shadowOf(notifications).getNotification(DictateFragment.RECORDING_NOTIFY_ID)).getContentText());
		AppHost.main.resume();
		assertNull(shadowOf(notifications).getNotification(DictateFragment.RECORDING_NOTIFY_ID));
		AppHost.settle(() -> Dictation.main.findViewById(R.id.record).isEnabled());
		// Stops the recording that went on through the pause.
		Dictation.main.findViewById(R.id.record).performClick();
		AppHost.settle(() -> !DictateFragment.isRecording);
	}
}
