/*
 * Runs as a sticky background service that burns a date and time stamp into queued video segments.
 * onCreate creates a shared static queue, starts a JobWorker thread and takes a partial wake lock.
 * The worker polls the queue every two seconds and hands each segment to encodeVideo, which
 * decodes it with FFmpeg, turns frames upright where needed, draws the stamp, re-encodes into a
 * temp file and renames that to the output path. Progress, frame position and the queue are
 * static, so screens read them through static getters while events are posted to the record
 * screen's handler. onDestroy sets stopRequested and joins the worker, which abandons an encode in
 * progress and deletes its temp file.
 */
package com.garretra.videotimestamp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.videotimestamp.logging.TimestampDatabase;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;
import com.garretra.videotimestamp.settings.FileEntry;
import com.garretra.videotimestamp.settings.VideoSegment;
import com.garretra.videotimestamp.trial.TrialActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.opencv.opencv_core.IplImage;

public class TimestampService2 extends Service {
	/**
	 * Set true in onCreate and false at the start of onDestroy; getActive reports it.
	 */
	private static boolean active = false;
	static String TAG = "TimestampService";
	private static boolean processing = false;
	/**
	 * Set in onCreate and cleared in onDestroy; the worker calls stopSelf through it, and
	 * getInstance returns null while no service exists.
	 */
	private static TimestampService2 instance=null;
	/**
	 * Null until the first onCreate, then replaced by a new empty queue each time the service is
	 * created, so segments queued in an earlier instance are dropped.
	 */
	private static Queue<VideoSegment> queue;
	/**
	 * Used only by logError, to format the time an error entry is saved.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	VideoSegment currentJob;
	private static int NOTIFICATION_ID=17658;
	private Thread worker;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Fraction of the current segment done, from 0 to 1; reset at the start of each encode.
	 */
	private static float progress=0;
	/**
	 * Counts video frames stamped in the current segment; reset at the start of each encode.
	 */
	private static long currentPosition=0;
	private static long startTime=0;
	private static String currentPath="";
	/**
	 * Volatile because other threads set it while the worker thread reads it.
	 */
	private static volatile boolean stopWhenIdle=false;
	/**
	 * When true, frames are recorded in their stored orientation and the recorder keeps the
	 * grabber's width and height.
	 */
	private static boolean keepOrientation = false;
	private static boolean errored = false;

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	/**
	 * Volatile because onDestroy sets it on the main thread while the worker reads it between jobs
	 * and between frames.
	 */
	private volatile boolean stopRequested=false;
    /**
     * Returns the package of the top activity in the most recent running task, or an empty string
     * when the list is empty; onDestroy uses it to tell whether this app is in front.
     */
    private String getForegroundPackage() {
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (!list.isEmpty()) {
          return list.get(0).topActivity.getPackageName();
        }
        return "";
    }    
    public void onCreate() {
		super.onCreate();
		setActive(true);
		instance=this;
		// A concurrent queue lets other threads add segments while the worker polls without
		// locking.
		queue = new ConcurrentLinkedQueue<VideoSegment>();
	    stopRequested=false;
	    setStopWhenIdle(false);
		worker = new Thread(new JobWorker());
		worker.start();
		PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off until onDestroy releases
		// it.
		wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		wakeLock.acquire();
		progress=0;
		setStartTime(0);
		setCurrentPosition(0);
		currentPath="";

	}
	
	/**
	 * The intent is ignored; START_STICKY asks the system to recreate the service if its process
	 * is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	public void onDestroy() {
		setActive(false);
		// The flag must be set before join, or the worker would keep looping and join would never
		// return.
		stopRequested=true;
		try{
			// Join can block the main thread for up to the worker's two-second sleep, or until the
			// frame loop next checks the flag.
			worker.join();
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		// Released only after the worker has ended, so an encode is never left running without the
		// wake lock.
		wakeLock.release();
		instance=null;
		processing = false;
		// Message 1005 goes to MainActivity only when it is running, has a handler, and this app
		// is not the foreground package; any send failure is ignored.
		if(MainActivity.isRunning()&&MainActivity.finishHandler!=null&&!getForegroundPackage().equals(getPackageName())){
			try{
				Message msg=Message.obtain(MainActivity.finishHandler, 1005);
				MainActivity.finishHandler.sendMessage(msg);
			}catch(Exception e){}
		}	
		super.onDestroy();
		
	}


	
	
	/**
	 * Loops until stopRequested, sleeping two seconds on each pass, then takes at most one
	 * segment. When the queue is empty it clears processing and, if stopWhenIdle is set, stops the
	 * service.
	 */
	private class JobWorker implements Runnable {
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while(true){
				if(stopRequested)
					break;
				try{
					Thread.sleep(2000);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				// Each segment is encoded in full on this thread before the next poll, so jobs run
				// one at a time in queue order.
				VideoSegment segment = queue.poll();
				if(segment != null){
					currentJob=segment;
					processing = true;
					sendToScreen(AndroidRecordActivity.MSG_PROCESSING_START);
					encodeVideo(segment);
					sendToScreen(AndroidRecordActivity.MSG_PROCESSING_END);
					sendToScreen(AndroidRecordActivity.MSG_PENDING_COUNT);
				}else{
					processing=false;
					if(TimestampService2.getStopWhenIdle()&&queue.size()==0)
						instance.stopSelf();
				}
			}
		}
	}

