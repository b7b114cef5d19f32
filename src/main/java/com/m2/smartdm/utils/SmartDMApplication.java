/*
 * Sets up process-wide state when the app starts: onCreate starts a NetworkConnectivityListener,
 * opens one writable SQLite database through DatabaseHandler, and resolves the storage folders
 * into the static APP_PATH, DICTATIONS_PATH and XML_PATH strings. Screens share this state through
 * the instance, whose boolean flags, alert value and recordings-fragment reference hold UI and
 * upload status between them. Most static fields are fixed message texts, preference keys, web
 * service names and status codes. The date helpers turn a Calendar into differently formatted
 * strings. deleteDictationFiles builds its paths from the static folders, so it depends on
 * onCreate having set them.
 */
package com.m2.smartdm.utils;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;

import com.m2.smartdm.recordings.RecordingsFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/* **********************************************************************************
 * Class :SmartDMApplication
 * Description :Application class holding shared constants, storage paths and the database handle
 ********************************************************************************* */
public class SmartDMApplication extends Application {
	/**
	 * Created and started in onCreate and kept in this field for the life of the application
	 * object.
	 */
	NetworkConnectivityListener networkListener;
	// App external files directory.
	public static File DEFAULT_DIR;
	// App storage path.
	public static String APP_PATH;
	/**
	 * Set in onCreate to DEFAULT_DIR followed by "/Dictations/". The trailing slash lets a bare
	 * file name be appended directly, as deleteDictationFiles does. It stays null until onCreate
	 * reaches that step.
	 */
	public static String DICTATIONS_PATH;
	/**
	 * Set in onCreate to DEFAULT_DIR followed by "/Xml/", with the same trailing-slash rule and
	 * the same null-until-set state as DICTATIONS_PATH.
	 */
	public static String XML_PATH;

	public static final String N0_MORE_Transcripts = "No more Transcripts";
	public static final String ZERO_TRANSCRIPTS = "<ROOTNODE><Transcript>0</Transcript></ROOTNODE>";

	public static final String INVALID_USER = "Invalid Username or password";
	public static final String INVALID_PASSCODE = "Invalid Passcode";
	public static final String PLS_ENTER_DETAILS = "Please enter valid details and try again";
	public static final String CONNECTION_EXCEPTION = "Connection exception";
	public static final String CONNECTION_UNAVAILABLE = "Connection Unavailable";
	public static final String INVALID_TOKEN = "Please configure server settings and try again";
	public static final String NETWORK_UNAVAILABLE = "Network connection unavailable";
	public static final String ERROR_MSG_ON_UPDATED_APP_CALLS_OLD_WEBSERVICE_API = "Version error. Please contact administrator.";
	public static final String EXCEPTION_ON_UPDATED_APP_CALLS_OLD_WEBSERVICE_API = "Server did not recognize the value of HTTP Header SOAPAction: ";
	public static final String PLS_WAIT = "Please wait...";
	public static final String PLS_WAIT_DOWNLOADING = "Downloading, Please wait...";
	public static final String USER_DETAILS_DOWNLOADED="User Details Downloaded";
	/**
	 * A static value shared by every caller and read or written through isONLINE and setONLINE. It
	 * starts false and changes only when some caller sets it.
	 */
	public static boolean ONLINE = false;

	public static final String FORCE_USER_VALIDATION_FOR_FIRST_TIME = "FORCE_USER_VALIDATION_FOR_FIRST_TIME";
	public static final String PROGRESS_BUILDER_MESSAGE_PLS_WAIT = "Authenticating please wait...";
	/**
	 * Holds the writable database that onCreate opens from dbHandler. It is null before onCreate
	 * runs, and getSqliteDb hands this same object to every caller.
	 */
	private SQLiteDatabase sqliteDB;
	private DatabaseHandler dbHandler = null;
	/**
	 * These status flags start false. Only their setters change them, so they hold whatever the
	 * last caller set.
	 */
	private boolean isUploadToServerRunning = false;
	private boolean isUploadToFtpRunning = false;
	private boolean isFromProperty = false;
	private boolean isRecordingSelected = false;
	private boolean isFromSchedule = false;
	private AppointmentsCard appointmentCard = null;

