/*
 * Shows the locally stored appointments in a list, lets the user filter them by patient name or by
 * date of service, and downloads a physician's schedule for a chosen date from a web service into
 * the local database. onCreate builds the list from a database cursor and wires up the search box,
 * the DOS/NAME toggle button and row clicks. It also requests today's schedule the first time the
 * screen opens on a new device date. Dates picked in the date dialog reach onDateSet, where
 * mDateDialogSelection decides whether the date fills the search box or starts a download.
 * Downloads pass through invokeAppoointmentsService, invokePhysicianScheduleAsync and the
 * background task, which runs fetchPhysicianDetails off the UI thread and then refreshes the list.
 * Results travel through the fields response, mAuthenticationStatus and mIsAppointmentsAvailable,
 * while the static flags RecordingsFragment.date_picker and SmartDMActivity.date_set_key are
 * shared with other screens.
 */
package com.m2.smartdm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;

import com.m2.smartdm.dictate.CommonInterruptDialog;
import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.dictate.ScheduleAdapter;
import com.m2.smartdm.recordings.RecordingsFragment;
import com.m2.smartdm.utils.ActionBar;
import com.m2.smartdm.utils.AppointmentsCard;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DatePickerFragment;
import com.m2.smartdm.utils.SmartDMApplication;
import com.m2.smartdm.webservices.CheckLogInAuthentication;
import com.m2.smartdm.webservices.WebServiceCall;

import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Implements the date-set callback so that picked dates come back to onDateSet, which routes each
 * one by mDateDialogSelection.
 */
