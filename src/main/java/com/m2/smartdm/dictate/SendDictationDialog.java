/*
 * Offers four ways to finish a dictation: save as draft, email, upload to the server, or upload to
 * FTPS. Each send option first calls onPreDictationSend, which takes the next stored sequence
 * number, renames the audio file to a name built from the card, and writes the name and number to
 * the database. It then writes a header XML for the dictation. The server and FTPS paths check
 * that the device is online and that their settings are filled in. They then queue the row with
 * the next send priority and mark it inactive, stamp the sent date, and reset the fragment.
 * Finally they start UploadFileService with a send_method extra, unless the application reports
 * that upload as already running.
 */
package com.m2.smartdm.dictate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import com.m2.smartdm.R;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.recordings.RecordingsFragment;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;
import com.m2.smartdm.webservices.UploadFileService;

import java.io.File;
import java.util.Calendar;

@SuppressWarnings("deprecation")
public class SendDictationDialog extends AlertDialog{

	/**
	 * Index in this array is the value of which in the item click handler.
	 */
	final CharSequence[] SendItems = {"Save to Draft", "Send via E-mail", "Send to Server", "Send to FTPS"};
	
	/** Positions of the entries in SendItems; they must match the order of that list. */
	private final int SEND_TO_SERVER = 2;
	private final int SEND_VIA_EMAIL = 1;
	private final int SEND_TO_FTPS = 3;
	private final int SAVE_TO_DRAFT = 0;
	
	private DictationCard mDictationCard;
	private OnSendEmailClickListener mSendEmailListener;
	Activity mContext;
	DictateFragment mFragContext;
	SmartDMApplication mApplication;
	DatabaseHandler mDbHandler;
	SQLiteDatabase mSqliteDb;
	
