/*
 * Drives the dictation screen through recording, playback, insert, overwrite, cut and discard, and
 * checks the audio file byte by byte along with the database row and the on-screen timers. Each
 * test opens a session with start(), records with capture(), places the cursor with
 * playAndPauseAt(), then compares the file read before and after the edit. The byte checks treat
 * the file as a 6-byte header followed by 32-byte frames of 20 ms each, so a time t maps to byte 6
 * + 32 * (t / 20). The fragment's static isRecording, playerStatus and isNew fields are read
 * directly as the state left between clicks.
 */
package com.m2.smartdm.dictate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;

import com.m2.smartdm.R;
import com.m2.smartdm.Dictation;
import com.m2.smartdm.Seed;
import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.stubs.AppHost;
import com.m2.smartdm.stubs.MicrophoneShadow;
import com.m2.smartdm.utils.DictationCard;
import com.m2.smartdm.utils.DictationStatus;
import com.m2.smartdm.utils.SmartDMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DictateTest {

	/**
	 * Both fields are set together by start(); a test that launches the host itself assigns main
	 * on its own.
	 */
	SmartDMActivity main;
	DictateFragment dictate;

	void start() {
		main = Dictation.start();
		dictate = Dictation.fragment();
	}

	/**
	 * The returned value is what frames() uses as the upper bound, in milliseconds, of what the
	 * capture could have recorded.
	 */
	long capture(int buttonId, long millis) {
		return Dictation.capture(buttonId, millis);
	}

	/** The frames a capture of millis that took at most upTo added. */
	static long frames(long added, long millis, long upTo) {
		// Added bytes must be whole 32-byte frames, and at 20 ms each they must cover millis
		// without passing upTo; for example, 3000 ms needs at least 150 frames, which is 4800
		// bytes.
		assertEquals(0, added % 32);
		assertTrue(added / 32 * 20 >= millis && added / 32 * 20 <= upTo);
		return added / 32;
	}

	DictationCard row() {
		return Dictation.row();
	}

	File audio() {
		// The file name is read from the current row on each call, so it follows whatever row
		// Dictation.row() reports at that moment.
		return new File(SmartDMApplication.DICTATIONS_PATH + row().getAudioFileName());
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Public and static so that RecordingsTest can compare a local file with the copy a server
	 * received.
	 */
	public static byte[] read(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		in.read(bytes);
		in.close();
		return bytes;
	}

	@Test
	public void recordWritesFramesAndAnEditRow() {
		start();
		long upTo = capture(R.id.record, 3000);

		// Subtracting the 6-byte header leaves only frame bytes, and frames() checks that they
		// cover 3000 ms and no more than capture reported.
		frames(audio().length() - 6, 3000, upTo);
		assertEquals(DictationStatus.EDIT.getValue(), row().getStatus());
		// The expected timer text is rebuilt from the frame count, so 150 frames give 3000 ms; the
		// right timer and the row's duration must match the file, not the requested length.
		String duration = new Utils().getDurationInTimerFormat((audio().length() - 6) / 32 * 20);
		assertEquals(duration, text(R.id.timer_right));
		assertEquals(duration, row().getDuration());
		assertTrue(main.findViewById(R.id.play).isEnabled());
	}

	@Test
	public void recordAsksForPermissionsFirstAndNeedsFreeSpace() {
		// Launched through AppHost rather than start(); the first click must only request
		// RECORD_AUDIO, leaving no recording and an empty dictations folder.
		main = Dictation.main = AppHost.launch();
		main.findViewById(R.id.record).performClick();
		assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
				.contains(Manifest.permission.RECORD_AUDIO));
		assertFalse(DictateFragment.isRecording);
		assertEquals(0, new File(SmartDMApplication.DICTATIONS_PATH).list().length);

		// With permissions granted and free space set to 1, the second click must stop at the
		// disk-full alert and still create no file.
		AppHost.grantPermissions();
		AppHost.freeSpace(1);
		main.findViewById(R.id.record).performClick();
		assertFalse(DictateFragment.isRecording);
		assertEquals("Disk is full. Delete some data and try again.", Seed.latestAlertMessage());
		assertEquals(0, new File(SmartDMApplication.DICTATIONS_PATH).list().length);
	}

	/** Plays from the cursor until the cursor has passed at least millis, then pauses. */
	long playAndPauseAt(final long millis) {
		// Each settle round idles 20 ms before reading the seek bar, so the pause can come after
		// millis; callers therefore assert only a lower bound on the returned position.
		main.findViewById(R.id.play).performClick();
		AppHost.settle(() -> {
			AppHost.idle(20);
			return dictate.mSeekBar.getProgress() >= millis;
		});
		main.findViewById(R.id.pause).performClick();
		return Utils.getPausePostion();
	}

	@Test
	public void playShowsStopPausesSeeksAndStopsAtTheEnd() {
		start();
		capture(R.id.record, 3000);
		// The first click starts playback and swaps the button to the stop drawable.
		main.findViewById(R.id.play).performClick();
		assertEquals(DictateFragment.MediaMode.PLAY, DictateFragment.playerStatus);
		assertEquals(R.drawable.stop_button_selector, shadowOf(main.findViewById(R.id.play).getBackground()).getCreatedFromResId());

		// Clicks the same button again while it shows stop; playAndPauseAt then clicks it once
		// more to play.
		main.findViewById(R.id.play).performClick();
		long paused = playAndPauseAt(1000);
		assertEquals(DictateFragment.MediaMode.PAUSE, DictateFragment.playerStatus);
		assertTrue(paused >= 1000);
		// Both edit buttons must be enabled once playback is paused.
		assertTrue(main.findViewById(R.id.insert).isEnabled() && main.findViewById(R.id.overwrite).isEnabled());

		// Moving the seek bar while paused must also move the stored pause position, from about
		// 1000 down to 500.
		dictate.mSeekBar.setProgress(500);
		assertEquals(500, Utils.getPausePostion());
		main.findViewById(R.id.play).performClick();
		AppHost.idle(200);
		// from the seek point, not the pause point; the host's seek takes a few ms of those 200
		int position = dictate.dmPlayer.mMediaplayer.getCurrentPosition();
		assertTrue(position > 600 && position < 1000);

		// Idling past the 3000 ms recording lets playback reach the end, after which the player is
		// released and the play drawable returns.
		AppHost.idle(3000);
		AppHost.settle(() -> DictateFragment.playerStatus == DictateFragment.MediaMode.STOP);
		assertTrue(dictate.dmPlayer.playerIsNull());
		assertEquals(R.drawable.play_button_selector, shadowOf(main.findViewById(R.id.play).getBackground()).getCreatedFromResId());
	}

	@Test
	public void insertPutsTheNewFramesAtTheCursor() throws IOException {
		start();
		capture(R.id.record, 3000);
		byte[] before = read(audio());
		long cursor = playAndPauseAt(1000);
		long upTo = capture(R.id.insert, 1000);

		byte[] after = read(audio());
		// The cursor becomes a byte offset in whole frames: a cursor at 1013 ms gives 50 frames,
		// which is 6 + 1600 = 1606.
		int offset = (int) (6 + 32 * (cursor / 20));
		long inserted = frames(after.length - before.length, 1000, upTo);
		// The bytes before the cursor stay the same, the first inserted frame matches a microphone
		// frame built from its own byte 1, and the old tail follows the new frames; for example,
		// 50 inserted frames shift it by 1600 bytes.
		assertArrayEquals(Arrays.copyOf(before, offset), Arrays.copyOf(after, offset));
		assertArrayEquals(MicrophoneShadow.frame(after[offset + 1], 0), Arrays.copyOfRange(after, offset, offset + 32));
		// Byte 1 differs from the old frame at the same spot, so the inserted frame is new audio
		// rather than a copy of the old one.
		assertTrue(after[offset + 1] != before[offset + 1]);
		assertArrayEquals(Arrays.copyOfRange(before, offset, before.length),
				Arrays.copyOfRange(after, offset + (int) inserted * 32, after.length));
		assertEquals(new Utils().getDurationInTimerFormat((after.length - 6) / 32 * 20), row().getDuration());

		// the microphone fails during an insert: the insert stops, no plain recording starts
		playAndPauseAt(500);
		String total = text(R.id.timer_right);
		main.findViewById(R.id.insert).performClick();
		AppHost.idle(1000);
		// the right timer runs on while inserting
		AppHost.settle(() -> !text(R.id.timer_right).equals(total));
		MicrophoneShadow.fail();
		AppHost.settle(() -> DictateFragment.playerStatus == DictateFragment.MediaMode.STOP);
		assertFalse(DictateFragment.isRecording);
	}

	@Test
	public void playRefusesAMissingOrUnreadableFile() throws IOException {
		start();
		capture(R.id.record, 1000);
		File audio = audio();

		// a missing file: stopping and recording go on as usual
		audio.delete();
		main.findViewById(R.id.play).performClick();
		assertEquals("File not exist", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.play).performClick();
		capture(R.id.record, 1000);
		assertArrayEquals(MicrophoneShadow.AMR_HEADER, Arrays.copyOf(read(audio), 6));

		// a file that is no AMR stream is not played
		FileOutputStream out = new FileOutputStream(audio);
		out.write("not audio".getBytes());
		out.close();
		// The toast is reset first so that the check cannot pass on the toast left from the
		// missing-file case.
		ShadowToast.reset();
		main.findViewById(R.id.play).performClick();
		assertEquals("File not exist", ShadowToast.getTextOfLatestToast());
		assertTrue(dictate.dmPlayer.playerIsNull());
	}

	@Test
	public void overwriteReplacesTheFramesFromTheCursor() throws IOException {
		start();
		capture(R.id.record, 3000);
		byte[] before = read(audio());
		long cursor = playAndPauseAt(1000);
		capture(R.id.overwrite, 500);

		byte[] after = read(audio());
		// This uses the same cursor-to-offset rule as insert; the length stays the same because
		// overwritten frames replace old ones rather than adding to them.
		int offset = (int) (6 + 32 * (cursor / 20));
		assertEquals(before.length, after.length);
		assertArrayEquals(Arrays.copyOf(before, offset), Arrays.copyOf(after, offset));
		assertTrue(after[offset + 1] != before[offset + 1]);
		// 500 ms of overwrite is 25 frames, so end lies 800 bytes past offset and end - 31 is byte
		// 1 of the last overwritten frame, which must equal byte 1 of the first.
		int end = offset + 32 * 25;
		assertEquals(after[offset + 1], after[end - 31]);
		assertFalse(Arrays.equals(Arrays.copyOfRange(before, offset, end), Arrays.copyOfRange(after, offset, end)));
	}

	@Test
	public void cutRemovesTheSegmentBetweenTheTwoDeletes() throws IOException {
		start();
		capture(R.id.record, 3000);
		byte[] before = read(audio());
		main.findViewById(R.id.play).performClick();
		// Plays until at least 500 ms; the first delete then marks where the cut starts.
		AppHost.settle(() -> {
			AppHost.idle(20);
			return dictate.mSeekBar.getProgress() >= 500;
		});
		main.findViewById(R.id.delete).performClick();
		final long start = Utils.getDeleteStartPostion();
		// Keeps playing until at least a second past the marked start, so the second delete marks
		// an end after it.
		AppHost.settle(() -> {
			AppHost.idle(20);
			return dictate.mSeekBar.getProgress() >= start + 1000;
		});
		main.findViewById(R.id.delete).performClick();
		// The positive answer confirms the cut, and the idle runs before the file is read.
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		AppHost.idle(100);

		// Both times become offsets in whole frames; a start at 520 ms gives 6 + 26 * 32 = 838.
		// The file must lose exactly to - from bytes, with both sides kept intact.
		int from = (int) (6 + start / 20 * 32);
		int to = (int) (6 + new Utils().getDeleteStopPostion() / 20 * 32);
		byte[] after = read(audio());
		assertEquals(before.length - (to - from), after.length);
		assertArrayEquals(Arrays.copyOf(before, from), Arrays.copyOf(after, from));
		assertArrayEquals(Arrays.copyOfRange(before, to, before.length), Arrays.copyOfRange(after, from, after.length));
		assertEquals(new Utils().getDurationInTimerFormat((after.length - 6) / 32 * 20), row().getDuration());
	}

	@Test
	public void cutRefusesAnEndBeforeTheStartAndDiscardsWhatLeavesUnderASecond() {
		start();
		// 1500 ms is recorded; the cut start is marked near 1000, then the cursor moves back to
		// 200, so the end comes before the start.
		capture(R.id.record, 1500);
		playAndPauseAt(1000);
		main.findViewById(R.id.delete).performClick();
		dictate.mSeekBar.setProgress(200);
		main.findViewById(R.id.delete).performClick();
		assertEquals("Unable to delete the selected segment", Seed.latestAlertMessage());

		File audio = audio();
		// Playing from 200 and cutting to at least 1000 removes about 800 of the 1500 ms, which
		// leaves roughly 700. That must delete the file, mark the dictation new and reset the
		// timer to zero.
		main.findViewById(R.id.play).performClick();
		main.findViewById(R.id.delete).performClick();
		AppHost.settle(() -> {
			AppHost.idle(20);
			return dictate.mSeekBar.getProgress() >= 1000;
		});
		main.findViewById(R.id.delete).performClick();
		Seed.answer(AlertDialog.BUTTON_POSITIVE);

		assertFalse(audio.exists());
		assertTrue(DictateFragment.isNew);
		assertEquals("0:00:00", text(R.id.timer_right));
	}

	@Test
	public void discardAsksAndYesRemovesRowAndAudio() {
		start();
		capture(R.id.record, 2000);
		File audio = audio();
		// A negative answer keeps the file, and the row still names it.
		main.findViewById(R.id.imgbtnDiscardFile).performClick();
		Seed.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(audio.exists());
		assertEquals(audio.getName(), row().getAudioFileName());

		main.findViewById(R.id.imgbtnDiscardFile).performClick();
		// A positive answer deletes the file and leaves no active dictation in the database; the
		// screen returns to a new state with record enabled and play disabled.
		Seed.answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(audio.exists());
		assertFalse(Seed.app().getDBHandler().getDictationIsAcive(Seed.app().getSqliteDb()).moveToFirst());
		assertTrue(DictateFragment.isNew);
		assertTrue(main.findViewById(R.id.record).isEnabled());
		assertFalse(main.findViewById(R.id.play).isEnabled());
	}
}
