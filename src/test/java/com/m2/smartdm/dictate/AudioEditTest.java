/*
 * Checks DMRecorder.insert, DMRecorder.overWrite and Utils.editAudioFile byte for byte on AMR
 * files built from a 6-byte header and 32-byte frames from MicrophoneShadow. Each frame is made
 * from a recording number and an index, so the result shows which frames survived and in what
 * order. All tests write to known.amr under DICTATIONS_PATH, the name Utils is given by
 * setFilename.
 */
package com.m2.smartdm.dictate;

import static org.junit.Assert.assertArrayEquals;

import com.m2.smartdm.stubs.MicrophoneShadow;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The byte arithmetic that recording and cutting rest on, on files of known frames.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEditTest {

	/** An AMR file of the given frames of recording 1, then extra bytes. */
	static byte[] amr(int recording, int[] frames, int extra) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// From here on, frame n starts at byte 6 + 32 * n.
		out.write(MicrophoneShadow.AMR_HEADER, 0, 6);
		for (int frame : frames)
			out.write(MicrophoneShadow.frame(recording, frame), 0, 32);
		out.write(new byte[extra], 0, extra);
		return out.toByteArray();
	}

	static byte[] frames(int recording, int from, int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = from; i < from + count; i++)
			out.write(MicrophoneShadow.frame(recording, i), 0, 32);
		return out.toByteArray();
	}

	static File file(byte[] bytes) throws IOException {
		File file = new File(SmartDMApplication.DICTATIONS_PATH + "known.amr");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	@Test
	public void insertPutsTheBufferAtTheOffsetAndKeepsTheTail() throws IOException {
		File file = file(amr(1, new int[] { 0, 1, 2, 3, 4 }, 0));
		// Offset 6 + 32 * 2 = 70 is the start of frame 2: two frames of recording 2 go in there,
		// frames 2 to 4 follow them, and the file grows by 64 bytes.
		new DMRecorder(RuntimeEnvironment.getApplication()).insert(file.getPath(), 6 + 32 * 2, frames(2, 0, 2));
		assertArrayEquals(concat(MicrophoneShadow.AMR_HEADER, frames(1, 0, 2), frames(2, 0, 2), frames(1, 2, 3)),
				DictateTest.read(file));
	}

	@Test
	public void overwriteReplacesFromTheOffsetAndGrowsOnlyPastTheEnd() throws IOException {
		File file = file(amr(1, new int[] { 0, 1, 2, 3, 4 }, 0));
		DMRecorder recorder = new DMRecorder(RuntimeEnvironment.getApplication());
		// Offset 38 is frame 1, so the two new frames replace frames 1 and 2 while frames 3 and 4
		// stay, and the length is unchanged.
		recorder.overWrite(file.getPath(), 6 + 32, frames(2, 0, 2));
		assertArrayEquals(concat(MicrophoneShadow.AMR_HEADER, frames(1, 0, 1), frames(2, 0, 2), frames(1, 3, 2)),
				DictateTest.read(file));
		// Offset 6 + 32 * 4 = 134 is the last frame: the first new frame replaces it and the
		// second lies past the end, so the file grows by 32 bytes only.
		recorder.overWrite(file.getPath(), 6 + 32 * 4, frames(3, 0, 2));
		assertArrayEquals(concat(MicrophoneShadow.AMR_HEADER, frames(1, 0, 1), frames(2, 0, 2), frames(1, 3, 1), frames(3, 0, 2)),
				DictateTest.read(file));
	}

	@Test
	public void cutDropsTheFramesBetweenTheTwoPositions() throws IOException {
		Utils utils = new Utils();
		utils.setFilename("known.amr");
		// a trailing partial frame of the tail is dropped
		File file = file(amr(1, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }, 5));
		// With these two positions the expected result removes frames 2, 3 and 4 and drops the 5
		// extra bytes.
		utils.setDeleteStartPostion(40);
		utils.setDeleteStopPostion(100);
		utils.editAudioFile();
		assertArrayEquals(concat(MicrophoneShadow.AMR_HEADER, frames(1, 0, 2), frames(1, 5, 5)), DictateTest.read(file));

		// an end at or past the file's end keeps only what comes before the start
		utils.setDeleteStartPostion(60);
		utils.setDeleteStopPostion(1000);
		utils.editAudioFile();
		assertArrayEquals(concat(MicrophoneShadow.AMR_HEADER, frames(1, 0, 2), frames(1, 5, 1)), DictateTest.read(file));
	}
}
