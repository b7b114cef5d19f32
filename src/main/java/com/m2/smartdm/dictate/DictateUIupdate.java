/*
 * Switches the dictate screen's buttons, status text and bottom bar between playing, paused,
 * stopped, recording, inserting, overwriting and deleting. It finds the fragment tagged "Dictate"
 * once in the constructor and then changes that fragment's views directly. Each mode method
 * enables the buttons allowed in that mode, disables the rest, and gives every touched button a
 * background. playUpdateUI, insertionUpdateUI, overwriteUpdateUI and recordUpdateUI(true) call
 * disableBottombar(), and stopUpdateUI() calls enableBottombar(); those two also switch the
 * recordings fragment on the SmartDMActivity host.
 */
package com.m2.smartdm.dictate;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.m2.smartdm.R;
import com.m2.smartdm.SmartDMActivity;

public class DictateUIupdate
{
	private FragmentActivity mContext;
	private DictateFragment mDictateFragment;
	
	public DictateUIupdate(FragmentActivity context){
		this.mContext = context;
		// The lookup happens only here, so the helper must be built after that fragment is added;
		// if none is found the field is null and every method below fails on its first view
		// access.
		mDictateFragment = (DictateFragment)mContext.getSupportFragmentManager().findFragmentByTag("Dictate");
		
	}
	
	/**
	 * The level meter and the seek bar share one spot: this method and the next keep one of them
	 * visible and raised, the other invisible but still taking up its layout space.
	 */
	public void bringSeekbarToFront() {
		mDictateFragment.mLevelmeter.setVisibility(View.INVISIBLE);
		mDictateFragment.mSeekBar.setVisibility(View.VISIBLE);
		mDictateFragment.mSeekBar.bringToFront();
	}

	/**
	 * Reverse of bringSeekbarToFront(): the meter is shown and raised, the seek bar hidden.
	 */
	public void bringLevelmeterToFront() {
		mDictateFragment.mLevelmeter.setVisibility(View.VISIBLE);
		mDictateFragment.mSeekBar.setVisibility(View.INVISIBLE);
		mDictateFragment.mLevelmeter.bringToFront();
	}
	
