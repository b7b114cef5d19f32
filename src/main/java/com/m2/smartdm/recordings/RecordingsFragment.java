/*
 * Shows the user's dictations from the local database in one of four views (draft, outbox, failed,
 * sent), or a transcript list fetched from a web service. The current view is kept in the static
 * mSelectedMenu. Each switch between views resets the list adapter, the title, how the search
 * field behaves and which menu items are visible. Local views use a cursor adapter whose cursor is
 * re-queried with the search text each time that text changes. The transcript view fills the
 * static transcriptList in the TranscriptsData task and filters it in memory by date of service or
 * patient name. The resend actions raise a dictation's send priority, set its status and start
 * UploadFileService; a local "refresh_recording" broadcast reloads the current local view.
 */
package com.m2.smartdm.recordings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.m2.smartdm.R;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.dictate.CommonInterruptDialog;
import com.m2.smartdm.dictate.CustomPlayerDialog;
import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.dictate.SendDictationDialog;
import com.m2.smartdm.dictate.Utils;
import com.m2.smartdm.settings.VoiceSysActivity;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DatePickerFragment;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;
import com.m2.smartdm.utils.TranscriptsDetailsCard;
import com.m2.smartdm.webservices.CheckLogInAuthentication;
import com.m2.smartdm.webservices.UploadFileService;
import com.m2.smartdm.webservices.WebServiceCall;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * The TextWatcher methods drive searching in every view. TransRefresh reloads the transcript list
 * after the transcript screen opened from a list tap is done with it.
 */
public class RecordingsFragment extends Fragment implements TextWatcher,ESignRejectActivity.TranscriptsRefresh {
	private DatabaseHandler mDbHandler;
	/**
	 * Static, so other classes reach the search field through the class. In transcript date mode
	 * it cannot take focus and a tap opens the date picker instead; in every other mode the user
	 * types into it.
	 */
	public static EditText mEditSearch;
	private SmartDMApplication mSmartDMApplication;
	private FrameLayout mLayoutRoot;
	/**
	 * Serves every local view. It also supplies the checked dictation date used by the edit,
	 * resend and delete menu actions.
	 */
	public RecordingsListAdapter mAdapter;
	/**
	 * Static and shared by all views. It holds either mAdapter or a transcript adapter, depending
	 * on the mode.
	 */
	public static ListView mListRecordings;
	private TextView mTextTitle;
	/**
	 * Static, so a new instance of this fragment starts in the last view chosen; onActivityCreated
	 * rebuilds the screen from this value.
	 */
	public static MenuMode mSelectedMenu = MenuMode.DRAFT;
	private Menu mMenu;
	private OnRecordingSelectedListener mRecordingSelectCallback;
	private SendDictationDialog.OnSendEmailClickListener mSendEmailListener;
	private Drawable clear;
	/**
	 * Each array lists the four views other than the current one. viewDialog maps a tapped index
	 * to a handler by this order, e.g. index 0 in the draft list is Outbox, so it calls
	 * HandleOutbox.
	 */
	private final CharSequence[] listItemsDraft = { "Outbox","Failed","Sent", "Transcripts"};
	private final CharSequence[] listItemsSent = {"Draft","Outbox","Failed", "Transcripts"};
	private final CharSequence[] listItemsFailed = { "Draft","Outbox","Sent", "Transcripts"};
	private final CharSequence[] listItemsOutbox = { "Draft", "Failed","Sent", "Transcripts"};
	private final CharSequence[] listItemsTranscripts = { "Draft","Outbox","Failed","Sent" };
	/**
	 * Raw web-service reply. It is written on the background thread and read again in
	 * onPostExecute, where the text "Connection exception" marks a failed call.
	 */
	private String RESPONSE = "";
	/**
	 * Filled by getValues from preferences. Each read falls back to the current value, so a
	 * missing key keeps what was loaded before.
	 */
	private String SERVER_URL = "", TOKEN_STRING ="";
	private String UDET_DOCTOR_ID = "";
	/**
	 * Static full result of the last transcript fetch. It is replaced with a new empty list before
	 * a fetch and on every error branch, so later searches never see stale rows.
	 */
	public static ArrayList<TranscriptsDetailsCard> transcriptList = new ArrayList<TranscriptsDetailsCard>();
	/**
	 * The layout listener sets isKeyboardShown. onPause copies it into wasKeyboardVisible so that
	 * onResume can reopen the keyboard.
	 */
	private boolean isKeyboardShown = false, wasKeyboardVisible = false;
	/**
	 * Static filtered subset of transcriptList. afterTextChanged clears it before each new match
	 * pass.
	 */
	public static ArrayList<TranscriptsDetailsCard> searchTranscripts = new ArrayList<TranscriptsDetailsCard>();
	private TextView bDOSandName;
	/**
	 * The labels are shown on the toggle button. The tags record which filter the button stands
	 * for, and the date-picker checks compare against DOS_TAG.
	 */
	private static String DOS_STRING = "DOS", NAME_STRING = "NAME";
	private static String DOS_TAG = "date", NAME_TAG = "name";
	/**
	 * Static filter switch: true matches the search text against the date of service, false
	 * matches it against the patient name. Choosing Transcripts from the view dialog sets it to
	 * true.
	 */
	private static boolean isDos = true;
	private ProgressDialog PROGRESS_BUILDER;
	/**
	 * True while the list shows searchTranscripts rather than the full transcriptList.
	 */
	public static boolean search_boolean = false;
	/**
	 * Static gate on the date-picker tap. A tap opens the picker only while this is true, and that
	 * tap sets it to false.
	 */
	public static boolean date_picker = true;
	private String KEY, VALUE;
	/**
	 * Allows the "no transcripts" alert in date mode to appear once; getDate sets it back to true
	 * for each new date pick.
	 */
	public boolean showdialog = true;
	/**
	 * Details of the last tapped transcript, passed as extras to ESignRejectActivity.
	 */
	private String docId, docUrld,doctorId,docFileName;
	private Intent intent;
	private boolean spaceAfterComma = false;
	DatePickerFragment datePicker;
	private TranscriptListAdapter mTransAdapter;
	/**
	 * List position of the last tapped transcript, sent under the extra key "posotion".
	 */
	int SelectedPosition;
	/**
	 * The host activity must implement this; onAttach casts the activity to it.
	 */
	public interface OnRecordingSelectedListener {
		public void onRecordingSelected(Cursor mCursor);
	}

	/**
	 * The five views the list can show. The static field mSelectedMenu holds the current one.
	 */
	public enum MenuMode {
		DRAFT, SENT, FAILED,OUTBOX,TRANSCRIPTS,
	}