	/**
	 * The hosting activity must implement OnSendEmailClickListener, or the cast at the end of this
	 * constructor throws.
	 */
	protected SendDictationDialog(final DictateFragment fragContext, DictationCard dictation) {
		super(fragContext.getActivity());
		
		mContext = fragContext.getActivity();
		mFragContext=fragContext;
		mDictationCard = dictation;
		
		mApplication = (SmartDMApplication) mContext.getApplication();
		mDbHandler = mApplication.getDBHandler();
    	mSqliteDb = mApplication.getSqliteDb();
		mSendEmailListener = (OnSendEmailClickListener) mContext;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Send To");
		builder.setCancelable(false);
		
		// The positive button is labelled Cancel and only closes the dialog.
		builder.setPositiveButton("Cancel",new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		
		
		builder.setItems(SendItems, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// A draft is not renamed and takes no sequence number. The row only becomes draft
				// and inactive, and the recordings tab opens on its draft list.
				case SAVE_TO_DRAFT:
					mDbHandler.updateDictationStatusAndIsActive(mApplication.getSqliteDb(), mDictationCard.getDictationDate(),DictationStatus.DRAFT.getValue(), 0);
					RecordingsFragment.mSelectedMenu = RecordingsFragment.MenuMode.DRAFT;
					((SmartDMActivity) mContext).mTabHost.setCurrentTab(SmartDMApplication.FRAGMENT_RECORDINGS_CODE);
					//update the screen as usual here..
						mFragContext.ResetPlayerToNew();
					break;
				case SEND_VIA_EMAIL:
					// The file is renamed before the header XML is written, so the header sees the
					// card's final name and sequence number. The activity is then given the
					// dictation date to compose the email.
					onPreDictationSend();
					new Utils(mContext).createDictationHeaderXml(mContext, mDictationCard, 0);
					mSendEmailListener.onSendEmailClick(mDictationCard.getDictationDate());
					break;
				case SEND_TO_SERVER:
					sendToServer();
					break;
				case SEND_TO_FTPS:
					sendToFtp();
					break;
				default:
					break;
				}
				// This flag is set after every item choice, including a server or FTPS choice that
				// only showed an alert.
				SmartDMApplication.isFromSendingOptions = true;
			}
		});

		builder.create().show();
	}

	public interface OnSendEmailClickListener {
		public void onSendEmailClick(String DictationDate);
	}
	
	/**
	 * Reads the stored counter, defaulting to 0, adds one, and commits it before returning. The
	 * first call returns 1. Each send attempt that gets past its checks uses up a number, even if
	 * the rename later fails.
	 */
	public int generateSequenceNumber(){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(mContext);
		int seqNumber = preference.getInt("seq_number", 0);
		seqNumber = seqNumber + 1;
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("seq_number", seqNumber);
		editor.commit();
		return seqNumber;
	}
	
	/**
	 * Builds the name as username-[patient]-[mrn]-[dos without
	 * slashes]-[template]-[mdy]-[hms]-[sequence].amr. A template of 0 leaves its brackets empty,
	 * and template 5 gives "[5]". The username defaults to an empty string when it has not been
	 * stored.
	 */
	public String generateDictationFileName(DictationCard card){
		SharedPreferences userPref = mContext.getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE);
		String hms = card.getHms();
		String mdy = card.getMdy();
		String username = userPref.getString(SmartDMApplication.SERVERUSERNAME,"");
		String templateName = "";
		if(card.getTemplate()!= 0){
			templateName = templateName + card.getTemplate();
		}
		String strFile = username+"-"+"["+card.getPatientName()+"]-["+
				card.getMrn()+"]-["+card.getDos().replace("/", "")+"]-["+
				templateName+"]-["+mdy+"]-["+hms+"]-["+
				card.getSequenceNo()+"].amr";
		return strFile;
	}
	
	public void onPreDictationSend() {
		// The sequence number is set on the card before the name is built, because the name
		// contains it.
		int seqNumber = generateSequenceNumber();
		mDictationCard.setSequenceNo(seqNumber);
		String generatedFileName = generateDictationFileName(mDictationCard);
		File dicFile = new File(SmartDMApplication.DICTATIONS_PATH + mDictationCard.getAudioFileName());
		// The file on disk, the card and the database row are all updated to the same generated
		// name, in that order. If the file cannot take that name, all three keep the old one.
		if (dicFile.renameTo(new File(SmartDMApplication.DICTATIONS_PATH + generatedFileName)))
			mDictationCard.setAudioFileName(generatedFileName);
		// The sequence number is stored even when the rename failed and the card keeps its old
		// name.
		mDbHandler.updateAudioFileNameAndSequenceNo(mSqliteDb,mDictationCard.getDictationDate(), mDictationCard.getAudioFileName(), seqNumber);
	}
	
	/**
	 * Needs the device online and a stored doctor id. If either is missing, it only shows an
	 * alert, and no sequence number is taken and no row changes.
	 */
	public void sendToServer() {
		SharedPreferences userPref = mContext.getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE);
		String userDoctorId = userPref.getString("USER_DOCTORID", "");
		if(SmartDMApplication.isONLINE()){
			if(!userDoctorId.equals("")){
				onPreDictationSend();
				mApplication.setActivationDialogShown(false);
				mApplication.setServerAvailabilityShown(false);
				new Utils(mContext).createDictationHeaderXml(mContext, mDictationCard, 0);
				// The send priority is one above the current highest, so this row queues after any
				// already waiting.
				int maxOfSendPriority = mDbHandler.getMaxOfSendPriority(mSqliteDb);
				mDbHandler.updateSendStatusAndPriority(mSqliteDb,DictationStatus.SENDING_TO_SERVER.getValue(),mDictationCard.getDictationDate(), maxOfSendPriority+1);
				mDbHandler.updateIsActiveValue(mSqliteDb,mDictationCard.getDictationDate(), 0);
				mDbHandler.updateSentDate(mSqliteDb,mDictationCard.getDictationDate(), mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
				
				mFragContext.ResetPlayerToNew();
				
				//handle the upload service here..
				if(!mApplication.isUploadToServerRunning()){
					Intent uploadFileService = new Intent(mContext, UploadFileService.class) ;
					uploadFileService.putExtra("send_method", "send_server") ;
					// On Android 8.0 and later the upload service is started as a foreground
					// service, and on older versions with startService.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						mContext.startForegroundService(uploadFileService) ;
					} else {
						mContext.startService(uploadFileService) ;
					}
				}
			} else{
				new CommonInterruptDialog(mContext, mContext.getResources().getString(R.string.alert_server_notactivated), mContext.getResources().getString(R.string.alert_server_settings),
						mContext.getResources().getString(R.string.btn_ok));
			}
		} else {
			new CommonInterruptDialog(mContext, mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.alert_network_unavailable),
					mContext.getResources().getString(R.string.btn_ok));
		}
	}
	
	/**
	 * Needs the device online and a non-empty FTP URL, username and password. Otherwise it only
	 * shows an alert and leaves the dictation unchanged.
	 */
	public void sendToFtp() {
		SharedPreferences userPref = mContext.getSharedPreferences("PREFERENCE_SETTINGS", Context.MODE_PRIVATE);
		String url = userPref.getString(SmartDMApplication.FTPURL, "");
		String un = userPref.getString(SmartDMApplication.FTPUSERNAME, "");
		String pass = userPref.getString(SmartDMApplication.FTPPASSWORD, "");
		if(SmartDMApplication.isONLINE()){
			if(!url.equals("") && !un.equals("") && !pass.equals("")){
				onPreDictationSend();
				mApplication.setFtpConfigDialogShown(false);
				mApplication.setFtpConnAvailabilityShown(false);
				new Utils(mContext).createDictationHeaderXml(mContext, mDictationCard, 0);
				int maxOfSendPriority = mDbHandler.getMaxOfSendPriority(mSqliteDb);
				mDbHandler.updateSendStatusAndPriority(mSqliteDb,DictationStatus.SENDING_TO_FTP.getValue(),mDictationCard.getDictationDate(), maxOfSendPriority+1);
				mDbHandler.updateIsActiveValue(mSqliteDb,mDictationCard.getDictationDate(), 0);
				mDbHandler.updateSentDate(mSqliteDb,mDictationCard.getDictationDate(),mApplication.getDeviceDateInSqliteFormat(Calendar.getInstance()));
				
				mFragContext.ResetPlayerToNew();
				
				// If an FTP upload is already marked running, no new start is requested, and the
				// row is only queued in the database.
				if(!mApplication.isUploadToFtpRunning()){
					Intent uploadFileService = new Intent(getContext(), UploadFileService.class) ;
					uploadFileService.putExtra("send_method", "send_ftp") ;
					getContext().startService(uploadFileService) ;
				}
				
			} else{
				new CommonInterruptDialog(mContext, mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.alert_ftp_settings),
						mContext.getResources().getString(R.string.btn_ok));
			}
		}else{
			new CommonInterruptDialog(mContext, mContext.getResources().getString(R.string.alert), mContext.getResources().getString(R.string.alert_network_unavailable),
					mContext.getResources().getString(R.string.btn_ok));
		}
	}
}
