/*
 * Shows the splash screen, picks the dictation mode from the database and prunes old dictation
 * history, then moves on to SmartDMActivity. With no stored passcode it opens SmartDMActivity
 * after two seconds. With a passcode it reveals a hidden passcode form after four seconds and
 * opens SmartDMActivity only when the typed code matches. onCreate does all of this. It also sets
 * the static flags SmartDMActivity.onlaunchingActivity and DictateFragment.PASSEDMODE for the next
 * screen to read.
 */
package com.m2.smartdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.m2.smartdm.dictate.CommonInterruptDialog;
import com.m2.smartdm.dictate.DictateFragment;
import com.m2.smartdm.utils.DatabaseHandler;
import com.m2.smartdm.utils.SmartDMApplication;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity
{
	private String PASSCODE="";
	private Button btnUnlock;
	private EditText etPassCode1;
	private String EnteredPasscode;
	private TextView tvEnterPasscode;
	
	private Timer mSplashTimer;
	private TimerTask mSplashTimerTask;
	private Handler mSplashTimerHandler = new Handler();
	private SmartDMApplication mApplication;
	private DatabaseHandler mdbHandler;
	private RelativeLayout mRelativeLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// A launcher MAIN intent reaching an activity that is not the task root means the task
		// already holds other activities, so this copy finishes and the existing stack stays on
		// screen.
		if(!isTaskRoot())
		{
            Intent intent = getIntent();
    		String action = intent.getAction();
    		if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
    				&& action.equals(Intent.ACTION_MAIN))
    		{
                finish();
                return;
            }
       	}
		// requestWindowFeature has to come before setContentView; Android throws if a window
		// feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		mApplication = (SmartDMApplication) getApplication();
		mdbHandler = mApplication.getDBHandler();
		mRelativeLayout=(RelativeLayout)findViewById(R.id.passcodeRLayout);
		etPassCode1=(EditText)findViewById(R.id.eTPassCode);
		etPassCode1.setTransformationMethod(PasswordTransformationMethod.getInstance());
		tvEnterPasscode=(TextView)findViewById(R.id.tVEnterPasscode);
	
		btnUnlock=(Button) findViewById(R.id.btnPasscode);
		// The passcode form stays hidden unless the passcode branch below makes it visible; the
		// no-passcode path never shows it.
		mRelativeLayout.setVisibility(View.INVISIBLE);
		
		// Any row in the cursor means an active dictation in edit state exists, so the next screen
		// opens in "edit"; an empty cursor gives "new". The cursor is closed as soon as the check
		// is done.
		Cursor dictationIsAciveAndEdit = mdbHandler.getDictationIsAciveAndEdit(mApplication.getSqliteDb());
		SmartDMActivity.onlaunchingActivity = true;
		if (dictationIsAciveAndEdit.moveToFirst())
		{
			DictateFragment.PASSEDMODE = "edit";
		}
		else
		{
			DictateFragment.PASSEDMODE = "new";
		}
		dictationIsAciveAndEdit.close();
		SharedPreferences iPrefs = getSharedPreferences("PREFERENCE_SETTINGS",Activity.MODE_PRIVATE);
		// Retention falls back to "10" days when the setting was never saved, and it is passed on
		// as a string.
		String enteredHistoryDays = iPrefs.getString(SmartDMApplication.ENTERED_HISTORYDAYS, "10");
		mdbHandler.clearDictationHistory(mApplication.getSqliteDb(), enteredHistoryDays);
		
		/**
		 * Preference settings 
		 */
		
		PASSCODE=iPrefs.getString(SmartDMApplication.ENTERED_PASSCODE, PASSCODE);
		
		// PASSCODE was read with its own initial "" as the default, so "" means no passcode was
		// ever stored and the app opens without a lock.
		if(!PASSCODE.equals(""))
		{
			// The click listener is only attached inside this delayed runnable, after the form
			// becomes visible four seconds later.
			Handler handler=new Handler();
			handler.postDelayed(new Runnable() 
			{
				public void run() 
				{
					mRelativeLayout.setVisibility(View.VISIBLE);
					btnUnlock.setOnClickListener(new View.OnClickListener() 
					{
						
						public void onClick(View v)
						{
							EnteredPasscode=(etPassCode1).getText().toString();
							 
							// An empty entry gets its own alert; otherwise the match is a
							// case-sensitive equals against the stored code.
							if(!EnteredPasscode.equalsIgnoreCase(""))
							{
									if(EnteredPasscode.equals(PASSCODE))
									{
										// finish() takes the splash off the back stack, so Back
										// from SmartDMActivity does not return to the lock screen.
										Intent intent = new Intent(SplashActivity.this, SmartDMActivity.class);
										startActivity(intent);
										finish();
									}
									else
									{
										new CommonInterruptDialog(SplashActivity.this, getResources().getString(R.string.alert),
												getResources().getString(R.string.alert_plsEnterValidSecurityCode), "Ok");
									
									}
							}
									
							else
							{
								new CommonInterruptDialog(SplashActivity.this, getResources().getString(R.string.alert),
										getResources().getString(R.string.alert_plsEnterSecurityCode), "Ok");
							}
									
						}
					});
				}
			}, 4000);
			
		}
		else
		{
			try
			{
				// Without a passcode, SmartDMActivity opens after two seconds and the splash
				// finishes.
				new Handler().postDelayed(new Runnable()
				{	
					@Override
					public void run()
					{		
						Intent intent = new Intent(SplashActivity.this, SmartDMActivity.class);
						startActivity(intent);
				    	finish();
					}
					}, 2000);
			
			} 
			catch (Exception e)
			{
	    		e.printStackTrace();
	    	}
		}
		
	}
	
	@SuppressWarnings("unused")
	private void stopTimer() {
		// cancel stops the timer thread and purge drops the cancelled task from its queue.
		if (mSplashTimer != null) {
			mSplashTimer.cancel();
	        mSplashTimer.purge();
	    }
	}

	@SuppressWarnings("unused")
	private void startTimer() {
	    mSplashTimer = new Timer();

	    mSplashTimerTask = new TimerTask() {
	        public void run() {
	            // TimerTask runs on the Timer's background thread, so starting the activity is
	            // posted through a Handler created on the UI thread.
	            mSplashTimerHandler.post(new Runnable() {
	                public void run() {
	                	Intent intent = new Intent(SplashActivity.this , SmartDMActivity.class);
						startActivity(intent);
						stopTimer();
	                }
	            });
	        }
	    };

	    mSplashTimer.schedule(mSplashTimerTask, 2000); //delay in milliseconds
	}
	
	public void Dialogbox()
	{
		// The OK button clears the passcode field, leaving it ready for another attempt.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Invalid Passcode");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				etPassCode1.setText("");
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
		
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
}