	/**
	 * These dialog flags start false and are read and written only through the matching is/set
	 * methods further down.
	 */
	private boolean isFtpConfigDialogShown=false;
	private boolean isFtpConnAvailabilityShown=false;
	private boolean isActivationDialogShown=false;
	private boolean isServerAvailabilityShown = false;

	public boolean isFtpConnAvailabilityShown() {
		return isFtpConnAvailabilityShown;
	}

	public void setFtpConnAvailabilityShown(boolean isFtpConnAvailabilityShown) {
		this.isFtpConnAvailabilityShown = isFtpConnAvailabilityShown;
	}

	public boolean isFromSchedule() {
		return isFromSchedule;
	}

	public void setFromSchedule(boolean isFromSchedule) {
		this.isFromSchedule = isFromSchedule;
	}

	public AppointmentsCard getAppointmentCard() {
		return appointmentCard;
	}

	public void setAppointmentCard(AppointmentsCard appointmentCard) {
		this.appointmentCard = appointmentCard;
	}

	public boolean isRecordingSelected() {
		return isRecordingSelected;
	}

	public void setRecordingSelected(boolean isRecordingSelected) {
		this.isRecordingSelected = isRecordingSelected;
	}

	public boolean isFromProperty() {
		return isFromProperty;
	}

	public void setFromProperty(boolean isFromProperty) {
		this.isFromProperty = isFromProperty;
	}

	public boolean isUploadToServerRunning() {
		return isUploadToServerRunning;
	}

	public void setUploadToServerRunning(boolean isUploadToServerRunning) {
		this.isUploadToServerRunning = isUploadToServerRunning;
	}

	public boolean isUploadToFtpRunning() {
		return isUploadToFtpRunning;
	}

	public void setUploadToFtpRunning(boolean isUploadToFtpRunning) {
		this.isUploadToFtpRunning = isUploadToFtpRunning;
	}

	public static boolean isONLINE() {
		return ONLINE;
	}

	public static void setONLINE(boolean ONLINE) {
		SmartDMApplication.ONLINE = ONLINE;
	}

	public static final String PREFS_ISCALLACTIVE = "isCallActive";
	public static String IS_CALL_ACTIVE_KEY = "call_is_active";

	public static final String TITLE_ON_LAUNCH = "On Launch";
	public static final String TITLE_KEEP_HISTORY = "Enter keep history (days)";
	public static final String TITLE_PASSCODE = "Enter Security Code";
	public static final String EDIT_DICTATION = "edit";
	public static final String NEW_DICTATION = "new";

	public static final String REJECT_REASON = "Enter reason for Rejection";

	public static final String RESET_PLAYER = "reset_player";

	public static final String REFRESH_RECORDING = "refresh_recording";

	/**
	 * Position 0 is "Dictate" and position 1 is "Recordings", matching FRAGMENT_DICTATE_CODE 0 and
	 * FRAGMENT_RECORDINGS_CODE 1. The default ON_LAUNCH_SELECTED of 0 therefore picks "Dictate".
	 */
	public static CharSequence[] ON_LAUNCH_ITEMS = { "Dictate", "Recordings" };
	public static int ON_LAUNCH_SELECTED = 0;
	public static String SELECTED_ITEM_ONLAUNCH = "selected";

	public static String SENT = "Sent",
			OUTBOX= "Outbox",
			DRAFT="Draft",
			FAILED="Failed",
			TRANSCRIPTS="Transcripts";
	public static final String FRAGMENT_DICTATE = "Dictate";
	public static final String FRAGMENT_RECORDINGS = "Recordings";
	public static final int FRAGMENT_DICTATE_CODE = 0;
	public static final int FRAGMENT_RECORDINGS_CODE = 1;

	public static CharSequence[] HISTORY_ITEMS = { "1 Day", "5 Days", "10 Days", "30 Days", "Never" };
	/**
	 * Index into HISTORY_ITEMS. The default 4 is the last entry, "Never".
	 */
	public static int ITEM_SELECTED_HISTORY = 4;
	public static String SELECTED_ITEM_HISTORY = "selectedHistory", ENTERED_HISTORYDAYS = "historydays";


	public static String  GET_PASSCODE= "passcod", ENTERED_PASSCODE="passcode";

	public static String FTPURL = "FTP_URL";
	public static String FTPUSERNAME = "FTP_USERNAME";
	public static String FTPPASSWORD = "FTP_PASSWORD";
	public static String FTPPORT = "FTP_PORT";