public class AppointmentsActivity extends ActionBarActivity implements
		DatePickerDialog.OnDateSetListener {

	/**
	 * Cursor behind the list; the filter provider replaces it on every filter query.
	 */
	private Cursor mCursor;
	private ListView mListViewAppointments;
	private DatabaseHandler mDbHandler;
	private SmartDMApplication mApplication;
	/**
	 * Toggle button whose tag, "date" or "name", selects the filter mode; the touch listener, the
	 * filter provider and the click listener all compare against these exact tag strings.
	 */
	private Button DOS;
	private EditText mEditSearch;
	private ScheduleAdapter mAdapter;
	/**
	 * Written by fetchPhysicianDetails on the background thread and read afterwards in
	 * onPostExecute.
	 */
	private boolean mIsAppointmentsAvailable;
	/**
	 * Preference key holding the device date of the last automatic download started from onCreate.
	 */
	private static final String APPT_DOWNLOADED_DATE = "downloaded_date";
	/**
	 * Raw service reply, or "Connection exception" after a failure; onPostExecute branches on this
	 * value.
	 */
	private String response;

	/**
	 * Status parsed from the reply: "2" is reported as an invalid token and "0" as no patients;
	 * any other value leads to parsing the schedule list.
	 */
	private String mAuthenticationStatus;

	private String mLogInInfo;

	/**
	 * Clear icon drawn at the right edge of the search box; its intrinsic width defines the touch
	 * zone that clears the text.
	 */
	private Drawable mDrawClear;
	/**
	 * 1 means the picked date filters the list, 2 means it triggers a download.
	 */
	private int mDateDialogSelection;

	DatePickerFragment datePicker;
	/**
	 * Lets one refresh dialog start at most one download; it is reset each time the refresh dialog
	 * opens.
	 */
	private boolean isDateSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(this);
		setContentView(R.layout.activity_appointments);
		DOS = (Button) findViewById(R.id.btn_app_DOS_NAME);
		DOS.setTag("date");
		mEditSearch = (EditText) findViewById(R.id.filterText);
		mEditSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mApplication = (SmartDMApplication) getApplication();
		mDbHandler = mApplication.getDBHandler();
		mListViewAppointments = (ListView) findViewById(R.id.appointmentlistView);
		mCursor = mDbHandler.getAppointments(mApplication.getSqliteDb());
		// Besides the cursor, the adapter receives a header layout and the index of the
		// admit_date_as_date column.
		mAdapter = new ScheduleAdapter(this, mCursor, R.layout.custom_header,
				mCursor.getColumnIndex("admit_date_as_date"));
		mListViewAppointments.setAdapter(mAdapter);
		mDrawClear = getResources()
				.getDrawable(R.drawable.btn_close_icon_off);
		mDrawClear.setBounds(0, 0, mDrawClear.getIntrinsicWidth(),
				mDrawClear.getIntrinsicHeight());
		mEditSearch.setCompoundDrawablesWithIntrinsicBounds(null, null,
				mDrawClear, null);
		// The search box starts unfocusable because the mode starts on "date", where touching the
		// box opens a date picker instead of accepting typed text.
		mEditSearch.setFocusable(false);
		mEditSearch.setFocusableInTouchMode(false);

		String deviceDate = mApplication
				.getDeviceDate(Calendar.getInstance());
		SharedPreferences apptSettings = getSharedPreferences(
				"PREFERENCE_SETTINGS", MODE_PRIVATE);
		String downloadedDate = apptSettings.getString(APPT_DOWNLOADED_DATE,
				"");

		// download today's schedule once per day
		if (downloadedDate.equals("") || !downloadedDate.equals(deviceDate)) {
			// The date is saved as soon as the download starts, so reopening the screen later that
			// day does not download again, even if this attempt is cancelled or fails.
			invokeAppoointmentsService(deviceDate);
			SharedPreferences.Editor editor = apptSettings.edit();
			editor.putString(APPT_DOWNLOADED_DATE, deviceDate);
			editor.commit();
		}

		mEditSearch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					// touch on the clear icon at the right edge
					if (motionEvent.getX() > mEditSearch.getWidth()
							- (mDrawClear.getIntrinsicWidth() + 5)) {
						// With a 400-pixel-wide box and a 40-pixel icon, any release past x = 355
						// clears the text, which also re-runs the filter through mWatcher.
						mEditSearch.setText("");
						// onTouch returns false, so the view still handles the event; marking it
						// cancelled makes that handling treat the tap as cancelled.
						motionEvent.setAction(MotionEvent.ACTION_CANCEL);
					} else if (DOS.getTag().equals("date")
							&& RecordingsFragment.date_picker) {
						// The static flag blocks a second dialog from opening while one is
						// showing; onDateSet sets it back to true.
						RecordingsFragment.date_picker = false;
						datePicker = null;
						datePicker = new DatePickerFragment();
						datePicker.show(getSupportFragmentManager(), "date");
						datePicker.setCancelable(false);
						mDateDialogSelection = 1;
						// onDateSet acts on the picked date only while this flag is true.
						SmartDMActivity.date_set_key = true;
					}
				}

				return false;
			}
		});
		mEditSearch.addTextChangedListener(mWatcher);

		mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

			@Override
			public Cursor runQuery(CharSequence constraint) {

				// In date mode, the constraint is the MM/dd/yyyy text that onDateSet puts in the
				// box.
				if (DOS.getTag().equals("name")) {
					mCursor = mDbHandler.getAppointmentsFilteredByName(
							mApplication.getSqliteDb(),
							constraint.toString());
				} else {
					mCursor = mDbHandler.getAppointmentsFilteredByDate(
							mApplication.getSqliteDb(),
							constraint.toString());
				}
				return mCursor;
			}
		});

		DOS.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching to name mode makes the box typeable; clearing the text on either
				// switch re-runs the filter with an empty constraint.
				if (v.getTag().equals("date")) {
					DOS.setTag("name");
					DOS.setText("NAME");
					mEditSearch.setFocusable(true);
					mEditSearch.setFocusableInTouchMode(true);
					mEditSearch.setHint("Enter Name");
					mEditSearch.setText("");
				} else {
					// The keyboard is hidden before the box becomes unfocusable again in date
					// mode.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(),
							0);
					mEditSearch.setText("");
					DOS.setTag("date");
					DOS.setText("DOS");
					mEditSearch.setFocusable(false);
					mEditSearch.setFocusableInTouchMode(false);
					mEditSearch.setHint("Select Date");
				}
			}
		});

		mListViewAppointments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				String status = cursor.getString(cursor
						.getColumnIndex("iphstatus"));
				// Only rows with iphstatus "0" or empty react to a click. Such a row hands its
				// appointment card to the application, sets the dictation mode to "new", brings
				// SmartDMActivity to the front and finishes this screen.
				if (status.equals("0") || status.equals("")) {
					mApplication.setFromSchedule(true);
					mApplication.setAppointmentCard(mDbHandler
							.getAppointmentCard(cursor));
					DictateFragment.PASSEDMODE = "new";
					Intent intent = new Intent(AppointmentsActivity.this,
							SmartDMActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					AppointmentsActivity.this.finish();
				}
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Every text change filters the list, including setText calls from the clear icon, the mode
	 * switch, onDateSet and invokeAppoointmentsService.
	 */
	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mAdapter.getFilter().filter(s.toString());

		}

	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.appointments_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.AppointmentsRefresh) {
			// Refresh opens the picker in mode 2, so the date chosen there starts a download once.
			isDateSet = false;
			datePicker = null;
			datePicker = new DatePickerFragment();
			datePicker.setCancelable(false);
			datePicker.show(getSupportFragmentManager(), "date");
			mDateDialogSelection = 2;
			SmartDMActivity.date_set_key = true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// DatePicker months count from 0; for example, month index 2 and day 5 become "03/05/"
		// followed by the year.
		month = month + 1;
		String date = getIntegerInTwodigits(month) + "/"
				+ getIntegerInTwodigits(day) + "/" + year;

		switch (mDateDialogSelection) {
		case 1:
			if (SmartDMActivity.date_set_key)
				mEditSearch.setText(date);
			RecordingsFragment.date_picker = true;
			break;
		case 2:
			// A repeated callback for the same refresh dialog finds isDateSet already true and
			// does not start another download.
			if (!isDateSet) {
				isDateSet = true;
				if (SmartDMActivity.date_set_key)
					invokeAppoointmentsService(date);
				RecordingsFragment.date_picker = true;
			}
			break;
		}
	}

	public void invokeAppoointmentsService(final String date) {
		// Clearing the search shows the whole list again. The date is expected in
		// DatabaseHandler.OLD_DATE_FORMAT, which the check below converts from.
		mEditSearch.setText("");
		boolean isScheduleAlreadyDownloaded = mDbHandler
				.isAppointmentsDownloaded(mApplication.getSqliteDb(), SmartDMApplication.changeDateFormat(date,
						DatabaseHandler.OLD_DATE_FORMAT, DatabaseHandler.NEW_DATE_FORMAT));
		// If this date is already stored (as yyyy-MM-dd), the user must confirm before it is
		// downloaded again. The "#" in the message is replaced with the date.
		if (isScheduleAlreadyDownloaded) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AppointmentsActivity.this);
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.alert));
			builder.setIcon(R.drawable.ic_launcher);
			builder.setMessage(getResources().getString(
					R.string.appntmnts_already_downloaded).replace("#", date));
			builder.setPositiveButton(
					getResources().getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							invokePhysicianScheduleAsync(date);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.btn_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			invokePhysicianScheduleAsync(date);
		}

	}

	/**
	 * A download needs both connectivity and a stored doctor id; if either is missing, only an
	 * alert is shown and nothing is fetched.
	 */
	public void invokePhysicianScheduleAsync(final String date) {
		String doctorId = getSharedPreferences(
				"PREFERENCE_SETTINGS", MODE_PRIVATE).getString(
				"USER_DOCTORID", "");
		// check for network connectivity
		if (SmartDMApplication.isONLINE()) {
			// doctor id is available or not
			if (!doctorId.equals("")) {
				// download task
				new PhysicianScheduleBackgroundThread(date).execute();
			} else {
				new CommonInterruptDialog(
						this,
						getResources().getString(
								R.string.alert_server_notactivated),
						getResources().getString(
								R.string.alert_server_settings),
						getResources().getString(R.string.btn_ok));
			}
		} else {
			new CommonInterruptDialog(this, getResources().getString(
					R.string.alert), getResources().getString(
					R.string.alert_network_unavailable), getResources()
					.getString(R.string.btn_ok));
		}

	}

	/**
	 * Runs on the background thread from doInBackground. The LinkedHashMap keeps the doctor id,
	 * date and token in insertion order for the "GetPhysicianSchedule" call against the stored
	 * server URL.
	 */
	public void fetchPhysicianDetails(String date) {

		SharedPreferences credentials = getSharedPreferences(
				"PREFERENCE_SETTINGS", MODE_PRIVATE);
		String serviceUrl = credentials.getString(SmartDMApplication.SERVERURL,
				"");
		String tokenString = credentials.getString(
				SmartDMApplication.TOKENSTRING, "");

		LinkedHashMap<String, Object> parameters = new LinkedHashMap<String, Object>();
		parameters.put("sDoctorId",
				credentials.getString("USER_DOCTORID", ""));
		parameters.put("sDate", date);
		parameters.put("sTokenString", tokenString);

		try {
			WebServiceCall webServiceCall = new WebServiceCall(
					AppointmentsActivity.this, new URI(serviceUrl),
					"http://tempuri.org/");
			response = webServiceCall.getServiceResponse(
					"GetPhysicianSchedule", parameters);

			// A reply equal to "Connection exception", ignoring case, marks a failed call.
			if (!response
					.equalsIgnoreCase("Connection exception")) {
				CheckLogInAuthentication checkLogInAuthentication = new CheckLogInAuthentication(
						response);
				mAuthenticationStatus = checkLogInAuthentication
						.GET_AUTHENTICATIONSTATUS();
				// Only a status other than "2" and "0" parses the schedule; an empty parsed list
				// is treated the same as having no schedule.
				if (!mAuthenticationStatus.equals("2")) {
					if (!mAuthenticationStatus.equals("0")) {

						ArrayList<AppointmentsCard> appointmentsList = checkLogInAuthentication
								.getPhysicianScheduleDetails();
						if (appointmentsList.size() > 0) {
							mIsAppointmentsAvailable = true;
							for (int position = 0; position < appointmentsList
									.size(); position++) {
								// Each card is inserted on its own, so the list shows them once
								// displayAppointments reloads from the database.
								mDbHandler.insertAppointments(mApplication
										.getSqliteDb(), appointmentsList
										.get(position));
							}
						} else {
							mLogInInfo = "No Schedule for this date";
							mIsAppointmentsAvailable = false;
						}
					} else if (mAuthenticationStatus.equals("0")) {
						mLogInInfo = "No Patients with the date";
						mIsAppointmentsAvailable = false;
					}
				} else {
					if (mAuthenticationStatus.equals("2")) {
						mLogInInfo = "Invalid Token";
					} else if (mAuthenticationStatus.equals("")) {
						mLogInInfo = "Connection Exception";
					}
				}
			} else {
				mLogInInfo = "Connection Exception";
			}
		} catch (Exception e) {
			e.printStackTrace();
			// reported like a connection failure, so onPostExecute has a response to read
			response = "Connection exception";
		}
	}

	/**
	 * Shows a progress dialog on the UI thread, fetches in doInBackground, then reloads the list
	 * and shows at most one alert that depends on the outcome.
	 */
	public class PhysicianScheduleBackgroundThread extends
			AsyncTask<Void, Void, Void> {

		ProgressDialog dialog;
		boolean isUpdateSchedule;
		String date = "";

		public PhysicianScheduleBackgroundThread(String date) {
			this.date = date;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(AppointmentsActivity.this);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
			// The dialog takes three quarters of the screen width; for example, an 800-pixel
			// display gives 600 pixels.
			dialog.getWindow()
					.setLayout(
							getWindowManager().getDefaultDisplay().getWidth() * 3 / 4,
							ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A NullPointerException from the fetch is caught without output and other exceptions
			// are printed; either way onPostExecute still runs.
			try {
				fetchPhysicianDetails(date);
			} catch (NullPointerException npe) {

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The list is reloaded from the database before any alert, whatever the outcome. For
			// example, status "1" with three cards inserts three rows, sets
			// mIsAppointmentsAvailable to true and shows no alert.
			displayAppointments();
			dialog.cancel();
			if (!response
					.equalsIgnoreCase("Connection exception")) {
				if (!mAuthenticationStatus.equals("2")) {
					if (!mIsAppointmentsAvailable) {
						new CommonInterruptDialog(
								AppointmentsActivity.this,
								getResources().getString(R.string.alert),
								getResources().getString(
										R.string.appointments_no_schedule),
								getResources().getString(R.string.btn_ok));
					}
				} else {
					if (mAuthenticationStatus.equals("2")) {
						new CommonInterruptDialog(
								AppointmentsActivity.this,
								getResources().getString(
										R.string.alert_server_notactivated),
								getResources().getString(
										R.string.alert_server_settings),
								getResources().getString(R.string.btn_ok));
					}
				}
			} else {
				if (response
						.equalsIgnoreCase("Connection exception")) {
					new CommonInterruptDialog(
							AppointmentsActivity.this,
							getResources().getString(R.string.alert),
							getResources().getString(
									R.string.service_unavailable),
							getResources().getString(R.string.btn_ok));
				}
			}
		}
	}

	/**
	 * Reloads every stored appointment into the adapter; the current search text is not applied to
	 * the new cursor.
	 */
	public void displayAppointments() {
		Cursor cursor = mDbHandler.getAppointments(mApplication
				.getSqliteDb());
		mAdapter.updateAdapter(cursor);
	}

	/**
	 * Pads to at least two digits: 7 gives "07" and 12 gives "12".
	 */
	public String getIntegerInTwodigits(int value) {
		DecimalFormat decimalFormat = new DecimalFormat("00");
		return decimalFormat.format(value);
	}

	private String convertResponse(String response) {

		// "&" is replaced first so the ampersands added by the later entity replacements are not
		// escaped again; "<" becomes "&lt;" rather than "&amp;lt;".
		response = response.replace("&", "&amp;");
		response = response.replace("<", "&lt;");
		response = response.replace(">", "&gt;");
		response = response.replace("\"", "&quot;");
		response = response.replace("'", "&apos;");
		return response;
	}
}
