/*
 * Lets the user enter a server user name, password and URL, saves them with device identity and a
 * derived token under "PREFERENCE_SETTINGS", and checks them against the server. onCreate binds
 * views and the click handler through mountdata, then UpdateUI refills the fields from stored
 * preferences. A Validate click checks the input and the URL scheme, then runs ServerValidate off
 * the main thread; it calls the web service, stores user details and templates on success, and
 * clears user details otherwise. The click handler, the task and updatePreference share their data
 * through instance fields, so each save writes whatever values those fields hold at that moment.
 */
package com.m2.smartdm.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.m2.smartdm.R;
import com.m2.smartdm.dictate.CommonInterruptDialog;
import com.m2.smartdm.utils.ActionBar;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.SmartDMApplication;
import com.m2.smartdm.utils.TemplateCard;
import com.m2.smartdm.webservices.CheckLogInAuthentication;
import com.m2.smartdm.webservices.WebServiceCall;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.List;

public class VoiceSysActivity extends ActionBarActivity {

	private EditText ET_SERVER_USERNAME, ET_SERVER_PASSWORD, ET_SERVER_URL;
	String SERVER_USERNAME = null, SERVER_PASSWORD = null, SERVER_URL = null;
	private Button BTN_VALIDATE;
	String KEY, VALUE;
	public static boolean user_validation;
	String DEVICE_ID, DEVICE_TYPE, TOKEN_STRING, DOCTORID, CLINICID,
			HOSPITALID, PROCESSINGLEVEL, DOCTORNAME;
	public ProgressDialog PROGRESS_BUILDER;
	private String logInInfo = "";
	private String RESPONSE = "";
	private DatabaseHandler mDbHandler;
	private SmartDMApplication mSmartDMApplication;
	private List<TemplateCard> templateList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(this); // ActionBar Settings
		setContentView(R.layout.activity_voicesysserver);
		// Must run before UpdateUI, which writes into the EditText fields assigned here.
		mountdata();
		mSmartDMApplication = (SmartDMApplication) this.getApplication();
		mDbHandler = mSmartDMApplication.getDBHandler();
		UpdateUI();
	}
	
	// rejects any input that contains whitespace
	InputFilter filter = new InputFilter() { 
		// Returning "" drops the whole inserted chunk if any character in it is a space, so
		// pasting "a b" inserts nothing; returning null keeps the input as typed.
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
			for (int i = start; i < end; i++) { 
		        if (Character.isSpaceChar(source.charAt(i))) { 
		            return ""; 
		        } 
		    } 
		     
		    return null; 
		} 
	}; 
	

	public void UpdateUI() {
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"PREFERENCE_SETTINGS", 0);
		// The fallback is the field's current value, which is still null on first launch.
		ET_SERVER_USERNAME.setText(prefs.getString(
				SmartDMApplication.SERVERUSERNAME, SERVER_USERNAME));
		if (!ET_SERVER_USERNAME.getText().equals(""))
			ET_SERVER_USERNAME.setSelection(ET_SERVER_USERNAME.getText()
					.length());
		ET_SERVER_PASSWORD.setText(prefs.getString(
				SmartDMApplication.SERVERPASSWORD, SERVER_PASSWORD));
		if (!ET_SERVER_PASSWORD.getText().equals(""))
			ET_SERVER_PASSWORD.setSelection(ET_SERVER_PASSWORD.getText()
					.length());
		ET_SERVER_URL.setText(prefs.getString(SmartDMApplication.SERVERURL,
				SERVER_URL));
		if (!ET_SERVER_URL.getText().equals(""))
			ET_SERVER_URL.setSelection(ET_SERVER_URL.getText().length());

	}

	/**
	 * Writes every field as it currently stands, blanks and nulls included; the caller must commit
	 * the editor.
	 */
	public void updatePreference(SharedPreferences.Editor prefsEditor) {
		prefsEditor.putString(SmartDMApplication.SERVERUSERNAME,
				SERVER_USERNAME);
		prefsEditor.putString(SmartDMApplication.SERVERPASSWORD,
				SERVER_PASSWORD);
		prefsEditor.putString(SmartDMApplication.SERVERURL, SERVER_URL);
		prefsEditor.putString(SmartDMApplication.DEVICEID, DEVICE_ID);
		prefsEditor.putString(SmartDMApplication.DEVICETYPE, DEVICE_TYPE);
		prefsEditor.putString(SmartDMApplication.TOKENSTRING, TOKEN_STRING);
		prefsEditor.putString("USER_DOCTORID", DOCTORID);
		prefsEditor.putString("USER_CLINICID", CLINICID);
		prefsEditor.putString("USER_HOSPITALID", HOSPITALID);
		prefsEditor.putString("USER_PROCESSINGLEVEL", PROCESSINGLEVEL);
		prefsEditor.putString("USER_DOCTORNAME", DOCTORNAME);
	}

	private void reSetServerSettingsPreference() {
		SharedPreferences prefs = getApplicationContext()
				.getSharedPreferences("PREFERENCE_SETTINGS", 0);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		updatePreference(prefsEditor);
		// commit writes synchronously on the calling thread, which is the background thread when
		// called from ServerValidate.
		prefsEditor.commit();
	}

	public void mountdata() {

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		ET_SERVER_USERNAME = (EditText) findViewById(R.id.etUserName);
		ET_SERVER_PASSWORD = (EditText) findViewById(R.id.etServerPassword);
		ET_SERVER_URL = (EditText) findViewById(R.id.etURL);
		BTN_VALIDATE = (Button) findViewById(R.id.btnValidate);
		// Only the URL field gets the whitespace filter.
		ET_SERVER_URL.setFilters(new InputFilter[]{filter});
	
		
		// Read once here and reused for the token and the login request.
		DEVICE_ID = tm.getDeviceId();
		DEVICE_TYPE = getDeviceName();

		BTN_VALIDATE.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SERVER_USERNAME = ET_SERVER_USERNAME.getText().toString()
						.trim();
				SERVER_PASSWORD = ET_SERVER_PASSWORD.getText().toString();
				SERVER_URL = ET_SERVER_URL.getText().toString().trim();				
				
				// The token is the user name followed by the device id, Base64-encoded with
				// DEFAULT flags, which end it with a line break; for "ab" and "12" the bytes of
				// "ab12" encode to "YWIxMg==" plus a newline.
				TOKEN_STRING = SERVER_USERNAME + DEVICE_ID;
				TOKEN_STRING = new String(Base64.encode(TOKEN_STRING.getBytes(),
						Base64.DEFAULT));
				
				// Saves before any check, so even blank or invalid entries overwrite the stored
				// values.
				reSetServerSettingsPreference();
				
				if (SERVER_USERNAME.length() > 0 && SERVER_PASSWORD.length() > 0
						&& SERVER_URL.length() > 0) {
					if (SERVER_URL.startsWith("https://")
							|| SERVER_URL.startsWith("http://")) {
						String serverUrl = null;
						serverUrl = SERVER_URL.substring(0);
						serverUrl = serverUrl
								.substring(serverUrl.lastIndexOf("://") + 3);
						if (serverUrl.equals("")) {
							new CommonInterruptDialog(VoiceSysActivity.this,
									getResources().getString(R.string.alert),
									getResources().getString(
											R.string.alert_INVALID_URL), "OK");
						} else {
							// Cleared so onPostExecute does not act on a status left from an
							// earlier attempt.
							SmartDMApplication.AUTHENTICATION_STATUS = "";
							if (isOnline(VoiceSysActivity.this)) {
								PROGRESS_BUILDER = new ProgressDialog(
										VoiceSysActivity.this);
								PROGRESS_BUILDER
										.setMessage("Authenticating please wait...");
								PROGRESS_BUILDER.show();
								// Once set, the back key cannot dismiss the dialog; only
								// onPostExecute closes it.
								PROGRESS_BUILDER.setCancelable(false);
								new ServerValidate().execute();
							} else {
								new CommonInterruptDialog(
										VoiceSysActivity.this,
										getResources().getString(
												R.string.alert),
										getResources()
												.getString(
														R.string.alert_network_unavailable),
										"OK");
							}
						}
					} else {
						new CommonInterruptDialog(VoiceSysActivity.this,
								getResources().getString(R.string.alert),
								getResources()
										.getString(R.string.alert_INVALID_URL),
								"OK");
					}
				} else {
					new CommonInterruptDialog(VoiceSysActivity.this,
							getResources().getString(R.string.alert),
							getResources().getString(
									R.string.alert_plsEnterValidDetails), "OK");
				}
			}
		});
	}

	/**
	 * Clears the per-user details and saves them, while keeping the server credentials, device
	 * data and token.
	 */
	private void invalidateUser() {
		DOCTORID = "";
		CLINICID = "";
		HOSPITALID = "";
		PROCESSINGLEVEL = "";
		DOCTORNAME = "";
		reSetServerSettingsPreference();
	}

	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The test is case-sensitive: manufacturer "Acme" with model "Acme X1" gives "ACME X1",
		// and model "X1" gives "ACME X1" too.
		if (model.startsWith(manufacturer)) {
			return model.toUpperCase();
		} else {
			return manufacturer.toUpperCase() + " " + model;
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	public class ServerValidate extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			
			String APP_VERSION = "";
			try {
				// If the package lookup fails the version is sent as "".
				APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			}catch (PackageManager.NameNotFoundException e) {
			}

			WebServiceCall ws = null;
			try {
				// If the URL does not parse, ws stays null and the service call below throws,
				// which the outer catch turns into "Connection exception".
				ws = new WebServiceCall(VoiceSysActivity.this, new URI(
						SERVER_URL), "http://tempuri.org/");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			LinkedHashMap<String, Object> linkedHash = new LinkedHashMap<String, Object>();
			linkedHash.put(SmartDMApplication.LOGIN_ID, SERVER_USERNAME);
			linkedHash.put(SmartDMApplication.LOGIN_PASSWORD, SERVER_PASSWORD);
			linkedHash.put(SmartDMApplication.LOGIN_DEVICETYPE, DEVICE_TYPE);
			linkedHash.put(SmartDMApplication.LOGIN_DEVICEID, DEVICE_ID);
			linkedHash.put(SmartDMApplication.lOGIN_TOKENSTRING, TOKEN_STRING);
			linkedHash.put(SmartDMApplication.CURRENT_APP_VERSION, TOKEN_STRING);
			// Same key as the line above, so this value replaces the token and the version is what
			// gets sent.
			linkedHash.put(SmartDMApplication.CURRENT_APP_VERSION, APP_VERSION);

			try {
				RESPONSE = ws.getServiceResponse(
						"GetUserInformationAndroid", linkedHash);
				System.out.println("RESPONSE = " + RESPONSE);

				// These exact strings separate a version rejection and a connection failure from a
				// payload that CheckLogInAuthentication parses.
				if(RESPONSE.equals("Version error. Please contact administrator.")){
					invalidateUser();
					logInInfo = "Version error. Please contact administrator.";

				} else if (!RESPONSE.equals("Connection exception")) {
					CheckLogInAuthentication chkAuthentication = new CheckLogInAuthentication(
							RESPONSE);
					SmartDMApplication.AUTHENTICATION_STATUS = chkAuthentication
							.GET_AUTHENTICATIONSTATUS();
					// Status "1" means authenticated; user_validation is static so other classes
					// can read it, and it is only set true here.
					if (SmartDMApplication.AUTHENTICATION_STATUS.equals("1")) {

						user_validation = true;
						DOCTORID = chkAuthentication.GET_USERDETAILS()
								.getDoctorId();
						CLINICID = chkAuthentication.GET_USERDETAILS()
								.getClinicId();
						HOSPITALID = chkAuthentication.GET_USERDETAILS()
								.getHospitalId();
						PROCESSINGLEVEL = chkAuthentication.GET_USERDETAILS()
								.getProcessingLevel();
						DOCTORNAME = chkAuthentication.GET_USERDETAILS()
								.getDoctorName();
						reSetServerSettingsPreference();
						templateList = chkAuthentication.getTemplateDetails();

						// Templates are deleted first and then reinserted, so the table mirrors
						// the latest server list, and an empty list leaves it empty.
						mDbHandler
								.deleteTemplates(mSmartDMApplication.getSqliteDb());

						if (templateList.size() > 0) {
							for (int i = 0; i < templateList.size(); i++) {
								mDbHandler
										.insertTemplates(
												mSmartDMApplication
														.getSqliteDb(),
												templateList.get(i));
							}
						}
					}
					// The server's message is returned whether or not the status was "1".
					logInInfo = chkAuthentication
							.GET_AUTHENTICATIONSTATUS_MESSAGE();
				} else {
					invalidateUser();
					logInInfo = "Connection exception";
				}
			} catch (Exception e) {
				e.printStackTrace();
				logInInfo = "Connection exception";
			}

			// This value arrives as result in onPostExecute.
			return logInInfo;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so dialogs can be shown here.
			PROGRESS_BUILDER.cancel();
			// Branches on RESPONSE and on the shared status: "0" clears the user details again,
			// while any other status other than "1" only shows the message.
			if (!RESPONSE.equals("Connection exception")) {
				if (SmartDMApplication.AUTHENTICATION_STATUS.equals("1")) {
					new CommonInterruptDialog(VoiceSysActivity.this,
							getResources().getString(R.string.alert), result,
							"OK");

				} else if (SmartDMApplication.AUTHENTICATION_STATUS
						.equals("0")) {
					new CommonInterruptDialog(VoiceSysActivity.this,
							getResources().getString(R.string.alert), result,
							"OK");
					invalidateUser();
				} else {
					new CommonInterruptDialog(VoiceSysActivity.this,
							getResources().getString(R.string.alert), result,
							"OK");
				}

			} else {
				invalidateUser();
				new CommonInterruptDialog(
						VoiceSysActivity.this,
						getResources().getString(R.string.alert),
						getResources().getString(
								R.string.alert_Server_connection_failed), "OK");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// After the default handling finishes this activity, SettingsActivity is started
		// explicitly.
		super.onBackPressed();
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}
}
