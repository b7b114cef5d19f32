package com.m2.smartdm.dictate;

/**
 * Callbacks from DMRecorder. updateProgress and onLowFreeSpace come from a Timer thread, not the
 * UI thread.
 */
public interface DMRecorderListener {

	/*method which is called multiple times per second while recording
	 * 
	 * @ param maxAmplitude of recorded file
	 * 		  currentRecordingTime of recorded file
	 *        totalRecordingTime
	 */
	void updateProgress(int maxAmplitude,long currentRecordingTimeMillis,long totalRecordingTimeMillis);

	/*method which is called if audio recording device is already being used
	 */
	void onAnotherRecorderRunning();

	/*method which is called if any other problem occur while recording
	 */
	void onRecorderError();

	/*method called when the free space on device is too low to continue recording
	 */
	void onLowFreeSpace();
}
