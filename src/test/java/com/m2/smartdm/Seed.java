/*
 * Builds app state without the UI: dictation rows go in through the app's own DatabaseHandler,
 * each row with an AMR audio file and an XML file. It also reads and answers the alert dialog on
 * top for tests that click through confirmations.
 */
package com.m2.smartdm;

import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.SmartDMApplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts dictations in place as earlier use of the app would have left them: a row and its files.
 */
public class Seed {

	public static SmartDMApplication app() {
		return (SmartDMApplication) RuntimeEnvironment.getApplication();
	}

	public static String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert has been shown yet.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The user taps a button of the alert on top, e.g. AlertDialog.BUTTON_POSITIVE. */
	public static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		com.m2.smartdm.stubs.AppHost.idle(10);
	}

	public static DictationCard dictation(String dictationDate, int status, String patient, String audioName, String sentDate)
			throws IOException {
		DictationCard card = new DictationCard();
		card.setDictationDate(dictationDate);
		// Rearranges "yyyy-MM-dd HH:mm:ss" into the MM/dd/yyyy form, taking characters 5 to 6 as
		// month, 8 to 9 as day and 0 to 3 as year; the input must be at least 10 characters long.
		card.setDod(dictationDate.substring(5, 7) + "/" + dictationDate.substring(8, 10) + "/" + dictationDate.substring(0, 4));
		card.setStatus(status);
		card.setPatientName(patient);
		card.setAudioFileName(audioName);
		card.setSentDate(sentDate);
		card.setDuration("0:00:02");
		app().getDBHandler().insertDictations(app().getSqliteDb(), card);
		// The audio is the shared header followed by 100 frames of recording 9, so it is a
		// playable stream of known frames.
		FileOutputStream audio = new FileOutputStream(SmartDMApplication.DICTATIONS_PATH + audioName);
		audio.write(com.m2.smartdm.stubs.MicrophoneShadow.AMR_HEADER);
		for (int frame = 0; frame < 100; frame++)
			audio.write(com.m2.smartdm.stubs.MicrophoneShadow.frame(9, frame));
		audio.close();
		// The XML name comes from the audio name with .amr replaced; only the file's existence
		// matters to the tests.
		write(new File(SmartDMApplication.XML_PATH + audioName.replace(".amr", ".xml")), 10);
		return card;
	}

	public static void write(File file, int length) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		// Writes length zero bytes, replacing any earlier content.
		out.write(new byte[length]);
		out.close();
	}
}
