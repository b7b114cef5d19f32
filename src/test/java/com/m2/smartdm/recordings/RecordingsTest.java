/*
 * Exercises the recordings tab: its Draft, Outbox, Failed and Sent lists, the search box, the menu
 * each list offers, and the edit, delete, resend and tap actions on rows. Rows are written
 * straight into the database by seed(), the tab is opened by openRecordings(), and view() switches
 * lists through the View menu's dialog. Assertions read the list's child views, the rows read back
 * from the database and files on disk. Tests that upload start a local SoapServerStub, which
 * stopServer() shuts down after each test.
 */
package com.m2.smartdm.recordings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.m2.smartdm.Account;
import com.m2.smartdm.Dictation;
import com.m2.smartdm.R;
import com.m2.smartdm.Seed;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.stubs.SoapServerStub;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

	/**
	 * Stays null unless a test starts a server, and stopServer() skips it in that case.
	 */
	SoapServerStub server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/**
	 * The audio file name is the patient name with non-word characters removed, plus .amr, so D%e
	 * gives De.amr and Failing gives Failing.amr, which later tests look for on disk. The MRN is
	 * M- plus the patient name, the DOS is fixed, and STAT is set only for names starting with S,
	 * such as Sam; updateProperties then stores these fields on the row.
	 */
	static DictationCard seed(String date, DictationStatus status, String patient, String sentDate) throws Exception {
		DictationCard card = Seed.dictation(date, status.getValue(), patient, patient.replaceAll("\\W", "") + ".amr", sentDate);
		card.setMrn("M-" + patient);
		card.setDos("2026-03-15");
		card.setStat(patient.startsWith("S") ? 1 : 0);
		Seed.app().getDBHandler().updateProperties(Seed.app().getSqliteDb(), card);
		return card;
	}

	/** A sent date that the default keep-history (10 days) keeps. */
	static String recently() {
		// Uses the current time, in the same pattern as the seeded dictation dates.
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
	}

	static SmartDMActivity openRecordings() {
		SmartDMActivity main = Dictation.start();
		// Tab index 1 is the recordings tab, and the idle lets its list load before any checks.
		main.mTabHost.setCurrentTab(1);
		AppHost.idle(100);
		return main;
	}

	static ListView list(SmartDMActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list_recordings);
		// populateItems makes the shadow create the child views, so getChildAt and getChildCount
		// work without a layout pass.
		shadowOf(list).populateItems();
		return list;
	}

	static View row(SmartDMActivity main, int position) {
		return list(main).getChildAt(position);
	}

	/**
	 * Matches on the patient name text, and fails right at the lookup when no child row has that
	 * name.
	 */
	static View row(SmartDMActivity main, String patient) {
		ListView list = list(main);
		for (int i = 0; i < list.getChildCount(); i++)
			if (text(list.getChildAt(i), R.id.rec_list_tv_patient_name).equals(patient))
				return list.getChildAt(i);
		throw new AssertionError("no row for " + patient);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The index picks an entry from the View dialog, whose entries depend on the current list. The
	 * titles asserted below show that 0 from Draft opens Outbox, 1 from Outbox opens Failed and 2
	 * from Failed opens Sent.
	 */
	static void view(SmartDMActivity main, int item) {
		shadowOf(main).clickMenuItem(R.id.menu_view);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHost.idle(100);
	}

	/**
	 * Rebuilds the options menu after idling, so visibility reflects the current list and
	 * selection. It returns the visible items in this fixed order, which the expected lists must
	 * follow.
	 */
	static List<Integer> visibleItems(SmartDMActivity main) {
		AppHost.idle(10);
		main.invalidateOptionsMenu();
		AppHost.idle(10);
		Menu menu = shadowOf(main).getOptionsMenu();
		List<Integer> visible = new ArrayList<Integer>();
		for (int id : new int[] { R.id.menu_view, R.id.menu_edit, R.id.menu_resend, R.id.menu_delete, R.id.menu_refresh })
			if (menu.findItem(id).isVisible())
				visible.add(id);
		return visible;
	}

	@Test
	public void listsShowTheirDictationsAndTheMenuEachGives() throws Exception {
		seed("2026-12-01 09:00:00", DictationStatus.DRAFT, "Doe", "");
		seed("2026-12-01 09:01:00", DictationStatus.DRAFT, "D%e", "");
		seed("2026-12-01 09:02:00", DictationStatus.SENDING_TO_SERVER, "Outbound", recently());
		seed("2026-12-01 09:03:00", DictationStatus.FAILED_TO_SEND, "Failing", recently());
		seed("2026-12-01 09:04:00", DictationStatus.SENT_TO_SERVER, "Sam", recently());
		seed("2026-12-01 09:05:00", DictationStatus.FAILED_TO_RESEND_FTP, "Again", recently());
		SmartDMActivity main = openRecordings();

		// With no view chosen, the Draft list shows. Position 1 of its two rows is Doe, so the
		// later-seeded D%e comes first.
		assertEquals("Draft", text(main.findViewById(R.id.frameLayoutRecording), R.id.tv_recordings_title));
		assertEquals(2, list(main).getAdapter().getCount());
		View draft = row(main, 1);
		assertEquals("Doe", text(draft, R.id.rec_list_tv_patient_name));
		// Dates stored as yyyy-MM-dd are shown as MM/dd/yyyy.
		assertEquals("12/01/2026", text(draft, R.id.rec_list_tv_DOD_value));
		assertEquals("M-Doe", text(draft, R.id.rec_list_tv_MRN_value));
		assertEquals("03/15/2026", text(draft, R.id.rec_list_tv_DOS_Value));
		assertEquals("0:00:02", text(draft, R.id.rec_list_tv_Duration_value));
		// Doe has STAT 0, so its STAT label is gone.
		assertEquals(View.GONE, draft.findViewById(R.id.rec_list_tv_STAT_txt).getVisibility());
		// Draft offers View, Edit and Delete, but not Resend or Refresh.
		assertEquals(java.util.Arrays.asList(R.id.menu_view, R.id.menu_edit, R.id.menu_delete), visibleItems(main));

		// % typed in the search is matched as itself
		((EditText) main.findViewById(R.id.filterText)).setText("D%");
		assertEquals(1, list(main).getAdapter().getCount());
		assertEquals("D%e", text(row(main, 0), R.id.rec_list_tv_patient_name));
		((EditText) main.findViewById(R.id.filterText)).setText("");

		view(main, 0);
		assertEquals("Outbox", text(main.findViewById(R.id.frameLayoutRecording), R.id.tv_recordings_title));
		assertEquals(1, list(main).getAdapter().getCount());
		assertEquals(main.getString(R.string.sending_to_Server), text(row(main, 0), R.id.rec_list_tv_status));
		// The only Outbox row is the one being sent, and its checkbox is hidden but keeps its
		// space.
		assertEquals(View.INVISIBLE, row(main, 0).findViewById(R.id.rec_list_checkBox_recording_check).getVisibility());

		view(main, 1);
		assertEquals("Failed", text(main.findViewById(R.id.frameLayoutRecording), R.id.tv_recordings_title));
		assertEquals(2, list(main).getAdapter().getCount());
		// Looked up by name because the order of this list is not asserted; a failed send is shown
		// in red.
		TextView failed = (TextView) row(main, "Failing").findViewById(R.id.rec_list_tv_status);
		assertEquals(main.getString(R.string.failed_to_send), failed.getText().toString());
		assertEquals(main.getResources().getColor(R.color.red), failed.getCurrentTextColor());
		// Failed adds Resend to what Draft offers.
		assertEquals(java.util.Arrays.asList(R.id.menu_view, R.id.menu_edit, R.id.menu_resend, R.id.menu_delete), visibleItems(main));

		view(main, 2);
		assertEquals("Sent", text(main.findViewById(R.id.frameLayoutRecording), R.id.tv_recordings_title));
		assertEquals(2, list(main).getAdapter().getCount());
		// Sam starts with S, so seed() set STAT and the label shows.
		assertEquals(View.VISIBLE, row(main, "Sam").findViewById(R.id.rec_list_tv_STAT_txt).getVisibility());
		// The FAILED_TO_RESEND_FTP row appears in Sent, with the sent_to_ftp status text.
		assertEquals(main.getString(R.string.sent_to_ftp), text(row(main, "Again"), R.id.rec_list_tv_status));
		// Sent offers only View and Resend.
		assertEquals(java.util.Arrays.asList(R.id.menu_view, R.id.menu_resend), visibleItems(main));

		// one checkbox at a time; nothing selected gives the toast
		shadowOf(main).clickMenuItem(R.id.menu_resend);
		assertEquals(main.getString(R.string.please_select_recording), ShadowToast.getTextOfLatestToast());
		CheckBox first = (CheckBox) row(main, 0).findViewById(R.id.rec_list_checkBox_recording_check);
		CheckBox second = (CheckBox) row(main, 1).findViewById(R.id.rec_list_checkBox_recording_check);
		// Clicking the second checkbox clears the first.
		first.performClick();
		second.performClick();
		assertFalse(first.isChecked());
		assertTrue(second.isChecked());
	}

	@Test
	public void editOpensADraftAndDeleteRemovesOrRollsBack() throws Exception {
		seed("2026-12-01 09:00:00", DictationStatus.DRAFT, "Doe", "");
		seed("2026-12-01 09:03:00", DictationStatus.FAILED_TO_SEND, "Failing", recently());
		seed("2026-12-01 09:05:00", DictationStatus.FAILED_TO_RESEND, "Again", recently());
		SmartDMActivity main = openRecordings();

		// a failed resend goes back to Sent, another failed dictation is removed with its files
		view(main, 1);
		((CheckBox) row(main, "Again").findViewById(R.id.rec_list_checkBox_recording_check)).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_delete);
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(DictationStatus.SENT_TO_SERVER.getValue(), Dictation.row("2026-12-01 09:05:00").getStatus());
		((CheckBox) row(main, 0).findViewById(R.id.rec_list_checkBox_recording_check)).performClick();
		// Again has left the Failed list, so the row checked at position 0 is Failing; deleting it
		// removes both the row and Failing.amr.
		shadowOf(main).clickMenuItem(R.id.menu_delete);
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(Dictation.row("2026-12-01 09:03:00"));
		assertFalse(new File(SmartDMApplication.DICTATIONS_PATH + "Failing.amr").exists());
		assertEquals(0, list(main).getAdapter().getCount());

		// Edit on a draft opens it on the Dictate tab with its audio
		view(main, 0);
		((CheckBox) row(main, 0).findViewById(R.id.rec_list_checkBox_recording_check)).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		AppHost.idle(200);
		assertEquals("Dictate", main.mTabHost.getCurrentTabTag());
		assertEquals("0:00:02", ((TextView) main.findViewById(R.id.timer_right)).getText().toString());
		assertEquals(DictationStatus.EDIT.getValue(), Dictation.row("2026-12-01 09:00:00").getStatus());
		assertTrue(main.findViewById(R.id.play).isEnabled());
	}

	@Test
	public void editWhileAnotherDictationIsActiveAsksToSaveOrDiscard() throws Exception {
		seed("2026-12-01 09:00:00", DictationStatus.DRAFT, "Doe", "");
		SmartDMActivity main = Dictation.start();
		// Records for a second, so another dictation is active before the seeded draft is edited.
		Dictation.capture(R.id.record, 1000);
		// Keeps the active row's date so the row can be found after it stops being active.
		String active = Dictation.row().getDictationDate();
		main.mTabHost.setCurrentTab(1);
		AppHost.idle(100);
		((CheckBox) row(main, 0).findViewById(R.id.rec_list_checkBox_recording_check)).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_edit);
		AppHost.idle(200);
		assertEquals(main.getString(R.string.discard_or_save_message), Seed.latestAlertMessage());
		// The negative answer saves the active dictation as a draft and opens the seeded one for
		// editing.
		Seed.answer(AlertDialog.BUTTON_NEGATIVE);
		AppHost.idle(200);
		assertEquals(DictationStatus.DRAFT.getValue(), Dictation.row(active).getStatus());
		assertEquals(DictationStatus.EDIT.getValue(), Dictation.row("2026-12-01 09:00:00").getStatus());
	}

	@Test
	public void tappingASentDictationPlaysIt() throws Exception {
		seed("2026-12-01 09:04:00", DictationStatus.SENT_TO_SERVER, "Sam", recently());
		// With the call-active flag false, tapping a Sent row opens a player dialog timed like the
		// dictation, and its positive button closes the dialog.
		Account.settings().edit().putBoolean(SmartDMApplication.IS_CALL_ACTIVE_KEY, false).commit();
		SmartDMActivity main = openRecordings();
		view(main, 2);
		shadowOf(list(main)).performItemClick(0);
		AlertDialog player = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("0:00:02", ((TextView) player.findViewById(R.id.tv_righttimer_dialog)).getText().toString());
		assertTrue(player.isShowing());
		player.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
		assertFalse(player.isShowing());
	}

	@Test
	public void resendFromFailedGoesToTheServerAndLandsInSent() throws Exception {
		server = AppHost.startSoapServer(0);
		seed("2026-12-01 09:03:00", DictationStatus.FAILED_TO_SEND, "Failing", recently());
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		main.mTabHost.setCurrentTab(1);
		AppHost.idle(100);
		view(main, 1);
		((CheckBox) row(main, 0).findViewById(R.id.rec_list_checkBox_recording_check)).performClick();
		// Resend marks the row SENDING_TO_SERVER at once, so it drops out of the Failed list.
		shadowOf(main).clickMenuItem(R.id.menu_resend);
		assertEquals(DictationStatus.SENDING_TO_SERVER.getValue(), Dictation.row("2026-12-01 09:03:00").getStatus());
		assertEquals(0, list(main).getAdapter().getCount());

		// From Failed, entry 1 opens Outbox, where the row now is.
		view(main, 1);
		assertEquals(1, list(main).getAdapter().getCount());

		// when the upload service is done, the shown Outbox list refreshes by itself
		Dictation.uploaded(Dictation.row("2026-12-01 09:03:00"));
		assertEquals(0, list(main).getAdapter().getCount());
		assertEquals(DictationStatus.SENT_TO_SERVER.getValue(), Dictation.row("2026-12-01 09:03:00").getStatus());
		// The server's copy must match the local Failing.amr byte for byte.
		assertArrayEquals(com.m2.smartdm.dictate.DictateTest.read(new File(SmartDMApplication.DICTATIONS_PATH + "Failing.amr")),
				com.m2.smartdm.dictate.DictateTest.read(new File(server.uploads(), "Failing.amr")));
		// From Outbox, entry 2 opens Sent, which now holds the row.
		view(main, 2);
		assertEquals(1, list(main).getAdapter().getCount());
	}

	@Test
	public void resendFromSentGoesOutTheWayItWentFirst() throws Exception {
		// Other apps are installed and an email recipient is set before resending a dictation
		// first sent by email.
		AppHost.installOtherApps();
		Account.settings().edit().putString(SmartDMApplication.EMAIL_RECEPIENT, "a@x.com,").commit();
		seed("2026-12-01 09:04:00", DictationStatus.SENT_VIA_EMAIL, "Mailed", recently());
		SmartDMActivity main = openRecordings();
		view(main, 2);
		((CheckBox) row(main, "Mailed").findViewById(R.id.rec_list_checkBox_recording_check)).performClick();
		shadowOf(main).clickMenuItem(R.id.menu_resend);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.idle(10);
		android.content.Intent mail = null;
		// Drains the started activities until the first ACTION_SEND_MULTIPLE intent, skipping any
		// started before it.
		for (android.content.Intent started = shadowOf(Seed.app()).getNextStartedActivity(); started != null && mail == null;
				started = shadowOf(Seed.app()).getNextStartedActivity())
			if (android.content.Intent.ACTION_SEND_MULTIPLE.equals(started.getAction()))
				mail = started;
		assertEquals("com.example.mail", mail.getPackage());
		// The resend writes a non-empty Mailed.xml under XML_PATH and leaves the status at
		// SENT_VIA_EMAIL.
		assertTrue(new File(SmartDMApplication.XML_PATH + "Mailed.xml").length() > 0);
		assertEquals(DictationStatus.SENT_VIA_EMAIL.getValue(), Dictation.row("2026-12-01 09:04:00").getStatus());
	}

	@Test
	public void tappingADraftOpensItButAFailedResendStays() throws Exception {
		seed("2026-12-01 09:00:00", DictationStatus.DRAFT, "Doe", "");
		seed("2026-12-01 09:05:00", DictationStatus.FAILED_TO_RESEND, "Again", recently());
		SmartDMActivity main = openRecordings();
		// From Draft, entry 1 opens Failed. Tapping its FAILED_TO_RESEND row keeps the Recordings
		// tab and the row's status.
		view(main, 1);
		shadowOf(list(main)).performItemClick(0);
		AppHost.idle(200);
		assertEquals("Recordings", main.mTabHost.getCurrentTabTag());
		assertEquals(DictationStatus.FAILED_TO_RESEND.getValue(), Dictation.row("2026-12-01 09:05:00").getStatus());

		// Back in Draft, tapping Doe opens it on the Dictate tab as an edit, with its two seconds
		// loaded.
		view(main, 0);
		shadowOf(list(main)).performItemClick(0);
		AppHost.idle(200);
		assertEquals("Dictate", main.mTabHost.getCurrentTabTag());
		assertEquals("0:00:02", ((TextView) main.findViewById(R.id.timer_right)).getText().toString());
		assertEquals(DictationStatus.EDIT.getValue(), Dictation.row("2026-12-01 09:00:00").getStatus());
	}
}
