/*
 * Shows one stored dictation's patient and job properties in an editable form and writes the
 * edited values back to the database when the user presses back. onCreate loads the record named
 * by the "dict_date" intent extra into a DictationCard, and setValuesToFields copies it into the
 * views. Touch listeners on the date and worktype fields open a date picker or a worktype dialog.
 * Their results come back through onDateSet and the dialog's click handler. A layout listener and
 * the STAT toggle keep the turnaround (TAT) field filled with a default whenever it would
 * otherwise be empty or zero. The static flags RecordingsFragment.date_picker and
 * SmartDMActivity.date_set_key are shared with other screens and decide when a picker may open and
 * whether its result is applied.
 */
package com.m2.smartdm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.m2.smartdm.recordings.RecordingsFragment;
import com.m2.smartdm.utils.ActionBar;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DatePickerFragment;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.SmartDMApplication;
import com.m2.smartdm.utils.TemplateCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DictationPropertyActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener{

	/**
	 * Null when no row matches the intent extra; in that case fields are never filled and nothing
	 * is saved on back.
	 */
	private DictationCard mDictationCard;
	private DatabaseHandler mDbHandler;
	private EditText mEditPatientName;
	private EditText mEditDOB;
	private EditText mEditMRN;
	private EditText mEditWorktype;
	private EditText mEditTAT;
	private EditText mEditPatientId;
	private EditText mEditVisitNo;
	private EditText mEditLocation;
	private EditText mEditDOS;
	private Spinner mSpinGender;
	private static final int WORKTYPE_DIALOG_ID = 1111;
	private LinearLayout mLayoutRoot;
	private Button mBtnGender;
	/**
	 * Set from the chosen template row in the worktype dialog.
	 */
	private int mTemplateId;
	private TemplateCard mTemplateCard;
	private ToggleButton mToggleStat;
	private SmartDMApplication mApplication;
	/**
	 * Turnaround of the last chosen worktype, in whole hours after dividing the stored value by
	 * 60.
	 */
	private int mTurnaround = 0;
	/**
	 * Holds the keyboard state seen on the previous layout pass, so the TAT refill runs only when
	 * the keyboard goes from open to closed.
	 */
	private boolean isKeyboardShown = false;
	private DatePickerFragment mDatePicker;
	/**
	 * Tells onDateSet which field the open picker belongs to: 1 for date of birth, 2 for date of
	 * service.
	 */
	private int mDateDialogSelection;
	/**
	 * One clear icon is shared by three fields, and its intrinsic width also sets the size of
	 * their tap-to-clear zones.
	 */
	private Drawable mDrawClear;


	@SuppressWarnings("null")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(this);
		setContentView(R.layout.activity_dictationproperties);
		mApplication = (SmartDMApplication) getApplication();
		mDbHandler = mApplication.getDBHandler();

		// If the cursor is empty, mDictationCard stays null and the screen opens with blank
		// fields.
		Cursor cursor = mDbHandler.getDictation(mApplication.getSqliteDb(), (getIntent().getStringExtra("dict_date")));

		if(cursor.moveToFirst()){
			mDictationCard = mDbHandler.getDictationCard(cursor);
		}
		cursor.close();

		mLayoutRoot = (LinearLayout) findViewById(R.id.LinearLayoutDictaionPropert);

		mEditPatientName = (EditText) findViewById(R.id.etPatientName);
		mEditDOB = (EditText) findViewById(R.id.etDOB);
		mEditMRN = (EditText) findViewById(R.id.etMRN);
		mEditWorktype = (EditText) findViewById(R.id.etWorkType);
		mEditTAT = (EditText) findViewById(R.id.etTAT);
		mEditPatientId = (EditText) findViewById(R.id.etPatientID);
		mEditVisitNo = (EditText) findViewById(R.id.etVisitNo);
		mEditLocation = (EditText) findViewById(R.id.etLocation);
		mEditDOS = (EditText) findViewById(R.id.etDOS);
		mToggleStat = (ToggleButton) findViewById(R.id.toggleBtnSTAT);

		mSpinGender = (Spinner) findViewById(R.id.spin_gender);
		ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(
				this, R.array.gender_values,
				android.R.layout.simple_spinner_item
				);
		genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinGender.setAdapter(genderAdapter);

		// Removing the key listeners stops typing in these fields, so their values come only from
		// the picker, the dialog or the clear icon.
		mEditWorktype.setKeyListener(null);
		mEditDOB.setKeyListener(null);
		mEditDOS.setKeyListener(null);

		SharedPreferences preferences= getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE);
		String userId= preferences.getString("USER_DOCTORID", "");

		// Worktype can be picked only when a doctor id is stored in preferences.
		if(!userId.equals("")){
			mEditWorktype.setEnabled(true);
		}
		else{
			mEditWorktype.setEnabled(false);
		}
		mDrawClear = getResources().getDrawable(R.drawable.btn_close_icon_off);
		mDrawClear.setBounds(0, 0, mDrawClear.getIntrinsicWidth(), mDrawClear.getIntrinsicHeight());
		
		mEditDOB.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawClear, null);
		mEditDOS.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawClear, null);
		mEditWorktype.setCompoundDrawablesWithIntrinsicBounds(null, null, mDrawClear, null);

		// The listener is registered before setValuesToFields runs. A stored STAT of 1 therefore
		// fires it and replaces the loaded TAT with "2". A stored 0 on an unchecked toggle causes
		// no change and does not fire it.
		mToggleStat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if(isChecked == true){

					mEditTAT.setText("2");
					mEditTAT.setEnabled(false);
				}
				else{
					// When STAT is turned off, TAT falls back to the worktype's turnaround from
					// the database, or to "24" when no worktype is set.
					if(mEditWorktype.getText().toString().equals("")){
						mEditTAT.setText("24");
					}
					else{
						String turnaround = mDbHandler.getTurnaround(mApplication.getSqliteDb(), mEditWorktype.getText().toString().trim());
						mEditTAT.setText(turnaround);
					}
					mEditTAT.setEnabled(true);
				}

			}
		});

		if(mDictationCard != null){
			setValuesToFields(mDictationCard);
		}

		mEditDOB.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final float X = event.getX();
				if(event.getAction() == MotionEvent.ACTION_UP){

					// a touch on the clear icon empties the field
					if (X > mEditDOB.getWidth()   - (mDrawClear.getIntrinsicWidth()+5)){
						mEditDOB.setText("");
						// Passing the event on as a cancel keeps the field from handling the lift
						// as an ordinary tap.
						event.setAction(MotionEvent.ACTION_CANCEL);
					}else{
						// While this flag is false, touches open no new picker; onDateSet sets it
						// back to true.
						if(RecordingsFragment.date_picker){
							RecordingsFragment.date_picker = false;
							mDatePicker = new DatePickerFragment();
							mDatePicker.show(getSupportFragmentManager(), "date");
							mDatePicker.setCancelable(false);
							mDateDialogSelection = 1;
							SmartDMActivity.date_set_key = true;
						}
					}
				}
				return false;
			}
		});


		mEditDOS.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final float X = event.getX();
				if(event.getAction() == MotionEvent.ACTION_UP){
					// The clear zone here is 1 px wider than the icon, while the DOB and worktype
					// fields use 5 px.
					if (X > mEditDOS.getWidth()   - (mDrawClear.getIntrinsicWidth()+1)){
						mEditDOS.setText("");
						event.setAction(MotionEvent.ACTION_CANCEL);
					}else{
						if(RecordingsFragment.date_picker){
							RecordingsFragment.date_picker = false;
							mDatePicker = new DatePickerFragment();
							mDatePicker.show(getSupportFragmentManager(), "date");
							mDatePicker.setCancelable(false);
							mDateDialogSelection = 2;
							SmartDMActivity.date_set_key = true;
						}
					}
				}
				return false;
			}
		});

		mEditWorktype.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final float X = event.getX();

				if(event.getAction() == MotionEvent.ACTION_UP){
					if (X > mEditWorktype.getWidth()   - (mDrawClear.getIntrinsicWidth()+5)){
						mEditWorktype.setText("");
						// Clearing the worktype resets TAT to the STAT value "2" or the default
						// "24".
						if(mToggleStat.isChecked() == true){
							mEditTAT.setText("2");
						}else{
							mEditTAT.setText("24");
						}
						event.setAction(MotionEvent.ACTION_CANCEL);
					}else{
						// Activity-managed dialogs are built once per id through onCreateDialog
						// and reused on later calls.
						showDialog(WORKTYPE_DIALOG_ID);
						mEditTAT.requestFocus();
					}
				}
				return false;
			}
		});

		mLayoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				mLayoutRoot.getWindowVisibleDisplayFrame(r);
				int screenHeight = mLayoutRoot.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - (r.bottom - r.top);

				// a difference of more than 100 pixels is taken as an open keypad.
				if (keypadHeight > 100) {
					// keyboard is opened
					isKeyboardShown = true;
				} else {
					// keyboard is closed
					if(isKeyboardShown){

						if(mEditTAT.hasFocus()){
							// An empty, "0" or "00" TAT is refilled as the keyboard closes, using
							// the same fallback as the STAT toggle.
							if(mEditTAT.getText().toString().equals("") || mEditTAT.getText().toString().equals("0") || mEditTAT.getText().toString().equals("00")){
								if(mEditWorktype.getText().toString().equals("")){
									mEditTAT.setText("24");
								}
								else{
									String turnaround = mDbHandler.getTurnaround(mApplication.getSqliteDb(), mEditWorktype.getText().toString().trim());
									mEditTAT.setText(turnaround);
								}
							}
						}
					}

					isKeyboardShown = false;
				}
			}
		});

		// The flag is consumed in clearData. When a card exists, the next call fills the fields
		// from it again.
		if(SmartDMApplication.isFromSendingOptions){
			clearData();
		}
		if(mDictationCard != null){
			setValuesToFields(mDictationCard);
		}

	}

	private void clearData() {
		// Resetting the static flag makes the clearing happen once per arrival from the sending
		// options.
		SmartDMApplication.isFromSendingOptions = false;

		mEditPatientName.setText("");
		mEditDOB.setText("");
		mEditMRN.setText("");
		mEditPatientId.setText("");		
		mEditVisitNo.setText("");
		mEditLocation.setText("");
		mEditDOS.setText("");
		// Position 0 is the "no gender" entry, matching how setValuesToFields and addValuesToDb
		// map the spinner.
		mSpinGender.setSelection(0);

	}

	@SuppressWarnings("null")
	@Override
	protected Dialog onCreateDialog(int id){
		Cursor cursor;

		switch (id) {
		case WORKTYPE_DIALOG_ID:

			cursor = mDbHandler.getTemplates(mApplication.getSqliteDb());
			// The cursor backs the dialog's list and its click handler, so it stays open on this
			// path. It is closed only when there are no templates, and then no dialog is returned.
			if(cursor.moveToFirst()){
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Select Worktype");
				alert.setCursor(cursor, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						cursor.moveToPosition(which);
						mTemplateId = cursor.getInt(cursor.getColumnIndex("template_id"));
						mEditWorktype.setText(cursor.getString(cursor.getColumnIndex("template_name")));
						// turnaround is stored in minutes, shown in hours
						mTurnaround = Integer.parseInt(cursor.getString(cursor.getColumnIndex("turnaround")))/60;
						// While STAT is on, TAT keeps its "2" and only the worktype text changes.
						if(mToggleStat.isChecked() != true){
							mEditTAT.setText(Integer.toString(mTurnaround));
						}
						mEditTAT.requestFocus();
					}
				}, "template_name");

				AlertDialog alertDialog = alert.create();
				return alertDialog;
			}
			cursor.close();
			break;
		default:
			break;
		}		
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void showKeyboard(View view) {
		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		Calendar cal = Calendar.getInstance();
		String date = null;

		int setYear = cal.get(Calendar.YEAR);  
		int setMonth = cal.get(Calendar.MONTH);
		int setDay = cal.get(Calendar.DAY_OF_MONTH);

		// The three checks compare year, then month within the same year, then day within the same
		// month. Any later date is replaced by today's date in MM/dd/yyyy form.
		if(year > setYear ){
			date = String.format("%02d", setMonth+1) +"/" + String.format("%02d", setDay) +"/" + setYear;
			Toast.makeText(this,"Future date cannot be selected.",Toast.LENGTH_LONG).show();
		}
		else if(monthOfYear > setMonth && year == setYear){
			date = String.format("%02d", setMonth+1) +"/" + String.format("%02d", setDay) +"/" + setYear;
			Toast.makeText(this,"Future date cannot be selected.",Toast.LENGTH_LONG).show();
		}
		else if(dayOfMonth > setDay && year == setYear && monthOfYear == setMonth){
			date = String.format("%02d", setMonth+1) +"/" + String.format("%02d", setDay) +"/" + setYear;
			Toast.makeText(this,"Future date cannot be selected.",Toast.LENGTH_LONG).show();
		}
		else if(year<1900){
			Toast.makeText(this,"Date below 1900 cannot be selected.",Toast.LENGTH_LONG).show();
			date = String.format("%02d", monthOfYear+1)+ "/"+ String.format("%02d", dayOfMonth)+ "/" + year;
		}
		else{
			// The month is zero-based, so monthOfYear 0 with dayOfMonth 5 gives "01/05/" followed
			// by the year.
			date = String.format("%02d", monthOfYear+1)+ "/"+ String.format("%02d", dayOfMonth)+ "/" + year;
		}
		switch (mDateDialogSelection) {

		case 1:
			// The date is written only while date_set_key is set. The picker flag is reset in
			// either case, so the field can open a picker again.
			if(SmartDMActivity.date_set_key)
			mEditDOB.setText(date);
			RecordingsFragment.date_picker = true;
			// After the date of birth is set, focus moves on to the MRN field.
			mEditMRN.requestFocus();
			break;

		case 2:
			if(SmartDMActivity.date_set_key)
			mEditDOS.setText(date);
			RecordingsFragment.date_picker = true;
			break;

		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// The views still hold their text after the base call finishes the activity, so they can
		// be saved afterwards.
		super.onBackPressed();
		if(mDictationCard != null){
			addValuesToDb(mDictationCard);
		}
		// Marks the application state so that other screens can tell the user has come back from
		// this one.
		mApplication.setFromProperty(true);
	}

	public void genderButtonActions(){
		if(mBtnGender.getTag().equals("M")){
			mBtnGender.setTag("F");
			mBtnGender.setText("F");
		}
		else{
			mBtnGender.setTag("M");
			mBtnGender.setText("M");
		}

	}

	/**
	 * Turns a year-month-day string with hyphens into month/day/year with slashes. Stored DOS
	 * values go through it; DOB is shown as stored.
	 */
	public String changeDateFormat(String oldDate){
		try {
			SimpleDateFormat curSDF = new SimpleDateFormat("yyyy-MM-dd");
			Date date = curSDF.parse(oldDate);

			SimpleDateFormat destSDF = new SimpleDateFormat("MM/dd/yyyy");

			if(date != null){
				oldDate = destSDF.format(date);
			}
			else{
				oldDate = "";
			}

		} catch (ParseException e) {
			// unparsable dates are returned unchanged
		}
		return oldDate;
	}

	public void setValuesToFields(DictationCard dictationCard){
		mEditPatientName.setText(dictationCard.getPatientName());
		mEditDOB.setText(dictationCard.getDob());
		mEditMRN.setText(dictationCard.getMrn());
		mEditWorktype.setText(mDbHandler.getTemplateById(mApplication.getSqliteDb(), dictationCard.getTemplate()));
		mEditTAT.setText(dictationCard.getTat());
		mEditPatientId.setText(dictationCard.getAccountNo());
		String visitNo = dictationCard.getVisitNo();
		mEditVisitNo.setText(visitNo);
		mEditLocation.setText(dictationCard.getLocation());
		mEditDOS.setText(changeDateFormat(dictationCard.getDos()));
		// A STAT of 1 checks the toggle and any other value unchecks it. Either change runs the
		// toggle listener, which may rewrite TAT.
		if(dictationCard.getStat() == 1){
			mToggleStat.setChecked(true);
		}
		else{
			mToggleStat.setChecked(false);
		}

		String gender = dictationCard.getGender();

		// Spinner positions follow the gender array: 1 for "M", 2 for "F", and 0 for anything
		// else.
		if(gender.equalsIgnoreCase("M")){
			mSpinGender.setSelection(1);
		}
		else if(gender.equalsIgnoreCase("F")){
			mSpinGender.setSelection(2);
		}
		else{
			mSpinGender.setSelection(0);
		}

	}

	public void addValuesToDb(DictationCard dictationCard){
		dictationCard.setPatientName(mEditPatientName.getText().toString());

		dictationCard.setDob(mEditDOB.getText().toString());
		dictationCard.setMrn(mEditMRN.getText().toString());
		// The worktype is stored by template id, looked up from the trimmed name shown in the
		// field.
		dictationCard.setTemplate(mDbHandler.getTemplateId(mApplication.getSqliteDb(), mEditWorktype.getText().toString().trim()));
		String turnAround = mEditTAT.getText().toString();
		// An empty or zero TAT is never saved. The worktype's turnaround is used instead, or "24"
		// when no worktype is set.
		if(turnAround.equals("") || turnAround.equals("0") || turnAround.equals("00")){
			if(mEditWorktype.getText().toString().equals("")){
				turnAround = "24";
			}
			else{
				turnAround = mDbHandler.getTurnaround(mApplication.getSqliteDb(), mEditWorktype.getText().toString().trim());
			}
		}
		dictationCard.setTat(turnAround);
		dictationCard.setAccountNo(mEditPatientId.getText().toString());
		dictationCard.setVisitNo(mEditVisitNo.getText().toString());
		dictationCard.setLocation(mEditLocation.getText().toString());
		dictationCard.setDos(mEditDOS.getText().toString());
		String gender = mSpinGender.getSelectedItem().toString();
		// Spinner text maps to stored codes: "none" to empty, "male" to "M", "female" to "F". Any
		// other text leaves the card's gender as it was.
		if(gender.equalsIgnoreCase("none")){
			dictationCard.setGender("");
		}
		else if(gender.equalsIgnoreCase("male")){
			dictationCard.setGender("M");
		}
		else if(gender.equalsIgnoreCase("female")){
			dictationCard.setGender("F");
		}
		if(mToggleStat.isChecked() == true){
			dictationCard.setStat(1);
		}
		else{
			dictationCard.setStat(0);
		}
		
		// Changes reach the database only through this call. It runs only from onBackPressed.
		mDbHandler.updateProperties(mApplication.getSqliteDb(), dictationCard);

	}

}