	/**
	 * Binds views, registers the refresh receiver and installs the item-click and
	 * keyboard-detection listeners. onActivityCreated fills the list later, once mSelectedMenu is
	 * known.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_draft, container,
				false);
		// Keeps the soft keyboard closed when the screen first appears, even though the search
		// field is on it.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mListRecordings = (ListView) rootView
				.findViewById(R.id.list_recordings);
		mEditSearch = (EditText) rootView.findViewById(R.id.filterText);

		mTextTitle = (TextView) rootView.findViewById(R.id.tv_recordings_title);

		bDOSandName = (Button) rootView.findViewById(R.id.button_dos_and_name);
		mLayoutRoot = (FrameLayout) rootView
				.findViewById(R.id.frameLayoutRecording);
		mSmartDMApplication = (SmartDMApplication) getActivity()
				.getApplication();
		mDbHandler = mSmartDMApplication.getDBHandler();

		// Paired with the unregister call in onDestroyView, so each created view holds exactly one
		// registration.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mListRefreshReceiver, new IntentFilter("refresh_recording"));


		mListRecordings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In transcript mode the list items are TranscriptsDetailsCard objects, not cursor
				// rows, so this branch never touches a cursor.
				if (mSelectedMenu == MenuMode.TRANSCRIPTS) {
					SelectedPosition = position;
					TranscriptsDetailsCard cardData = (TranscriptsDetailsCard)mListRecordings.getItemAtPosition(position);
					docId = cardData.getDOCID();
					docUrld = cardData.getDOCURL();
					doctorId = cardData.getDOCTORID();
					docFileName = cardData.getDOCFILENAME();
					SmartDMApplication mSmartDMApplication = (SmartDMApplication)getActivity().getApplication();
					// Stores this fragment on the application object before ESignRejectActivity
					// starts, so the instance can be found from outside the fragment.
					mSmartDMApplication.setRecordingFragmentInstance(RecordingsFragment.this);
					intent =new Intent(getActivity(),ESignRejectActivity.class);
					intent.putExtra("task", "TranscriptItem");
					intent.putExtra("doc_id", docId);
					intent.putExtra("doc_url", docUrld);
					intent.putExtra("doctor_id", doctorId);
					intent.putExtra("doc_fileName", docFileName);
					intent.putExtra("posotion", SelectedPosition);
					// Without a network the transcript screen is not opened; an alert appears
					// instead.
					if (isOnline(getActivity())){
						startActivity(intent);
					}else{
						new CommonInterruptDialog(getActivity(),getActivity().getResources().getString(R.string.alert), getActivity().getResources().getString(R.string.alert_network_unavailable), "OK");
					}
				}
				
				else {
				
				// Local views return a Cursor as the item. moveToPosition makes sure the columns
				// read below come from the tapped row.
				Cursor mCursor = (Cursor) parent.getItemAtPosition(position);
				mCursor.moveToPosition(position);
				String audioFilePath = SmartDMApplication.DICTATIONS_PATH
						+ mCursor.getString(mCursor.getColumnIndex("audio_file_name"));

				// Sent items only play. The call-active preference defaults to true when it was
				// never written, and in that case playback is refused with a warning.
				if (mSelectedMenu == MenuMode.SENT) {
					if (!getIsCallActivePreference()) {
						CustomPlayerDialog customPlayerDialog = new CustomPlayerDialog(getActivity(),audioFilePath);
						customPlayerDialog.show();
					} else {
						new CommonInterruptDialog(getActivity(), "Warning","Please disconnect the active call and proceed","OK");
					}
				}

				else if (mSelectedMenu == MenuMode.DRAFT || mSelectedMenu == MenuMode.FAILED) {
					// Failed items whose status is FAILED_TO_RESEND or FAILED_TO_RESEND_FTP are
					// not opened for editing. Outbox taps match no branch and do nothing.
					if (mSelectedMenu == MenuMode.FAILED) {
						int status = mCursor.getInt(mCursor.getColumnIndex("status"));

						if (status == DictationStatus.FAILED_TO_RESEND.getValue()
								|| status == DictationStatus.FAILED_TO_RESEND_FTP.getValue()) {
							return;
						}
					}
					// Opening for edit takes four steps: flag the selection, set the dictate
					// screen to "edit" mode, pass the audio file name, and mark the row active by
					// its dictation_date. Only then does the view switch to the dictate tab.
					mSmartDMApplication.setRecordingSelected(true);
					DictateFragment.PASSEDMODE = "edit";
					new Utils().setFilename(mCursor.getString(mCursor.getColumnIndex("audio_file_name")));
					mDbHandler.updateIsActiveValue(mSmartDMApplication
							.getSqliteDb(), mCursor.getString(mCursor
									.getColumnIndex("dictation_date")), 1);
					((SmartDMActivity) getActivity()).mTabHost
							.setCurrentTab(SmartDMApplication.FRAGMENT_DICTATE_CODE);
				}
			}}

		});

		mEditSearch.addTextChangedListener(this);

		// Treats the keyboard as shown when the root view is more than 100 px taller than the
		// visible frame. For example, a root of 1920 with a frame from 0 to 1100 gives a
		// difference of 820, which sets isKeyboardShown to true.
		mLayoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();
						mLayoutRoot.getWindowVisibleDisplayFrame(r);
						int heightDiff = mLayoutRoot.getRootView().getHeight()
								- (r.bottom - r.top);
						if (heightDiff > 100) {
							isKeyboardShown = true;
						} else if (isKeyboardShown) {
							isKeyboardShown = false;
						}
					}
				});

		return rootView;
	}



	/**
	 * Both casts must succeed. If the activity lacks either interface, attaching fails with a
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mRecordingSelectCallback = (OnRecordingSelectedListener) activity;
			mSendEmailListener = (SendDictationDialog.OnSendEmailClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRecordingSelectedListener");
		}
	}

	/**
	 * Runs the transcript fetch in three stages. onPreExecute shows a blocking progress dialog and
	 * loads the credentials. doInBackground calls the web service and parses the reply into
	 * transcriptList. onPostExecute chooses an alert or shows the list. The Result type is not
	 * used; every outcome travels through the shared fields.
	 */
	public class TranscriptsData extends AsyncTask<Void, Void, CursorJoiner.Result> {

		@Override
		protected void onPreExecute() {

			// Emptied before the request, so a failed or skipped fetch leaves an empty list rather
			// than the previous one.
			transcriptList = new ArrayList<TranscriptsDetailsCard>();
			PROGRESS_BUILDER = new ProgressDialog(getActivity());
			PROGRESS_BUILDER.setMessage("Please wait...");
			PROGRESS_BUILDER.show();
			PROGRESS_BUILDER.setCancelable(false);
			// The dialog width is three quarters of the display width, and half on large screens.
			// For example, an 800 px display gives 600, or 400 on a large screen.
			PROGRESS_BUILDER.getWindow().setLayout((getActivity().getWindowManager().getDefaultDisplay().getWidth() * 3) / 4, WindowManager.LayoutParams.WRAP_CONTENT);
			// Masks the screen-size bits out of screenLayout and stores them on the application
			// before the large-screen check below.
			SmartDMApplication.DEVICE_SCREEN_SIZE = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			if (SmartDMApplication.DEVICE_SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				PROGRESS_BUILDER.getWindow().setLayout((getActivity().getWindowManager().getDefaultDisplay().getWidth() * 2)/4, WindowManager.LayoutParams.WRAP_CONTENT);

			}
			getSettingsPreference(KEY, VALUE);
			// Reloads the server URL, token and doctor ID, so the request uses the current
			// settings.
			getValues();
		}

