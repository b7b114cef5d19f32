package com.m2.smartdm.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Device stand-in for the microphone and the AMR-NB encoder behind MediaRecorder. While it
 * records, the file given to setOutputFile receives an AMR-NB stream: "#!AMR\n", then one 32-byte
 * frame (first byte 0x3C) for each 20 ms that passed between start() and stop() on the device's
 * clock. Each frame carries the number of its recording and its own index, so recordings can be
 * told apart in a file. getMaxAmplitude gives a level that moves with time.
 */
@Implements(MediaRecorder.class)
public class MicrophoneShadow extends ShadowMediaRecorder {

	public static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };
	public static final int FRAME_SIZE = 32;
	public static final int FRAME_MILLIS = 20;

	private static int recordings;
	private static MicrophoneShadow recording;

	private String path;
	private long startedAt;

	@Implementation
	@Override
	protected void setOutputFile(String path) {
		super.setOutputFile(path);
		this.path = path;
	}

	@Implementation
	@Override
	protected void start() {
		super.start();
		startedAt = SystemClock.uptimeMillis();
		recordings++;
		recording = this;
	}

	/**
	 * The microphone fails while it records: the recorder reports an error to its listener (without
	 * the recorder itself, which the listener does not read).
	 */
	public static void fail() {
		recording.getErrorListener().onError(null, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		long frames = (SystemClock.uptimeMillis() - startedAt) / FRAME_MILLIS;
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(AMR_HEADER);
			for (long i = 0; i < frames; i++)
				out.write(frame(recordings, i));
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected int getMaxAmplitude() {
		return (int) (12000 + 10000 * Math.sin((SystemClock.uptimeMillis() - startedAt) / 150.0));
	}

	/** One encoded frame: the AMR-NB 12.2 kbit/s frame header, then the recording and frame numbers. */
	public static byte[] frame(int recording, long index) {
		byte[] frame = new byte[FRAME_SIZE];
		frame[0] = 0x3C;
		frame[1] = (byte) recording;
		frame[2] = (byte) (index >> 8);
		frame[3] = (byte) index;
		return frame;
	}
}
