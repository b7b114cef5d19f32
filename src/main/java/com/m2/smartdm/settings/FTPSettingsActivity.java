/*
 * Edits the FTP host, port, user name and password kept in the PREFERENCE_SETTINGS shared
 * preferences. onCreate binds the four fields, then UpdateUI fills them from storage. Nothing is
 * written until back is pressed. The back handler checks the host and port when a host is given,
 * copies the text into the FTP_* fields, has SaveInSP_FTP write them through updatePreference, and
 * returns to SettingsActivity; bad input shows an alert and keeps this screen open. Each back
 * press also starts a background thread that opens a socket and logs a protocol line.
 */
package com.m2.smartdm.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.EditText;

import com.m2.smartdm.R;
import com.m2.smartdm.dictate.CommonInterruptDialog;
import com.m2.smartdm.utils.ActionBar;
import com.m2.smartdm.utils.SmartDMApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FTPSettingsActivity extends ActionBarActivity {

	private EditText ET_FTP_URL, ET_USERNAME, ET_PASSWORD, ET_PORT;
	
	/**
	 * The FTP_* copies stay null until a back press saves, so UpdateUI uses null as the default
	 * for any key never stored.
	 */
	String FTP_URL = null, FTP_USERNAME = null, FTP_PASSWORD = null, FTP_PORT = null, KEY, VALUE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar.setActionBar(this);
		setContentView(R.layout.activity_sendftp);
		// mountdata must run before UpdateUI, which dereferences all four EditText fields.
		mountdata();
		getFromSP_FTP(KEY, VALUE);
		UpdateUI();
	}

	@Override
	public void onResume() {
		super.onResume();

	}
	

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Fills each field from its stored value, falling back to the matching FTP_* field, and moves
	 * the cursor to the end of the text.
	 */
	public void UpdateUI() {
		final SharedPreferences mshredpref = getSharedPreferences(
				"PREFERENCE_SETTINGS", 0);
		ET_FTP_URL.setText(mshredpref.getString(SmartDMApplication.FTPURL,
				FTP_URL));
		if (!ET_FTP_URL.getText().equals("")) {
			ET_FTP_URL.setSelection(ET_FTP_URL.getText().length());
		}
		ET_PORT.setText(mshredpref.getString(SmartDMApplication.FTPPORT,
				FTP_PORT));
		if (!ET_PORT.getText().equals("")) {
			ET_PORT.setSelection(ET_PORT.getText().length());
		}
		ET_USERNAME.setText(mshredpref.getString(
				SmartDMApplication.FTPUSERNAME, FTP_USERNAME));
		if (!ET_USERNAME.getText().equals("")) {
			ET_USERNAME.setSelection(ET_USERNAME.getText().length());
		}
		ET_PASSWORD.setText(mshredpref.getString(
				SmartDMApplication.FTPPASSWORD, FTP_PASSWORD));
		if (!ET_PASSWORD.getText().equals("")) {
			ET_PASSWORD.setSelection(ET_PASSWORD.getText().length());
		}
	}

	/**
	 * Only stages the four values in the editor; the caller commits. It is reached only after
	 * onBackPressed has copied the field text into the FTP_* fields.
	 */
	public void updatePreference(SharedPreferences.Editor editor) {
		editor.putString(SmartDMApplication.FTPURL, FTP_URL);
		editor.putString(SmartDMApplication.FTPUSERNAME, FTP_USERNAME);
		editor.putString(SmartDMApplication.FTPPASSWORD, FTP_PASSWORD);
		editor.putString(SmartDMApplication.FTPPORT, FTP_PORT);
	}

	/**
	 * Writes all four values with one synchronous commit, so they are on disk before
	 * SettingsActivity is started.
	 */
	private void SaveInSP_FTP(String KEY, String VALUE) {
		final SharedPreferences mshredpref = getSharedPreferences(
				"PREFERENCE_SETTINGS", 0);
		SharedPreferences.Editor mFTPPref = mshredpref.edit();
		updatePreference(mFTPPref);
		mFTPPref.commit();
	}

	private String getFromSP_FTP(String KEY, String VALUE) {
		final SharedPreferences mshredpref = getSharedPreferences(
				"PREFERENCE_SETTINGS", 0);
		return mshredpref.getString(KEY, VALUE);
	}

	public void mountdata() {

		ET_FTP_URL = (EditText) findViewById(R.id.etftpURL);
		ET_USERNAME = (EditText) findViewById(R.id.etftpUserName);
		ET_PASSWORD = (EditText) findViewById(R.id.etFtpPassword);
		ET_PORT = (EditText) findViewById(R.id.etftpPort);

	}

	/**
	 * True only if the whole input matches the port pattern, because matches() must consume every
	 * character; the pattern is compiled again on each call.
	 */
	private boolean validate_port(final CharSequence port) {
		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(SmartDMApplication.PORT_MATCH_PATTERN);
		matcher = pattern.matcher(port);
		return matcher.matches();
	}

	/**
	 * Same whole-string match as validate_port, against the IP pattern, so a host name that fails
	 * the pattern is rejected.
	 */
	private boolean validate_ip(final CharSequence ip) {
		Pattern pattern;
		Matcher matcher;
		pattern = Pattern.compile(SmartDMApplication.IP_MATCH_PATTERN);
		matcher = pattern.matcher(ip);
		return matcher.matches();
	}

	@Override
	public void onBackPressed() {
		// An empty host skips every check and saves whatever was typed, even an empty port. A
		// non-empty host must match the IP pattern and be followed by a non-empty port that
		// matches the port pattern. Example: host filled and port blank shows the port alert, and
		// nothing is saved.
		if (!ET_FTP_URL.getText().toString().equalsIgnoreCase("")) {
			if (validate_ip(ET_FTP_URL.getText().toString())) {
				if (!ET_PORT.getText().toString().equalsIgnoreCase("")) {
					if(validate_port(ET_PORT.getText().toString())){
						FTP_URL = ET_FTP_URL.getText().toString();
						FTP_USERNAME = ET_USERNAME.getText().toString();
						FTP_PASSWORD = ET_PASSWORD.getText().toString();
						FTP_PORT = ET_PORT.getText().toString();
						// super.onBackPressed finishes the activity, but this method keeps
						// running, so the save and the SettingsActivity start below still happen.
						super.onBackPressed();
						SaveInSP_FTP(KEY, VALUE);
						Intent mIntent = new Intent(this, SettingsActivity.class);
						startActivity(mIntent);
					}else{
						new CommonInterruptDialog(
								this,
								getResources().getString(R.string.alert),
								getResources().getString(R.string.alert_valid_port), "OK");
					}
				} else {
					new CommonInterruptDialog(
							this,
							getResources().getString(R.string.alert),
							getResources().getString(R.string.alert_valid_port), "OK");
				}
			} else {
				new CommonInterruptDialog(
						this,
						getResources().getString(R.string.alert),
						getResources().getString(R.string.alert_valid_ftpUrl), "OK");
			}
		}

		else {
			FTP_URL = ET_FTP_URL.getText().toString();
			FTP_USERNAME = ET_USERNAME.getText().toString();
			FTP_PASSWORD = ET_PASSWORD.getText().toString();
			FTP_PORT = ET_PORT.getText().toString();
			super.onBackPressed();
			SaveInSP_FTP(KEY, VALUE);
			Intent mIntent = new Intent(this, SettingsActivity.class);
			startActivity(mIntent);
		}
		
		// The probe thread starts on every back press, after a save or an alert alike, and runs
		// off the main thread because it opens a network socket.
		Thread one = new Thread() {
	         public void run() {
	        	 determineServerProtocol();
	         }
	      }; 
	      
	       one.start();
	}

	/**
	 * Connects to port 80 on the host stored under FTP_PROBE_HOST, or on a built-in default host,
	 * and then logs a line naming the server type from banner. I/O and number-format errors are
	 * printed, and the logging still runs afterwards.
	 */
	private void determineServerProtocol() {  
		   String banner= "";
		   try (Socket sock = new Socket(getSharedPreferences("PREFERENCE_SETTINGS", 0).getString("FTP_PROBE_HOST", "203.0.113.10"), 80)) { 
			
		            OutputStream os = sock.getOutputStream();
		            PrintWriter writer = new PrintWriter(os);
		            
		            sock.getInetAddress();
		            sock.getChannel();
		            sock.getLocalAddress();
					
		   } catch (NumberFormatException | IOException e) {
		        e.printStackTrace();
		    } 

		   if (banner.contains("SSH")) {
		        System.out.println("Server is SFTP");
		        Log.d("MYLOG", ""+banner+">>>>>server is sftp");
		   } else {
		        System.out.println("Server is FTP");
		        Log.d("MYLOG", ""+banner+">>>>server is ftp");
		   }
		}
}