		@Override
		protected CursorJoiner.Result doInBackground(Void... params) {
			try {

				// The insertion-ordered map keeps the request parameters in the order put: doctor
				// ID first, then token.
				LinkedHashMap<String, Object> request = new LinkedHashMap<String, Object>();
				request.put(SmartDMApplication.LOGIN_DOCTORID,UDET_DOCTOR_ID);
				request.put(SmartDMApplication.lOGIN_TOKENSTRING,TOKEN_STRING);
				WebServiceCall auth_call = null;
				// If the stored URL cannot be parsed, auth_call stays null. The call below then
				// throws, the outer catch logs it, and RESPONSE keeps its earlier value.
				try {
					auth_call = new WebServiceCall(getActivity(), new URI(SERVER_URL),
							"http://tempuri.org/");
				} catch (URISyntaxException e3) {
					e3.printStackTrace();
				}
				// Offline, no request is made; onPostExecute runs its own online check and shows
				// the network alert.
				if (isOnline(getActivity())) {
					RESPONSE = auth_call.getServiceResponse("GetTranscriptDetailsForAndroid", request);
					if (!RESPONSE.equals("Connection exception")){
						// An authentication status of "2" leaves the list empty and is reported in
						// onPostExecute. Any other status parses the transcript rows out of the
						// same reply.
						SmartDMApplication.AUTHENTICATION_STATUS = new CheckLogInAuthentication(RESPONSE).GET_AUTHENTICATIONSTATUS();
						if (!SmartDMApplication.AUTHENTICATION_STATUS.equals("2")){
							transcriptList = new CheckLogInAuthentication(RESPONSE).GetTranscriptDetailsData();
						}
						else if (SmartDMApplication.AUTHENTICATION_STATUS.equals("2")){
						}

					}
					else if (RESPONSE.equals("Connection exception")){
						PROGRESS_BUILDER.cancel();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always returns null; onPostExecute reads RESPONSE, AUTHENTICATION_STATUS and
			// transcriptList instead.
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(CursorJoiner.Result result) {
			// The progress dialog is cancelled before any branch runs, so it never stays open
			// behind the alerts below. A fragment no longer attached shows nothing.
			PROGRESS_BUILDER.cancel();
			if (getActivity() == null)
				return;
			// Checked in order: no network, connection failure, status "2" (server not activated),
			// the exact empty-result reply, and otherwise display. Each alert branch resets
			// transcriptList to empty.
			if (isOnline(getActivity())) {

				if (!RESPONSE.equals("Connection exception")){
					if (SmartDMApplication.AUTHENTICATION_STATUS.equals("2")){
						transcriptList = new ArrayList<TranscriptsDetailsCard>();
						String alertTitle = getActivity().getResources().getString(R.string.alert_server_notactivated);
						String alertMessage = getActivity().getResources().getString(R.string.alert_server_settings);
						new CommonInterruptDialog(getActivity(),alertTitle, alertMessage,"OK");
					}
					else if (RESPONSE.equals("<ROOTNODE><Transcript>0</Transcript></ROOTNODE>")
							){
						transcriptList = new ArrayList<TranscriptsDetailsCard>();

						String alertTitle = getActivity().getResources().getString(R.string.alert);
						String alertMessage = getActivity().getResources().getString(R.string.alert_no_transcripts);
						new CommonInterruptDialog(getActivity(),alertTitle, alertMessage,"OK");
						

					}
					else{
						displayTranscriptList();
					}
				}
				else{
					transcriptList = new ArrayList<TranscriptsDetailsCard>();

					String alertTitle = getActivity().getResources().getString(R.string.alert);
					String alertMessage = getResources().getString(R.string.alert_Server_connection_failed);
					new CommonInterruptDialog(getActivity(),alertTitle, alertMessage,"OK");
					
				}
			}
			else{
				transcriptList = new ArrayList<TranscriptsDetailsCard>();

				String alertTitle = getActivity().getResources().getString(R.string.alert);
				String alertMessage = getActivity().getResources().getString(R.string.alert_network_unavailable);
				new CommonInterruptDialog(getActivity(),alertTitle, alertMessage,"OK");

			}

		}
	}

	/**
	 * Reads the call-active flag from the shared settings file. It defaults to true, so an unset
	 * flag counts as an active call.
	 */
	private boolean getIsCallActivePreference() {
		SharedPreferences sharedPref = getActivity()
				.getSharedPreferences("PREFERENCE_SETTINGS",
						Context.MODE_PRIVATE);

		return sharedPref.getBoolean(SmartDMApplication.IS_CALL_ACTIVE_KEY,
				true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// registered again by the next onCreateView
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mListRefreshReceiver);
	}

	/**
	 * Keeps the menu in mMenu because the view handlers later call menuHandler to change item
	 * visibility without a new inflate.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.recordings, menu);
		super.onCreateOptionsMenu(menu, inflater);
		mMenu = menu;
		menuHandler(mSelectedMenu);
	}

	/**
	 * Reopens the keyboard only if onPause found it open. The flag is cleared first, so a later
	 * resume does not force it open again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (wasKeyboardVisible) {
			wasKeyboardVisible = false;
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditSearch, InputMethodManager.SHOW_FORCED);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu would not be invoked.
		setHasOptionsMenu(true);

	}

	/**
	 * Rebuilds the screen for the stored mode. Local modes load a cursor filtered by whatever text
	 * is still in the search field. Transcript mode sets up the date field and fetches only when
	 * VoiceSysActivity.user_validation is set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Cursor mCursor = null;
		if (mSelectedMenu == MenuMode.SENT) {
			mEditSearch.setOnClickListener(null);
			mEditSearch.setHint("Search");
			mEditSearch.setFocusableInTouchMode(true);
			mTextTitle.setText(SmartDMApplication.SENT);
			mCursor = mDbHandler.getSentRecordings(
					mSmartDMApplication.getSqliteDb(), mEditSearch.getText()
					.toString());
		} else if (mSelectedMenu == MenuMode.OUTBOX) {
			mTextTitle.setText(SmartDMApplication.OUTBOX);
			mCursor = mDbHandler.getOUtboxRecordings(
					mSmartDMApplication.getSqliteDb(), mEditSearch.getText()
					.toString());
			mEditSearch.setOnClickListener(null);
			mEditSearch.setHint("Search");
			mEditSearch.setFocusableInTouchMode(true);
		} else if (mSelectedMenu == MenuMode.FAILED) {
			mTextTitle.setText(SmartDMApplication.FAILED);
			mCursor = mDbHandler.getFailedRecordings(
					mSmartDMApplication.getSqliteDb(), mEditSearch.getText()
					.toString());
			mEditSearch.setOnClickListener(null);
			mEditSearch.setHint("Search");
			mEditSearch.setFocusableInTouchMode(true);

		}else if (mSelectedMenu == MenuMode.TRANSCRIPTS) {
			System.out.println("-----------------------");
			showDosAndNameButton(true);
			showRightDrawable(true);
			mTextTitle.setText(SmartDMApplication.TRANSCRIPTS);
			mEditSearch.setFocusable(false);
			mEditSearch.setFocusableInTouchMode(false);
			mEditSearch.setHint("Select Date");
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
			mEditSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// The single & evaluates both operands, so the button tag is read even when
					// date_picker is already false.
					if( date_picker & bDOSandName.getTag().equals(DOS_TAG)){
						date_picker = false;
						getDate();
					}
				}
			});
			// The flag is consumed here by resetting it to false. A fetch starts only when a
			// doctor ID is stored; otherwise the server-not-activated alert is shown.
			if (VoiceSysActivity.user_validation) {
				VoiceSysActivity.user_validation = false;
				mListRecordings.setAdapter(mTransAdapter);
				getValues();
				if(!UDET_DOCTOR_ID.equals(""))
				{
					transcriptList = new ArrayList<TranscriptsDetailsCard>();
					new TranscriptsData().execute();
				}else{
					transcriptList = new ArrayList<TranscriptsDetailsCard>();

					String alertTitle = getActivity().getResources().getString(R.string.alert_server_notactivated);
					String alertMessage = getActivity().getResources().getString(
							R.string.alert_server_settings);
					new CommonInterruptDialog(getActivity(),alertTitle, alertMessage,"OK");
				}

			}else{
				mListRecordings.setAdapter(mTransAdapter);
			}
		} else if (mSelectedMenu == MenuMode.DRAFT) {
			mEditSearch.setOnClickListener(null);
			mEditSearch.setHint("Search");
			mEditSearch.setFocusableInTouchMode(true);
			mTextTitle.setText(SmartDMApplication.DRAFT);
			mCursor = mDbHandler.getDraftRecordings(
					mSmartDMApplication.getSqliteDb(), mEditSearch.getText()
					.toString());
		}
		// Every local mode gets a new adapter here. The filter provider ignores its constraint
		// argument and re-queries the current mode with the search field's text; it returns null
		// in transcript mode.
		if(mSelectedMenu!=MenuMode.TRANSCRIPTS){
			mAdapter = new RecordingsListAdapter(getActivity(), mCursor);
			mListRecordings.setAdapter(mAdapter);
			
			mAdapter.setFilterQueryProvider(new FilterQueryProvider() {

				@Override
				public Cursor runQuery(CharSequence constraint) {
					if (mSelectedMenu == MenuMode.DRAFT) {
						return mDbHandler.getDraftRecordings(
								mSmartDMApplication.getSqliteDb(), mEditSearch
								.getText().toString());
					} else if (mSelectedMenu == MenuMode.OUTBOX) {
						return mDbHandler
								.getOUtboxRecordings(
										mSmartDMApplication.getSqliteDb(),
										mEditSearch.getText().toString());
					} else if (mSelectedMenu == MenuMode.FAILED) {
						return mDbHandler.getFailedRecordings(
								mSmartDMApplication.getSqliteDb(), mEditSearch
								.getText().toString());
					} else if (mSelectedMenu == MenuMode.SENT) {
						return mDbHandler.getSentRecordings(
								mSmartDMApplication.getSqliteDb(), mEditSearch
								.getText().toString());

					} else {
						return null;
					}

				}
			});
			showDosAndNameButton(false);
		}
		// Restores the date or name filter state from the static isDos, so a recreated view
		// matches the last toggle.
		if (mSelectedMenu == MenuMode.TRANSCRIPTS){
			if (isDos){
				isDos = true;
				mEditSearch.setText("");
				mEditSearch.setHint("Select Date");
				bDOSandName.setText(DOS_STRING);
				mEditSearch.setFocusable(false);
				mEditSearch.setFocusableInTouchMode(false);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
				bDOSandName.setTag(DOS_TAG);
			}
			else{
				isDos = false;
				mEditSearch.setText("");
				bDOSandName.setText(NAME_STRING);
				mEditSearch.setHint("Search");
				mEditSearch.setFocusable(true);
				mEditSearch.setFocusableInTouchMode(true);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditSearch, 0);
				bDOSandName.setTag(NAME_TAG);
			}
		}
		// Flips between the date and name filters. Clearing the text fires afterTextChanged, which
		// puts the full transcriptList back in the list.
		bDOSandName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDos){
					isDos = true;
					mEditSearch.setText("");
					mEditSearch.setHint("Select Date");
					bDOSandName.setText(DOS_STRING);
					mEditSearch.setFocusable(false);
					mEditSearch.setFocusableInTouchMode(false);
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
					bDOSandName.setTag(DOS_TAG);
				}
				else{
					isDos = false;
					mEditSearch.setText("");
					bDOSandName.setText(NAME_STRING);
					mEditSearch.setHint("Search");
					mEditSearch.setFocusable(true);
					mEditSearch.setFocusableInTouchMode(true);
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditSearch, 0);
					bDOSandName.setTag(NAME_TAG);
				}

			}
		});
	}

	/**
	 * Every action works on the single row checked in mAdapter, identified by its dictation date.
	 * With nothing checked, edit, resend and delete show a toast instead.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			String mSelectedDictationDate = mAdapter.getCheckedDictationDate();
			if (mSelectedDictationDate != null) {
				Cursor mCursor = null;
				if (mSelectedMenu == MenuMode.DRAFT) {
					mSmartDMApplication.setRecordingSelected(true);
					mCursor = mDbHandler.getDictation(
							mSmartDMApplication.getSqliteDb(),
							mSelectedDictationDate);

					// getDictation is looked up by dictation date; only the first row of the
					// result is read.
					mCursor.moveToFirst();
					DictateFragment.PASSEDMODE = "edit";
					new Utils().setFilename(mCursor
							.getString(mCursor
									.getColumnIndex("audio_file_name")));

					mDbHandler.updateIsActiveValue(mSmartDMApplication
							.getSqliteDb(),
							mCursor.getString(mCursor
									.getColumnIndex("dictation_date")),
									1);

					mAdapter.resetSelectedPosition();
					((SmartDMActivity) getActivity()).mTabHost
					.setCurrentTab(SmartDMApplication.FRAGMENT_DICTATE_CODE);

				} else if (mSelectedMenu == MenuMode.FAILED) {
					mCursor = mDbHandler.getDictation(
							mSmartDMApplication.getSqliteDb(),
							mSelectedDictationDate);

					mCursor.moveToFirst();
					int status = mCursor.getInt(mCursor
							.getColumnIndex("status"));

					// Failed items that failed on resend stay in place. break leaves the switch
					// without changing the selection or the tab.
					if (status == DictationStatus.FAILED_TO_RESEND.getValue()
							|| status == DictationStatus.FAILED_TO_RESEND_FTP
							.getValue()) {
						break;
					}

					mSmartDMApplication.setRecordingSelected(true);

					DictateFragment.PASSEDMODE = "edit";
					new Utils().setFilename(mCursor
							.getString(mCursor
									.getColumnIndex("audio_file_name")));

					mDbHandler.updateIsActiveValue(mSmartDMApplication
							.getSqliteDb(),
							mCursor.getString(mCursor
									.getColumnIndex("dictation_date")),
									1);

					mAdapter.resetSelectedPosition();
					((SmartDMActivity) getActivity()).mTabHost
					.setCurrentTab(SmartDMApplication.FRAGMENT_DICTATE_CODE);
				}
			} else {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.please_select_recording),
						Toast.LENGTH_LONG).show();
			}

			break;
		// Chooses the transport from the stored status. Failed items resend with REQUESTFROM 0:
		// FAILED_TO_SEND and FAILED_TO_RESEND go to the server, the two FTP failures go to FTP.
		// Sent items use REQUESTFROM 1 and can also be re-emailed. Any other status does nothing.
		case R.id.menu_resend:
			mSelectedDictationDate = mAdapter.getCheckedDictationDate();
			if (mSelectedDictationDate != null) {
				if (mSelectedMenu == MenuMode.FAILED) {
					int dictationStatus = mDbHandler.getStatusOfDictation(
							this.mSmartDMApplication.getSqliteDb(),
							mSelectedDictationDate);
					if (dictationStatus == DictationStatus.FAILED_TO_SEND
							.getValue()
							|| dictationStatus == DictationStatus.FAILED_TO_RESEND
							.getValue()) {
						resendToServer(mSelectedDictationDate, 0);
					} else if (dictationStatus == DictationStatus.FAILED_TO_SEND_FTP
							.getValue()
							|| dictationStatus == DictationStatus.FAILED_TO_RESEND_FTP
							.getValue()) {
						resendToFtp(mSelectedDictationDate, 0);
					}
				} else if (mSelectedMenu == MenuMode.SENT) {
					int dictationStatus = mDbHandler.getStatusOfDictation(
							mSmartDMApplication.getSqliteDb(),
							mSelectedDictationDate);
					if (dictationStatus == DictationStatus.SENT_TO_SERVER
							.getValue()
							|| dictationStatus == DictationStatus.FAILED_TO_RESEND
							.getValue()) {
						resendToServer(mSelectedDictationDate, 1);
					} else if (dictationStatus == DictationStatus.SENT_TO_FTP
							.getValue()
							|| dictationStatus == DictationStatus.FAILED_TO_RESEND_FTP
							.getValue()) {
						resendToFtp(mSelectedDictationDate, 1);
					} else if (dictationStatus == DictationStatus.SENT_VIA_EMAIL
							.getValue()) {
						// For a sent-by-email dictation, the header XML is built from the stored
						// card before the host activity receives the date to send.
						Cursor cursor = mDbHandler.getDictation(
								mSmartDMApplication.getSqliteDb(),
								mSelectedDictationDate);
						cursor.moveToFirst();
						new Utils(getActivity())
						.createDictationHeaderXml(
								getActivity(),
								mDbHandler
								.getDictationCard(cursor),
								1);
						cursor.close();
						mSendEmailListener
						.onSendEmailClick(mSelectedDictationDate);
					}
				}
			} else {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.please_select_recording),
						Toast.LENGTH_LONG).show();
			}
			// Runs whether or not anything was resent, so the checked row is always cleared after
			// this action.
			mAdapter.resetSelectedPosition();
			break;
		case R.id.menu_view:
			viewDialog(mSelectedMenu);
			break;
		case R.id.menu_delete:
			String selectedRecording = mAdapter.getCheckedDictationDate();
			if (selectedRecording != null) {
				// Creating the DeleteDictation object with this fragment and the date is the whole
				// action; the instance is not kept.
				DeleteDictation deleteDictationTask = new DeleteDictation(this,
						selectedRecording);
			} else {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.please_select_recording),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_refresh:
			Refresh();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the search text, switches to the transcript adapter and refetches. There is no
	 * network check here; TranscriptsData reports being offline in onPostExecute.
	 */
	public void Refresh(){

		mEditSearch.setText("");
		mListRecordings.setAdapter(mTransAdapter);
		getValues();
		if(!UDET_DOCTOR_ID.equals(""))
		{
			transcriptList = new ArrayList<TranscriptsDetailsCard>();
			new TranscriptsData().execute();
		}
		else{
			transcriptList = new ArrayList<TranscriptsDetailsCard>();

			String alertTitle = getActivity().getResources().getString(R.string.alert_server_notactivated);
			String alertMessage = getActivity().getResources().getString(
					R.string.alert_server_settings);
			new CommonInterruptDialog(getActivity(),alertTitle, alertMessage,"OK");
		}

	}

	/**
	 * Lists the four views other than the current one. Picking Transcripts first sets isDos to
	 * true, so the list opens with the date filter. Only the Cancel button or a pick closes the
	 * dialog.
	 */
	private void viewDialog(MenuMode mSelectedMenu) {
		final AlertDialog.Builder mViewAlertDialog = new AlertDialog.Builder(
				getActivity());
		mViewAlertDialog.setTitle("View");

		mViewAlertDialog.setCancelable(false);
		if (mSelectedMenu == MenuMode.DRAFT) {
			mViewAlertDialog.setItems(listItemsDraft,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int item) {
							mAdapter.resetSelectedPosition();
							if (item == 0) {
								HandleOutbox();
							} else if (item == 1) {
								HandleFailed();

							} 		else if  (item == 2) {
								HandleSent();

							}	else if (item == 3) {
								isDos = true;
								HandleTransripts();
							}
							dialog.dismiss();
						}
					});
		} else if (mSelectedMenu == MenuMode.SENT) {

			mViewAlertDialog.setItems(listItemsSent,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int item) {
							mAdapter.resetSelectedPosition();
							if (item == 0) {
								HandleDraft();
							}else if (item == 1) {
								HandleOutbox();
							}else if (item == 2) {
								HandleFailed();

							} 		else if  (item == 3) {
								isDos = true;
								HandleTransripts();
							}
							dialog.dismiss();
						}
					});
		} else if (mSelectedMenu == MenuMode.OUTBOX) {
			mViewAlertDialog.setItems(listItemsOutbox,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int item) {
							mAdapter.resetSelectedPosition();
							if (item == 0) {
								HandleDraft();
							} 	else if  (item == 1) {
								HandleFailed();

							} else if  (item == 2) {
								HandleSent();

							}else if (item == 3) {
								isDos = true;
								HandleTransripts();
							}
							dialog.dismiss();
						}
					});
		} else if (mSelectedMenu == MenuMode.FAILED) {
			mViewAlertDialog.setItems(listItemsFailed,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int item) {
							mAdapter.resetSelectedPosition();
							if (item == 0) {
								HandleDraft();
							} else if  (item == 1) {
								HandleOutbox();

							}  else if  (item == 2) {
								HandleSent();

							}else if (item == 3) {
								isDos = true;
								HandleTransripts();
							}
							dialog.dismiss();
						}
					});
		}else if (mSelectedMenu == MenuMode.TRANSCRIPTS) {
			mViewAlertDialog.setItems(listItemsTranscripts,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int item) {
							if (item == 0) {
								HandleDraft();
							} else if  (item == 1) {
								HandleOutbox();

							}  else if  (item == 2) {
								HandleFailed();

							}else if (item == 3) {
								HandleSent();
							}
							dialog.dismiss();
						}


					});
		}

		mViewAlertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});


		AlertDialog mViewAlert = mViewAlertDialog.create();
		mViewAlert.show();



	}

	/**
	 * Sets which menu items are visible for each mode. For example, Failed shows view, resend,
	 * edit and delete; Outbox shows only view; refresh appears only for transcripts. mMenu must
	 * already be set by onCreateOptionsMenu.
	 */
	private void menuHandler(MenuMode mSelectedMenu) {

		if (mSelectedMenu == MenuMode.DRAFT) {
			mMenu.findItem(R.id.menu_view).setVisible(true);
			mMenu.findItem(R.id.menu_resend).setVisible(false);
			mMenu.findItem(R.id.menu_edit).setVisible(true);
			mMenu.findItem(R.id.menu_delete).setVisible(true);
			mMenu.findItem(R.id.menu_refresh).setVisible(false);



		} else if (mSelectedMenu == MenuMode.SENT) {
			mMenu.findItem(R.id.menu_view).setVisible(true);
			mMenu.findItem(R.id.menu_resend).setVisible(true);
			mMenu.findItem(R.id.menu_edit).setVisible(false);
			mMenu.findItem(R.id.menu_delete).setVisible(false);
			mMenu.findItem(R.id.menu_refresh).setVisible(false);


		} else if (mSelectedMenu == MenuMode.FAILED) {

			mMenu.findItem(R.id.menu_view).setVisible(true);
			mMenu.findItem(R.id.menu_resend).setVisible(true);
			mMenu.findItem(R.id.menu_edit).setVisible(true);
			mMenu.findItem(R.id.menu_delete).setVisible(true);
			mMenu.findItem(R.id.menu_refresh).setVisible(false);


		} else if (mSelectedMenu == MenuMode.OUTBOX) {
			mMenu.findItem(R.id.menu_view).setVisible(true);
			mMenu.findItem(R.id.menu_resend).setVisible(false);
			mMenu.findItem(R.id.menu_edit).setVisible(false);
			mMenu.findItem(R.id.menu_delete).setVisible(false);
			mMenu.findItem(R.id.menu_refresh).setVisible(false);


		}else if (mSelectedMenu == MenuMode.TRANSCRIPTS) {
			mMenu.findItem(R.id.menu_view).setVisible(true);
			mMenu.findItem(R.id.menu_resend).setVisible(false);
			mMenu.findItem(R.id.menu_edit).setVisible(false);
			mMenu.findItem(R.id.menu_delete).setVisible(false);
			mMenu.findItem(R.id.menu_refresh).setVisible(true);


		}
	}

	/**
	 * Hiding only happens when the button is currently shown; showing always sets VISIBLE.
	 */
	private void showDosAndNameButton(boolean isShown) {
		if (!isShown) {
			if (bDOSandName.isShown()) {
				bDOSandName.setVisibility(View.GONE);
			}
		} else {
			bDOSandName.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Puts the cursor adapter back, reloads it, and only then sets the mode. The final setText("")
	 * fires afterTextChanged under the new mode, re-querying drafts with an empty filter. The
	 * other local handlers follow the same order.
	 */
	private void HandleDraft() {
		onSetAdapter();
		onRefreshDraft();
		showDosAndNameButton(false);
		mTextTitle.setText(getResources().getString(R.string.draft));
		mSelectedMenu = MenuMode.DRAFT;
		menuHandler(mSelectedMenu);
		showRightDrawable(false);
		mEditSearch.setText("");
		mEditSearch.setOnClickListener(null);
		mEditSearch.setHint("Search");
		mEditSearch.setFocusableInTouchMode(true);
	}

	private void HandleSent() {
		onSetAdapter();
		onRefreshSent();
		showDosAndNameButton(false);
		showRightDrawable(false);
		mTextTitle.setText(getResources().getString(R.string.sent));
		mSelectedMenu = MenuMode.SENT;
		menuHandler(mSelectedMenu);
		mEditSearch.setText("");
		mEditSearch.setOnClickListener(null);
		mEditSearch.setHint("Search");
		mEditSearch.setFocusableInTouchMode(true);
	}

	private void HandleFailed() {
		onSetAdapter();
		onRefreshFailed();
		showDosAndNameButton(false);
		showRightDrawable(false);
		mTextTitle.setText(getResources().getString(R.string.faileditems));
		mSelectedMenu = MenuMode.FAILED;
		menuHandler(mSelectedMenu);
		mEditSearch.setText("");
		mEditSearch.setOnClickListener(null);
		mEditSearch.setHint("Search");
		mEditSearch.setFocusableInTouchMode(true);
	}

	private void HandleOutbox() {
		onSetAdapter();
		onRefreshOutbox();
		showDosAndNameButton(false);
		showRightDrawable(false);
		mTextTitle.setText(getResources().getString(R.string.outbox));
		mSelectedMenu = MenuMode.OUTBOX;
		menuHandler(mSelectedMenu);
		mEditSearch.setText("");
		mEditSearch.setOnClickListener(null);
		mEditSearch.setHint("Search");
		mEditSearch.setFocusableInTouchMode(true);
	}

	
	
	/**
	 * The search text is cleared before the mode changes, so that change re-queries the old local
	 * view before the transcript adapter replaces it. Clearing user_validation means a later
	 * onActivityCreated does not start a second fetch.
	 */
	private void HandleTransripts() {
		showDosAndNameButton(true);
		showRightDrawable(true);
		bDOSandName.setText(DOS_STRING);
		mEditSearch.setText("");
		mEditSearch.setFocusable(false);
		mEditSearch.setFocusableInTouchMode(false);
		mEditSearch.setHint("Select Date");
		bDOSandName.setTag(DOS_TAG);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
		mEditSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				if( date_picker & bDOSandName.getTag().equals(DOS_TAG)){
					date_picker = false;
					getDate();
				}
			}
		});
		mListRecordings.setAdapter(mTransAdapter);
		mTextTitle.setText(getResources().getString(R.string.transcript));
		mSelectedMenu = MenuMode.TRANSCRIPTS;
		menuHandler(mSelectedMenu);
		getValues();
		if(!UDET_DOCTOR_ID.equals(""))
		{
			VoiceSysActivity.user_validation = false;
			new TranscriptsData().execute();
		}
		else{
			transcriptList = new ArrayList<TranscriptsDetailsCard>();

			String alertTitle = getActivity().getResources().getString(R.string.alert_server_notactivated);
			String alertMessage = getActivity().getResources().getString(
					R.string.alert_server_settings);
			new CommonInterruptDialog(getActivity(),alertTitle, alertMessage,"OK");
		}
	}

	/**
	 * Reloads only the local views; onRefreshRecordingsList ignores transcript mode.
	 */
	private BroadcastReceiver mListRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			onRefreshRecordingsList();
		}
	};

	/**
	 * With the icon shown, an ACTION_UP whose x lies within the icon's width from the right edge
	 * clears the text. For example, a field 600 wide with a 48-wide icon clears on x greater than
	 * 552. Returning false lets the field still handle the touch. Without the icon, the listener
	 * does nothing.
	 */
	private void showRightDrawable(boolean isShow){
		if (isShow) {
			clear = getResources().getDrawable(R.drawable.btn_close_icon_off);
			clear.setBounds(0, 0, clear.getIntrinsicWidth(), clear.getIntrinsicHeight());
			mEditSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, clear, null);
			mEditSearch.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// A tap on the clear icon empties the search field
						if (event.getX() > mEditSearch.getWidth() - clear.getIntrinsicWidth()) {
							mEditSearch.setText("");
							// The field receives a cancel instead of a completed tap for that
							// touch.
							event.setAction(MotionEvent.ACTION_CANCEL);
						}
					}
					return false;
				}
			});
		}else{
			mEditSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mEditSearch.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});

		}
	}

	/**
	 * Returns the stored string for key from the shared settings file, or value when the key is
	 * absent.
	 */
	private String getSettingsPreference(String key, String value) {
		SharedPreferences sharedPref = getActivity()
				.getSharedPreferences("PREFERENCE_SETTINGS",
						Context.MODE_PRIVATE);

		return sharedPref.getString(key, value);
	}

	/**
	 * Each read uses the field's current value as its default, so a missing preference keeps what
	 * the field already held, starting from empty strings.
	 */
	public void getValues()
	{
		SharedPreferences sharedPref = getActivity().getSharedPreferences(
				"PREFERENCE_SETTINGS",
				Context.MODE_PRIVATE);
		SERVER_URL = sharedPref.getString(SmartDMApplication.SERVERURL,
				SERVER_URL);
		TOKEN_STRING = sharedPref.getString(SmartDMApplication.TOKENSTRING, TOKEN_STRING);
		UDET_DOCTOR_ID = sharedPref.getString("USER_DOCTORID", UDET_DOCTOR_ID);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {


	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Transcript mode filters the last fetched list in memory. Date mode matches the text as a
	 * substring of the date of service. Name mode matches it as a literal, case-insensitive text
	 * anywhere in the patient name, e.g. "smi" matches "Smith". Other modes re-query the database
	 * for the current view with the text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (mSelectedMenu == MenuMode.TRANSCRIPTS){
			if (searchTranscripts != null)
				searchTranscripts.clear();

			if (s.length() > 0) {

				// Date versus name matching is chosen per row from the static isDos.
				for (int i = 0; i < transcriptList.size(); i++) {
					if (!isDos){
						if(Pattern.compile(Pattern.quote(s.toString()), Pattern.CASE_INSENSITIVE).matcher(transcriptList.get(i).getPATINETNAME()).find()){
							searchTranscripts.add(transcriptList.get(i));
						}

					}else{
						if (transcriptList.get(i).getDATEOFSERVICE().contains(s.toString())) {
							searchTranscripts.add(transcriptList.get(i));
						}
					}

				}

			}

			if (s.toString().equals("")) {
				// reset listview

				mListRecordings.setAdapter(new TranscriptListAdapter(getActivity(), transcriptList));
				search_boolean = false;
				// Enter (on key down) or Back hides the keyboard. Returning false lets the key
				// carry on to its normal handling.
				mEditSearch.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// Enter pressed down, or back
						if ((keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
								|| keyCode == KeyEvent.KEYCODE_BACK) {

							// hide keyboard
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);

						}
						return false;
					}
				});
			} else {

				// No match: date mode shows the alert right away, but only once per date pick
				// through showdialog, and its OK clears the text. Name mode waits for Enter or
				// Back before showing the same alert.
				if (searchTranscripts.size() == 0) {
					mListRecordings.setAdapter(new TranscriptListAdapter(getActivity(), searchTranscripts));
					if (isDos) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setCancelable(false);
						builder.setIcon(R.drawable.ic_launcher);
						builder.setTitle(R.string.alert);
						builder.setMessage(R.string.alert_no_trans);
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										mEditSearch.setText("");

									}
								});
						// The built dialog is discarded; show() builds and shows its own. That is
						// why the showdialog check decides whether anything appears.
						builder.create();
						if (showdialog) {
							builder.show();
							showdialog = false;
						}
					}else {
						mEditSearch.setOnKeyListener(new View.OnKeyListener() {
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								// Enter pressed down, or back
								if ((keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
										|| keyCode == KeyEvent.KEYCODE_BACK) {
									// hide keyboard
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
									//show dialog
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setCancelable(false);
									builder.setIcon(R.drawable.ic_launcher);
									builder.setTitle(R.string.alert);
									builder.setMessage(R.string.alert_no_trans);
									builder.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {

													mEditSearch.setText("");

												}
											});
									builder.create();
									builder.show();
								}
								return false;
							}
						});
					}
				} else {
					mListRecordings.setAdapter(new TranscriptListAdapter(getActivity(), searchTranscripts));

				}
				// Set for any non-empty text, even when no row matched.
				search_boolean = true;
			}
		}else{

			Cursor newCursor = null;

			if (mSelectedMenu == MenuMode.SENT) {
				newCursor = mDbHandler.getSentRecordings(
						mSmartDMApplication.getSqliteDb(), s.toString());
			} 
			else if (mSelectedMenu == MenuMode.OUTBOX){

				newCursor = mDbHandler.getOUtboxRecordings(
						mSmartDMApplication.getSqliteDb(), s.toString());
			}
			else if (mSelectedMenu == MenuMode.FAILED){
				newCursor = mDbHandler.getFailedRecordings(
						mSmartDMApplication.getSqliteDb(), s.toString());
			}
			else if (mSelectedMenu == MenuMode.DRAFT) {
				newCursor = mDbHandler.getDraftRecordings(
						mSmartDMApplication.getSqliteDb(), s.toString());
			}

			// The new cursor for the current local view, filtered by the typed text, replaces the
			// adapter's current one.
			mAdapter.changeCursor(newCursor);
		}

	}

	/**
	 * Called after a successful fetch. It reapplies any text still in the search field to the new
	 * list, appending matches to searchTranscripts. Does nothing when the fetch returned no rows.
	 */
	public void displayTranscriptList(){
		if (transcriptList.size() > 0) {
			if(mEditSearch.getText().toString().length()>0){
				for (int i = 0; i < transcriptList.size(); i++) {
					if (!isDos){
						if(Pattern.compile(Pattern.quote(mEditSearch.getText().toString()), Pattern.CASE_INSENSITIVE).matcher(transcriptList.get(i).getPATINETNAME()).find()){
							searchTranscripts.add(transcriptList.get(i));
						}
					}else{
						if (transcriptList.get(i).getDATEOFSERVICE().contains(mEditSearch.getText().toString())){
							searchTranscripts.add(transcriptList.get(i));
						}
					}
				}
			}
			if (mEditSearch.getText().toString().equals("")) {
				mListRecordings.setAdapter(new TranscriptListAdapter(getActivity(), transcriptList));
				search_boolean = false;
			}
			else{
				mListRecordings.setAdapter(new TranscriptListAdapter(getActivity(), searchTranscripts));
				search_boolean = true;
			}
		}
	}

	/**
	 * Returns true while the active network is connected or connecting; no active network counts
	 * as offline.
	 */
	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}

	/**
	 * Reuses the adapter by swapping in a fresh cursor. The adapter is created and attached only
	 * when none exists yet, which happens when the fragment started in transcript mode. The
	 * outbox, failed and sent refreshes work the same way.
	 */
	public void onRefreshDraft() {
		if (mAdapter != null)
			mAdapter.changeCursor(mDbHandler.getDraftRecordings(
					mSmartDMApplication.getSqliteDb(), mEditSearch.getText()
					.toString()));
		else {
			mAdapter = new RecordingsListAdapter(getActivity(),
					mDbHandler.getDraftRecordings(
							mSmartDMApplication.getSqliteDb(), mEditSearch
							.getText().toString()));

			mListRecordings.setAdapter(mAdapter);
		}
	}

	public void onRefreshOutbox() {
		if (mAdapter != null)
			mAdapter.changeCursor(mDbHandler.getOUtboxRecordings(
					mSmartDMApplication.getSqliteDb(), mEditSearch.getText()
					.toString()));
		else {
			mAdapter = new RecordingsListAdapter(getActivity(),
					mDbHandler.getOUtboxRecordings(
							mSmartDMApplication.getSqliteDb(), mEditSearch
							.getText().toString()));
			mListRecordings.setAdapter(mAdapter);
		}

	}

	public void onRefreshFailed() {
		if (mAdapter != null)
			mAdapter.changeCursor(mDbHandler.getFailedRecordings(
					mSmartDMApplication.getSqliteDb(), mEditSearch.getText()
					.toString()));
		else {
			mAdapter = new RecordingsListAdapter(getActivity(),
					mDbHandler.getFailedRecordings(
							mSmartDMApplication.getSqliteDb(), mEditSearch
							.getText().toString()));

			mListRecordings.setAdapter(mAdapter);
		}
	}

	public void onRefreshSent() {
		if (mAdapter != null)
			mAdapter.changeCursor(mDbHandler.getSentRecordings(
					mSmartDMApplication.getSqliteDb(), mEditSearch.getText()
					.toString()));
		else {
			mAdapter = new RecordingsListAdapter(getActivity(),
					mDbHandler.getSentRecordings(
							mSmartDMApplication.getSqliteDb(), mEditSearch
							.getText().toString()));
			mListRecordings.setAdapter(mAdapter);
		}
	}

	/**
	 * Restores the cursor adapter after a transcript adapter was shown. If the adapter is already
	 * on the list, it is not set again.
	 */
	public void onSetAdapter() {
		if (mListRecordings.getAdapter() != mAdapter) {
			mListRecordings.setAdapter(mAdapter);
		}
	}

	/**
	 * Re-queries only the local views; in transcript mode it does nothing.
	 */
	public void onRefreshRecordingsList() {
		if (mSelectedMenu == MenuMode.DRAFT) {
			onRefreshDraft();
		} else if (mSelectedMenu == MenuMode.OUTBOX) {
			onRefreshOutbox();
		} else if (mSelectedMenu == MenuMode.FAILED) {
			onRefreshFailed();
		} else if (mSelectedMenu == MenuMode.SENT) {
			onRefreshSent();
		}
	}

	/**
	 * Requires the application's online check and a stored doctor ID. The dictation's header XML
	 * is written with REQUESTFROM, and its priority becomes one above the current maximum, e.g. a
	 * maximum of 4 gives 5. From the sent view the status is always RESENDING_TO_SERVER. From the
	 * failed view, FAILED_TO_SEND becomes SENDING_TO_SERVER and everything else
	 * RESENDING_TO_SERVER.
	 */
	public void resendToServer(String mDictationDate, int REQUESTFROM) {

		getValues();

		if (SmartDMApplication.isONLINE()) {
			if(!UDET_DOCTOR_ID.equals(""))
			{
				DictationCard mCard = null;

				Cursor mCursor = this.mDbHandler.getDictation(
						mSmartDMApplication.getSqliteDb(), mDictationDate);
				mCursor.moveToFirst();

				mCard = this.mDbHandler.getDictationCard(mCursor);
				mCursor.close();
				new Utils(getActivity()).createDictationHeaderXml(
						getActivity(), mCard, REQUESTFROM);

				int sendPriority = this.mDbHandler
						.getMaxOfSendPriority(mSmartDMApplication
								.getSqliteDb());


				if (mSelectedMenu == MenuMode.SENT) {
					this.mDbHandler.updateSendStatusAndPriority(
							mSmartDMApplication.getSqliteDb(),
							DictationStatus.RESENDING_TO_SERVER.getValue(),
							mDictationDate, sendPriority + 1);

				} else if (mCard.getStatus() == DictationStatus.FAILED_TO_SEND
						.getValue()) {
					this.mDbHandler.updateSendStatusAndPriority(
							mSmartDMApplication.getSqliteDb(),
							DictationStatus.SENDING_TO_SERVER.getValue(),
							mDictationDate, sendPriority + 1);

				} else {
					this.mDbHandler.updateSendStatusAndPriority(
							mSmartDMApplication.getSqliteDb(),
							DictationStatus.RESENDING_TO_SERVER.getValue(),
							mDictationDate, sendPriority + 1);

				}
				// Stamps the sent date with the device's current time, formatted by the
				// application for SQLite.
				this.mDbHandler.updateSentDate(mSmartDMApplication
						.getSqliteDb(), mCard.getDictationDate(),
						mSmartDMApplication
						.getDeviceDateInSqliteFormat(Calendar
								.getInstance()));

				onRefreshRecordingsList();
				mAdapter.resetSelectedPosition();
				mSmartDMApplication.setActivationDialogShown(false);

				// Starts the upload service only when a server upload is not already running; a
				// running one is left as is.
				if (!mSmartDMApplication.isUploadToServerRunning()) {
					Intent mIntent = new Intent(getActivity(),
							UploadFileService.class);
					mIntent.putExtra("send_method",
							"send_server");
					getActivity().startService(mIntent);
			}
			} else{
				String alertTitle = getActivity().getResources().getString(
						R.string.alert_server_notactivated);
				String alertMessage = getActivity().getResources().getString(
						R.string.alert_server_settings);
				new CommonInterruptDialog(getActivity(),alertTitle,alertMessage,"OK");

				onRefreshRecordingsList();
			}

		} else {
			String alertTitle = getActivity().getResources().getString(R.string.alert);
			String alertMessage = getActivity().getResources().getString(R.string.alert_network_unavailable);
			new CommonInterruptDialog(getActivity(),alertTitle,alertMessage,"OK");

		}
	}

	/**
	 * Mirrors resendToServer for FTP. It requires a stored FTP URL, username and password, each
	 * non-empty, but no doctor ID. The status is RESENDING_TO_FTP from the sent view,
	 * SENDING_TO_FTP for FAILED_TO_SEND_FTP, and RESENDING_TO_FTP otherwise.
	 */
	public void resendToFtp(String mDictationDate, int REQUESTFROM) {
		DictationCard mCard = null;
		SharedPreferences mPreferences = getActivity()
				.getSharedPreferences("PREFERENCE_SETTINGS",
						Context.MODE_PRIVATE);
		String mFtpUrl = mPreferences.getString(SmartDMApplication.FTPURL, "");
		String mFtpUsername = mPreferences.getString(
				SmartDMApplication.FTPUSERNAME, "");
		String mFtpPassword = mPreferences.getString(
				SmartDMApplication.FTPPASSWORD, "");

		if (SmartDMApplication.isONLINE()) {

			if (!mFtpUrl.equals("") && !mFtpUsername.equals("")
					&& !mFtpPassword.equals("")) {

				Cursor mCursor = this.mDbHandler.getDictation(
						mSmartDMApplication.getSqliteDb(), mDictationDate);
				mCursor.moveToFirst();

				mCard = this.mDbHandler.getDictationCard(mCursor);
				mCursor.close();

				new Utils(getActivity()).createDictationHeaderXml(
						getActivity(), mCard, REQUESTFROM);

				int sendPriority = this.mDbHandler
						.getMaxOfSendPriority(mSmartDMApplication
								.getSqliteDb());


				if (mSelectedMenu == MenuMode.SENT) {
					this.mDbHandler.updateSendStatusAndPriority(
							mSmartDMApplication.getSqliteDb(),
							DictationStatus.RESENDING_TO_FTP.getValue(),
							mDictationDate, sendPriority + 1);
				} else if (mCard.getStatus() == DictationStatus.FAILED_TO_SEND_FTP
						.getValue()) {
					this.mDbHandler.updateSendStatusAndPriority(
							mSmartDMApplication.getSqliteDb(),
							DictationStatus.SENDING_TO_FTP.getValue(),
							mDictationDate, sendPriority + 1);

				} else {
					this.mDbHandler.updateSendStatusAndPriority(
							mSmartDMApplication.getSqliteDb(),
							DictationStatus.RESENDING_TO_FTP.getValue(),
							mDictationDate, sendPriority + 1);

				}
				this.mDbHandler.updateSentDate(mSmartDMApplication
						.getSqliteDb(), mCard.getDictationDate(),
						mSmartDMApplication
						.getDeviceDateInSqliteFormat(Calendar
								.getInstance()));

				onRefreshRecordingsList();
				mAdapter.resetSelectedPosition();
				mSmartDMApplication.setActivationDialogShown(false);

				// The service is started with "send_ftp" only when no FTP upload is already
				// running.
				if (!mSmartDMApplication.isUploadToFtpRunning()) {
					Intent mIntent = new Intent(getActivity(),
							UploadFileService.class);
					mIntent.putExtra("send_method",
							"send_ftp");
					getActivity().startService(mIntent);
				}
			} else{
				String alertTitle = getActivity().getResources().getString(R.string.alert);
				String alertMessage = getActivity().getResources().getString(
						R.string.alert_ftp_settings);
				new CommonInterruptDialog(getActivity(),alertTitle,alertMessage,"OK");

				}

		} else {
			String alertTitle = getActivity().getResources().getString(R.string.alert);
			String alertMessage = getActivity().getResources().getString(R.string.alert_network_unavailable);
			new CommonInterruptDialog(getActivity(),alertTitle,alertMessage,"OK");
		}
	}

	/**
	 * Hides an open keyboard and remembers it, so onResume can show it again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isKeyboardShown) {
			wasKeyboardVisible = true;
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
		}
	}

	public void onUpdateView() {
		mTextTitle.setText("Sent");
	}


	/**
	 * Opens a new picker only in date mode and keeps it from being dismissed by a tap outside. It
	 * sets SmartDMActivity.date_set_key and re-arms showdialog, so an empty result for the new
	 * date can alert once.
	 */
	public void getDate() {

		if (bDOSandName.getTag().equals(DOS_TAG)) {
			datePicker = null;
			datePicker = new DatePickerFragment();
			datePicker.show(getActivity()
					.getSupportFragmentManager(), "date");
			datePicker.setCancelable(false);
			SmartDMActivity.date_set_key = true;
			showdialog = true;
		}

	}

	/**
	 * Same steps as Refresh, but it checks the network first. Offline, it empties the list and
	 * shows the network alert without starting a fetch.
	 */
	@Override
	public void TransRefresh() {
		mEditSearch.setText("");
		mListRecordings.setAdapter(mTransAdapter);
		getValues();
		if(isOnline(getActivity())){
			if(!UDET_DOCTOR_ID.equals(""))
			{
				transcriptList = new ArrayList<TranscriptsDetailsCard>();
				new TranscriptsData().execute();
			}else{
				transcriptList = new ArrayList<TranscriptsDetailsCard>();

				String alertTitle = getActivity().getResources().getString(R.string.alert_server_notactivated);
				String alertMessage = getActivity().getResources().getString(
						R.string.alert_server_settings);
				new CommonInterruptDialog(getActivity(),alertTitle,alertMessage,"OK");
			}
		}else{
			transcriptList = new ArrayList<TranscriptsDetailsCard>();

			String alertTitle = getActivity().getResources().getString(R.string.alert);
			String alertMessage = getActivity().getResources().getString(
					R.string.alert_network_unavailable);
			new CommonInterruptDialog(getActivity(),alertTitle,alertMessage,"OK");

		}
	}

	/**
	 * Clears the search field 10 ms later through a Handler bound to the calling thread's looper.
	 * The change then reaches afterTextChanged like any other edit.
	 */
	public void clearSearchCriteria(){
		new Handler().postDelayed(new Runnable(){
			public void run(){
				mEditSearch.setText("");
			}
		}, 10);
	}

}