	/**
	 * While playing, the play button gets the stop selector and stays enabled with pause and
	 * delete; record, insert and overwrite are disabled, and the bottom bar is locked first.
	 */
	public void playUpdateUI()
	{
		disableBottombar();
		mDictateFragment.tvIndication.setText("Playing");

		mDictateFragment.imbPlay.setEnabled(true);
		mDictateFragment.imbPause.setEnabled(true);
		mDictateFragment.imbDelete.setEnabled(true);

		mDictateFragment.imbPlay.setBackgroundResource(R.drawable.stop_button_selector);
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_inactive_selector);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.del_inactive);
		mDictateFragment.imbRecord.setEnabled(false);

		mDictateFragment.imbInsert.setEnabled(false);
		mDictateFragment.imbOverwrite.setEnabled(false);
		mDictateFragment.imbRecord.setEnabled(false);		

		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_inactive);
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_inactive);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		
		// These calls replace the backgrounds just set from the inactive drawables, so the
		// disabled drawables are what record, insert and overwrite show.
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_disabled);
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_disabled);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);
		mDictateFragment.dummyRecordButton.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Pause does not touch the bottom bar, so it stays as the previous mode left it; only play,
	 * insert and overwrite stay enabled.
	 */
	public void pauseUpdateUI()
	{
		mDictateFragment.tvIndication.setText("Paused");
		
		mDictateFragment.imbPlay.setEnabled(true);
		mDictateFragment.imbInsert.setEnabled(true);
		mDictateFragment.imbOverwrite.setEnabled(true);

		// Play gets back its play selector, replacing the stop selector that playUpdateUI() gave
		// it.
		mDictateFragment.imbPlay.setBackgroundResource(R.drawable.play_button_selector);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_inactive);
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_inactive);
		mDictateFragment.imbPause.setEnabled(false);
		mDictateFragment.imbDelete.setEnabled(false);
		mDictateFragment.imbRecord.setEnabled(false);

		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_inactive);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.del_inactive);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		
		// As in playUpdateUI(), the disabled drawables set last are the ones shown.
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_disabled);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.delete_disabled);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);
		
	}

	/**
	 * The idle state: the bottom bar and recordings fragment become usable again, the status text
	 * is emptied and the fade animation started by recordUpdateUI(true) is cleared, and only play
	 * and record stay enabled.
	 */
	public void stopUpdateUI() {
		enableBottombar();
		mDictateFragment.tvIndication.setText("");
		mDictateFragment.tvIndication.clearAnimation();
		
		mDictateFragment.imbPlay.setEnabled(true);
		mDictateFragment.imbRecord.setEnabled(true);

		mDictateFragment.imbPlay.setBackgroundResource(R.drawable.play_button_selector);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		mDictateFragment.imbPause.setEnabled(false);
		mDictateFragment.imbInsert.setEnabled(false);
		mDictateFragment.imbOverwrite.setEnabled(false);
		mDictateFragment.imbDelete.setEnabled(false);

		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_inactive);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_inactive);
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_inactive);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.del_inactive);
		
		// Pause, insert, overwrite and delete end with their disabled drawables, since these calls
		// come after the inactive ones.
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_disabled);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_disabled);
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_disabled);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.delete_disabled);
		mDictateFragment.dummyRecordButton.setVisibility(View.VISIBLE);
		
		
	}

	/**
	 * Casts the host to SmartDMActivity, so this helper works only under that activity. The alpha
	 * of 225 when enabled and 75 when disabled, on the 0 to 255 drawable scale, is set on each
	 * button's drawable rather than on its view.
	 */
	public void enableBottombar()
	{
		//enabling the recordingsFragment and bottombar
		((SmartDMActivity)mDictateFragment.getActivity()).enableRecordingsFragment(true);
		mDictateFragment.imbProperty.setEnabled(true);
		mDictateFragment.imbDiscardFile.setEnabled(true);
		mDictateFragment.imbSend.setEnabled(true);
		mDictateFragment.imbAppointment.setEnabled(true);
		mDictateFragment.imbProperty.getDrawable().setAlpha(225);
		mDictateFragment.imbDiscardFile.getDrawable().setAlpha(225);
		mDictateFragment.imbSend.getDrawable().setAlpha(225);
		mDictateFragment.imbAppointment.getDrawable().setAlpha(225);
	}
	
	/**
	 * Counterpart of enableBottombar(): the recordings fragment and the four bottom bar buttons
	 * are all turned off, and their icons dimmed to 75.
	 */
	public void disableBottombar()
	{
		//disabling the recordingsFragment and bottombar
		((SmartDMActivity)mDictateFragment.getActivity()).enableRecordingsFragment(false);
		mDictateFragment.imbProperty.setEnabled(false);
		mDictateFragment.imbDiscardFile.setEnabled(false);
		mDictateFragment.imbSend.setEnabled(false);
		mDictateFragment.imbAppointment.setEnabled(false);
		mDictateFragment.imbProperty.getDrawable().setAlpha(75);
		mDictateFragment.imbDiscardFile.getDrawable().setAlpha(75);
		mDictateFragment.imbSend.getDrawable().setAlpha(75);
		mDictateFragment.imbAppointment.getDrawable().setAlpha(75);
	}

	/**
	 * Only the insert button stays enabled, with its active drawable; play, record, pause,
	 * overwrite and delete are disabled and end on their disabled drawables.
	 */
	public void insertionUpdateUI() {
		disableBottombar();
		mDictateFragment.tvIndication.setText("Inserting");

		mDictateFragment.imbInsert.setEnabled(true);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_active);
		mDictateFragment.imbPlay.setEnabled(false);
		mDictateFragment.imbRecord.setEnabled(false);
		mDictateFragment.imbPause.setEnabled(false);
		mDictateFragment.imbOverwrite.setEnabled(false);
		mDictateFragment.imbDelete.setEnabled(false);
		mDictateFragment.imbRecord.setEnabled(false);

		mDictateFragment.imbPlay.setBackgroundResource(R.drawable.play_inactive);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_inactive);
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_inactive);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.del_inactive);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		
		// These calls come last, so the disabled drawables replace the inactive ones set just
		// above.
		mDictateFragment.imbPlay.setBackgroundResource(R.drawable.play_disabled);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_disabled);
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_disabled);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.delete_disabled);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);
		
	}

	/**
	 * Same pattern as insertionUpdateUI() with overwrite as the one enabled button and insert
	 * among the disabled ones.
	 */
	public void overwriteUpdateUI() {
		
		disableBottombar();
		mDictateFragment.tvIndication.setText("Overwriting");

		mDictateFragment.imbOverwrite.setEnabled(true);
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_active);
		mDictateFragment.imbInsert.setEnabled(false);
		mDictateFragment.imbPlay.setEnabled(false);
		mDictateFragment.imbRecord.setEnabled(false);
		mDictateFragment.imbPause.setEnabled(false);
		mDictateFragment.imbDelete.setEnabled(false);
		mDictateFragment.imbRecord.setEnabled(false);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_inactive);
		mDictateFragment.imbPlay.setBackgroundResource(R.drawable.play_inactive);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_inactive);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.del_inactive);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_disabled);
		mDictateFragment.imbPlay.setBackgroundResource(R.drawable.play_disabled);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_disabled);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.delete_disabled);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);
		
	}

	/**
	 * Deleting keeps play, with the stop selector, and delete, with its active drawable, enabled;
	 * like pauseUpdateUI() it does not touch the bottom bar.
	 */
	public void deletionUpdateUI() {
		mDictateFragment.tvIndication.setText("Deleting");
		
		mDictateFragment.imbPlay.setEnabled(true);
		mDictateFragment.imbDelete.setEnabled(true);

		mDictateFragment.imbPlay.setBackgroundResource(R.drawable.stop_button_selector);
		mDictateFragment.imbDelete.setBackgroundResource(R.drawable.del_active);
		mDictateFragment.imbOverwrite.setEnabled(false);
		mDictateFragment.imbInsert.setEnabled(false);
		mDictateFragment.imbRecord.setEnabled(false);
		mDictateFragment.imbPause.setEnabled(false);
		mDictateFragment.imbRecord.setEnabled(false);

		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_inactive);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_inactive);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_inactive);

		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_inactive);
		
		// Overwrite, insert, record and pause end on their disabled drawables, the calls that run
		// last.
		mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_disabled);
		mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_disabled);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);
		mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_disabled);
		mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_disabled);		
		
		
	}
	
	/**
	 * true enters recording mode and false leaves it; both branches switch the keep-screen-on
	 * setting through the SmartDMActivity host.
	 */
	public void recordUpdateUI(boolean flag)
	{
		if (flag) {

			disableBottombar();
			// enabling keep the screen on by default in recording mode
			((SmartDMActivity)mDictateFragment.getActivity()).keepScreenOn(true);
			// Record shows its active drawable, but its enabled state is not changed here and
			// stays as the previous mode set it.
			mDictateFragment.imbRecord.setBackgroundResource(R.drawable.record_active);

			mDictateFragment.imbInsert.setEnabled(false);
			mDictateFragment.imbPause.setEnabled(false);
			mDictateFragment.imbDelete.setEnabled(false);
			mDictateFragment.imbOverwrite.setEnabled(false);
			mDictateFragment.imbPlay.setEnabled(false);

			mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_inactive);
			mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_inactive);
			mDictateFragment.imbDelete.setBackgroundResource(R.drawable.del_inactive);
			mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_inactive);
			
			// The disabled drawables set here replace the inactive ones set just above for insert,
			// pause, delete and overwrite.
			mDictateFragment.imbInsert.setBackgroundResource(R.drawable.insert_disabled);
			mDictateFragment.imbPause.setBackgroundResource(R.drawable.pause_disabled);
			mDictateFragment.imbDelete.setBackgroundResource(R.drawable.delete_disabled);
			mDictateFragment.imbOverwrite.setBackgroundResource(R.drawable.overwrite_disabled);
			mDictateFragment.imbPlay.setBackgroundResource(R.drawable.play_disabled);
			
			mDictateFragment.tvIndication.setText("Recording");
			// The fade animation keeps running on the status text until stopUpdateUI() clears it.
			mDictateFragment.tvIndication.startAnimation(mDictateFragment.myFadeInAnimation);
		} else {

			// Recording has just stopped
			mDictateFragment.tvTimerleft.setVisibility(View.VISIBLE);
			((SmartDMActivity)mDictateFragment.getActivity()).keepScreenOn(false);
			// After showing the remaining-time text and releasing the screen, falls through to the
			// idle state, which re-enables the bottom bar that was locked when recording began.
			stopUpdateUI();		
		}
	}
}
