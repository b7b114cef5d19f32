/*
 * Records dictation from the microphone as raw AMR-NB into one shared temp file, then on stop
 * moves that audio into the target dictation by appending it, inserting it at the pause point, or
 * writing over the bytes from that point. A caller binds a listener, sets the target file and
 * start mode, calls start(), then calls stop() with a STOP_ code. While recording, a Timer ticks
 * every 100 ms, checks free storage and reports amplitude and durations to the listener.
 * Notification, alarm and music streams stay muted from start until stop or a failed start.
 */
package com.m2.smartdm.dictate;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.StatFs;

import com.m2.smartdm.utils.SmartDMApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Timer;
import java.util.TimerTask;

public class DMRecorder implements MediaRecorder.OnInfoListener,MediaRecorder.OnErrorListener{

	MediaRecorder recorder;
	/**
	 * Receives every callback, so bind() must run before start(); a failed start reports through
	 * it at once.
	 */
	DMRecorderListener binder;

	/**
	 * Codes passed to stop(); only these three change the target file, and any other value leaves
	 * it as it is.
	 */
	public static final int STOP_INSERT=-2;
	public static final int STOP_APPEND=-1;
	public static final int STOP_OVERWRITE=-3;

	/**
	 * Modes passed to setOutputFile() before start(); INSERT and OVERWRITE make start() work out
	 * the byte offset of the pause point.
	 */
	public static final int CANCEL_OPERATION=0;
	public static final int APPEND=1;
	public static final int INSERT=2;	
	public static final int OVERWRITE=3;
	File audioFile;
	long currentAudioDuration;
	long required_size;

	String mAudioFileName;
	/**
	 * process_type holds the start mode while recording and is replaced by the stop code in
	 * stop().
	 */
	int process_type,startTime=0;
	/**
	 * pause_position is a byte offset into the target; current_duration and total_duration are
	 * milliseconds advanced by the timer.
	 */
	long pause_position,pause_duration,total_length,number_of_frames,current_duration=0,total_duration=0;
	private Timer timer;
	private TimerTask timerTask;
	File tempDictation;
	FileInputStream fis;
	Utils utils;
	DMRecorderStates state;
	/**
	 * Free space must exceed this, plus room for audio already recorded when the target existed,
	 * or the timer reports low space instead of progress.
	 */
	long MINIMUM_REQUIRED_SIZE=10*1024,availableSpaceInBytes=-1;
	Context mContext;
	StatFs stat;
	/**
	 * Makes stop() drop the temp file's header so the new audio joins the existing file's frames.
	 */
	boolean isAlreadyExistingDictationFile=false;
	long numberOfFramesInTemplateFile=0,templateFileSize=0;
	AudioManager audioManager;

