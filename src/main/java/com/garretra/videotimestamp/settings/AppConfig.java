/*
 * Holds app-wide mutable flags, plus storage paths that are built once from the external storage
 * root when the class loads.
 */
package com.garretra.videotimestamp.settings;

import android.os.Environment;

public class AppConfig {
	public static int mode = 2;
	public static boolean audioLocked = false;
	public static boolean debugMode = false;
	public static boolean processing = false;

	public final static String externalStorageRoot = Environment.getExternalStorageDirectory().toString();
	/**
	 * The replace call collapses a doubled slash: a root of /sdcard/ gives
	 * /sdcard//AATimestampVideo, which is stored as /sdcard/AATimestampVideo.
	 */
	public final static String outputDirectory = (externalStorageRoot + "/AATimestampVideo").replace("//", "/");
	public final static String tempDirectory = (externalStorageRoot + "/AATimestampVideoTemp").replace("//", "/");

}