	public static String EMAIL_RECEPIENT = "emailrecp";
	public static String EMAIL_SUBJECT = "emailsub";
	public static String EMAIL_MESSAGE ="emailmsg";

	
	public static String INVALID_EMAIL_TITLE = "Invalid E-mail";
	public static String INVALID_EMAIL_MSG="Please enter a valid E-mail";
	public static String FAILED_TO_GET_EMAIL="Failed to get email data";

	public static String CONTACT_NO_EMAIL="No Email for Selected Contact";

	
	public static String EMAIL_MATCH_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	/**
	 * Checks only the digit count, two to five digits. "21" and "65535" match, while "7" and
	 * "123456" do not.
	 */
	public static String PORT_MATCH_PATTERN = "^([0-9]{2,5})$";
	public static String IP_MATCH_PATTERN = "([\\w-]+\\.)+[\\w-:]+(/[\\w- ./?%&amp;=]*)?";
	// Shared Preferences instance Variables
	public static final String PREFS_SETTINGS = "PREFERENCE_SETTINGS";
	public static String SERVERURL = "SERVER_URL";
	public static String SERVERUSERNAME = "SERVER_USERNAME";
	public static String SERVERPASSWORD = "SERVER_PASSWORD";
	public static String DEVICETYPE = "DEVICE_TYPE";
	public static String DEVICEID = "DEVICE_ID";
	public static String TOKENSTRING = "TOKEN_STRING";
	public static Boolean LOGGED_IN = false;

	public static final String USERDETAILS_DOCTORID="USER_DOCTORID";
	public static final String USERDETAILS_CLINICID="USER_CLINICID";
	public static final String USERDETAILS_HOSPITALID="USER_HOSPITALID";
	public static final String USERDETAILS_PROCESSINGLEVEL="USER_PROCESSINGLEVEL";
	public static final String USERDETAILS_DOCTORNAME="USER_DOCTORNAME";

	public static String LOGIN_ID = "sLoginId";
	public static String LOGIN_PASSWORD = "sPassword";
	public static String LOGIN_DEVICETYPE = "sDeviceType";
	public static String LOGIN_DEVICEID = "sDeviceId";
	public static String lOGIN_TOKENSTRING = "sTokenString";
	public static String LOGIN_DOCTORID = "sDoctorId";
	public static String LOGIN_DOCID = "sDocumentId";
	public static String LOGIN_PURPOSE_FLAG = "sPurposeFlag";
	public static String LOGIN_REASON = "sReason";
	public static String CURRENT_APP_VERSION = "sAppVersion";
	/**
	 * Starts as the empty string, which equals none of the AUTHENTICATION_STATUS_* codes below.
	 */
	public static String AUTHENTICATION_STATUS = "";

	// Shared Preferences instance Variables
	public static final String PREFS_SERVER = "PREFERENCE_SERVER";

	/**
	 * Null until some caller assigns it.
	 */
	public static String PASSCODE_VALUE;

	public static final String SEQUENCE_PREF = "seq_number";

	// Strings related to FTP
	public static final String SEND_FTP = "send_ftp";

	// Web service method names
	public static final String METHODNAME_TRANSCRIPTS = "GetTranscriptDetails";
	public static final String METHODNAME_TRANSCRIPTS_DROID = "GetTranscriptDetailsForAndroid";

	// Soap Strings
	public static final String NAMESPACE = "http://tempuri.org/";

	/**
	 * The status codes are strings, not ints. With the two version-error codes below, the set of
	 * values is "0", "1", "2" and "3".
	 */
	public static final String AUTHENTICATION_STATUS_YES = "1";
	public static final String AUTHENTICATION_STATUS_NO = "0";

	public static final String METHODNAME_USER_INFORMATION = "GetUserInformationAndroid";
	public static final String AUTHENTICATION_STATUS_VERSION_ERROR = "2";
	public static final String METHODNAME_ESIGN_REJECT = "EsignOrRejectDocument";
	public static final String AUTHENTICATION_STATUS_VERSION_ERROR_UPDATE_TO_NEW_VERSION = "3";
	public static final String ESIGN_SUCESS = "Transcript eSigned successfully";
	public static final String DOC_REJECTED = "Transcript is Rejected";
	public static final String ESIGN_NOT_SUCESS = "Transcript eSigned is not successfully";
	public static final String DOC_NOT_REJECTED = "Transcript is not Rejected sucessfully";

