package com.garretra.videotimestamp.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.bytedeco.javacv.FFmpegFrameGrabber;

public class VideoMetadataReader {
	/**
	 * A single static SimpleDateFormat is shared by every call. SimpleDateFormat holds parse
	 * state, so readCreationTime must not run on two threads at once.
	 */
	private static SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);

	// Returns the creation time in milliseconds since the epoch, or -1 if it cannot be read.
	public static long readCreationTime(String videoFilePath) {
		long time=-1;
		FFmpegFrameGrabber grabber=new FFmpegFrameGrabber(videoFilePath);
		// Forces the mp4 demuxer, whatever the file extension.
		grabber.setFormat("mp4");
		try {
			try {
				grabber.start();
				String timeString=grabber.getVideoMetadata("creation_time");
		    	grabber.stop();
				grabber.release();
		    	// Set to null so the catch below does not stop and release a second time after a
		    	// parse failure.
		    	grabber=null;
				if (timeString!=null) {
					// FFmpeg reports "2018-05-06T07:08:09.000000Z"; the parse below reads its date
					// and time once the 'T' is a space.
					timeString=timeString.replace('T',' ');
					if (isValidTimestamp(timeString)) {
						dateFormat.setLenient(false);
						// The metadata time is interpreted as UTC.
						dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date date=dateFormat.parse(timeString);
						time=date.getTime();
					}
				}
			} catch (Exception e) {
				if (grabber!=null) {
					grabber.stop();
					grabber.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Only checks for exactly two space-separated tokens, a date and a time. Strict parsing later
	 * rejects malformed parts, and time then stays -1.
	 */
	private static boolean isValidTimestamp(String time) {
		if (time!=null) {
			StringTokenizer st=new StringTokenizer(time," ");
			if (st.countTokens()==2) {
				return true;
			}
		}
		return false;
	}
}