	/**
	 * Passes a progress, thumbnail or warning message to the record screen while it is open.
	 */
	private void sendToScreen(int what) {
		// When the record screen is closed the message is dropped, not queued.
		if (AndroidRecordActivity.instance != null)
			AndroidRecordActivity.uiHandler.sendEmptyMessage(what);
	}

    /**
     * Works on one segment from start to end. Any exception is logged to the error database, a
     * warning is sent to the screen, and the recorder and grabber are closed if they were opened.
     * The partial temp file is then deleted.
     */
    private void encodeVideo(VideoSegment videoSegment) {
		//delete all previous temp files
		String tempDir = AppSettings.getDirectory()+"/temp";
		File temp = FileUtils.createDirectory(tempDir);
    	// Leftover .tmp files, including those from aborted runs, are cleared before each job;
    	// listFiles gives null when the directory cannot be read, and then nothing is deleted.
    	File[] contents = temp.listFiles();
    	if(contents!=null){
            for(int i=0;i<contents.length;i++){
                if(contents[i].getName().endsWith(".tmp"))
                	contents[i].delete();
            }
    	}
		String name = FileUtils.getFileName(videoSegment.getLabel());
		currentPath=videoSegment.getLabel();
		// Example: "my clip.mp4" becomes temp/my_clip_AAVTS.tmp, then my_clip_AAVTS.mp4, and
		// "GOPR.MP4" becomes GOPR_AAVTS.MP4. ViewVideosActivity finds outputs by that "_AAVTS"
		// marker.
		String tempPath = tempDir+"/"+(FileUtils.getNameWithoutExtension(name)+"_AAVTS.tmp").replace(' ', '_');
        String newPath = AppSettings.getDirectory()+"/"+(FileUtils.getNameWithoutExtension(name)+"_AAVTS."+FileUtils.getExtension(name)).replace(' ', '_');
        File f=new File(newPath);
        // The old output is removed before encoding starts, so if this encode fails no file
        // remains under newPath.
        if(f.exists())
        	f.delete();
        

	    FrameGrabber frameGrabber=null;
	    FrameRecorder frameRecorder=null;

	    try{
	        progress=0;
	        setStartTime(0);
	        setCurrentPosition(0);
	        errored=false;
	        frameGrabber = new FFmpegFrameGrabber(videoSegment.getLabel());
			frameGrabber.setFormat("mp4");
			frameGrabber.start();
			// The first frame is read before the recorder exists, and the recorder is created only
			// when that frame is not null.
			Frame frame = frameGrabber.grabFrame();
			int rotate = videoSegment.getRotation();
	        if (frame!= null) {
			        // Example: a 1920x1080 take with rotation 90 gets a 1080x1920 recorder, while
			        // rotation 0 or 180 keeps 1920x1080.
			        if((rotate==0||rotate==180)||keepOrientation)
				        frameRecorder = new FFmpegFrameRecorder(tempPath, frameGrabber.getImageWidth(),
				        		frameGrabber.getImageHeight(),
				        		frameGrabber.getAudioChannels());
			        else
				        frameRecorder = new FFmpegFrameRecorder(tempPath, frameGrabber.getImageHeight(),
				        		frameGrabber.getImageWidth(),
				        		frameGrabber.getAudioChannels()); //obtain height and width of image and no of channels in audio 
				
			        frameRecorder.setFormat("mp4");
			        frameRecorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
			        frameRecorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
			        // The ultrafast x264 preset speeds up encoding at the cost of a larger file.
			        frameRecorder.setVideoOption("preset", "ultrafast");
			        frameRecorder.setFrameRate(frameGrabber.getFrameRate()); //set transcoded video frame rate with original video frame rate
			        // FFmpeg's AAC encoder takes planar floats; the recorder converts the samples.
			        frameRecorder.setSampleFormat(avutil.AV_SAMPLE_FMT_FLTP);
			        frameRecorder.setSampleRate(frameGrabber.getSampleRate());
			        frameRecorder.setVideoQuality(AppSettings.getVideoQuality());
					frameRecorder.setVideoMetadata("rotate", ""+rotate);
			        frameRecorder.start();
			}


			// The settings shape the stamp as they do for videos already on the device.
			TimestampService.Stamp stamp = new TimestampService.Stamp(frameGrabber.getImageWidth(), frameGrabber.getImageHeight());
			// The grabber's timestamp is in microseconds, so dividing by 1000 gives milliseconds.
			long firstTime = frameGrabber.getTimestamp()/1000;
			int numFrames=0;
			long numSec=0;
			OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
			// Holds a turned copy of the current frame only, from the rotate call until the frame
			// is recorded.
			IplImage upright = null;
			while(frame!=null){
				long time = frameGrabber.getTimestamp()/1000;
				// Stopping mid-encode closes both ends and deletes the temp file, with no rename,
				// scan, notification or final progress.
				if(stopRequested){
					frameRecorder.stop();
					frameRecorder.release();
					frameGrabber.stop();
					frameGrabber.release();
					File tempFile=new File(tempPath);
					tempFile.delete();
					return;
				}
				// Audio frames carry no image and go straight to the recorder without a stamp.
				if(frame.image != null){
		            // Example: a frame 2500 ms into the take is stamped 2.5 seconds after
		            // getStartMillis().
		            Date dateStamp = new Date(videoSegment.getStartMillis()+time);
		            String dateString = AppSettings.formatDate(dateStamp,AppSettings.getDateTimeFormat());
		            IplImage image = converter.convert(frame);
		            // An upright take fills the recorder's swapped size and a 180 take keeps its
		            // size, so its frame is turned as shown before the stamp is drawn and recorded.
		            if (rotate != 0 && !keepOrientation) {
		            	// A rotation of 90 turns clockwise, 180 turns half a turn, and any other
		            	// non-zero value turns counter-clockwise.
		            	upright = rotate == 90 ? TimestampService.rotateClockwise(image, false)
		            			: rotate == 180 ? TimestampService.rotate180(image, false)
		            			: TimestampService.rotateCounterClockwise(image, false);
		            	image = upright;
		            	// The frame is rebuilt from the turned image so that the recorder receives
		            	// the upright picture.
		            	frame = converter.convert(upright);
		            }
		            stamp.draw(image, rotate, dateString, numSec, numFrames);
		            numFrames++;
		            // numSec rises by at most one per video frame, so after a gap it catches up
		            // one frame at a time. Example: first frame at 0 ms and a frame at 1033 ms
		            // give currentNumSec 1, so numSec becomes 1.
		            long currentNumSec = (time-firstTime)/1000;
		            if(currentNumSec > numSec){
		            	numSec++;
		            }	 
		            // Progress is the fraction of the duration reached, capped at 1 and never
		            // allowed to go down. Example: 15000 ms of 60000 gives 0.25.
		            progress=Math.max(Math.min((float)time/(float)videoSegment.getDurationMillis(),1),progress);
		            setCurrentPosition(getCurrentPosition()+1);
		            sendToScreen(AndroidRecordActivity.MSG_UPDATE_PROGRESS);
				}
				frameRecorder.record(frame); //save video frame to recorder
				// The turned copy is released only after record, because frame was converted from
				// it.
				if (upright != null) {
					upright.release();
					upright = null;
				}
				frame=frameGrabber.grabFrame();
	    	}
			frameRecorder.stop();
			frameRecorder.release();

			frameRecorder = null;

			frameGrabber.stop();
			frameGrabber.release();

			frameGrabber = null;
			
			File tempFile=new File(tempPath);
			// The rename happens only after stop has finished the file, so nothing reads a
			// half-written output under newPath.
			tempFile.renameTo(new File(newPath));
			//Now connect to media scanner
			MediaScannerConnection.scanFile(this, new String[] { newPath },
					null, new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});
			progress=1;
			sendToScreen(AndroidRecordActivity.MSG_REFRESH_STAMPED_THUMB);
			// Only when AppConfig.audioLocked is set is the count of stamped videos raised by one.
			if(AppConfig.audioLocked){
				AlbumsActivity.addNumVideosStamped(this,1);
			}
			// The notification is shown only when no more segments wait, so a batch gives one
			// notification.
			if(queue.isEmpty())
				showNotification();
	    } catch (Exception exception) {
	    	logError(videoSegment.getLabel(),exception.getMessage(),this);
	    	sendToScreen(AndroidRecordActivity.MSG_SHOW_WARNING);
	        exception.printStackTrace();
	        try{
	        	if(frameRecorder!=null){
		        	frameRecorder.stop();	
					frameRecorder.release();
		        }
	        }catch(FrameRecorder.Exception re){
				re.printStackTrace();
	        }
	        try{
	        	if(frameGrabber!=null){
		        	frameGrabber.stop();
		        	frameGrabber.release();
		        }
	        }catch(FrameGrabber.Exception gre){
	        	gre.printStackTrace();
	        }
			File tempFile=new File(tempPath);
			if(tempFile.exists())
				tempFile.delete();
	    }  

    }

	
	/**
	 * Reuses the fields of a FileEntry for an error record: the next error id, the error text, the
	 * file name text, the save time, and the raw label in thumbPath. It is static so any context
	 * can log an error.
	 */
	public static void logError(String videoLabel, String errorMsg, Context context){
		TimestampDatabase database = new TimestampDatabase(context);
		FileEntry entry = new FileEntry();
		entry.setPosition(database.getNextErrorLogId());
		entry.setPath(CoreStrings.getString(R.string.error)+": "+errorMsg);
		entry.setLabel(CoreStrings.getString(R.string.file_name)+": "+videoLabel);
		Date saveDate = new Date();
		String saveDateString = timestampFormat.format(saveDate);
		entry.setUri(saveDateString);
		entry.setThumbPath(videoLabel);
		database.insertErrorLog(entry);
	}
	
	public static TimestampService2 getInstance(){
		return instance;
	}
	/**
	 * @return the active
	 */
	public static boolean getActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public static void setActive(boolean active) {
		TimestampService2.active = active;
	}

	
	/**
	 * A fixed id makes each new notification replace the earlier one; tapping it launches
	 * TrialActivity when AppConfig.audioLocked is set, or MainActivity otherwise.
	 */
	private void showNotification(){
		String contentText = CoreStrings.getString(R.string.app_notification);
	    // Create a notification to be displayed in the notification drawer
	    NotificationCompat.Builder mBuilder=
	    		new NotificationCompat.Builder(this)
	            .setSmallIcon(R.drawable.ic_launcher)
	            .setContentTitle(CoreStrings.getString(R.string.video_timestamp_app_name))
	            .setAutoCancel(true)
	            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
	            .setLights(Color.BLUE, 500, 3000)
	            .setContentText(contentText);
	    
	    Intent previewIntent;

		if(AppConfig.audioLocked){
	    	previewIntent=new Intent(this,TrialActivity.class);
		}else{
		    previewIntent=new Intent(this,MainActivity.class);
	    }
    	previewIntent.setAction(Intent.ACTION_MAIN);
    	previewIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    
	    PendingIntent pendingIntent =
	            PendingIntent.getActivity(this, 0, previewIntent, 0);

	    // sets contentIntent for mBuilder
	    mBuilder.setContentIntent(pendingIntent);
	    NotificationManager mNotificationManager =
	        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

	/**
	 * @return the progress
	 */
	public static float getProgress() {
		return progress;
	}

	/**
	 * @return the queue
	 */
	public static Queue<VideoSegment> getQueue() {
		// Returns the live queue, not a copy, so callers add segments to it directly; the value is
		// null before the first onCreate.
		return queue;
	}

	/**
	 * @return the currentPosition
	 */
	public static long getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * @param currentPosition the currentPosition to set
	 */
	public static void setCurrentPosition(long currentPosition) {
		TimestampService2.currentPosition = currentPosition;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public static void setStartTime(long startTime) {
		TimestampService2.startTime = startTime;
	}

	/**
	 * @return the stopWhenIdle
	 */
	public static boolean getStopWhenIdle() {
		return stopWhenIdle;
	}

	/**
	 * @param stopWhenIdle the stopWhenIdle to set
	 */
	public static void setStopWhenIdle(boolean stopWhenIdle) {
		TimestampService2.stopWhenIdle = stopWhenIdle;
	}

}
