/*
 * Asks the user to confirm discarding a dictation. Creating the object is enough to display the
 * prompt, because the constructor builds and shows it through its own builder. The positive button
 * runs deleteFile, which removes the database row keyed by the card's dictation date, deletes the
 * card's audio file under the dictations folder, and resets the dictate fragment to a new
 * recording. The negative button only cancels.
 */
package com.m2.smartdm.dictate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.SmartDMApplication;

import java.io.File;

public class DictationDiscardDialog extends AlertDialog {
	
	private Activity mContext;
	private SmartDMApplication mApplication;
	private DatabaseHandler mDbHandler;
	
	/**
	 * A null title leaves the prompt without one. The prompt cannot be cancelled with back, so the
	 * user must press one of the two buttons.
	 */
	protected DictationDiscardDialog(Activity context, final DictateFragment FragCon,  String title, String message, String positiveButtonTitle, String negativeButtonTitle, final DictationCard dictCard) {
		super(context);
		mContext = context;
		
		mApplication = (SmartDMApplication) mContext.getApplicationContext();
		mDbHandler = mApplication.getDBHandler();
		
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
		
		if(title!=null){
			mBuilder.setTitle(title);
		}
		mBuilder.setMessage(message);
		mBuilder.setCancelable(false);
		mBuilder.setIcon(R.drawable.ic_launcher);
		mBuilder.setPositiveButton(positiveButtonTitle,
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteFile(FragCon,dictCard);
					
				}
			});
		mBuilder.setNegativeButton(negativeButtonTitle,
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
			}
		});

		mBuilder.show();
	}
	
	public void deleteFile(DictateFragment FragCon,DictationCard dictCard){
		// The row is removed before the file is checked. A missing audio file still leaves the row
		// deleted and the fragment reset.
		mDbHandler.discardDictation(mApplication.getSqliteDb(), dictCard.getDictationDate());
		File delFile = new File(SmartDMApplication.DICTATIONS_PATH+dictCard.getAudioFileName());
		System.out.println("del file name  "+delFile+"  is exists  "+delFile.exists());
		if(delFile.exists()){
			delFile.delete();
		}
		
		FragCon.ResetPlayerToNew();
		dismiss();
	}
}