	public static final String SEND_SERVER = "send_server";
	public static final String SEND_METHOD = "send_method";

	public static final String PHONE_STATE = "android.intent.action.PHONE_STATE";

	public static final String SMART_DM_LOG="smartdm_log";

	/**
	 * Each of these event codes is different from the others.
	 */
	public static final int CALL_OCCURED = 444444;
	public static final int CALL_ENDED = 5555555;
	public static final int OUTGOING_CALL_OCCURED = 6454654;
	public static final int SCREEN_OFF = 111111;
	public static final int SCREEN_ON = 88888;
	public static final int BATTERY_LOW =222222;
	public static final int DEVICE_SHUTDOWN = 7777777;
	/**
	 * Stays 0 until some caller stores a value.
	 */
	public static int DEVICE_SCREEN_SIZE = 0;
	
	/**
	 * Read and written only through getShowAlert and setShowAlert. It starts at 0.
	 */
	private int Alertvalue=0;

	/**
	 * Null until setRecordingFragmentInstance is called. After that it keeps the last instance
	 * passed in.
	 */
	RecordingsFragment recFragment;

	/**
	 * A static list shared by all callers. Vector's methods are synchronized, so each single add
	 * or remove runs under the list's lock.
	 */
	public static Vector<AlertDialog> dialogs = new Vector<AlertDialog>();
	/**
	 * Null until some caller assigns a dialog.
	 */
	public static ProgressDialog PROGRESS_BUILDER = null;
	public static  boolean isFromSendingOptions=false;


	public static final boolean debug = false;

