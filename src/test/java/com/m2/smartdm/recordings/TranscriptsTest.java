/*
 * Runs the transcripts view of the recordings tab against a SoapServerStub whose XML data holds
 * the transcripts and their states. openTranscripts() reaches the list through the View menu,
 * loaded() waits out progress dialogs, and handle() signs or rejects the open document and answers
 * the alert that follows. state() reads the server's XML back, so each action is checked on the
 * server's side. addTranscript() adds a fourth entry for testing how the document screen moves on
 * after each one is handled. Other tests cover search filters, connection and network failures,
 * and a load that ends after the screen has closed.
 */
package com.m2.smartdm.recordings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.m2.smartdm.Account;
import com.m2.smartdm.Dictation;
import com.m2.smartdm.PropertiesTest;
import com.m2.smartdm.R;
import com.m2.smartdm.Seed;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.stubs.SoapServerStub;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class TranscriptsTest {

	/**
	 * Stays null unless a test starts a server, and a test that stops it early sets it back to
	 * null.
	 */
	SoapServerStub server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	/** Waits until no progress dialog shows. */
	static void loaded() {
		// Done once the latest dialog is not a progress dialog or is no longer showing; it then
		// idles 10 ms more.
		AppHost.settle(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return !(latest instanceof ProgressDialog) || !latest.isShowing();
		});
		AppHost.idle(10);
	}

	/** Recordings tab, View > Transcripts. */
	static ListView openTranscripts(SmartDMActivity main) {
		// Waits for any load the tab starts before using the menu. From Draft, entry 3 of the View
		// dialog opens Transcripts.
		main.mTabHost.setCurrentTab(1);
		AppHost.idle(100);
		loaded();
		shadowOf(main).clickMenuItem(R.id.menu_view);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		loaded();
		return list(main);
	}

	static ListView list(SmartDMActivity main) {
		ListView list = (ListView) main.findViewById(R.id.list_recordings);
		shadowOf(list).populateItems();
		return list;
	}

	static String rowText(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter with no recycled view, so it reads the data at
		// that position even if the list has no such child laid out.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Scans every Transcript element for the DOCID. It returns the STATE, a space, and the REASON
	 * or nothing, such as rejected Wrong patient, and null when no transcript has that id.
	 */
	String state(String docId) {
		for (int i = 0; i < server.data().getElementsByTagName("Transcript").getLength(); i++) {
			Element transcript = (Element) server.data().getElementsByTagName("Transcript").item(i);
			if (transcript.getElementsByTagName("DOCID").item(0).getTextContent().equals(docId))
				return transcript.getElementsByTagName("STATE").item(0).getTextContent() + " "
						+ (transcript.getElementsByTagName("REASON").getLength() > 0
								? transcript.getElementsByTagName("REASON").item(0).getTextContent() : "");
		}
		return null;
	}

	@Test
	public void transcriptsAreListedFilteredSignedAndRejected() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		ListView list = openTranscripts(main);
		// The server data starts with three transcripts, and Adams is first.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Adams", rowText(list, 0, R.id.patient_name));
		assertEquals("F", rowText(list, 0, R.id.gendertrans));
		assertEquals("12/10/2026", rowText(list, 0, R.id.DOSTrans));

		// a picked date of service, then letters of the name
		EditText search = (EditText) main.findViewById(R.id.filterText);
		search.performClick();
		PropertiesTest.pickDate(2026, 11, 11);
		// The picked date of service leaves only Baker.
		assertEquals(1, list(main).getAdapter().getCount());
		assertEquals("Baker", rowText(list(main), 0, R.id.patient_name));
		search.setText("");
		search.performClick();
		PropertiesTest.pickDate(2026, 11, 1);
		// A date with no transcript brings up the no-transcripts alert instead of a list.
		assertEquals(main.getString(R.string.alert_no_trans), Seed.latestAlertMessage());
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		main.findViewById(R.id.button_dos_and_name).performClick();
		search.setText("bA");
		// After switching the search mode, bA matches two names, so letter matching ignores case.
		assertEquals(2, list(main).getAdapter().getCount());
		search.setText("");

		// open the first, sign it; the next one opens
		shadowOf(list(main)).performItemClick(0);
		// Tapping a row starts ESignRejectActivity; its page must be rendered before eSign is
		// enabled.
		ActivityController<ESignRejectActivity> document = AppHost.openFromMain();
		WebView page = (WebView) document.get().findViewById(R.id.wVtransDoc);
		AppHost.renderPage(page);
		assertTrue(document.get().findViewById(R.id.btnEsign).isEnabled());
		document.get().findViewById(R.id.btnEsign).performClick();
		loaded();
		assertEquals("Transcript eSigned successfully", Seed.latestAlertMessage());
		assertEquals("signed 0", state("T1"));
		// Confirming the success alert moves the screen to T2, the next transcript.
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/docs/T2.html"));
		AppHost.renderPage(page);

		// a rejection needs a reason
		document.get().findViewById(R.id.btnReject).performClick();
		// Confirming with no reason typed brings up the reason alert and leaves T2 untouched on
		// the server, with an empty state and reason.
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.alert_Reason), Seed.latestAlertMessage());
		assertEquals(" ", state("T2"));
		document.get().findViewById(R.id.btnReject).performClick();
		// The reject dialog's view is the reason field.
		EditText reason = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		reason.setText("Wrong patient");
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		loaded();
		assertEquals("Transcript is Rejected", Seed.latestAlertMessage());
		assertEquals("rejected Wrong patient", state("T2"));
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		AppHost.renderPage(page);

		// back to the list, which holds only what is left
		AppHost.backToMain(document);
		loaded();
		assertEquals(1, list(main).getAdapter().getCount());
		assertEquals("Bailey", rowText(list(main), 0, R.id.patient_name));
	}

	/** The server gets one more transcript for the doctor, last in its list. */
	void addTranscript(String docId, String patient) {
		// Deep-clones the third Transcript so every child field exists, then replaces its id, URL,
		// patient and file name. Appending it to the same parent puts it after all the others. The
		// data needs at least three transcripts.
		Element third = (Element) server.data().getElementsByTagName("Transcript").item(2);
		Element transcript = (Element) third.cloneNode(true);
		transcript.getElementsByTagName("DOCID").item(0).setTextContent(docId);
		transcript.getElementsByTagName("DOCURL").item(0).setTextContent(docId + ".html");
		transcript.getElementsByTagName("PATIENTNAME").item(0).setTextContent(patient);
		transcript.getElementsByTagName("DOCFILENAME").item(0).setTextContent(patient + " note");
		third.getParentNode().appendChild(transcript);
	}

	/** Taps eSign or Reject (with a reason) and answers the alert that follows; a page opened next is rendered. */
	static String handle(ActivityController<ESignRejectActivity> document, int button) throws Exception {
		// The page name before the click shows afterwards whether a new page opened.
		String before = shown(document);
		document.get().findViewById(button).performClick();
		if (button == R.id.btnReject) {
			((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Wrong patient");
			Seed.answer(AlertDialog.BUTTON_POSITIVE);
		}
		loaded();
		String message = Seed.latestAlertMessage();
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		// A finishing activity has no page to render, and an unchanged page needs no new render.
		if (!document.get().isFinishing() && !shown(document).equals(before))
			AppHost.renderPage((WebView) document.get().findViewById(R.id.wVtransDoc));
		return message;
	}

	static String shown(ActivityController<ESignRejectActivity> document) {
		String url = shadowOf((WebView) document.get().findViewById(R.id.wVtransDoc)).getLastLoadedUrl();
		// Keeps what follows the last slash, so .../docs/T2.html gives T2.html.
		return url.substring(url.lastIndexOf('/') + 1);
	}

	static void tap(ActivityController<ESignRejectActivity> document, int arrow) throws Exception {
		document.get().findViewById(arrow).performClick();
		// Renders the page that the arrow tap loaded.
		AppHost.renderPage((WebView) document.get().findViewById(R.id.wVtransDoc));
	}

	/** Four transcripts: the first is signed, next twice, the fourth signed; the third shows. */
	ActivityController<ESignRejectActivity> signFirstAndFourth() throws Exception {
		server = AppHost.startSoapServer(0);
		addTranscript("T4", "Abbott");
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		shadowOf(openTranscripts(main)).performItemClick(0);
		ActivityController<ESignRejectActivity> document = AppHost.openFromMain();
		AppHost.renderPage((WebView) document.get().findViewById(R.id.wVtransDoc));
		// Signing T1 opens T2, and two next taps walk T2 to T3 to T4; signing T4, the last one,
		// turns back to T3.
		handle(document, R.id.btnEsign);
		tap(document, R.id.img_next_link);
		tap(document, R.id.img_next_link);
		assertEquals("T4.html", shown(document));
		handle(document, R.id.btnEsign);
		assertEquals("T3.html", shown(document));
		return document;
	}

	@Test
	public void previousStepsBackAfterTheLastWasHandledAndPassesHandledOnes() throws Exception {
		ActivityController<ESignRejectActivity> document = signFirstAndFourth();
		// From T3, previous opens T2.
		tap(document, R.id.img_prev_link);
		assertEquals("T2.html", shown(document));
		// no open entry before the second: the walk turns forward to the third
		handle(document, R.id.btnEsign);
		assertEquals("T3.html", shown(document));
	}

	@Test
	public void whenAllFollowingAreHandledTheWalkTurnsBack() throws Exception {
		ActivityController<ESignRejectActivity> document = signFirstAndFourth();
		// T4 after T3 is already signed, so signing T3 opens T2, the nearest open transcript
		// before it.
		handle(document, R.id.btnEsign);
		assertEquals("T2.html", shown(document));
	}

	@Test
	public void inASearchTheHandledEntryIsSkippedAndFailuresLetTheUserGoOn() throws Exception {
		server = AppHost.startSoapServer(0);
		addTranscript("T4", "Abbott");
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		openTranscripts(main);
		// After switching the search mode, b matches three of the four names, and the tapped
		// position 2 is the first one handled.
		main.findViewById(R.id.button_dos_and_name).performClick();
		((EditText) main.findViewById(R.id.filterText)).setText("b");
		assertEquals(3, list(main).getAdapter().getCount());
		shadowOf(list(main)).performItemClick(2);
		ActivityController<ESignRejectActivity> document = AppHost.openFromMain();
		AppHost.renderPage((WebView) document.get().findViewById(R.id.wVtransDoc));

		// a request that cannot be made is a connection failure
		Account.settings().edit().putString(SmartDMApplication.SERVERURL, "http://bad host/").commit();
		assertEquals(main.getString(R.string.alert_Server_connection_failed), handle(document, R.id.btnReject));
		// The failed reject leaves the same document open, so restoring the real URL lets the next
		// reject go through.
		Account.settings().edit().putString(SmartDMApplication.SERVERURL, server.url()).commit();

		// Abbott, then Bailey, are handled in the search list; each time the previous one opens
		assertEquals("Transcript is Rejected", handle(document, R.id.btnReject));
		assertEquals("T3.html", shown(document));
		assertEquals("Transcript eSigned successfully", handle(document, R.id.btnEsign));
		assertEquals("T2.html", shown(document));

		// signed elsewhere meanwhile: the refusal leaves eSign and Back usable
		Element baker = (Element) server.data().getElementsByTagName("Transcript").item(1);
		baker.getElementsByTagName("STATE").item(0).setTextContent("signed");
		assertEquals("Transcript eSigned is not successfully", handle(document, R.id.btnEsign));
		assertTrue(document.get().findViewById(R.id.btnEsign).isEnabled());
		// A bad host again must give the connection alert, and Back must still finish the screen.
		Account.settings().edit().putString(SmartDMApplication.SERVERURL, "http://bad host/").commit();
		assertEquals(main.getString(R.string.alert_Server_connection_failed), handle(document, R.id.btnEsign));
		document.get().onBackPressed();
		assertTrue(document.get().isFinishing());
		// Back refreshes the transcript list; that load ends here, not in the next test
		loaded();
	}

	@Test
	public void transcriptsArrivingAfterTheScreenClosedShowNothing() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		main.mTabHost.setCurrentTab(1);
		AppHost.idle(100);
		loaded();
		shadowOf(main).clickMenuItem(R.id.menu_view);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Destroys the main activity while the transcripts view is loading; loaded() then lets the
		// load end, and the test passes if nothing fails.
		AppHost.main.pause().stop().destroy();
		loaded();
	}

	@Test
	public void transcriptsAlertWhenNoneUnvalidatedOrDown() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		openTranscripts(main);
		// Without signing in, opening the view brings up the server-settings alert.
		assertEquals(main.getString(R.string.alert_server_settings), Seed.latestAlertMessage());

		Account.signIn(main, server.url());
		main.mTabHost.setCurrentTab(1);
		loaded();
		assertEquals(3, list(main).getAdapter().getCount());

		// a doctor with no transcripts
		Account.signIn(main, server.url(), "drshepherd", "brain");
		main.mTabHost.setCurrentTab(1);
		loaded();
		assertEquals(main.getString(R.string.alert_no_transcripts), Seed.latestAlertMessage());

		// Stopping the server makes refresh fail to connect; server is then set to null so
		// stopServer() does not stop it twice.
		server.stop();
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		loaded();
		assertEquals(main.getString(R.string.alert_Server_connection_failed), Seed.latestAlertMessage());
		server = null;

		// With no active network, refresh brings up the network-unavailable alert.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		loaded();
		assertEquals(main.getString(R.string.alert_network_unavailable), Seed.latestAlertMessage());
	}
}
