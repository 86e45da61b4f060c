package com.lanvero.ereader;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host part: the device's SD card is mounted before EreaderApp starts, so the app uses /sdcard
 * (Robolectric's own default state is "removed"). Use with @Config(shadows = MountedSdcard.class).
 */
@Implements(Environment.class)
public class MountedSdcard extends ShadowEnvironment {

	@Implementation
	public static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