	/* **********************************************************************************
	 * Function :onCreate
	 * Description : This is the initializing method for the Smart Dictation manager (SDM) Application
	 ********************************************************************************* */
	public void onCreate()
	{
		// The framework's onCreate runs first. The listener and the database are set up before the
		// try block, so an exception from startListening or getWritableDatabase is not caught
		// below and leaves onCreate.
		super.onCreate();
		networkListener  = new NetworkConnectivityListener();
		networkListener.startListening(this);
		dbHandler =new DatabaseHandler(this.getApplicationContext());
		sqliteDB =dbHandler.getWritableDatabase();
		try
		{
			//store the application data path in static variable; the app's internal files
			//folder when external storage is not available
			DEFAULT_DIR=this.getExternalFilesDir(null);
			// getExternalFilesDir returns null when external storage is not available.
			if(DEFAULT_DIR==null)
				DEFAULT_DIR=this.getFilesDir();
			if(DEFAULT_DIR!=null)
			{
				// mkdirs also creates any missing parent folders. Its boolean result is not
				// checked.
				if(!DEFAULT_DIR.exists())
					DEFAULT_DIR.mkdirs();
				File file=new File(DEFAULT_DIR+"/Dictations");
				File fileXml = new File(DEFAULT_DIR+"/Xml");
				if(!file.exists())
					file.mkdirs();
				if(!fileXml.exists())
					fileXml.mkdirs();
				// For example, with DEFAULT_DIR at "/x/files", the three paths become "/x/files/",
				// "/x/files/Dictations/" and "/x/files/Xml/".
				APP_PATH = DEFAULT_DIR.toString()+"/";
				DICTATIONS_PATH= DEFAULT_DIR.toString()+"/Dictations/";
				XML_PATH= DEFAULT_DIR.toString()+"/Xml/";
			}
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Returns the handler created in onCreate, which is null if onCreate has not run yet.
	 */
	public DatabaseHandler getDBHandler()
	{
		return dbHandler;
	}
	public SQLiteDatabase getSqliteDb()
	{
		return sqliteDB;
	}

	/*************************************************	 
	  	Function	:	getDeviceDate
	  	Parameters	: 	Calendar
	  	Return type : 	String
	  	Description	:	Function to return the date formatted as MM/dd/yyyy
	 **************************************************/

	public String getDeviceDate(Calendar cal)
	{
		// A new formatter is built on each call, so callers never share formatter state. The
		// default locale is used.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");	
		return( sdf.format(cal.getTime()));
	}
	public String generateHMS(Calendar cal)
	{
		String HMS="";
		// Uses the 24-hour clock with each part padded to two digits and no separators. 9:05:07 in
		// the evening gives "210507".
		HMS = String.format("%02d",cal.get(Calendar.HOUR_OF_DAY))+String.format("%02d",cal.get(Calendar.MINUTE))+String.format("%02d",cal.get(Calendar.SECOND));
		return HMS;
	}
	public String generateMDY(Calendar cal)
	{
		String MDY="";
		// Calendar.MONTH counts from 0, hence the +1. Month index 0, day 7 gives "0107", followed
		// by the year as an unpadded number.
		MDY = String.format("%02d",cal.get(Calendar.MONTH)+1)+String.format("%02d",cal.get(Calendar.DATE))+cal.get(Calendar.YEAR);

		return MDY;
	}
	/**
	 * With actualFormat "yyyy-MM-dd" and requiredFormat "MM/dd/yyyy", the year, month and day
	 * fields are reordered into the second pattern. Only ParseException is caught. An invalid
	 * pattern makes the SimpleDateFormat constructor throw IllegalArgumentException, which reaches
	 * the caller.
	 */
	public static String changeDateFormat(String strDate, String actualFormat, String requiredFormat){
		Date date = null;
		// on parse failure the input string is returned unchanged
		String tmpDate=strDate;

		try {
			SimpleDateFormat input = new SimpleDateFormat(actualFormat);

			date = input.parse(strDate);

			SimpleDateFormat output = new SimpleDateFormat(requiredFormat);

			if(date != null)
			{
				tmpDate = output.format(date);
			}
			else
			{
				tmpDate = "";
			}


		} catch (ParseException e) {
			e.printStackTrace();
		}

		return tmpDate;
	}
	public String getDeviceDateInSqliteFormat(Calendar cal)
	{
		Calendar calendar=Calendar.getInstance();
		// Produces "yyyy-MM-dd HH:mm:ss", the text form that SQLite's date and time functions
		// accept, from the cal argument.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
		return(sdf.format(cal.getTime()));
	}

	public void deleteDictationFiles(String fileName)
	{
		// The two files are checked and deleted independently, so a missing one does not stop the
		// other. The result of delete is not checked. A name without ".amr" is used unchanged for
		// the XML file.
		File dictation=new File(DICTATIONS_PATH+fileName);
		// The XML file sits in XML_PATH, where createDictationHeaderXml writes it: "rec1.amr" maps
		// to "rec1.xml".
		File xmlFile=new File(XML_PATH+fileName.replace(".amr", ".xml"));

		if(dictation.exists())
		{
			dictation.delete();
		}
		if(xmlFile.exists())
		{
			xmlFile.delete();
		}
	}

	public int getShowAlert()
	{
		return Alertvalue;
	}

	public void setShowAlert(int value)
	{
		Alertvalue=value;
	}
	

	/* **********************************************************************************
	 * Function :setRecordingFragmentInstance
	 * Return type :NA
	 * Parameters :RecordingsFragment instance
	 * Description :This is to store the instance of Recording Fragment 
	 ********************************************************************************* */
	public void setRecordingFragmentInstance(RecordingsFragment recFragment) {
		// Keeps this reference until the next call replaces it.
		this.recFragment=recFragment;

	}

	/* **********************************************************************************
	 * Function :getRecordingsFragmentInstance
	 * Return type :RecordingsFragment
	 * Description :This is to return the instance of Recording Fragment
	 ********************************************************************************* */
	public RecordingsFragment getRecordingsFragmentInstance() {
		return recFragment;
	}

	public boolean isActivationDialogShown() {
		return isActivationDialogShown;
	}

	public void setActivationDialogShown(boolean isActivationDialogShown) {
		this.isActivationDialogShown = isActivationDialogShown;
	}

	public boolean isServerAvailabilityShown() {
		return isServerAvailabilityShown;
	}

	public void setServerAvailabilityShown(boolean isServerAvailabilityShown) {
		this.isServerAvailabilityShown = isServerAvailabilityShown;
	}

	public boolean isFtpConfigDialogShown() {
		return isFtpConfigDialogShown;
	}

	public void setFtpConfigDialogShown(boolean isFtpConfigDialogShown) {
		this.isFtpConfigDialogShown = isFtpConfigDialogShown;
	}
	



}
