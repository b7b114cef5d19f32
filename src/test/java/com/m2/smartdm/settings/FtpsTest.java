/*
 * Robolectric tests for FTPS sending. They check that the FTPS settings screen validates, stores
 * and reloads its four fields, and that a dictation uploads to a local FTPS server stub or fails
 * with the right status and alert. The type helper fills the fields and presses Back, which is
 * where validation and saving happen. The settings helper writes stored settings that point at the
 * stub's actual port, so the stub must be started before it is called. The server field is shared
 * with the @After method, which stops the stub.
 */
package com.m2.smartdm.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.m2.smartdm.Account;
import com.m2.smartdm.Dictation;
import com.m2.smartdm.R;
import com.m2.smartdm.Seed;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.dictate.DictateTest;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.stubs.FtpsServerStub;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpsTest {

	/**
	 * Holds the stub started by a test, so that stopServer can stop it even when an assertion
	 * fails.
	 */
	FtpsServerStub server;

	@After
	public void stopServer() {
		// Null when a test never started a stub, or set to null by a test after stopping it
		// itself.
		if (server != null)
			server.stop();
	}

	static ActivityController<FTPSettingsActivity> openFtpSettings(SmartDMActivity main) {
		shadowOf(main).clickMenuItem(R.id.Settings);
		ActivityController<SettingsActivity> settings = AppHost.openFromMain();
		// Row 1 of the settings list leads to the FTPS screen.
		shadowOf((ListView) settings.get().findViewById(R.id.sett_list)).performItemClick(1);
		return AppHost.startNext(settings.get());
	}

	static void type(ActivityController<FTPSettingsActivity> screen, String url, String port, String user, String password) {
		((EditText) screen.get().findViewById(R.id.etftpURL)).setText(url);
		((EditText) screen.get().findViewById(R.id.etftpPort)).setText(port);
		((EditText) screen.get().findViewById(R.id.etftpUserName)).setText(user);
		((EditText) screen.get().findViewById(R.id.etFtpPassword)).setText(password);
		// Back triggers the checks. On failure an alert shows and nothing is stored; on success
		// the values are stored and the screen finishes.
		screen.get().onBackPressed();
	}

	@Test
	public void ftpSettingsAreCheckedStoredAndShownAgain() {
		SmartDMActivity main = Dictation.start();
		ActivityController<FTPSettingsActivity> screen = openFtpSettings(main);

		type(screen, "localhost", "2121", "u", "p");
		assertEquals(main.getString(R.string.alert_valid_ftpUrl), Seed.latestAlertMessage());
		// Port "8" fails, as does an empty port, while "2121" passes below.
		type(screen, "127.0.0.1", "8", "u", "p");
		assertEquals(main.getString(R.string.alert_valid_port), Seed.latestAlertMessage());
		type(screen, "127.0.0.1", "", "u", "p");
		assertEquals(main.getString(R.string.alert_valid_port), Seed.latestAlertMessage());
		// After three refused attempts the URL is still unset.
		assertEquals("", Account.settings().getString(SmartDMApplication.FTPURL, ""));

		type(screen, "127.0.0.1", "2121", "dictation", "upload");
		assertTrue(screen.get().isFinishing());
		assertEquals("127.0.0.1", Account.settings().getString(SmartDMApplication.FTPURL, ""));
		assertEquals("2121", Account.settings().getString(SmartDMApplication.FTPPORT, ""));
		assertEquals("dictation", Account.settings().getString(SmartDMApplication.FTPUSERNAME, ""));
		assertEquals("upload", Account.settings().getString(SmartDMApplication.FTPPASSWORD, ""));
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<FTPSettingsActivity> again = org.robolectric.Robolectric.buildActivity(FTPSettingsActivity.class).setup();
		assertEquals("2121", ((EditText) again.get().findViewById(R.id.etftpPort)).getText().toString());
		// Empty URL, port and password with user "x" are accepted. The "none" default proves an
		// empty URL is actually written.
		type(again, "", "", "x", "");
		assertEquals("", Account.settings().getString(SmartDMApplication.FTPURL, "none"));
		assertEquals("x", Account.settings().getString(SmartDMApplication.FTPUSERNAME, ""));
	}

	/**
	 * Uses the stub's bound port, because the stub is started on port 0 and gets a free one.
	 */
	void settings(String password) {
		Account.settings().edit().putString(SmartDMApplication.FTPURL, "127.0.0.1")
				.putString(SmartDMApplication.FTPPORT, String.valueOf(server.port()))
				.putString(SmartDMApplication.FTPUSERNAME, FtpsServerStub.USER).putString(SmartDMApplication.FTPPASSWORD, password)
				.commit();
	}

	@Test
	public void sendToFtpsUploadsAudioAndHeader() throws Exception {
		// Starts the stub on a free port, with a new temporary directory as its home, which the
		// upload is later compared against.
		server = new FtpsServerStub(Files.createTempDirectory("ftps").toFile()).start(0);
		SmartDMActivity main = Dictation.start();
		settings(FtpsServerStub.PASSWORD);
		// Option 3 is FTPS. The card returned right after sending is already SENDING_TO_FTP.
		DictationCard sending = Dictation.recordAndSend(3);
		assertEquals(DictationStatus.SENDING_TO_FTP.getValue(), sending.getStatus());
		assertTrue(sending.getAudioFileName().endsWith("]-[1].amr"));

		DictationCard sent = Dictation.uploaded(sending);
		assertEquals(DictationStatus.SENT_TO_FTP.getValue(), sent.getStatus());
		assertTrue(!sent.getSentDate().isEmpty());
		// Strips ".amr" to get the shared base name of the audio file and its XML header. Both
		// must match the server's copies byte for byte.
		String base = sending.getAudioFileName().replace(".amr", "");
		assertArrayEquals(DictateTest.read(new File(SmartDMApplication.DICTATIONS_PATH + base + ".amr")),
				DictateTest.read(new File(server.home(), base + ".amr")));
		assertArrayEquals(DictateTest.read(new File(SmartDMApplication.XML_PATH + base + ".xml")),
				DictateTest.read(new File(server.home(), base + ".xml")));
		assertEquals("Audio sent to FTPS successfully", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendToFtpsFailsOnAWrongPasswordAStoppedServerOrNoSettings() throws Exception {
		SmartDMActivity main = Dictation.start();
		Dictation.capture(R.id.record, 2000);
		String name = Dictation.row().getAudioFileName();
		// With no FTPS settings the send is refused with the settings alert. The recording keeps
		// its name and no service starts.
		Dictation.send(3);
		assertEquals(main.getString(R.string.alert_ftp_settings), Seed.latestAlertMessage());
		assertEquals(name, Dictation.row().getAudioFileName());
		assertNull(shadowOf(Seed.app()).getNextStartedService());

		String date = Dictation.row().getDictationDate();
		server = new FtpsServerStub(Files.createTempDirectory("ftps").toFile()).start(0);
		// A wrong password makes the upload end as FAILED_TO_SEND_FTP.
		settings("wrong");
		Dictation.send(3);
		assertEquals(DictationStatus.FAILED_TO_SEND_FTP.getValue(), Dictation.uploaded(Dictation.row(date)).getStatus());
		// Clears the started services so the next sends are not mixed up with this one.
		shadowOf(Seed.app()).clearStartedServices();

		// two dictations queued while the server is stopped: both fail, the network alert shows once
		settings(FtpsServerStub.PASSWORD);
		// The stored settings are valid, but the stub is now stopped, so every connection fails.
		server.stop();
		DictationCard first = Dictation.recordAndSend(3);
		DictationCard second = Dictation.uploaded(Dictation.recordAndSend(3));
		assertEquals(DictationStatus.FAILED_TO_SEND_FTP.getValue(), second.getStatus());
		assertEquals(DictationStatus.FAILED_TO_SEND_FTP.getValue(), Dictation.row(first.getDictationDate()).getStatus());
		// Only one network alert activity is started for the two failures; the second read must
		// find none.
		Intent alert = shadowOf(Seed.app()).getNextStartedActivity();
		assertEquals(main.getString(R.string.alert_network_unavailable), alert.getStringExtra("dialog_message"));
		assertNull(shadowOf(Seed.app()).getNextStartedActivity());

		// a dictation queued before the FTPS server setting was cleared fails, with the settings alert
		shadowOf(Seed.app()).clearStartedServices();
		DictationCard queued = Dictation.recordAndSend(3);
		// Clearing the URL after the dictation is queued still makes the upload fail, and the
		// settings alert shows.
		Account.settings().edit().putString(SmartDMApplication.FTPURL, "").commit();
		assertEquals(DictationStatus.FAILED_TO_SEND_FTP.getValue(), Dictation.uploaded(queued).getStatus());
		assertEquals(main.getString(R.string.alert_ftp_settings), shadowOf(Seed.app()).getNextStartedActivity().getStringExtra("dialog_message"));
		// The stub was already stopped above, so clearing the field keeps stopServer from stopping
		// it again.
		server = null;
	}
}
