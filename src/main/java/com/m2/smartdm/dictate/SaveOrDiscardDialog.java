/*
 * Asks whether the dictation at the cursor's current row should be discarded or saved as a draft.
 * Discard deletes its database row and audio file. Save marks it draft and inactive. Both paths
 * then refill the dictate fragment. If the application is not flagged as coming from the schedule,
 * the fragment loads whichever dictation the database still marks active. Otherwise the flag is
 * cleared and the fragment starts a new dictation. The cursor is read only when a button is
 * pressed, so it must stay open and on its row until then.
 */
package com.m2.smartdm.dictate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import java.io.File;

public class SaveOrDiscardDialog extends AlertDialog{

	SmartDMApplication mApplication;
	DatabaseHandler mDbHandler;
	DictateFragment mContext;
	Context ActivityContext;
	Cursor mCursor;
	
	@SuppressWarnings("deprecation")
	protected SaveOrDiscardDialog(final DictateFragment context,Cursor Curs) {
		super(context.getActivity());
		mContext = context;
		mCursor = Curs;
		mApplication  = (SmartDMApplication) mContext.getActivity().getApplication();
		mDbHandler = mApplication.getDBHandler();
		
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext.getActivity());
		
		
		mBuilder.setTitle(mContext.getResources().getString(R.string.alert));
		mBuilder.setMessage(mContext.getResources().getString(R.string.discard_or_save_message));
		mBuilder.setCancelable(false);
		mBuilder.setIcon(R.drawable.ic_launcher);
		// The positive button is labelled discard, and the negative button is labelled save.
		mBuilder.setPositiveButton(mContext.getResources().getString(R.string.btn_discard),
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The row is keyed by its dictation_date column, and the file name comes from
					// the audio_file_name column of the same cursor row.
					mDbHandler.discardDictation(mApplication.getSqliteDb(), mCursor.getString(mCursor.getColumnIndex("dictation_date")));

					File delFile = new File(SmartDMApplication.DICTATIONS_PATH+mCursor.getString(mCursor.getColumnIndex("audio_file_name")));
					if(delFile.exists()){
						delFile.delete();
					}
					if(!mApplication.isFromSchedule()){
						setActiveDictation();
					}else{
						setNewDictation();
					}
	
					dismiss();
					
				}
			});
		mBuilder.setNegativeButton(mContext.getResources().getString(R.string.save),
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Saving sets the draft status and an isActive value of 0 in one update.
				mDbHandler.updateDictationStatusAndIsActive(mApplication.getSqliteDb(), mCursor.getString(mCursor.getColumnIndex("dictation_date")),DictationStatus.DRAFT.getValue(),0);
					if(!mApplication.isFromSchedule()){
						setActiveDictation();
					}else{
						setNewDictation();
					}
				dialog.cancel();
				// The fragment's seek bar is zeroed only on the save path.
				mContext.mSeekBar.setProgress(0);
			}
		});

		mBuilder.show();
	}


	/**
	 * Loads the dictation the database marks active into the fragment. The elapsed time starts at
	 * 0, and the total is the audio file's duration cast to int. If no row is active, the fragment
	 * is left untouched. The cursor is closed in both cases.
	 */
	public void setActiveDictation(){
		
		Cursor cursor = mDbHandler.getDictationIsAcive(mApplication.getSqliteDb());
		if(cursor.moveToFirst()){
			mContext.updateRecorderTimer(0L, (int)new Utils().getFileDuration(SmartDMApplication.DICTATIONS_PATH + cursor.getString(cursor.getColumnIndex("audio_file_name"))));
			System.out.println("dict file name in save dict>>>>>>>>>>>> "+(int)new Utils().getFileDuration(SmartDMApplication.DICTATIONS_PATH + cursor.getString(cursor.getColumnIndex("audio_file_name"))));
	    	mContext.setActiveDictationToDictate(cursor);
	    	mContext.resetSeekBar();
		}
		cursor.close();
	}
	
	/**
	 * The schedule flag is cleared first, so later dialogs take the active-dictation path.
	 */
	public void setNewDictation(){
		
		mApplication.setFromSchedule(false);
		mContext.ResetPlayerToNew();
		mContext.initializeUiforDictation();
		
	
	}

}
