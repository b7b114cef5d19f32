/*
 * Robolectric tests that use the schedule screen against a local SOAP server started by AppHost.
 * The first test downloads a day's appointments, lists them under date headers, refreshes other
 * dates, filters by date and by last name, dictates for a tapped entry and checks the sent status
 * on both sides. The second test checks the alerts for an account that was never validated, a date
 * with no schedule, a stopped server, a server address that is not a URI, and a lost network. Each
 * test signs in through Account and waits for dialogs with AppHost.settle and idle.
 */
package com.m2.smartdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.stubs.SoapServerStub;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

	/**
	 * Kept in a field so stopServer can stop it even when an assertion fails partway; a test that
	 * stops the server itself sets this to null.
	 */
	SoapServerStub server;

	@After
	public void stopServer() {
		// Null when the test already stopped its server, so it is not stopped twice.
		if (server != null)
			server.stop();
	}

	/**
	 * Formats today moved by offset days, e.g. offset -1 with "MM/dd/yyyy" gives yesterday's date;
	 * it uses the default time zone, like the screen's dates it is compared with.
	 */
	static String day(int offset, String pattern) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, offset);
		return new SimpleDateFormat(pattern).format(day.getTime());
	}

	/** Waits out the download's progress dialog. */
	static void downloaded() {
		// Done once the newest dialog is not a progress dialog or has closed; a download that
		// shows no progress dialog passes at once.
		AppHost.settle(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return !(latest instanceof ProgressDialog) || !latest.isShowing();
		});
		AppHost.idle(10);
	}

	static ActivityController<AppointmentsActivity> openSchedule(SmartDMActivity main) {
		main.findViewById(R.id.imgbtnAppoint).performClick();
		ActivityController<AppointmentsActivity> schedule = AppHost.openFromMain();
		downloaded();
		return schedule;
	}

	static ListView list(ActivityController<AppointmentsActivity> schedule) {
		ListView list = (ListView) schedule.get().findViewById(R.id.appointmentlistView);
		// Lets Robolectric lay out the list's rows before the tests read them.
		shadowOf(list).populateItems();
		return list;
	}

	static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		// Id 0 means the row itself is the TextView, as a date header is; data rows are searched
		// for the child view with the given id.
		return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
	}

	@Test
	public void scheduleIsDownloadedListedFilteredAndDictatedFor() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		ActivityController<AppointmentsActivity> schedule = openSchedule(main);

		ListView list = list(schedule);
		// Today's download gives one date header and two appointments: 1 + 2 = 3 rows.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(day(0, "yyyy-MM-dd"), rowText(list, 0, 0));
		assertEquals("Adams", rowText(list, 1, R.id.patientName));
		// The details line joins gender and date of service, with the date shown as MM/dd/yyyy
		// even though the header uses yyyy-MM-dd.
		assertEquals("Gender: F   DOS: " + day(0, "MM/dd/yyyy"), rowText(list, 1, R.id.patientDetails));
		assertEquals("Baker", rowText(list, 2, R.id.patientName));

		// the refresh item downloads a picked date; a date already downloaded asks first
		shadowOf(schedule.get()).clickMenuItem(R.id.AppointmentsRefresh);
		AppHost.idle(10);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		PropertiesTest.pickDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		downloaded();
		// Yesterday adds a second header and one appointment: 3 + 2 = 5 rows.
		assertEquals(5, list(schedule).getAdapter().getCount());
		shadowOf(schedule.get()).clickMenuItem(R.id.AppointmentsRefresh);
		AppHost.idle(10);
		PropertiesTest.pickDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		// The message's "#" is replaced by the date in MM/dd/yyyy form, so the expected text is
		// built the same way.
		assertEquals(schedule.get().getString(R.string.appntmnts_already_downloaded).replace("#", day(-1, "MM/dd/yyyy")),
				Seed.latestAlertMessage());
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		downloaded();
		// Downloading the same date again, after confirming, still gives 5 rows, so entries are
		// replaced rather than added twice.
		assertEquals(5, list(schedule).getAdapter().getCount());

		// DOS mode filters by a picked date, NAME mode by letters of the last name
		final ActivityController<AppointmentsActivity> shown = schedule;
		EditText search = (EditText) schedule.get().findViewById(R.id.filterText);
		// In DOS mode, tapping the search field opens the date picker instead of taking typed
		// text.
		PropertiesTest.tap(search);
		PropertiesTest.pickDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		// Filtering by yesterday leaves its header and one appointment, with Carter at position 1.
		AppHost.settle(() -> list(shown).getAdapter().getCount() == 2);
		assertEquals("Carter", rowText(list(schedule), 1, R.id.patientName));
		// Switches the filter to NAME mode, where typed letters filter by last name.
		schedule.get().findViewById(R.id.btn_app_DOS_NAME).performClick();
		search.setText("a_");
		// The underscore has to match only itself: Adams, Baker and Carter each have an a followed
		// by another letter, so reading "_" as a wildcard would list all three.
		AppHost.settle(() -> list(shown).getAdapter().getCount() == 0);
		search.setText("ak");
		// Only Baker contains "ak", so the list shows today's header plus Baker: 2 rows.
		AppHost.settle(() -> list(shown).getAdapter().getCount() == 2);
		assertEquals("Baker", rowText(list(schedule), 1, R.id.patientName));

		// tapping an entry starts a dictation for that patient
		shadowOf(list(schedule)).performItemClick(1);
		Intent next = shadowOf(schedule.get()).getNextStartedActivity();
		assertEquals(SmartDMActivity.class.getName(), next.getComponent().getClassName());
		AppHost.backToMain(schedule);
		// The next dictation recorded on the main screen picks up the patient details of the
		// tapped appointment.
		DictationCard sending = Dictation.recordAndSend(2);
		assertEquals("Baker", sending.getPatientName());
		assertEquals("M101", sending.getMrn());
		assertEquals("AC101", sending.getAccountNo());
		assertEquals("V101", sending.getVisitNo());
		assertEquals("Ward 1", sending.getLocation());
		assertEquals(day(0, "yyyy-MM-dd"), sending.getDos());
		assertEquals("U101", sending.getScheduleId());
		// 1 marks a dictation that was started from the schedule.
		assertEquals(1, sending.isFromSchedule());

		// once sent, the server's entry and the local row carry the server's status
		assertEquals(DictationStatus.SENT_TO_SERVER.getValue(), Dictation.uploaded(sending).getStatus());
		assertEquals("1", server.data().getElementsByTagName("IPHSTATUS").item(1).getTextContent());
		schedule = openSchedule(main);
		// The downloaded list reopened afterwards shows the sent-to-server text on the row at
		// position 2.
		assertEquals(main.getString(R.string.sent_to_server), rowText(list(schedule), 2, R.id.status));
	}

	@Test
	public void scheduleAlertsWhenEmptyUnvalidatedOfflineOrDown() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		// Without a validated account, opening the schedule only alerts that the server settings
		// are needed.
		ActivityController<AppointmentsActivity> schedule = openSchedule(main);
		assertEquals(main.getString(R.string.alert_server_settings), Seed.latestAlertMessage());
		AppHost.backToMain(schedule);

		// a date without a schedule alerts, also after a date that had one
		Account.signIn(main, server.url());
		schedule = openSchedule(main);
		shadowOf(schedule.get()).clickMenuItem(R.id.AppointmentsRefresh);
		AppHost.idle(10);
		Calendar today = Calendar.getInstance();
		PropertiesTest.pickDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		downloaded();
		// Refreshing today, which is already stored, still shows 3 rows.
		assertEquals(3, list(schedule).getAdapter().getCount());
		shadowOf(schedule.get()).clickMenuItem(R.id.AppointmentsRefresh);
		AppHost.idle(10);
		// Months are zero-based, so this is 1 January 2020, a date for which the server has no
		// schedule.
		PropertiesTest.pickDate(2020, 0, 1);
		downloaded();
		assertEquals(main.getString(R.string.appointments_no_schedule), Seed.latestAlertMessage());

		// A stopped server produces the service-unavailable alert.
		server.stop();
		shadowOf(schedule.get()).clickMenuItem(R.id.AppointmentsRefresh);
		AppHost.idle(10);
		PropertiesTest.pickDate(2020, 0, 2);
		downloaded();
		assertEquals(main.getString(R.string.service_unavailable), Seed.latestAlertMessage());
		// a server address that is no URI, in the screen's first download
		Account.settings().edit().putString(SmartDMApplication.SERVERURL, "http://bad host/").commit();
		AppHost.backToMain(schedule);
		schedule = openSchedule(main);
		shadowOf(schedule.get()).clickMenuItem(R.id.AppointmentsRefresh);
		AppHost.idle(10);
		PropertiesTest.pickDate(2020, 0, 4);
		downloaded();
		assertEquals(main.getString(R.string.service_unavailable), Seed.latestAlertMessage());

		ConnectivityManager connectivity = (ConnectivityManager) Seed.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and a connectivity broadcast, NetworkConnectivityListener marks
		// the app offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Seed.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.idle(10);
		shadowOf(schedule.get()).clickMenuItem(R.id.AppointmentsRefresh);
		AppHost.idle(10);
		PropertiesTest.pickDate(2020, 0, 3);
		// The offline check alerts straight after the date is picked, before any download, which
		// is why there is no downloaded() wait here.
		assertEquals(main.getString(R.string.alert_network_unavailable), Seed.latestAlertMessage());
		// The server was already stopped above, so clearing the field keeps stopServer from
		// stopping it again.
		server = null;
	}
}
