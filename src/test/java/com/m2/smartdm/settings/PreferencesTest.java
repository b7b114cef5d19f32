/*
 * Robolectric tests for the preferences list and its four rows: Default Window, Keep History,
 * Security Code and Demography. Values are edited through dialogs that store them in the account
 * settings. A new Keep History value cleans up old sent dictations at once. A security code makes
 * the splash screen ask for it on the next start, and an empty code removes that request. Clicking
 * Demography finishes the preferences screen and opens a new one; Back from it starts a fresh
 * preferences screen.
 */
package com.m2.smartdm.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.m2.smartdm.Account;
import com.m2.smartdm.Dictation;
import com.m2.smartdm.R;
import com.m2.smartdm.Seed;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.SplashActivity;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Row 3 of the settings list leads to the preferences screen.
	 */
	static ActivityController<PreferenceActivity> openPreferences(SmartDMActivity main) {
		shadowOf(main).clickMenuItem(R.id.Settings);
		ActivityController<SettingsActivity> settings = AppHost.openFromMain();
		shadowOf((ListView) settings.get().findViewById(R.id.sett_list)).performItemClick(3);
		return AppHost.startNext(settings.get());
	}

	/**
	 * Clicks a row, types the value into the dialog's text field and confirms with the positive
	 * button. This works only for rows whose dialog view is an EditText.
	 */
	static void enter(ActivityController<PreferenceActivity> screen, int row, String value) {
		ListView list = (ListView) screen.get().findViewById(R.id.Preference_list);
		shadowOf(list).performItemClick(row);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(value);
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void preferencesSetTheLaunchTabHistoryAndSecurityCode() throws Exception {
		// Uses the same pattern as the stored dates, so the second seeded dictation counts as sent
		// just now.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// This seeded dictation was sent long before now, so it falls outside a five-day history.
		Seed.dictation("2026-12-01 09:00:00", DictationStatus.SENT_TO_SERVER.getValue(), "Old", "old.amr", "2026-12-01 10:00:00");
		Seed.dictation("2026-12-02 09:00:00", DictationStatus.SENT_TO_FTP.getValue(), "New", "new.amr", now);
		SmartDMActivity main = Dictation.start();
		ActivityController<PreferenceActivity> screen = openPreferences(main);
		ListView list = (ListView) screen.get().findViewById(R.id.Preference_list);
		// Lays out the list's children, so getChildAt can reach each row's title view.
		shadowOf(list).populateItems();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Default Window", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Keep History(days)", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertEquals("Security Code", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

		shadowOf(list).performItemClick(0);
		// Choice 1 is stored as the launch tab index. The splash test below shows that it opens
		// the Recordings tab.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, Account.settings().getInt(SmartDMApplication.SELECTED_ITEM_ONLAUNCH, 0));

		// history is cleaned at once: the sent dictation older than 5 days goes with its files
		enter(screen, 1, "5");
		assertEquals("5", Account.settings().getString(SmartDMApplication.ENTERED_HISTORYDAYS, ""));
		// Only the old file is deleted; the dictation sent today keeps its audio.
		assertFalse(new File(SmartDMApplication.DICTATIONS_PATH + "old.amr").exists());
		assertTrue(new File(SmartDMApplication.DICTATIONS_PATH + "new.amr").exists());

		enter(screen, 2, "2468");
		assertEquals("2468", Account.settings().getString(SmartDMApplication.ENTERED_PASSCODE, ""));
		screen.get().onBackPressed();
		assertEquals(SettingsActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());

		// the next start asks for the code, then opens on the Recordings tab
		ActivityController<SplashActivity> splash = AppHost.launchSplash();
		// Advances the scheduler 4000 ms so the splash screen's timed work has run before the
		// passcode layout is checked.
		AppHost.idle(4000);
		assertEquals(View.VISIBLE, splash.get().findViewById(R.id.passcodeRLayout).getVisibility());
		((EditText) splash.get().findViewById(R.id.eTPassCode)).setText("2468");
		splash.get().findViewById(R.id.btnPasscode).performClick();
		// Stores the new main activity in AppHost.main, where the rest of the test and the helpers
		// find it.
		AppHost.main = AppHost.startNext(splash.get());
		AppHost.idle(100);
		assertEquals("Recordings", AppHost.main.get().mTabHost.getCurrentTabTag());

		// an empty code removes the lock
		AppHost.main.get().mTabHost.setCurrentTab(0);
		// Lets the tab switch run before the Settings menu is used again.
		AppHost.idle(100);
		screen = openPreferences(AppHost.main.get());
		enter(screen, 2, "");
		splash = AppHost.launchSplash();
		// With the code removed, the splash screen starts SmartDMActivity directly, without
		// showing the passcode layout.
		AppHost.idle(2000);
		assertEquals(SmartDMActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void demographyOpensAndBackOpensPreferences() {
		ActivityController<PreferenceActivity> preferences = openPreferences(Dictation.start());
		ListView list = (ListView) preferences.get().findViewById(R.id.Preference_list);
		shadowOf(list).populateItems();
		assertEquals("Demography", ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());
		shadowOf(list).performItemClick(3);
		// The click finishes the preferences screen as it starts Demography.
		assertTrue(preferences.get().isFinishing());
		ActivityController<DemographyActivity> demography = AppHost.startNext(preferences.get());
		demography.get().onBackPressed();
		// Back from Demography starts a new preferences screen with the same four rows.
		ActivityController<PreferenceActivity> back = AppHost.startNext(demography.get());
		assertEquals(4, ((ListView) back.get().findViewById(R.id.Preference_list)).getAdapter().getCount());
	}
}
