/*
 * Uploads pending dictation cards one at a time, either to a SOAP web service or to an FTPS
 * server, as chosen by the "send_method" extra of each start intent. Each path reads the first
 * pending card from the database and runs the upload on a new thread. It then records the outcome
 * as a dictation status and sent date, broadcasts "refresh_recording", and queries again, so cards
 * are sent in a chain until the query is empty. The server path and the FTP path keep separate
 * current-card fields and separate running flags in the application object. Alert dialogs for an
 * unreachable server, missing FTPS settings or an unactivated account are started as activities,
 * each guarded by an application flag so that it appears once until a later reply clears it.
 */
package com.m2.smartdm.webservices;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.m2.smartdm.R;
import com.m2.smartdm.dictate.Utils;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.IphStatus;
import com.m2.smartdm.utils.ServiceAlertDialog;
import com.m2.smartdm.utils.SmartDMApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPSClient;

public class UploadFileService extends Service {

    /**
     * Result codes returned by send_to_ftp, numbered like HTTP status codes; 401 means no FTPS
     * server address is stored.
     */
    public static int SUCCESS = 200;
    public  static int FAIL = 400;
    public  static int FTP_SETTINGS_NOT_CONFIGURED = 401;
    private Context context;
    /**
     * Card being uploaded by each path. The two separate fields let a server chain and an FTP
     * chain run side by side without overwriting each other's card, and each is replaced on every
     * pass through onUploadToServer or onUploadToFtps.
     */
    private DictationCard mDictCard, mDictCardFtp;
    private Thread mUploadThread, mFtpUploadThread;
    private DatabaseHandler mDbHandler;
    private SQLiteDatabase mSqliteDb;
    private SmartDMApplication mApplication;
    private String mAuthenticationStatus;
    /**
     * FTPS port, set from preferences in send_to_ftp; when the stored port is empty it keeps its
     * previous value, which is 0 before any port was read.
     */
    int port;
    public NotificationManager notifManager = null;

    public void onCreate() {
        // From API 26 a started background service must go to the foreground, so a notification
        // with id 1 is posted before anything else.
        if (Build.VERSION.SDK_INT >= 26){
            startForeground(1, getNotification("File Transfer","Sending"));
        }
        // The database helper and connection come from the application object, so every upload
        // thread here works on the same shared SQLiteDatabase.
        mApplication = (SmartDMApplication) getApplication();
        mDbHandler = mApplication.getDBHandler();
        mSqliteDb = mApplication.getSqliteDb();
        super.onCreate();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent starts no upload.
        if (intent != null){
            // Any value other than "send_server", compared ignoring case, selects the FTPS path.
            String sendMethod = (String) intent.getExtras().get("send_method");
            if (sendMethod.equalsIgnoreCase("send_server")){
                onUploadToServer();
            } else {
                onUploadToFtps();
            }
        }
        return 0;
    }

