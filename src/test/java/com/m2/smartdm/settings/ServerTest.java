/*
 * Robolectric tests for the SOAP server path, run against a local SoapServerStub. Validating the
 * server settings stores the user's ids and templates on success and returns a message otherwise.
 * Sending with option 2 after sign-in uploads the audio and its XML header, or fails with status
 * FAILED_TO_SEND and an alert from ServiceAlertDialog. The server field is shared with the @After
 * method like in the FTPS tests, and a test that stops the stub itself clears the field. Keep
 * History 0 and the alert activity itself are covered at the end.
 */
package com.m2.smartdm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.m2.smartdm.Account;
import com.m2.smartdm.Dictation;
import com.m2.smartdm.DictationPropertyActivity;
import com.m2.smartdm.R;
import com.m2.smartdm.Seed;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.stubs.SoapServerStub;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.ServiceAlertDialog;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	SoapServerStub server;

	@After
	public void stopServer() {
		if (server != null)
			server.stop();
	}

	@Test
	public void validatingStoresTheUserAndTemplatesOrRefuses() throws Exception {
		// Port 0 lets the stub bind to any free port, and server.url() reports the address in use.
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		ActivityController<VoiceSysActivity> screen = Account.openServerSettings(main);

		// A wrong password is refused, and no doctor id is stored.
		assertEquals("Invalid Username or password", Account.validate(screen, "drgrey", "wrong", server.url()));
		assertEquals("", Account.settings().getString("USER_DOCTORID", ""));

		// A successful validation stores the user's ids, processing level and name, plus two
		// templates. The "Consult" template has a turnaround of "6".
		assertEquals("User Details Downloaded", Account.validate(screen, "drgrey", "secret", server.url()));
		assertEquals("D17", Account.settings().getString("USER_DOCTORID", ""));
		assertEquals("C2", Account.settings().getString("USER_CLINICID", ""));
		assertEquals("H9", Account.settings().getString("USER_HOSPITALID", ""));
		assertEquals("3", Account.settings().getString("USER_PROCESSINGLEVEL", ""));
		assertEquals("Dr. Meredith Grey", Account.settings().getString("USER_DOCTORNAME", ""));
		Cursor templates = Seed.app().getDBHandler().getTemplates(Seed.app().getSqliteDb());
		assertEquals(2, templates.getCount());
		templates.close();
		assertEquals("6", Seed.app().getDBHandler().getTurnaround(Seed.app().getSqliteDb(), "Consult"));

		// An empty password fails the detail check, and a URL without a scheme fails the URL
		// check, before any request is made.
		assertEquals(main.getString(R.string.alert_plsEnterValidDetails), Account.validate(screen, "drgrey", "", server.url()));
		assertEquals(main.getString(R.string.alert_INVALID_URL), Account.validate(screen, "drgrey", "secret", "127.0.0.1/x"));
		server.stop();
		// Once the stub is stopped, the connection fails.
		assertEquals(main.getString(R.string.alert_Server_connection_failed), Account.validate(screen, "drgrey", "secret", server.url()));
		// After these refusals the stored doctor id is empty again, although the earlier success
		// had stored "D17".
		assertEquals("", Account.settings().getString("USER_DOCTORID", ""));
		server = null;
	}

	@Test
	public void sendToServerUploadsAudioAndHeader() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		// Option 2 sends to the server. The first send after sign-in gets sequence number 1, a
		// name that starts with the user name and ends with "]-[1].amr", and a positive priority.
		DictationCard sending = Dictation.recordAndSend(2);

		assertEquals(DictationStatus.SENDING_TO_SERVER.getValue(), sending.getStatus());
		assertEquals(1, sending.getSequenceNo());
		assertTrue(sending.getAudioFileName().startsWith("drgrey-[]-[]-[]-[]-["));
		assertTrue(sending.getAudioFileName().endsWith("]-[1].amr"));
		assertTrue(sending.getSendPriority() > 0);
		File audio = new File(SmartDMApplication.DICTATIONS_PATH + sending.getAudioFileName());
		File header = new File(SmartDMApplication.XML_PATH + sending.getAudioFileName().replace(".amr", ".xml"));
		assertTrue(audio.exists() && header.exists());

		DictationCard sent = Dictation.uploaded(sending);
		assertEquals(DictationStatus.SENT_TO_SERVER.getValue(), sent.getStatus());
		assertFalse(sent.getSentDate().isEmpty());
		// The stub's copy must be as long as the local audio file, and the header must be uploaded
		// under its own file name.
		assertEquals(audio.length(), new File(server.uploads(), sending.getAudioFileName()).length());
		assertTrue(new File(server.uploads(), header.getName()).exists());
		Cursor list = Seed.app().getDBHandler().getSentRecordings(Seed.app().getSqliteDb(), "");
		assertEquals(1, list.getCount());
		list.close();
	}

	@Test
	public void patientTextWithAmpersandOrSlashIsSent() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		Dictation.capture(R.id.record, 1000);
		String date = Dictation.row().getDictationDate();
		main.findViewById(R.id.imgbtnProperty).performClick();
		ActivityController<DictationPropertyActivity> props = AppHost.openFromMain();
		((EditText) props.get().findViewById(R.id.etPatientName)).setText("Smith & Jones");
		((EditText) props.get().findViewById(R.id.etMRN)).setText("M/100");
		AppHost.backToMain(props);
		Dictation.send(2);

		DictationCard sent = Dictation.uploaded(Dictation.row(date));
		assertEquals(DictationStatus.SENT_TO_SERVER.getValue(), sent.getStatus());
		String header = new String(java.nio.file.Files.readAllBytes(
				new File(server.uploads(), sent.getAudioFileName().replace(".amr", ".xml")).toPath()), "UTF-8");
		assertTrue(header.contains("<PATIENTNAME>Smith &amp; Jones</PATIENTNAME><ACCOUNTNUMBER>"));
		assertTrue(header.contains("<MEDICALRECORDNUMBER>M/100</MEDICALRECORDNUMBER>"));
	}

	@Test
	public void sendToServerFailsWhenDownOrTheTokenIsUnknown() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		// Keeps the port, so a stub restarted later answers at the stored server URL.
		int port = server.port();
		server.stop();

		// two dictations queued while the server is down: both fail, the alert shows once
		DictationCard first = Dictation.recordAndSend(2);
		DictationCard failed = Dictation.uploaded(Dictation.recordAndSend(2));
		assertEquals(DictationStatus.FAILED_TO_SEND.getValue(), failed.getStatus());
		assertEquals(DictationStatus.FAILED_TO_SEND.getValue(), Dictation.row(first.getDictationDate()).getStatus());
		Intent alert = shadowOf(Seed.app()).getNextStartedActivity();
		assertEquals(ServiceAlertDialog.class.getName(), alert.getComponent().getClassName());
		assertEquals(main.getString(R.string.service_unavailable), alert.getStringExtra("dialog_message"));
		// Only one service-unavailable alert is started for the two failures.
		assertNull(shadowOf(Seed.app()).getNextStartedActivity());
		shadowOf(Seed.app()).clearStartedServices();

		// a server that has forgotten the login does not know the token
		server = AppHost.startSoapServer(port);
		failed = Dictation.uploaded(Dictation.recordAndSend(2));
		assertEquals(DictationStatus.FAILED_TO_SEND.getValue(), failed.getStatus());
		alert = shadowOf(Seed.app()).getNextStartedActivity();
		assertEquals(main.getString(R.string.alert_server_notactivated), alert.getStringExtra("dialog_title"));

		// a server that answers with a SOAP fault, as one without UploadFile does
		HttpServer old = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every request with HTTP 500 and a SOAP fault body. The request body is read in
		// full before the response is sent.
		old.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] fault = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
					+ "<faultcode>soap:Client</faultcode><faultstring>Server did not recognize the value of HTTP Header SOAPAction."
					+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes("UTF-8");
			exchange.sendResponseHeaders(500, fault.length);
			exchange.getResponseBody().write(fault);
			exchange.close();
		});
		old.start();
		// Points the stored server URL at this server, keeping the "/Service.asmx" path.
		Account.settings().edit().putString(SmartDMApplication.SERVERURL, "http://127.0.0.1:" + old.getAddress().getPort() + "/Service.asmx").commit();
		shadowOf(Seed.app()).clearStartedServices();
		failed = Dictation.uploaded(Dictation.recordAndSend(2));
		// Stopped only after the upload has finished and the card has been read.
		old.stop(0);
		assertEquals(DictationStatus.FAILED_TO_SEND.getValue(), failed.getStatus());
	}

	@Test
	public void sendToServerNeedsAValidatedUser() {
		SmartDMActivity main = Dictation.start();
		Dictation.capture(R.id.record, 2000);
		String name = Dictation.row().getAudioFileName();
		// Without a validated user the send is refused with the server settings alert. The
		// recording keeps its name and no service starts.
		Dictation.send(2);
		assertEquals(main.getString(R.string.alert_server_settings), Seed.latestAlertMessage());
		assertEquals(name, Dictation.row().getAudioFileName());
		assertNull(shadowOf(Seed.app()).getNextStartedService());
	}

	@Test
	public void keepHistoryZeroDropsASentDictation() throws Exception {
		server = AppHost.startSoapServer(0);
		SmartDMActivity main = Dictation.start();
		Account.signIn(main, server.url());
		Account.settings().edit().putString(SmartDMApplication.ENTERED_HISTORYDAYS, "0").commit();
		DictationCard sending = Dictation.recordAndSend(2);
		// With Keep History 0 the row is gone after the upload and the local audio and header are
		// deleted. The copy on the stub remains.
		assertNull(Dictation.uploaded(sending));
		assertFalse(new File(SmartDMApplication.DICTATIONS_PATH + sending.getAudioFileName()).exists());
		assertFalse(new File(SmartDMApplication.XML_PATH + sending.getAudioFileName().replace(".amr", ".xml")).exists());
		assertTrue(new File(server.uploads(), sending.getAudioFileName()).exists());
	}

	@Test
	public void serviceAlertShowsTitleAndMessageAndOkCloses() {
		// Builds the alert activity directly from an intent with the title and message extras,
		// adding FLAG_ACTIVITY_NEW_TASK as for a start from the application context.
		Intent intent = new Intent(Seed.app(), ServiceAlertDialog.class).putExtra("dialog_title", "Alert")
				.putExtra("dialog_message", "Service unavailable.").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ActivityController<ServiceAlertDialog> alert = Robolectric.buildActivity(ServiceAlertDialog.class, intent).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert", shadowOf(dialog).getTitle());
		assertEquals("Service unavailable.", Seed.latestAlertMessage());
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		// The positive button must finish the activity, not just close the dialog.
		assertTrue(alert.get().isFinishing());
	}
}
