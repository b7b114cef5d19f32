/*
 * Robolectric tests for the e-mail path, in two parts. The first part covers the e-mail settings
 * screen: it turns recipients into image-span chips, drops duplicates, adds addresses from picked
 * contacts and checks addresses when Back is pressed. The second part sends a recorded dictation
 * through a chooser to an installed mail client as one ACTION_SEND_MULTIPLE intent. The helpers
 * reach the screen from the main activity's Settings menu and fetch the send intent. Tests that
 * need a mail client call AppHost.installOtherApps before Dictation.start. The last test shows
 * that a Keep History of 0 deletes a sent dictation's files only once the mail client returns.
 */
package com.m2.smartdm.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.m2.smartdm.Account;
import com.m2.smartdm.Dictation;
import com.m2.smartdm.R;
import com.m2.smartdm.Seed;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {

	/**
	 * Goes from the main activity's Settings menu to the settings list and clicks row 2, then
	 * returns the controller of the activity that click started.
	 */
	static ActivityController<EmailSettingsActivity> openEmailSettings(SmartDMActivity main) {
		shadowOf(main).clickMenuItem(R.id.Settings);
		ActivityController<SettingsActivity> settings = AppHost.openFromMain();
		shadowOf((ListView) settings.get().findViewById(R.id.sett_list)).performItemClick(2);
		return AppHost.startNext(settings.get());
	}

	/** Types text into a field one character at a time, as a keyboard would. */
	static void type(EditText field, String text) {
		// Each append is a separate edit, so the screen sees every comma as it is typed. The
		// test's later setText calls differ: they replace the whole text in one step.
		for (char c : text.toCharArray())
			field.getText().append(c);
	}

	static int chips(EditText field) {
		Editable text = field.getText();
		return text.getSpans(0, text.length(), ImageSpan.class).length;
	}

	static void pickContact(ActivityController<EmailSettingsActivity> screen, String contactId) {
		EditText recipients = (EditText) screen.get().findViewById(R.id.etRecipient);
		// Sends an ACTION_UP at x = width - 2, y = 5, a tap just inside the field's right edge.
		// The screen must answer it by starting an ACTION_PICK activity.
		recipients.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, recipients.getWidth() - 2, 5, 0));
		Intent picker = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// Returns RESULT_OK with a contact URI made by appending the given id to the contacts
		// content URI, as a picker would.
		shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
		// Cycles the screen through pause and resume after the result, as happens on return from
		// the picker.
		screen.pause().resume();
	}

	@Test
	public void recipientsBecomeChipsAndAreStoredWithSubjectAndMessage() {
		AppHost.installOtherApps();
		shadowOf(Seed.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		SmartDMActivity main = Dictation.start();
		ActivityController<EmailSettingsActivity> screen = openEmailSettings(main);
		EditText recipients = (EditText) screen.get().findViewById(R.id.etRecipient);

		// Three addresses are typed but one repeats, so only two chips remain and the text keeps
		// the first occurrence of each address.
		type(recipients, "a@x.com,b@y.org,a@x.com,");
		assertEquals(2, chips(recipients));
		assertEquals("a@x.com,b@y.org,", recipients.getText().toString());
		// Contact 7 has one address, which is appended after the typed ones and becomes a third
		// chip.
		pickContact(screen, "7");
		assertEquals("a@x.com,b@y.org,house@example.org,", recipients.getText().toString());
		assertEquals(3, chips(recipients));
		// Contact 8 has no e-mail address, so only a toast shows and the text is left as it was.
		pickContact(screen, "8");
		assertEquals(SmartDMApplication.CONTACT_NO_EMAIL, ShadowToast.getTextOfLatestToast());
		// Contact 9 has two addresses, and both are appended in order.
		pickContact(screen, "9");
		assertEquals("a@x.com,b@y.org,house@example.org,ward@example.org,lab@example.org,", recipients.getText().toString());
		// Cuts the list back to three addresses, which are the values the save below must store.
		recipients.setText("a@x.com,b@y.org,house@example.org,");

		((EditText) screen.get().findViewById(R.id.etSubject)).setText("Dictation");
		((EditText) screen.get().findViewById(R.id.etMessage)).setText("Please transcribe.");
		// Back stores recipients, subject and message in the account settings and starts
		// SettingsActivity.
		screen.get().onBackPressed();
		assertEquals("a@x.com,b@y.org,house@example.org,", Account.settings().getString(SmartDMApplication.EMAIL_RECEPIENT, ""));
		assertEquals("Dictation", Account.settings().getString(SmartDMApplication.EMAIL_SUBJECT, ""));
		assertEquals("Please transcribe.", Account.settings().getString(SmartDMApplication.EMAIL_MESSAGE, ""));
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

		// A fresh screen must load the stored values back into its fields.
		ActivityController<EmailSettingsActivity> again = org.robolectric.Robolectric.buildActivity(EmailSettingsActivity.class).setup();
		recipients = (EditText) again.get().findViewById(R.id.etRecipient);
		assertEquals("a@x.com,b@y.org,house@example.org,", recipients.getText().toString());
		assertEquals("Dictation", ((EditText) again.get().findViewById(R.id.etSubject)).getText().toString());
		// "a@x" is not a valid address. Back then shows the invalid-address dialog, the screen
		// stays open, and even the changed subject is not stored.
		recipients.setText("a@x");
		((EditText) again.get().findViewById(R.id.etSubject)).setText("Changed");
		again.get().onBackPressed();
		assertEquals(SmartDMApplication.INVALID_EMAIL_TITLE,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(again.get().isFinishing());
		assertEquals("Dictation", Account.settings().getString(SmartDMApplication.EMAIL_SUBJECT, ""));
	}

	/** Records, sends via e-mail and picks the installed client in the chooser. */
	static Intent sendViaEmail(SmartDMActivity main) {
		// Sends the latest recording with send option 1. The chooser must then list exactly the
		// one client that installOtherApps provides.
		Dictation.recordAndSend(1);
		ListView clients = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(1, clients.getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Advances the scheduler so the work posted by the chooser click runs before the started
		// activities are read.
		AppHost.idle(10);
		// Drains the started activities and skips any that are not the send intent. Returns the
		// first ACTION_SEND_MULTIPLE, or null if none was started.
		for (Intent started = shadowOf(Seed.app()).getNextStartedActivity(); started != null; started = shadowOf(Seed.app())
				.getNextStartedActivity())
			if (Intent.ACTION_SEND_MULTIPLE.equals(started.getAction()))
				return started;
		return null;
	}

	@Test
	public void sendViaEmailHandsAudioAndHeaderToTheClient() throws Exception {
		AppHost.installOtherApps();
		SmartDMActivity main = Dictation.start();
		// The stored recipients end with a comma, yet EXTRA_EMAIL below must hold exactly two
		// addresses, with no empty third entry.
		Account.settings().edit().putString(SmartDMApplication.EMAIL_RECEPIENT, "a@x.com,b@y.org,")
				.putString(SmartDMApplication.EMAIL_SUBJECT, "Dictation").putString(SmartDMApplication.EMAIL_MESSAGE, "Hello").commit();
		Dictation.capture(R.id.record, 1000);
		String date = Dictation.row().getDictationDate();
		DictationCard before = Dictation.row(date);
		Intent mail = sendViaEmail(main);

		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("com.example.mail", mail.getPackage());
		assertArrayEquals(new String[] { "a@x.com", "b@y.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Dictation", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Two attachments are expected. Each is a content URI under the app's provider authority
		// and can be opened with at least one readable byte.
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		for (Uri stream : streams) {
			assertEquals("content", stream.getScheme());
			assertEquals("com.m2.smartdm.provider", stream.getAuthority());
			InputStream in = main.getContentResolver().openInputStream(stream);
			assertTrue(in.read() != -1);
			in.close();
		}
		// The audio attachment comes first and the XML header second.
		assertTrue(streams.get(0).getPath().endsWith(".amr") && streams.get(1).getPath().endsWith(".xml"));
		// After the send, DictateFragment.isNew must be true.
		assertTrue(DictateFragment.isNew);
	}

	@Test
	public void withoutAMailClientTheChooserSaysSoAndCloses() {
		SmartDMActivity main = Dictation.start();
		// No mail client is installed here, so the chooser shows a message instead of a list.
		Dictation.recordAndSend(1);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No email client found", shadowOf(chooser).getMessage().toString());
		// Pressing the positive button must dismiss the chooser once the posted work has run.
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
		assertFalse(chooser.isShowing());
	}

	@Test
	public void sentViaEmailIsMarkedOrDroppedByKeepHistory() throws Exception {
		AppHost.installOtherApps();
		SmartDMActivity main = Dictation.start();
		// With Keep History left at its default, the sent dictation stays in the sent list, with
		// status SENT_VIA_EMAIL, a sent date and an audio name ending in "]-[1].amr".
		Account.settings().edit().putString(SmartDMApplication.EMAIL_RECEPIENT, "a@x.com,").commit();
		sendViaEmail(main);
		android.database.Cursor sent = Seed.app().getDBHandler().getSentRecordings(Seed.app().getSqliteDb(), "");
		assertTrue(sent.moveToFirst());
		DictationCard card = Seed.app().getDBHandler().getDictationCard(sent);
		assertEquals(DictationStatus.SENT_VIA_EMAIL.getValue(), card.getStatus());
		assertFalse(card.getSentDate().isEmpty());
		assertTrue(card.getAudioFileName().endsWith("]-[1].amr"));

		// Keep History 0 applies to the second send. The sent list still holds one row, and the
		// files are deleted only later.
		Account.settings().edit().putString(SmartDMApplication.ENTERED_HISTORYDAYS, "0").commit();
		Intent mail = sendViaEmail(main);
		sent = Seed.app().getDBHandler().getSentRecordings(Seed.app().getSqliteDb(), "");
		assertEquals(1, sent.getCount());
		sent.close();
		// the client still reads the attachments; they go when it returns
		assertEquals(2, new File(SmartDMApplication.DICTATIONS_PATH).list().length);
		// Delivering RESULT_OK for the mail intent to the main activity deletes the second
		// dictation's files, leaving one file in the audio folder and one in the XML folder.
		shadowOf(main).receiveResult(mail, Activity.RESULT_OK, null);
		assertEquals(1, new File(SmartDMApplication.DICTATIONS_PATH).list().length);
		assertEquals(1, new File(SmartDMApplication.XML_PATH).list().length);
	}
}
