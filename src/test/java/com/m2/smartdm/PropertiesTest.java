/*
 * Drives the dictation properties screen from the Dictate tab and checks what it saves to the
 * dictation row and shows again, then checks the draft entry of the Send dialog. Helpers tap
 * views, pick dates in the latest picker, seed templates straight into the database and read text
 * off a screen. Each test records through Dictation first, so there is an active row whose date
 * the properties screen receives as its dict_date extra.
 */
package com.m2.smartdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.TemplateCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {

	/** A tap that lifts off at the left edge of a view. */
	public static void tap(View view) {
		// Sends a lone ACTION_UP at x 5, y 5 with no ACTION_DOWN before it; the date and work type
		// fields open their dialogs on it, as the tests show. The idle lets the dialog appear.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		AppHost.idle(10);
	}

	/** Picks a date in the date picker on top and confirms it. */
	public static void pickDate(int year, int month, int day) {
		AppHost.idle(10);
		// The cast holds only if the last tap opened a date picker.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
	}

	static void template(int id, String name, String minutes) {
		TemplateCard card = new TemplateCard();
		card.setTemplateId(id);
		card.setTemplateName(name);
		// Turnaround is stored in minutes as text; 360 minutes shows as 6 in the TAT field below.
		card.setTurnaround(minutes);
		Seed.app().getDBHandler().insertTemplates(Seed.app().getSqliteDb(), card);
	}

	static String text(ActivityController<?> screen, int id) {
		return ((TextView) screen.get().findViewById(id)).getText().toString();
	}

	@Test
	public void propertiesAreSavedToTheRowAndShownAgain() {
		SmartDMActivity main = Dictation.start();
		Dictation.capture(R.id.record, 2000);
		template(11, "Consult", "360");
		template(12, "Discharge", "120");
		// The doctor id is in place in the settings preferences before the properties screen
		// opens.
		Seed.app().getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE).edit().putString("USER_DOCTORID", "D17").commit();
		String date = Dictation.row().getDictationDate();

		main.findViewById(R.id.imgbtnProperty).performClick();
		// The click only asks for the activity; openFromMain starts it, and its intent must carry
		// the active row's date.
		ActivityController<DictationPropertyActivity> props = AppHost.openFromMain();
		assertEquals(date, props.getIntent().getStringExtra("dict_date"));
		((EditText) props.get().findViewById(R.id.etPatientName)).setText("Doe");
		((EditText) props.get().findViewById(R.id.etMRN)).setText("M1");
		((EditText) props.get().findViewById(R.id.etPatientID)).setText("A7");
		((EditText) props.get().findViewById(R.id.etVisitNo)).setText("V3");
		((EditText) props.get().findViewById(R.id.etLocation)).setText("Ward 2");
		tap(props.get().findViewById(R.id.etDOB));
		// Months in updateDate start at 0, so month index 4 shows as 05 in the MM/dd/yyyy field.
		pickDate(1970, 4, 4);
		assertEquals("05/04/1970", text(props, R.id.etDOB));
		tap(props.get().findViewById(R.id.etDOS));
		Calendar today = Calendar.getInstance();
		// A date a year ahead is refused: the field keeps today's date and a toast explains why.
		pickDate(today.get(Calendar.YEAR) + 1, 0, 1);
		String todayText = new SimpleDateFormat("MM/dd/yyyy").format(today.getTime());
		assertEquals(todayText, text(props, R.id.etDOS));
		assertEquals("Future date cannot be selected.", ShadowToast.getTextOfLatestToast());

		tap(props.get().findViewById(R.id.etWorkType));
		// Item 0 is the first seeded template; picking it fills its name and 360 / 60 = 6 hours
		// into TAT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Consult", text(props, R.id.etWorkType));
		assertEquals("6", text(props, R.id.etTAT));
		// Switching STAT on shows 2 and locks TAT, and switching it off brings back the work
		// type's 6; the third click leaves STAT on for the save.
		props.get().findViewById(R.id.toggleBtnSTAT).performClick();
		assertEquals("2", text(props, R.id.etTAT));
		assertFalse(props.get().findViewById(R.id.etTAT).isEnabled());
		props.get().findViewById(R.id.toggleBtnSTAT).performClick();
		assertEquals("6", text(props, R.id.etTAT));
		props.get().findViewById(R.id.toggleBtnSTAT).performClick();
		((Spinner) props.get().findViewById(R.id.spin_gender)).setSelection(2);
		// Leaving the screen saves the properties, which are then read back by the dictation date.
		AppHost.backToMain(props);

		DictationCard row = Dictation.row(date);
		assertEquals("Doe", row.getPatientName());
		assertEquals("05/04/1970", row.getDob());
		assertEquals("M1", row.getMrn());
		assertEquals("A7", row.getAccountNo());
		assertEquals("V3", row.getVisitNo());
		assertEquals("Ward 2", row.getLocation());
		assertEquals(todayText, row.getDos());
		// The row keeps the template id, not its name, along with the STAT TAT of "2" and stat 1.
		assertEquals(11, row.getTemplate());
		assertEquals("2", row.getTat());
		assertEquals(1, row.getStat());
		assertEquals("F", row.getGender());

		// The date of service is written in yyyy-MM-dd form behind the screen's back, so reopening
		// shows that it is converted to MM/dd/yyyy for display.
		Seed.app().getDBHandler().updateProperties(Seed.app().getSqliteDb(), withDos(row, "2026-03-15"));
		main.findViewById(R.id.imgbtnProperty).performClick();
		props = AppHost.openFromMain();
		assertEquals("Doe", text(props, R.id.etPatientName));
		assertEquals("Consult", text(props, R.id.etWorkType));
		assertEquals("03/15/2026", text(props, R.id.etDOS));
		assertEquals("Female", ((Spinner) props.get().findViewById(R.id.spin_gender)).getSelectedItem());
		assertTrue(((android.widget.ToggleButton) props.get().findViewById(R.id.toggleBtnSTAT)).isChecked());
	}

	/**
	 * Changes the given card in place and returns that same card, for use inline.
	 */
	static DictationCard withDos(DictationCard card, String dos) {
		card.setDos(dos);
		return card;
	}

	@Test
	public void saveToDraftListsTheDictationInDraft() {
		SmartDMActivity main = Dictation.start();
		Dictation.capture(R.id.record, 2000);
		String date = Dictation.row().getDictationDate();
		// Entry 0 of the Send dialog is Save to Draft.
		Dictation.send(0);

		DictationCard row = Dictation.row(date);
		assertEquals(DictationStatus.DRAFT.getValue(), row.getStatus());
		// The draft is no longer the active row; the app moves to the Recordings tab's Draft list
		// and marks the Dictate tab as new.
		assertEquals(0, row.isActive());
		assertEquals("Recordings", main.mTabHost.getCurrentTabTag());
		ListView list = (ListView) main.findViewById(R.id.list_recordings);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Draft", ((TextView) main.findViewById(R.id.tv_recordings_title)).getText().toString());
		assertTrue(DictateFragment.isNew);
		// After returning, the Dictate tab shows an empty new dictation: a zero timer, Record
		// enabled and Play disabled.
		main.mTabHost.setCurrentTab(0);
		AppHost.idle(100);
		assertEquals("0:00:00", ((TextView) main.findViewById(R.id.timer_right)).getText().toString());
		assertTrue(main.findViewById(R.id.record).isEnabled());
		assertFalse(main.findViewById(R.id.play).isEnabled());
	}
}
