/*
 * Checks what a user meets at start: the main activity's two tabs and its fresh Dictate state, the
 * splash screen's security code gate, and the Settings menu leading to About. Activities are
 * started through AppHost, and the ones that a click asks for are followed with
 * getNextStartedActivity or AppHost.startNext.
 */
package com.m2.smartdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.m2.smartdm.settings.SettingsActivity;
import com.m2.smartdm.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsOnANewDictationWithBothTabs() {
		SmartDMActivity main = AppHost.launch();
		assertEquals(2, main.mTabHost.getTabWidget().getTabCount());
		assertEquals("Dictate", main.mTabHost.getCurrentTabTag());
		assertTrue(main.findViewById(R.id.record).isEnabled());
		assertFalse(main.findViewById(R.id.play).isEnabled());
		assertEquals("0:00:00", ((TextView) main.findViewById(R.id.timer_left)).getText().toString());
		assertEquals("0:00:00", ((TextView) main.findViewById(R.id.timer_right)).getText().toString());
	}

	@Test
	public void securityCodeUnlocksOnlyWithTheRightCode() {
		// A stored passcode makes the splash screen show the code panel instead of moving straight
		// on.
		RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE).edit()
				.putString("passcode", "4711").commit();
		ActivityController<SplashActivity> splash = AppHost.launchSplash();
		View panel = splash.get().findViewById(R.id.passcodeRLayout);
		// The panel is still hidden at 3000 ms and shown by 4000 ms, so it appears in between.
		AppHost.idle(3000);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		AppHost.idle(1000);
		assertEquals(View.VISIBLE, panel.getVisibility());

		View unlock = splash.get().findViewById(R.id.btnPasscode);
		EditText code = (EditText) splash.get().findViewById(R.id.eTPassCode);
		// An empty code and a wrong code each raise their own alert, and neither starts another
		// activity.
		unlock.performClick();
		assertEquals(splash.get().getString(R.string.alert_plsEnterSecurityCode), Seed.latestAlertMessage());
		code.setText("1234");
		unlock.performClick();
		assertEquals(splash.get().getString(R.string.alert_plsEnterValidSecurityCode), Seed.latestAlertMessage());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());

		// The stored code starts the main activity and finishes the splash screen.
		code.setText("4711");
		unlock.performClick();
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(SmartDMActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void settingsMenuListsFiveRowsAndTheFifthOpensAbout() {
		SmartDMActivity main = AppHost.launch();
		shadowOf(main).clickMenuItem(R.id.Settings);
		ActivityController<SettingsActivity> settings = AppHost.startNext(main);
		ListView list = (ListView) settings.get().findViewById(R.id.sett_list);
		AppHost.idle(100);
		assertEquals(5, list.getAdapter().getCount());
		// Position 4 is the fifth row; performItemClick returns true only when a click listener
		// handled it.
		assertTrue(shadowOf(list).performItemClick(4));
		ActivityController<AboutActivity> about = AppHost.startNext(settings.get());
		AppHost.idle(100);
		// About puts its text in the first child of the content view.
		assertTrue(((TextView) ((android.view.ViewGroup) about.get().findViewById(android.R.id.content)).getChildAt(0))
				.getText().toString().startsWith("SmartDM\nVersion 1.0"));
	}
}
