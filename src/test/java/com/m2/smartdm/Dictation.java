package com.m2.smartdm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.SystemClock;

import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.utils.DictationCard;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a doctor does on the Dictate tab, through the app's own buttons.
 */
public class Dictation {

	public static SmartDMActivity main;

	/** Launches the app with the permissions granted, on the Dictate tab. */
	public static SmartDMActivity start() {
		AppHost.grantPermissions();
		return main = AppHost.launch();
	}

	public static DictateFragment fragment() {
		return (DictateFragment) main.getSupportFragmentManager().findFragmentByTag("Dictate");
	}

	/**
	 * Taps a control that toggles a recording, lets millis pass, taps it again once it may be
	 * tapped. Returns the most device time that can have passed between the two taps.
	 */
	public static long capture(final int buttonId, long millis) {
		long before = SystemClock.uptimeMillis();
		main.findViewById(buttonId).performClick();
		AppHost.idle(millis);
		AppHost.settle(() -> main.findViewById(buttonId).isEnabled());
		main.findViewById(buttonId).performClick();
		AppHost.settle(() -> !DictateFragment.isRecording && DictateFragment.playerStatus == DictateFragment.MediaMode.STOP
				&& main.findViewById(buttonId).isEnabled());
		return SystemClock.uptimeMillis() - before;
	}

	/** Records a dictation and sends it by an entry of the Send dialog. */
	public static DictationCard recordAndSend(int item) {
		// the app tells dictations apart by the wall-clock second they were recorded in
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		capture(R.id.record, 2000);
		String date = row().getDictationDate();
		send(item);
		return row(date);
	}

	/** Taps Send and picks an entry of the Send dialog (0: draft, 1: e-mail, 2: server, 3: FTPS). */
	public static void send(int item) {
		main.findViewById(R.id.imgbtnSend).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHost.idle(10);
	}

	/** Starts the upload service the app asked for and waits until its uploads are done. */
	public static DictationCard uploaded(DictationCard sending) {
		AppHost.startService();
		AppHost.settle(() -> !Seed.app().isUploadToServerRunning() && !Seed.app().isUploadToFtpRunning());
		AppHost.idle(10);
		return row(sending.getDictationDate());
	}

	/** The dictation open on the Dictate tab, as stored. */
	public static DictationCard row() {
		Cursor cursor = Seed.app().getDBHandler().getDictationIsAciveAndEdit(Seed.app().getSqliteDb());
		assertTrue(cursor.moveToFirst());
		return Seed.app().getDBHandler().getDictationCard(cursor);
	}

	public static DictationCard row(String dictationDate) {
		Cursor cursor = Seed.app().getDBHandler().getDictation(Seed.app().getSqliteDb(), dictationDate);
		return cursor.moveToFirst() ? Seed.app().getDBHandler().getDictationCard(cursor) : null;
	}
}