    public void sendRefreshBroadcast()
    {
        // A local broadcast stays inside this app's process and tells listening screens to reload
        // their dictation lists.
        Intent intent = new Intent("refresh_recording");
        LocalBroadcastManager.getInstance(UploadFileService.this).sendBroadcast(intent);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Takes the first row of the pending-server query as the current card and starts its upload;
     * with no row it clears the running flag, which ends the chain. Called from onStartCommand and
     * again at the end of each upload thread.
     */
    public void onUploadToServer() {
        Cursor cursor = mDbHandler.getDictationsForSendToServer(mSqliteDb);
        if (cursor.moveToFirst()) {
            mDictCard = mDbHandler.getDictationCard(cursor);
            mApplication.setUploadToServerRunning(true);
            uploadFileToServer();
        }else{
            mApplication.setUploadToServerRunning(false);
        }
        cursor.close();
    }

    public void uploadFileToServer() {
        // The work runs off the main thread because the SOAP call blocks on the network; the
        // thread reads mDictCard, so that field must be set before this method is called.
        mUploadThread = new Thread(new Runnable() {

            @Override
            public void run() {

                String response = null;
                SharedPreferences sharedPref = getSharedPreferences("PREFERENCE_SETTINGS", MODE_PRIVATE);
                String serverUrl = sharedPref.getString(SmartDMApplication.SERVERURL, "");
                String tokenString = sharedPref.getString(SmartDMApplication.TOKENSTRING, "");
                String fileName = mDictCard.getAudioFileName();
                String filePath = SmartDMApplication.DICTATIONS_PATH + fileName;
                String xmlString = mDictCard.getXmlString();
                // Request settings are handed to SoapStreaming as a key/value map: namespace,
                // method name, endpoint URL, token, the card's XML and the local audio path under
                // DICTATIONS_PATH.
                HashMap<String, Object> preProperty = new HashMap<String, Object>();
                preProperty.put("com.m2.smartdm.key_namespace", "http://tempuri.org/");
                preProperty.put("com.m2.smartdm.key_method_name", "UploadFile");
                preProperty.put("com.m2.smartdm.key_url", serverUrl);
                preProperty.put("com.m2.smartdm.key_token_String",tokenString);
                preProperty.put("com.m2.smartdm.key_xml_string", xmlString);
                preProperty.put("com.m2.smartdm.key_file_path",filePath);
                SoapStreaming streaming = new SoapStreaming(UploadFileService.this, preProperty);
                try {
                    response = streaming.uploadFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    setFailedToSendServer();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    setFailedToSendServer();
                }
                try{
                // The reply "Connection exception" means the server could not be reached. Every
                // other reply first clears the server-unavailable flag, so that dialog may show
                // again on a later outage.
                if (!response.equalsIgnoreCase("Connection exception")){
                    mApplication.setServerAvailabilityShown(false);
                    // Reply "0" is handled as a failure: a card that was being resent becomes
                    // FAILED_TO_RESEND, any other becomes FAILED_TO_SEND, priority is reset to 0
                    // and the sent date is stamped with the device time.
                    if (response.equals("0")) {
                        mApplication.setActivationDialogShown(false);
                        if (mDictCard.getStatus() ==  DictationStatus.RESENDING_TO_SERVER.getValue()){
                            mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_RESEND.getValue(), mDictCard.getDictationDate(), 0);
                        } else {
                            mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_SEND.getValue(), mDictCard.getDictationDate(), 0);
                        }
                        mDbHandler.updateSentDate(mSqliteDb, mDictCard.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
                        sendRefreshBroadcast();
                    } else if (response.equals("1")) {
                        mApplication.setActivationDialogShown(false);
                        SharedPreferences settPreferences = getSharedPreferences("PREFERENCE_SETTINGS",
                                MODE_PRIVATE);
                        // History days decide whether a sent card is kept. "0" or an empty value
                        // deletes its row and audio files at once; any other value, "10" when
                        // unset, keeps the card marked SENT_TO_SERVER with a sent date.
                        String clinicHistDays = settPreferences.getString(SmartDMApplication.ENTERED_HISTORYDAYS, "10");
                        if (clinicHistDays.equals("0") || clinicHistDays.equals("")) {
                            mDbHandler.discardDictation(mApplication.getSqliteDb(), mDictCard.getDictationDate());
                            mApplication.deleteDictationFiles(mDictCard.getAudioFileName());
                        } else {
                            mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.SENT_TO_SERVER.getValue(), mDictCard.getDictationDate(), 0);
                            mDbHandler.updateSentDate(mSqliteDb, mDictCard.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
                        }
                        // Cards made from a schedule entry also move that appointment to
                        // SENT_TO_SERVER.
                        if (mDictCard.isFromSchedule() == 1) {
                            Utils utils = new Utils();
                            utils.updateAppointmentStatus(getApplicationContext(), (SmartDMApplication) getApplication(), mDictCard.getScheduleId(), IphStatus.SENT_TO_SERVER.getValue());
                        }
                        sendRefreshBroadcast();
                    } else {
                        // Any reply other than "0" or "1" is parsed as an authentication response.
                        CheckLogInAuthentication checkLogInAuthentication = new CheckLogInAuthentication(response);
                        mAuthenticationStatus = checkLogInAuthentication.GET_AUTHENTICATIONSTATUS();
                        // Authentication status "2" marks the account as not activated. Any other
                        // reply, such as a SOAP fault, marks the card as failed.
                        if (mAuthenticationStatus.equals("2")) {
                            if (mDictCard.getStatus() ==  DictationStatus.RESENDING_TO_SERVER.getValue()){
                                mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_RESEND.getValue(), mDictCard.getDictationDate(), 0);
                            } else {
                                mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_SEND.getValue(), mDictCard.getDictationDate(), 0);
                            }
                            mDbHandler.updateSentDate(mSqliteDb, mDictCard.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
                            sendRefreshBroadcast();
                            // The not-activated dialog opens once. The flag stays set until a "0"
                            // or "1" reply clears it, so later failing cards in the same chain
                            // raise no second dialog.
                            if (!mApplication.isActivationDialogShown()){
                                Intent dialogIntent = new Intent(UploadFileService.this,ServiceAlertDialog.class);
                                dialogIntent.putExtra("dialog_title", getResources().getString(R.string.alert_server_notactivated));
                                dialogIntent.putExtra("dialog_message", getResources().getString(R.string.alert_server_settings));
                                // NEW_TASK is needed to start an activity from a service context.
                                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(dialogIntent);
                                mApplication.setActivationDialogShown(true);
                            }
                        } else {
                            setFailedToSendServer();
                        }
                    }
                }
                else {
                    if (mDictCard.getStatus() ==  DictationStatus.RESENDING_TO_SERVER.getValue()){
                        mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_RESEND.getValue(), mDictCard.getDictationDate(), 0);
                    } else {
                        mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_SEND.getValue(), mDictCard.getDictationDate(), 0);
                    }
                    mDbHandler.updateSentDate(mSqliteDb, mDictCard.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
                    sendRefreshBroadcast();
                    // The unavailable dialog is shown once; any reply that reaches the server
                    // clears the flag again.
                    if (!mApplication.isServerAvailabilityShown()){
                        Intent dialogIntent = new Intent(UploadFileService.this,ServiceAlertDialog.class);
                        dialogIntent.putExtra("dialog_title",getResources().getString(R.string.alert));
                        dialogIntent.putExtra("dialog_message",getResources().getString(R.string.service_unavailable));
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(dialogIntent);
                        mApplication.setServerAvailabilityShown(true);
                    }
                }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                // This runs after every outcome, including exceptions, so one failed card does not
                // stop the rest of the queue; the next card gets its own new thread.
                onUploadToServer();
            }
        });
        mUploadThread.start();
    }

    /**
     * Shared failure marking for the server path: RESENDING_TO_SERVER cards become
     * FAILED_TO_RESEND and all others FAILED_TO_SEND, each with priority 0, a fresh sent date and
     * a refresh broadcast.
     */
    public void setFailedToSendServer(){
        if (mDictCard.getStatus() ==  DictationStatus.RESENDING_TO_SERVER.getValue()){
            mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_RESEND.getValue(), mDictCard.getDictationDate(), 0);
        } else {
            mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_SEND.getValue(), mDictCard.getDictationDate(), 0);
        }
        mDbHandler.updateSentDate(mSqliteDb, mDictCard.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
        sendRefreshBroadcast();
    }

    /**
     * The FTPS counterpart of onUploadToServer, with its own query, card field and running flag.
     */
    public void onUploadToFtps() {
        Cursor cursor = mDbHandler.getDictationsForSendToFtps(mSqliteDb);
        if (cursor.moveToFirst()) {
            mDictCardFtp = mDbHandler.getDictationCard(cursor);
            mApplication.setUploadToFtpRunning(true);
            uploadFileToFtp();
        }else{
            mApplication.setUploadToFtpRunning(false);
        }
        cursor.close();
    }

    public void uploadFileToFtp(){
        mFtpUploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int responseCode = 0;
                try{
                    FTPSFileUploader ftpsFileUploader = new FTPSFileUploader(UploadFileService.this, (SmartDMApplication) getApplication());
                    // The remote base name is the audio name without ".amr". For example, "d1.amr"
                    // becomes "d1", so the audio goes up as "d1.amr" and the XML is read from
                    // XML_PATH + "d1.xml".
                    String fileName = mDictCardFtp.getAudioFileName().replace(".amr","");
                    responseCode = send_to_ftp(fileName, SmartDMApplication.DICTATIONS_PATH + mDictCardFtp.getAudioFileName(),SmartDMApplication.XML_PATH+ fileName+".xml");
                    Log.d("responsecode",String.valueOf(responseCode));
                } catch (Exception e){
                    // An exception escaping send_to_ftp, such as a non-numeric port setting, marks
                    // the card failed here. responseCode then stays 0, so none of the branches
                    // below runs.
                    if (mDictCardFtp.getStatus() == DictationStatus.RESENDING_TO_FTP.getValue()){
                        mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_RESEND_FTP.getValue(), mDictCardFtp.getDictationDate(), 0);
                    } else {
                        mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_SEND_FTP.getValue(), mDictCardFtp.getDictationDate(), 0);
                    }
                    mDbHandler.updateSentDate(mSqliteDb, mDictCardFtp.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
                    sendRefreshBroadcast();
                    e.printStackTrace();
                }
                try{
                    // This code comes back only when no FTPS server is set. The card is marked as
                    // failed, and the dialog is shown once until a FAIL or SUCCESS reply clears
                    // the flag.
                    if (responseCode == FTP_SETTINGS_NOT_CONFIGURED){
                        mDbHandler.updateSendStatusAndPriority(mSqliteDb, mDictCardFtp.getStatus() == DictationStatus.RESENDING_TO_FTP.getValue()
                                ? DictationStatus.FAILED_TO_RESEND_FTP.getValue() : DictationStatus.FAILED_TO_SEND_FTP.getValue(), mDictCardFtp.getDictationDate(), 0);
                        mDbHandler.updateSentDate(mSqliteDb, mDictCardFtp.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
                        sendRefreshBroadcast();
                        if (!mApplication.isFtpConfigDialogShown()){
                            Intent dialogIntent = new Intent(UploadFileService.this,ServiceAlertDialog.class);
                            dialogIntent.putExtra("dialog_title",getResources().getString(R.string.alert));
                            dialogIntent.putExtra("dialog_message",getResources().getString(R.string.alert_ftp_settings));
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(dialogIntent);
                            mApplication.setFtpConfigDialogShown(true);
                        }
                    }else if (responseCode == 400){
                        mApplication.setFtpConfigDialogShown(false);
                        if (mDictCardFtp.getStatus() == DictationStatus.RESENDING_TO_FTP.getValue()){
                            mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_RESEND_FTP.getValue(), mDictCardFtp.getDictationDate(), 0);
                        } else {
                            mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.FAILED_TO_SEND_FTP.getValue(), mDictCardFtp.getDictationDate(), 0);
                        }
                        mDbHandler.updateSentDate(mSqliteDb, mDictCardFtp.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
                        sendRefreshBroadcast();
                    }
                    else if (responseCode == FTPSFileUploader.SUCCESS) {
                        mApplication.setFtpConfigDialogShown(false);
                        SharedPreferences settPreferences = getSharedPreferences("PREFERENCE_SETTINGS", MODE_PRIVATE);
                        String clinicHistDays = settPreferences.getString(SmartDMApplication.ENTERED_HISTORYDAYS, "10");
                        if (clinicHistDays.equals("0") || clinicHistDays.equals("")) {
                            mDbHandler.discardDictation(mApplication.getSqliteDb(), mDictCardFtp.getDictationDate());
                            mApplication.deleteDictationFiles(mDictCardFtp.getAudioFileName());
                        } else {
                            mDbHandler.updateSendStatusAndPriority(mSqliteDb, DictationStatus.SENT_TO_FTP.getValue(), mDictCardFtp.getDictationDate(), 0);
                            mDbHandler.updateSentDate(mSqliteDb, mDictCardFtp.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
                        }
                        if (mDictCardFtp.isFromSchedule() == 1) {
                            Utils utils = new Utils();
                            utils.updateAppointmentStatus(getApplicationContext(), (SmartDMApplication) getApplication(), mDictCardFtp.getScheduleId(), IphStatus.SENT_TO_FTP.getValue());
                        }
                        sendRefreshBroadcast();

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                // Moves on to the next pending FTPS card whatever the outcome.
                onUploadToFtps();
            }
        });
        mFtpUploadThread.start();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification getNotification(String title, String content) {
        if (notifManager == null) {
            notifManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Channel "1" is created at minimum importance only when it does not exist yet; later
        // calls reuse it.
        if (notifManager.getNotificationChannel("1") == null){
            NotificationChannel mChannel = new NotificationChannel("1", "Background process", NotificationManager.IMPORTANCE_MIN);
            mChannel.enableVibration(true);
            notifManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        // ~0 sets every bit of the defaults mask, turning on all default sound, vibration and
        // light behaviour.
        builder.setContentTitle(title)
                .setContentText( content )
                .setDefaults(~0)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setColor(getResources().getColor(R.color.black));
        return builder.build();
    }

    /**
     * Uploads the audio file and, if it exists, its XML file over explicit FTPS. It returns
     * SUCCESS only when both stores succeed, so a missing XML file yields FAIL even after the
     * audio went up. It returns FTP_SETTINGS_NOT_CONFIGURED when no server address is stored, and
     * FAIL on login, connection or transfer errors.
     */
    public int send_to_ftp(final String fileName, String soundFilePath, String xmlFilePath) {
        final String server, username, password;
        SharedPreferences settPreferences = getApplicationContext().getSharedPreferences("PREFERENCE_SETTINGS", MODE_PRIVATE);
        server = settPreferences.getString(SmartDMApplication.FTPURL, "");
        String port_no = settPreferences.getString(SmartDMApplication.FTPPORT, "");
        if(!port_no.equals("")){
            // A non-numeric port makes parseInt throw NumberFormatException out of this method,
            // since this line is outside the try block.
            port = Integer.parseInt(port_no);
        }
        username = settPreferences.getString(SmartDMApplication.FTPUSERNAME, "");
        password = settPreferences.getString(SmartDMApplication.FTPPASSWORD, "");
        if (server.equalsIgnoreCase(""))
            return FTP_SETTINGS_NOT_CONFIGURED;
        boolean result2 = false;
        boolean result =false;
        if (server != null && username != null && password != null && soundFilePath != null ){
            try {
                // false selects explicit FTPS: the connection starts as plain FTP and is upgraded
                // with AUTH TLS.
                FTPSClient ftpClient = new FTPSClient(false);
                ftpClient.connect(server,port);
                boolean islogin = ftpClient.login(username, password);
                Log.d("stftp",String.valueOf(islogin));
                // Rejected credentials close the connection and report FAIL without sending any
                // file.
                if(islogin == false) {
                    ftpClient.disconnect();
                    return FAIL;
                }
                // PBSZ 0 followed by PROT P encrypts the data channel as well as the control
                // channel; both must come before any transfer, with PBSZ first.
                ftpClient.execPBSZ(0);
                ftpClient.execPROT("P");
                // In passive mode the client opens the data connection to the server.
                ftpClient.enterLocalPassiveMode();
                // Binary type sends the audio bytes unchanged, whereas ASCII mode may rewrite
                // line-ending bytes.
                ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
                String remoteFileName = soundFilePath.substring(soundFilePath.length() - 28);

                File localFile = new File(soundFilePath);
                InputStream inputStream = new FileInputStream(localFile);
                // Files are stored in the login's current directory under the base name, not under
                // the local file name.
                result = ftpClient.storeFile(fileName+".amr", inputStream);
                int returnCode = ftpClient.getReplyCode();
                File xmlFile = new File(xmlFilePath);
                if(xmlFile.exists()){
                    InputStream inputStream2 = new FileInputStream(xmlFilePath);
                    result2 = ftpClient.storeFile(fileName+".xml", inputStream2);
                    inputStream2.close();
                }
                inputStream.close();

                if (result) Log.v("upload result", "succeeded");

                ftpClient.logout();
                ftpClient.disconnect();

            } catch (ConnectException ex){
                ex.printStackTrace();
                showNetworkNotAvailableDialog();
                return FAIL;
            } catch (SocketException se){
                se.printStackTrace();
                showNetworkNotAvailableDialog();
                return FAIL;
            }catch (Exception ex) {
                ex.printStackTrace();
                return FAIL;
            }
        }
        if(result && result2)
        {
            // The toast is posted to the main looper because this method runs on the upload
            // thread, and Toast needs a thread with a Looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                public void run(){
                    Toast.makeText(getApplicationContext(), "Audio sent to FTPS successfully", Toast.LENGTH_SHORT).show();
                }
            });

            Log.d("stftp",String.valueOf(result+">>"+result2));
            return SUCCESS;
        }
        return FAIL;
    }

    /**
     * Opens the network-unavailable dialog once; this class sets the flag but does not clear it.
     */
    private void showNetworkNotAvailableDialog(){
        if (!mApplication.isFtpConnAvailabilityShown()) {
            Intent dialogIntent = new Intent(getApplicationContext(),ServiceAlertDialog.class);
            dialogIntent.putExtra("dialog_title",getApplicationContext().getResources().getString(R.string.alert));
            dialogIntent.putExtra("dialog_message",getApplicationContext().getResources().getString(R.string.alert_network_unavailable));
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(dialogIntent);
            mApplication.setFtpConnAvailabilityShown(true);
        }
    }
}
