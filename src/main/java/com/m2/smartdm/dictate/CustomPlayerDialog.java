/*
 * Plays one audio file in a dialog with a seekbar, elapsed and total time labels, and a Cancel
 * button. The constructor inflates the layout, registers the dialog in SmartDMApplication.dialogs
 * and calls prepareAndStartPlayer. That method starts playback and a Timer that moves the seekbar
 * every 10 ms. Three paths stop and release the player and timer: Cancel, dismiss() and a call
 * broadcast. cancelClicked records that one of them has already released things, so dismiss() does
 * not release them a second time.
 */
package com.m2.smartdm.dictate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.m2.smartdm.R;
import com.m2.smartdm.utils.SmartDMApplication;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CustomPlayerDialog extends AlertDialog implements InterruptBroadcastReceiver.InterruptListner {

	private CustomSeekbar mDialogSeekbar;
	private MediaPlayer mDialogMediaplayer;
	private Timer mDialogtimerPlaying;
	private TimerTask mDialogTimerTaskPlaying;
	private Utils mUtils;
	private TextView tvDialogLeft,tvDialogTimerRight;

	private boolean cancelClicked = false;
	private Context con;
	public CustomPlayerDialog(Context context, String fileName) {
		super(context);
		// The window feature is requested before setView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater factory = getLayoutInflater();
		cancelClicked = false;
		con = context;
		View layout = factory.inflate(R.layout.player_dialog, null);
		setTitle("DM Player");
		setCancelable(false);
		setIcon(R.drawable.ic_launcher);
		setView(layout);
		SmartDMApplication.dialogs.add(this);
		mUtils = new Utils();
		tvDialogLeft = (TextView)layout.findViewById(R.id.tv_left_dialog);
		tvDialogTimerRight = (TextView)layout.findViewById(R.id.tv_righttimer_dialog);
		mDialogSeekbar = (CustomSeekbar) layout.findViewById(R.id.seekbar_dialog);
	    // Must run after the seekbar and labels are looked up, because it sets their maximum and
	    // text straight away.
	    prepareAndStartPlayer(fileName);
	    mDialogSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A drag pauses playback when it starts; on release the player seeks to the
				// dropped position and always resumes.
				mDialogMediaplayer.seekTo(seekBar.getProgress());
				mDialogMediaplayer.start();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(mDialogMediaplayer.isPlaying())
					mDialogMediaplayer.pause();
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The left label follows every progress change, from timer ticks and from user
				// drags alike.
				tvDialogLeft.setText(mUtils.getDurationInTimerFormat(progress));
			}
		});
	    setButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Set before cancel(), because cancel() ends in dismiss(), which releases the
				// player only when this flag is still false.
				cancelClicked = true;
				if(mDialogMediaplayer.isPlaying()){
					mDialogMediaplayer.stop();
				}
				mDialogtimerPlaying.cancel();
				mDialogTimerTaskPlaying.cancel();
				mDialogMediaplayer.release();
				mDialogMediaplayer = null;
				cancel();
			}
		});
	}

	@Override
	public void dismiss() {
		// The dialog closes first; the player and timer are then released only if no earlier path
		// did it.
		super.dismiss();
		if(!cancelClicked){
			if(mDialogMediaplayer.isPlaying()){
				mDialogMediaplayer.stop();
			}
			mDialogtimerPlaying.cancel();
			mDialogTimerTaskPlaying.cancel();
			mDialogMediaplayer.release();
			mDialogMediaplayer = null;
		}
	}
	
	 public void prepareAndStartPlayer(String mPath){
		 
		    mDialogMediaplayer = new MediaPlayer();
		    
		    mDialogMediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				
			   mDialogMediaplayer.reset();
			   mDialogMediaplayer.setDataSource(mPath);
			   mDialogMediaplayer.prepare();
			    
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
				
			// Duration is in milliseconds and becomes the seekbar maximum, so progress equals
			// playback position. For example, a 65000 ms file gives max 65000, and 32500 is the
			// midpoint.
			mDialogSeekbar.setMax(mDialogMediaplayer.getDuration());
			tvDialogTimerRight.setText(mUtils.getDurationInTimerFormat(mDialogMediaplayer.getDuration()));
			mDialogSeekbar.setProgress(0);
			
			mDialogTimerTaskPlaying = new TimerTask() {
				
				@Override
				public void run() {
					// Timer tasks run off the UI thread, so the update is posted to the seekbar's
					// thread. The null check covers a release that lands between the tick and the
					// posted run.
					mDialogSeekbar.post(new Runnable()
					{
						
						@Override
						public void run()
						{
							if(mDialogMediaplayer != null && mDialogMediaplayer.isPlaying()){
								mDialogSeekbar.setProgress(mDialogMediaplayer.getCurrentPosition());
							}
						}
					});
				}
			};
			
			mDialogtimerPlaying = new Timer();
			// First tick runs at once, then every 10 ms until the timer is cancelled.
			mDialogtimerPlaying.schedule(mDialogTimerTaskPlaying, 0, 10);
			
			mDialogMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0)
				{
				}
			});
			
			mDialogMediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					return true;
				}
			});
			// Playback begins as soon as the dialog is constructed, before it is shown.
			mDialogMediaplayer.start();
		  }

	@Override
	public void gotInterruptBroadcast(int callState)
	{
		// Only CALL_OCCURED is acted on; other call states are ignored.
		switch(callState)
		{
		case SmartDMApplication.CALL_OCCURED:
			// Player is released here, so dismiss() must not release it again
			cancelClicked = true;
			if(mDialogMediaplayer.isPlaying()){
				mDialogMediaplayer.stop();
			}
			mDialogtimerPlaying.cancel();
			mDialogTimerTaskPlaying.cancel();
			mDialogMediaplayer.release();
			mDialogMediaplayer = null;
			cancel();
		}
	}

}
