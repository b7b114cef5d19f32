package com.m2.smartdm.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Device stand-in for the AMR-NB decoder behind MediaPlayer: a file that holds an AMR-NB stream
 * ("#!AMR\n" and 32-byte frames of 20 ms) reports frames x 20 ms as its duration. Playing,
 * pausing, seeking and completing at the end are Robolectric's MediaPlayer, on the device's clock.
 * Any other file is refused as a device would refuse it.
 */
@Implements(MediaPlayer.class)
public class AmrPlayerShadow extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		DataSource source = DataSource.toDataSource(path);
		File file = new File(path);
		byte[] header = new byte[MicrophoneShadow.AMR_HEADER.length];
		FileInputStream in = new FileInputStream(file);
		int read = in.read(header);
		in.close();
		if (read == header.length && Arrays.equals(header, MicrophoneShadow.AMR_HEADER)) {
			long frames = (file.length() - header.length) / MicrophoneShadow.FRAME_SIZE;
			addMediaInfo(source, new MediaInfo((int) (frames * MicrophoneShadow.FRAME_MILLIS), 0));
		} else {
			addException(source, new IOException("Not an AMR-NB stream: " + path));
		}
		super.setDataSource(path);
	}
}
