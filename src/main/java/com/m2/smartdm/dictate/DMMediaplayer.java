/*
 * Wraps a MediaPlayer for DictateFragment and plays the file Utils.getFilename names.
 * preparePlayer prepares the player, sets the seekbar maximum and total-time label, and can resume
 * playback. It also starts a 10 ms Timer that reports the position through
 * PlayerListener.updateWhilePlaying. On completion it may ask to confirm a deletion; stopPlayer
 * then releases everything and calls playerStopped. The player and timer are created in the same
 * branch and released together in destroyPlayer.
 */
package com.m2.smartdm.dictate;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DMMediaplayer {
	
	DictateFragment dictateFrag;
	public MediaPlayer mMediaplayer;
	private Timer mtimerPlaying;
	private TimerTask mTimerTaskPlaying;
	PlayerListener mPlayerlistner;
	Utils mUtils ;
	private DictateUIupdate mUpdateUI;
	DictateFragment mContext;
	
	/**
	 * Callbacks to the fragment: position updates while playing, and notice once the player is
	 * released.
	 */
	public interface PlayerListener
	{
		public void updateWhilePlaying(long position);
		public void playerStopped();
	}

	
	public DMMediaplayer(DictateFragment mact)
	{
		mContext = mact;
		mUtils = new Utils();
		// The fragment is both UI owner and listener, so DictateFragment must implement
		// PlayerListener.
		mPlayerlistner = mContext;
		mUpdateUI = new DictateUIupdate(mContext.getActivity());
	}

	public DMMediaplayer(Activity mact)
	{
		mUtils = new Utils();
		mPlayerlistner = mContext;
		mUpdateUI = new DictateUIupdate(mContext.getActivity());
	}
	
	private void IntiatePlayer()
	{
		mMediaplayer = new MediaPlayer();
		mMediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Returns true once the player is prepared. It returns false for a missing file, or one that
	 * cannot be prepared.
	 */
	private boolean PlayerSetSource()
	{
		String mFileName = mUtils.getFilename();
		File mfile = new File(mFileName);
		if(mfile.exists()) {
			try{
				mMediaplayer.reset();
				mMediaplayer.setDataSource(mFileName);
				mMediaplayer.prepare();
				return true;
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch (SecurityException e){
				e.printStackTrace();
			}catch (IllegalStateException e){
				e.printStackTrace();
			}catch (IOException e){
				e.printStackTrace();
			}
			return false;
		}
		else 
			return false;
	}
	
	public void preparePlayer(final CustomSeekbar seekbar,boolean val)
	{
		IntiatePlayer();
		if(PlayerSetSource()){
			// Duration in milliseconds is stored in Utils and becomes the seekbar maximum, so
			// seekbar progress is a millisecond position; a 90000 ms file gives max 90000.
			mUtils.setTotalDurationOfFile(mMediaplayer.getDuration());
			seekbar.setMax((int) mUtils.getTotalDurationOfFile());
			mContext.tvTimerRight.setText(mUtils.getDurationInTimerFormat(mUtils.getTotalDurationOfFile()));
			if(val){
				// Resume from the current seekbar position
				mMediaplayer.seekTo(seekbar.getProgress());
				mMediaplayer.start();
			}else{
				// With val false the player is prepared but not started, and the fragment's
				// seekbar returns to the start.
				mContext.mSeekBar.setProgress(0);
			}
			mTimerTaskPlaying = new TimerTask() {
				
				@Override
				public void run() {
					// The timer thread cannot touch views, so the position callback is posted to
					// the seekbar's UI thread.
					seekbar.post(new Runnable()
					{	
						@Override
						public void run()
						{
							if(mMediaplayer != null && mMediaplayer.isPlaying()){
								 mPlayerlistner.updateWhilePlaying(mMediaplayer.getCurrentPosition());
							}
						}
					});
					
				}
			};
			mtimerPlaying = new Timer();
			mtimerPlaying.schedule(mTimerTaskPlaying, 0, 10);
			
			mMediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer arg0) {
					// Reaching the end in DELETE mode sets the delete stop point to the seekbar
					// maximum, the end of the file. It then asks for confirmation and drops the
					// mode back to STOP, so the prompt appears only once.
					if(DictateFragment.playerStatus == DictateFragment.MediaMode.DELETE){
						mUtils.setDeleteStopPostion(mContext.mSeekBar.getMax());
						new CommonInterruptDialog(mContext,"Alert", "Do you want to delete the selected stream?", "OK", "Cancel", DictateFragment.CONFIRM_DELETION);
						DictateFragment.playerStatus = DictateFragment.MediaMode.STOP;
					}
					mUpdateUI.stopUpdateUI();
					stopPlayer();
				}
			});
			mMediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning true marks the error as handled and keeps the completion listener
					// from running.
					return true;
				}
			});
		}else{
			Toast.makeText(mContext.getActivity(), "File not exist", Toast.LENGTH_SHORT).show();
			// no timer was started; the player goes, so destroyPlayer has nothing to stop
			mMediaplayer.release();
			mMediaplayer = null;
		}
	}

	public void pausePlayer()
	{
		if(mMediaplayer != null && mMediaplayer.isPlaying()){
			// The pause position goes into Utils, where the insertion action adds insertPos to it.
			mUtils.setPausePostion(mMediaplayer.getCurrentPosition());
			mMediaplayer.pause();
		}
	}
	public void stopPlayer()
	{
		destroyPlayer();
		// Runs after the release, so the listener already sees playerIsNull() return true.
		mPlayerlistner.playerStopped();
	}
	
	public void destroyPlayer()
	{
		// A non-null player means preparePlayer succeeded and started the timer, so cancelling the
		// timer here is reached only when it exists.
		if(mMediaplayer != null) {
			mMediaplayer.stop();
			mMediaplayer.release();
			mMediaplayer = null;
			mtimerPlaying.cancel();
			mTimerTaskPlaying.cancel();
		}
	}
	
	public boolean playerIsPlaying()
	{
		if(mMediaplayer != null) {
			if(mMediaplayer.isPlaying()) {
				return true;
			}
			else
				return false;
		}else
			return false;
	}
	
	
	public boolean playerIsNull()
	{
		if(mMediaplayer == null)
			return true;
		else
			return false;
	}
	
	public long playerTotalDuration()
	{
		if(mMediaplayer != null) {
			// Milliseconds of the loaded file; 0 when no player is loaded.
			return mMediaplayer.getDuration();
		}
		return 0;
	}
	
}