	public DMRecorder(Context _context) {
		this.mContext=_context;
		audioManager=(AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		current_duration=0;
		total_duration=0;
		// Every session records into this same temp file, in the app's folder, and stop() deletes it
		// once read.
		tempDictation=new File(SmartDMApplication.APP_PATH+"temp.amr");
		state=DMRecorderStates.CREATED;

		stat=new StatFs(Environment.getExternalStorageDirectory().getPath());

	}

	public static enum DMRecorderStates{
		CREATED,RECORDING,REC_STOPPED
	}
	public void setOutputFile(String filename,int _operation) {
		mAudioFileName=filename;
		process_type=_operation;
	}

	/*
	 * get current recording time
	 */
	public long getTimerCurrentDuration()
	{
		return current_duration;
	}
	/*
	 *  start recording
	 */
	public void start() {
		gc();
		muteNotificationSounds(true);
		utils=new Utils();
		audioFile=new File(mAudioFileName);
		if(audioFile.exists())
		{
			isAlreadyExistingDictationFile=true;
			// For an existing file the running total starts from its present duration, so progress
			// covers the whole dictation.
			total_duration=utils.getFileDuration(mAudioFileName);
		}
		if(process_type==INSERT||process_type==OVERWRITE){
			pause_duration=Utils.getPausePostion();
			total_length=audioFile.length();
			total_duration=utils.getFileDuration(mAudioFileName);
			// The code counts 20 ms per frame and 32 bytes per frame after a 6-byte header.
			// Example: a pause at 1010 ms gives 50 whole frames, so pause_position is 50*32+6 =
			// 1606; the next line leaves a value of this form unchanged.
			number_of_frames=(long)(pause_duration/20);
			pause_position=number_of_frames*32+6;
			pause_position=pause_position-(pause_position-6)%32;
		}
		startMediaRecorder();
	}

	/**
	 * A failed prepare or start is reported as another recorder holding the microphone. The state
	 * stays unchanged and no timer runs.
	 */
	public void startMediaRecorder() {
		recorder=new MediaRecorder();
		recorder.setOnInfoListener(this);
		recorder.setOnErrorListener(this);
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Output always goes to the temp file, never the target; stop() copies the audio across.
		recorder.setOutputFile(tempDictation.getAbsolutePath());
		try {
			recorder.prepare();
			recorder.start();
			// RECORDING is set only after start() succeeds, and each timer tick checks it.
			state=DMRecorderStates.RECORDING;
			startTimer();	
		} catch (IllegalStateException e) {
			resetRecorder();			
			binder.onAnotherRecorderRunning();
			e.printStackTrace();
		} catch (IOException e) {
			resetRecorder();
			binder.onAnotherRecorderRunning();
			e.printStackTrace();
		}
		catch (RuntimeException e) {
			resetRecorder();			
			binder.onAnotherRecorderRunning();
		}
	}

	/**
	 * Needs a successful start() first: it uses that session's recorder and utils and sets utils
	 * to null, so each session needs its own start().
	 */
	public void stop(int _operation) {	
		gc();
		muteNotificationSounds(false);
		process_type=_operation;
		// The state changes before the timer is cancelled, so a tick that begins after this line
		// does nothing.
		state=DMRecorderStates.REC_STOPPED;
		stopTimer();		
		recorder.stop();
		recorder.release();
		byte[] data=null;
		try {
			fis=new FileInputStream(tempDictation);
			long length=tempDictation.length();
			currentAudioDuration=utils.getFileDuration(tempDictation.getAbsolutePath());
			utils=null;
			// For an existing target the header is skipped and the tail cut to whole frames; for a
			// new target every byte is kept, header included, because it begins the file.
			data=new byte[(int) (isAlreadyExistingDictationFile?skipAudioHeader(length,fis):length)];
			fis.read(data);
			fis.close();
			if(tempDictation!=null)
				tempDictation.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			process_type=CANCEL_OPERATION;
		}catch (IOException e) {
			e.printStackTrace();
			process_type=CANCEL_OPERATION;
		}
		// CANCEL_OPERATION, also set when the temp file could not be read, and any other code
		// leave the target untouched. The recording is lost because the temp file was already
		// deleted above.
		if(process_type==STOP_APPEND){
			try {
				append(data);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if(process_type==STOP_INSERT){
			try {
				insert(mAudioFileName, pause_position, data);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if(process_type==STOP_OVERWRITE){
			try {
				overWrite(mAudioFileName, pause_position, data);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if(process_type==CANCEL_OPERATION)
		{

		}

	}

	private long skipAudioHeader(long length,FileInputStream fis) throws IOException{
		// Example: a 1000-byte temp file leaves 994 bytes after the header, cut to 992, which is
		// 31 frames of 32 bytes; skip(6) moves the stream past the header, and the 2 leftover
		// bytes are not read.
		long size_for_temp=(length-6);
		size_for_temp=size_for_temp-(size_for_temp%32);
		fis.skip(6);
		return size_for_temp;
	}

	private void startTimer() {

		// Starts at 100 so the first tick, 100 ms after scheduling, reports 100 ms.
		current_duration =100;
		startTime=(int)(System.currentTimeMillis())/1000;
		timer = new Timer(); 
		timerTask = new TimerTask() {
			@Override
			public void run() {

				// Runs on the Timer's own thread, so listener callbacks arrive off the UI thread.
				if(recorder!=null && getState()==DMRecorderStates.RECORDING){

					stat.restat(Environment.getExternalStorageDirectory().getPath());
					availableSpaceInBytes= ((long) stat.getAvailableBlocks() *  stat.getBlockSize());

					if(process_type==APPEND||process_type==INSERT||process_type==OVERWRITE)
					{
						if(isAlreadyExistingDictationFile)
						{
							// Example: after 2000 ms, 100 frames need 3200 bytes, so required_size
							// is 10240+3200 = 13440. In other modes required_size keeps its
							// previous value.
							numberOfFramesInTemplateFile=(long)(current_duration/20);
							templateFileSize=numberOfFramesInTemplateFile*32;
							required_size=MINIMUM_REQUIRED_SIZE+templateFileSize;
						}
						else
							required_size=MINIMUM_REQUIRED_SIZE;
					}
					if(availableSpaceInBytes>required_size)
					{
						binder.updateProgress(recorder.getMaxAmplitude(),current_duration,total_duration);
						current_duration+=100;
						//in overwrite mode total duration is not incremented
						if(process_type!=OVERWRITE)				
							total_duration+=100;
					}
					else			
						binder.onLowFreeSpace();
				}
			}
		};
		// First tick after 100 ms, then every 100 ms until stopTimer().
		timer.schedule(timerTask,100,100);
	}

	private void stopTimer(){
		// timerTask is still null if no start has succeeded yet, and then there is nothing to
		// cancel.
		if (timerTask!=null) {
			timerTask.cancel();
			timer.cancel();
		}
	}

	/**
	 * Called when starting fails: undoes the muting from start() and cancels any timer.
	 */
	public void resetRecorder(){
		muteNotificationSounds(false);
		stopTimer();
	}

	public DMRecorderStates getState() {
		return state;
	}

	public void bind(DictateFragment recorder2) {
		binder=recorder2;
	}

	public void muteNotificationSounds(boolean flag){
		if(audioManager!=null){
			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, flag);
			audioManager.setStreamMute(AudioManager.STREAM_ALARM, flag);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, flag);
		}
	}

	/**
	 * Writes buffer over the target from offset on; bytes beyond the end of buffer stay, and the
	 * file grows if buffer runs past its end.
	 */
	public void overWrite(String sourceFileName,long offset,byte[] buffer) throws IOException{
		RandomAccessFile file=	new RandomAccessFile(new File(sourceFileName), "rw");		
		file.seek(offset);
		file.write(buffer);
		file.close();
	}


	/**
	 * Opens audioFile in append mode, so a target that did not exist is created holding the temp
	 * file's full content.
	 */
	public void append(byte[] buffer) throws IOException {
		FileOutputStream out = new FileOutputStream(audioFile,true);
		out.write(buffer);
		out.close();
	}

	/**
	 * Makes room at offset by parking the tail in a sibling file whose name ends in ~, deleted at
	 * the end; an exception partway through leaves that file and a truncated source behind.
	 */
	public void insert(String audioPath, long offset, byte[] buffer)  throws IOException {			    
		File sourceFile;
		File tempFile;	    
		RandomAccessFile sourceRAFile;
		RandomAccessFile tempRAFile;
		FileChannel sourceChannel;
		FileChannel tempChannel;
		sourceFile=new File(audioPath);		
		tempFile=new File(audioPath+"~");
		sourceRAFile=new RandomAccessFile(sourceFile, "rw");		
		tempRAFile=new RandomAccessFile(tempFile, "rw");
		long fileSize=sourceRAFile.length();
		sourceChannel=sourceRAFile.getChannel();		
		tempChannel=tempRAFile.getChannel();
		// Example: a 2000-byte file, offset 1606, 320-byte buffer: 394 tail bytes go to the ~
		// file, the source is cut to 1606, the buffer ends at 1926, and the tail is copied back
		// from there, giving 2320 bytes.
		sourceChannel.transferTo(offset, fileSize-offset, tempChannel);
		sourceChannel.truncate(offset);
		sourceRAFile.seek(offset);
		sourceRAFile.write(buffer);
		long newOffset = sourceRAFile.getFilePointer();
		// Rewinds the temp channel, which transferTo left at the end of the copied tail, so the
		// whole tail is read back.
		tempChannel.position(0);
		sourceChannel.transferFrom(tempChannel, newOffset, fileSize-offset);
		sourceChannel.close();
		tempChannel.close();
		sourceRAFile.close();
		tempRAFile.close();		
		new File(audioPath+"~").delete();	    
	}

	private void gc(){
		try{
			System.gc();
			Runtime.getRuntime().gc();
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public long getCurrentAudioDuration(){
		return currentAudioDuration;
	}

	/**
	 * Every info event, whatever its code, is reported to the listener as a recorder error.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		binder.onRecorderError();		
	}
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		binder.onRecorderError();			
	}
}
