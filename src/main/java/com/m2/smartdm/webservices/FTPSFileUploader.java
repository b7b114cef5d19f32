/*
 * Sends recorded dictation files to an FTP server. UploadToServer reads host, port and login from
 * the PREFERENCE_SETTINGS shared preferences and connects in implicit FTPS mode. It then logs in,
 * switches to an encrypted binary data channel, and stores an audio file and its XML file under
 * one base name, returning SUCCESS only when both stores succeed. Connection errors and store
 * exceptions raise an alert screen through showNetworkNotAvailableDialog, whose once-only flag
 * lives in the shared application object. upload is a separate path that writes one file through a
 * plain ftp URL connection built from the fields.
 */
package com.m2.smartdm.webservices;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.ServiceAlertDialog;
import com.m2.smartdm.utils.SmartDMApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.net.ftp.FTPSClient;


public class FTPSFileUploader {
	
	private SmartDMApplication mApplication;
	String ftpUrl = "ftp://%s:%s@%s/";
	String host= "ftp.dictation.example";
	String user= "YOUR_FTP_USER";
	String pass = "YOUR_FTP_PASSWORD";
	String uploadPath = "";
	
	Context mContext;
	/**
	 * Result codes returned by UploadToServer; callers compare against these values.
	 */
	public static int SUCCESS = 200;
	public static int FAIL = 400;
	/**
	 * Set from preferences only when the stored port text is non-empty; otherwise it keeps its
	 * earlier value, 0 on a new instance.
	 */
	int port;
	FileInputStream fis;
	public static int FTP_SETTINGS_NOT_CONFIGURED = 401;
	public static int NETWORK_NOT_AVAILABLE = 402;
	
	String filePath;
	
	URL mUrl;
	URLConnection con;
	OutputStream out;
	
	public FTPSFileUploader(Context mContext,SmartDMApplication mApp){
		this.mContext=mContext;
		this.mApplication=mApp;
		
	}
	
	/**
	 * Streams the file in 4096-byte chunks to the connection's output; errors are only printed and
	 * the method returns no status.
	 */
	public void upload(String fileName){
		this.filePath=fileName;
		
		ftpUrl = String.format(ftpUrl, user, pass, host);
		
		try {
			mUrl = new URI(ftpUrl).toURL();
			
		con = mUrl.openConnection();

		out = con.getOutputStream();
		fis = new FileInputStream(filePath);
		byte[] buffer = new byte[4096];
		int l = 0;
		
		while ((l = fis.read(buffer)) != -1) {
		    out.write(buffer, 0, l);
		}

		fis.close();
		out.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		
	}

	public int UploadToServer(String fileNameWithoutExtension, String audiofile_path, String xmlfile_path) {
		SharedPreferences shared_preference_settings = mContext.getSharedPreferences("PREFERENCE_SETTINGS", 0);
		String hostName = shared_preference_settings.getString(SmartDMApplication.FTPURL, "");
		String ftpPort = shared_preference_settings.getString(SmartDMApplication.FTPPORT, "");
		if(!ftpPort.equals("")){
			// Non-numeric port text makes parseInt throw NumberFormatException here, before the
			// try block, so it reaches the caller instead of becoming FAIL.
			port = Integer.parseInt(ftpPort);
		}
		String username = shared_preference_settings.getString(SmartDMApplication.FTPUSERNAME, "");
		String password = shared_preference_settings.getString(SmartDMApplication.FTPPASSWORD, "");
		
		boolean audioUploadFlag = false, xmlUploadFlag=false;
		
		// An empty host means no FTP settings were saved, so no connection is attempted.
		if(hostName.equalsIgnoreCase("")){
			return FTP_SETTINGS_NOT_CONFIGURED;
		}
		
		try {
			// true selects implicit FTPS, where TLS starts as soon as the socket connects.
			FTPSClient ftpClient = new FTPSClient(true);
			
			
			try {
				ftpClient.connect(hostName, port);
				
	        } catch (SSLHandshakeException e) {
	    				// implicit mode failed, retry in explicit mode
	    	ftpClient.disconnect();
	    		FTPSClient nonSSLFtptClient = new FTPSClient(false);
      	    ftpClient = nonSSLFtptClient;
      			ftpClient.connect(hostName, port);
	      		}
			
			// Runs with whichever client connected; a refused login disconnects and returns FAIL
			// without showing the alert.
			boolean logStatus = ftpClient.login(username, password);
			
			
			if(!logStatus){
				ftpClient.disconnect();
				return FAIL;
			}
			
			try{
			ftpClient.enterLocalPassiveMode();
			ftpClient.setFileType(FTPSClient.BINARY_FILE_TYPE);

			ftpClient.setFileTransferMode(2);
			// PBSZ 0 followed by PROT P is the FTPS sequence that asks for the data channel to be
			// encrypted as well as the control channel; both must come after login.
			ftpClient.execPBSZ(0);
			ftpClient.execPROT("P");
			
			
			File xmlFile = new File(xmlfile_path);
			
			// Only the XML file's existence is checked; a missing audio file makes the
			// FileInputStream constructor throw, which the catch below turns into FAIL.
			if(xmlFile.exists()){
				FileInputStream audioStreamFile = new FileInputStream(audiofile_path);
				FileInputStream xmlStreamFile = new FileInputStream(xmlfile_path);
				
				try{
				// The audio goes up first, then the XML: base name "rec1" stores rec1.amr and
				// rec1.xml. If the audio store throws, the XML is not attempted and both flags
				// stay false.
				audioUploadFlag = ftpClient.storeFile(fileNameWithoutExtension + ".amr",
						audioStreamFile);
				xmlUploadFlag = ftpClient.storeFile(fileNameWithoutExtension + ".xml",
						xmlStreamFile);
				}catch(Exception e){
					showNetworkNotAvailableDialog();
					e.printStackTrace();
				}
				
				audioStreamFile.close();
				xmlStreamFile.close();
				
				}else{
					ftpClient.disconnect();
					return FAIL;
				}
			}catch(Exception e){
				 e.printStackTrace();
				 ftpClient.disconnect();
				 return FAIL;
			}
			// Logout happens only on this path; the FAIL returns above only disconnect.
			ftpClient.logout();
			ftpClient.disconnect();

			
			// A store that returns false without throwing ends here as FAIL with no alert.
			if (audioUploadFlag && xmlUploadFlag) {
				return SUCCESS;
			} else {
				return FAIL;
			}
		  
		} catch(ConnectException ce){
			ce.printStackTrace();
			showNetworkNotAvailableDialog();
			return FAIL;
		}catch(SocketException e){
			e.printStackTrace();
			showNetworkNotAvailableDialog();
			return FAIL;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return FAIL;
	}

	private void showNetworkNotAvailableDialog() {
		// The application-wide flag limits the alert to one showing until something else resets
		// it; it is set right after the screen is started.
		if(!mApplication.isFtpConnAvailabilityShown()){
			Intent dialogServiceIntent =  new Intent(mContext.getApplicationContext(),ServiceAlertDialog.class);
			dialogServiceIntent.putExtra("dialog_title", mContext.getResources().getString(R.string.alert));
			dialogServiceIntent.putExtra("dialog_message", mContext.getResources().getString(R.string.alert_network_unavailable));
			// NEW_TASK lets the alert activity be started from a context that is not an Activity,
			// such as a service.
			dialogServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(dialogServiceIntent);
			mApplication.setFtpConnAvailabilityShown(true);
			}
		}
}
