/*
 * Shows modal alerts built with AlertDialog.Builder. The DictateFragment form has OK and Cancel.
 * Its positive button goes through setPostiveButtonAction, which maps an action code to a
 * DictateFragment method. The Activity form has one button that only closes the alert. Each
 * constructor displays the separately built dialog from builder.show(); the CommonInterruptDialog
 * instance itself is never shown.
 */
package com.m2.smartdm.dictate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.m2.smartdm.R;

@SuppressWarnings("deprecation")
public class CommonInterruptDialog extends AlertDialog{

	 DictateFragment mContext;
	 int action;
	 /**
	  * Protected, so only this package and subclasses use it; the builder is non-cancelable, so
	  * Back cannot close it and the user must pick a button.
	  */
	 protected CommonInterruptDialog(DictateFragment context,String title,String message,String buttonOneTitle,String buttonTwoTitle,int buttonAction) {
		super(context.getActivity());
		
		this.mContext = context;
		// The action code is kept in a field because the positive-button listener reads it later,
		// when tapped.
		action = buttonAction;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context.getActivity());
		if(title!=null)
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(buttonOneTitle, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setPostiveButtonAction(action);
				
			}
		});
		// The negative button only closes the alert; no fragment action runs.
		builder.setNegativeButton(buttonTwoTitle, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	 }
	 public CommonInterruptDialog(Activity activity,String title,String message,String buttonOneTitle){
		 super(activity);
		 
		 ActivityContext = activity;
		 
		 AlertDialog.Builder builder = new AlertDialog.Builder(ActivityContext);
		 if(title!=null)
		 builder.setTitle(title);
		 builder.setMessage(message);
		 builder.setIcon(R.drawable.ic_launcher);
		 setCancelable(false);
		 builder.setPositiveButton(buttonOneTitle, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		 builder.show();
	 }
	Context ActivityContext;
	private void setPostiveButtonAction(int action)
	{
			// Codes must equal the values callers pass, e.g. DMMediaplayer passes CONFIRM_DELETION to reach
			// onEditAudio. Unknown codes do nothing.
			switch(action)
			{
			case DictateFragment.CONTINUE_PLAYING:
				mContext.PlayOnClicked();
				break;
			case DictateFragment.CONTINUE_OVERWRITE:
				mContext.OverWriteOnClicked();
				break;
			case DictateFragment.CONTINUE_RECORDING:
				mContext.RecordOnClicked();
				break;
			case DictateFragment.CONTINUE_INSERTION:
				// Insert point is relative to the current pause position
				(new Utils()).setPausePostion(DictateFragment.insertPos + Utils.getPausePostion());
				mContext.InsertOnClicked();
				break;
			case DictateFragment.CONFIRM_DELETION: mContext.onEditAudio();break;
			}
	}

}
