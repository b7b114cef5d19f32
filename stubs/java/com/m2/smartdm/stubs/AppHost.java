package com.m2.smartdm.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.SplashActivity;
import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.dictate.InterruptBroadcastReceiver;
import com.m2.smartdm.dictate.Utils;
import com.m2.smartdm.recordings.RecordingsFragment;
import com.m2.smartdm.settings.VoiceSysActivity;
import com.m2.smartdm.utils.SmartDMApplication;
import com.m2.smartdm.utils.TranscriptsDetailsCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.Callable;

/**
 * The app's host: starts the app the way Android would, from the launcher activity of the
 * manifest with SmartDMApplication as the application, and does the device's and the user's part
 * (time passing, granted permissions). Run as the start command (README); tests launch the app
 * through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/** Lets time pass on the main thread, running what falls due. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs what is due on the main thread, without letting device time pass, until the app's
	 * background work (AsyncTasks, timers) has brought about the condition.
	 */
	public static void settle(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 1000; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("the app did not settle");
	}

	/**
	 * A system broadcast (phone state, outgoing call) reaches each receiver registered for it, as
	 * Android delivers it to a receiver that an activity registered: with that activity as its
	 * context (Robolectric would hand over a base context instead).
	 */
	public static void systemBroadcast(Activity registrar, Intent intent) {
		for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (registered.intentFilter.matchAction(intent.getAction()))
				registered.broadcastReceiver.onReceive(registrar, intent);
		idle(10);
	}

	/** The user grants what the app asks for at its first recording. */
	public static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE);
	}

	/** The device's storage, with that many free blocks of ShadowStatFs.BLOCK_SIZE bytes. */
	public static void freeSpace(int availableBlocks) {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, availableBlocks, availableBlocks);
	}

	/** Starts the activity that the app asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> startNext(Activity from) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null)
			next = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new process: the app's static state starts as its classes declare it, as it would after
	 * Android started the app afresh (the JVM host keeps classes loaded from run to run).
	 */
	public static void newProcess() {
		DictateFragment.playerStatus = DictateFragment.MediaMode.STOP;
		DictateFragment.isNew = DictateFragment.isFromDraft = DictateFragment.OutGoingCallOnceOccured = false;
		DictateFragment.isRecording = DictateFragment.isotherRecorderRecording = false;
		DictateFragment.pausePos = DictateFragment.overwritePos = DictateFragment.insertPos = 0;
		DictateFragment.PASSEDMODE = null;
		InterruptBroadcastReceiver.OnceCalledCallOccured = InterruptBroadcastReceiver.OnceCalledCallEnded = false;
		RecordingsFragment.mSelectedMenu = RecordingsFragment.MenuMode.DRAFT;
		RecordingsFragment.transcriptList = new ArrayList<TranscriptsDetailsCard>();
		RecordingsFragment.searchTranscripts = new ArrayList<TranscriptsDetailsCard>();
		RecordingsFragment.search_boolean = false;
		RecordingsFragment.date_picker = true;
		VoiceSysActivity.user_validation = false;
		SmartDMActivity.onlaunchingActivity = SmartDMActivity.callactive = false;
		SmartDMActivity.selecedTab = 0;
		SmartDMActivity.date_set_key = true;
		SmartDMApplication.ON_LAUNCH_SELECTED = 0;
		SmartDMApplication.ITEM_SELECTED_HISTORY = 4;
		SmartDMApplication.AUTHENTICATION_STATUS = "";
		SmartDMApplication.dialogs = new Vector<AlertDialog>();
		SmartDMApplication.PROGRESS_BUILDER = null;
		Utils.audioFileName = null;
		Utils.DeleteStartPostion = Utils.DeleteStopPostion = Utils.pausePostion = 0;
		// the support library's FileProvider keeps the roots it resolved in a static cache
		try {
			java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((java.util.Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the launcher activity and waits out the splash. */
	public static ActivityController<SplashActivity> launchSplash() {
		newProcess();
		freeSpace(500000);
		// this machine's FTPSettingsActivity probe goes to this machine
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE).edit()
				.putString("FTP_PROBE_HOST", "127.0.0.1").commit();
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("358240051111110");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
	}

	/** Starts the service that the app asked for last, from the intent it sent, as Android would. */
	public static Service startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		try {
			@SuppressWarnings("unchecked")
			Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The host's part of a WebView: there is no renderer, so the host fetches the page the view
	 * was last asked to load and reports its progress and title to the page's WebChromeClient.
	 */
	public static void renderPage(WebView view) throws IOException {
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page);
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		chrome.onProgressChanged(view, 10);
		chrome.onReceivedTitle(view, title.find() ? title.group(1) : url);
		chrome.onProgressChanged(view, 100);
		idle(10);
	}

	/** The other programs on the device: an e-mail client and the contacts app's provider. */
	public static void installOtherApps() {
		ComponentName client = new ComponentName("com.example.mail", "com.example.mail.ComposeActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(client);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
		try {
			send.addDataType("message/rfc822");
			send.addDataType("file/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalStateException(e);
		}
		send.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(client, send);
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
	}

	/** The SOAP server stand-in on a copy of its data file, on the given port (0: any free one). */
	public static SoapServerStub startSoapServer(int port) throws Exception {
		File dir = Files.createTempDirectory("soap-server").toFile();
		File data = new File(dir, "soap-server.xml");
		Files.copy(new File("stubs/data/soap-server.xml").toPath(), data.toPath());
		return new SoapServerStub(data, new File(dir, "uploads")).start(port);
	}

	/** The main screen of the last launch. */
	public static ActivityController<SmartDMActivity> main;

	/** From the launcher to the main screen, with no security code stored. */
	public static SmartDMActivity launch() {
		ActivityController<SplashActivity> splash = launchSplash();
		idle(2000);
		main = startNext(splash.get());
		idle(200);
		return main.get();
	}

	/** The user leaves the main screen for another one that the app started, as Android would. */
	public static <T extends Activity> ActivityController<T> openFromMain() {
		main.pause().stop();
		return startNext(main.get());
	}

	/** The user comes back to the main screen from another one (Back, unless it closed itself). */
	public static void backToMain(ActivityController<? extends Activity> other) {
		if (!other.get().isFinishing())
			other.get().onBackPressed();
		other.pause().stop().destroy();
		main.restart().resume();
		idle(100);
	}

	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws Exception {
		SoapServerStub soap = startSoapServer(Integer.getInteger("soap.port", 8090));
		System.out.println("SOAP server stand-in: " + soap.url());
		FtpsServerStub ftps = new FtpsServerStub(Files.createTempDirectory("ftps-server").toFile())
				.start(Integer.getInteger("ftps.port", 2121));
		System.out.println("FTPS server stand-in: 127.0.0.1 port " + ftps.port() + ", user " + FtpsServerStub.USER + ", password "
				+ FtpsServerStub.PASSWORD + ", uploads in " + ftps.home());
		grantPermissions();
		installOtherApps();
		SmartDMActivity main = launch();
		screenshot(main, new File("target/dictate-tab.png"));
		main.mTabHost.getTabWidget().getChildAt(1).performClick();
		idle(200);
		screenshot(main, new File("target/recordings-tab.png"));
		assertTrue(new File("target/recordings-tab.png").length() > 0);
	}
}
