package com.m2.smartdm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.m2.smartdm.settings.SettingsActivity;
import com.m2.smartdm.settings.VoiceSysActivity;
import com.m2.smartdm.stubs.AppHost;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The doctor's account on the server, set up through Settings > Server as the doctor would.
 */
public class Account {

	public static SharedPreferences settings() {
		return Seed.app().getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE);
	}

	/** Opens Settings > Server from the main screen. */
	public static ActivityController<VoiceSysActivity> openServerSettings(SmartDMActivity main) {
		shadowOf(main).clickMenuItem(R.id.Settings);
		ActivityController<SettingsActivity> settings = AppHost.openFromMain();
		shadowOf((ListView) settings.get().findViewById(R.id.sett_list)).performItemClick(0);
		return AppHost.startNext(settings.get());
	}

	/** Types the details, taps Validate and waits for the server's answer; returns its alert text. */
	public static String validate(ActivityController<VoiceSysActivity> screen, String user, String password, String url) {
		((EditText) screen.get().findViewById(R.id.etUserName)).setText(user);
		((EditText) screen.get().findViewById(R.id.etServerPassword)).setText(password);
		((EditText) screen.get().findViewById(R.id.etURL)).setText(url);
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.get().findViewById(R.id.btnValidate).performClick();
		AppHost.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return Seed.latestAlertMessage();
	}

	/** The doctor validates the account and goes back to dictating. */
	public static void signIn(SmartDMActivity main, String url) {
		signIn(main, url, "drgrey", "secret");
	}

	public static void signIn(SmartDMActivity main, String url, String user, String password) {
		main.mTabHost.setCurrentTab(0);
		AppHost.idle(10);
		ActivityController<VoiceSysActivity> screen = openServerSettings(main);
		validate(screen, user, password, url);
		screen.pause().stop().destroy();
		AppHost.main.restart().resume();
		AppHost.idle(100);
	}
}
