/*
 * Runs a landscape camera screen that records clips. The shutter toggles startRecording and
 * stopRecording. While recording, each raw preview frame is appended to a ".data" file that sits
 * beside an mp4 path. That mp4 path belongs to an FFmpegFrameRecorder, which is started and
 * stopped around the capture, and two worker threads (microphone capture and data-file closing)
 * run alongside it. Preview sizing is driven by the surface callback, pinch gestures step the
 * camera zoom, and camera parameters are saved to preferences in onPause and restored in onResume.
 * Call order matters: onResume opens the camera, surfaceChanged picks the preview size, and
 * onPause stops any recording before releasing the camera.
 */
package com.garretra.videotimestamp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.common.TextImage;
import com.garretra.middletier.ui.AlertHelper;
import com.garretra.middletier.ui.FileScanner;
import com.garretra.middletier.ui.ScanCompletedListener;
import com.garretra.middletier.ui.DialogHelper;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.ErrorReportHandler;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.FormatUtils;
import com.garretra.middletier.utility.PrefsHelper;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.ui.DrawView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;

public class AARecordActivity4 extends Activity implements PreviewCallback, ScanCompletedListener
{
	/**
	 * Set in onCreate and read by uiHandler to reach the indicator view and to build alerts, so no
	 * message may be handled before onCreate has run.
	 */
	static AARecordActivity4 instance;
	/**
	 * Shared static formatter whose output is measured in prepareRecording to size the timestamp
	 * overlay.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
	/**
	 * Dash-separated so the result can be a file name; buildVideoPath appends "_AAVTS.mp4" to it.
	 */
	private static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

	/**
	 * Message codes understood by uiHandler; the blink timer posts the first two.
	 */
	static int MSG_SHOW_INDICATOR = 100;
	static int MSG_HIDE_INDICATOR = 101;
	static int MSG_SHOW_ALERT = 102;
	static int cameraRequestCode = 1355;
	/**
	 * Locks set together by setInputEnabled and checked by the two button click handlers; onResume
	 * clears them.
	 */
	private static boolean thumbnailLocked = false;
	private static boolean shutterLocked = false;

	/**
	 * Text shown by uiHandler when it receives MSG_SHOW_ALERT.
	 */
	private static String alertMessage = "";
	private static final String storageRoot = Environment.getExternalStorageDirectory().toString();
	/**
	 * Collapses a doubled slash when the storage root ends in "/", e.g. "/storage/" +
	 * "/AATimestampVideo/Videos" becomes "/storage/AATimestampVideo/Videos".
	 */
	private static final String videoDirectory = (storageRoot + "/AATimestampVideo/Videos").replace("//", "/");
	/**
	 * Static paint that onCreate styles and prepareRecording sizes before measuring the timestamp
	 * text.
	 */
	private static Paint textPaint = new Paint();
	private static String videoExtension = "mp4";

	private DrawView previewView = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private boolean previewing = false;
	/**
	 * Becomes true once configurePreview has set a preview size; restartPreview does nothing until
	 * then.
	 */
	private boolean cameraSized = false;
	private int cameraId = 0;
	/**
	 * Holds the path of the recording in progress, and after refreshThumbnail the newest mp4 in
	 * the video directory; the thumbnail button scans this path.
	 */
	private String videoPath = null;
	/**
	 * Same path as videoPath with the extension swapped to ".data"; writeFrame appends raw frames
	 * to dataStream and VideoFinishTask closes it.
	 */
	private String dataPath = null;
	private FileOutputStream dataStream = null;
	/**
	 * Touch states used by touchListener; only TOUCH_MULTI lets move events change the zoom.
	 */
	final int TOUCH_IDLE = 0;
	final int TOUCH_SINGLE = 1;
	final int TOUCH_MULTI = 2;
	// video

	long recordStartMillis = 0;
	/**
	 * Gates onPreviewFrame and decides whether the shutter starts or stops a recording.
	 */
	boolean recording = false;
	long lastFrameTime = 0;
	byte[] frameBuffer = null;
	int frameCount = 0;
	/**
	 * One entry per written frame: microseconds since recordStartMillis, e.g. a frame 40 ms in is
	 * stored as 40000.
	 */
	private ArrayList<Long> frameTimestamps = new ArrayList<Long>();
	private AudioRecord audioRecord;

	private int sampleRate = 44100;
	/**
	 * Defaults that restartPreview overwrites with the chosen preview size, so the recorder and
	 * the pixel index map match the frame dimensions.
	 */
	private int videoWidth = 320;
	private int videoHeight = 240;
	private int frameRate = 30;
	private double videoQuality = 25;
	/**
	 * Volatile so that a reference replaced on one thread is seen by the others.
	 */
	private volatile FFmpegFrameRecorder recorder;

	/**
	 * Cleared by stopRecording to end the loops in AudioCaptureTask and VideoFinishTask; volatile
	 * so the worker threads see the change.
	 */
	volatile boolean audioRunning = true;
	volatile boolean videoRunning = true;
	private AudioCaptureTask audioTask;
	private Thread audioThread;
	private VideoFinishTask videoTask;
	private Thread videoThread;
	private Timer blinkTimer;

	/**
	 * Two-channel 8-bit image sized to the video; it is created only when null and is kept across
	 * recordings.
	 */
	private IplImage frameImage = null;

	ImageButton thumbnailButton;
	ImageButton shutterButton;
	ImageView indicatorView;
	private Bitmap thumbnailBitmap;

	private Bitmap overlayBitmap;
	private Canvas overlayCanvas;
	/**
	 * Built in prepareRecording: for each overlay pixel, its luma byte index and, where sampled,
	 * its two chroma byte indexes in the frame.
	 */
	private IntTriple [][] timestampGrid;
	private int[] pixelIndexes;
	/**
	 * Text height as a fraction of video height, e.g. 240 * 0.05 gives 12-pixel text.
	 */
	private float textScale = 0.05f;

	int touchMode ;
	float lastPinchDistance;
	float pinchDistance;
	float pinchScale;

	/**
	 * Surface size stored on the first configurePreview call and reused by restartPreview.
	 */
	int previewWidth, previewHeight;


	/**
	 * Picks a preview size again from the stored surface dimensions and copies it into videoWidth
	 * and videoHeight. It starts the preview even when no size was found. It does nothing until
	 * the camera is open and configurePreview has sized it.
	 */
	private void restartPreview()
	{
		if (cameraSized && (camera != null))
		{
			Camera.Parameters parameters = camera.getParameters();

			Size size = chooseOptimalPreviewSize(previewWidth, previewHeight, parameters);
			if (size != null) {
				parameters.setPreviewSize(size.width, size.height);
				videoWidth = size.width;
				videoHeight = size.height;
				applyCameraParameters(parameters);
			}
			camera.startPreview();
			previewing = true;
		}
	}

	/**
	 * Attaches the preview surface; a failure is shown as a toast and configuration continues.
	 * Only the first successful sizing stores the surface size and sets cameraSized.
	 */
	private void configurePreview(int width, int height)
	{
		if ((camera != null) && (previewHolder.getSurface() != null)) {

			try {
				camera.setPreviewDisplay(previewHolder);
			}
			catch (Throwable e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			if (!cameraSized) {
				previewWidth = width;
				previewHeight = height;

				Camera.Parameters parameters = camera.getParameters();
				Size size = chooseOptimalPreviewSize(width, height, parameters);
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					applyCameraParameters(parameters);
					cameraSized = true;
				}
			}
		}
	}

	/**
	 * Three passes over the supported sizes, each keeping the height closest to the surface
	 * height. The first pass also requires an aspect ratio within 0.1 and a width at most 1.5
	 * times the surface width; the second drops the ratio test; the third drops both. Example for
	 * a 1280x720 surface: 640x480 fails the ratio test, and 1280x720 beats 1920x1080 with a height
	 * difference of 0 against 360. Returns null when the camera reports no sizes.
	 */
	private android.hardware.Camera.Size chooseOptimalPreviewSize(int width, int height, Camera.Parameters parameters)
	{
		double aspectRatio = (double) width / height;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Try to find an size match aspect ratio and size
		for (Size size : sizes)
		{
			double ratio = (double) size.width / size.height;
			double widthRatio = (double) size.width / width;
			if ((widthRatio > 1.5) || (Math.abs(ratio - aspectRatio) > 0.1))
				continue;
			// The strict comparison keeps the earlier listed size when two heights are equally
			// close.
			if (Math.abs(size.height - height) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - height);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			// Second pass: aspect ratio ignored, width limit kept.
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes)
			{
				double widthRatio = (double) size.width / width;
				if (widthRatio > 1.5)
					continue;
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}

		// Cannot find the one match the aspect ratio or size ,ignore the requirement
		if (optimalSize == null) {
			// Last pass: any supported size, closest height only.
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes)
			{
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}

		return optimalSize;
	}

	private static void setInputEnabled(boolean enabled)
	{
		thumbnailLocked = !enabled;
		shutterLocked = !enabled;
	}

	/**
	 * Timer and other threads post messages here so that view changes and alerts are made by the
	 * handler rather than on the posting thread.
	 */
	static Handler uiHandler = new Handler()
	{
		@SuppressWarnings("deprecation")
        @Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_SHOW_INDICATOR)
				instance.indicatorView.setVisibility(View.VISIBLE);
			else if (msg.what == MSG_HIDE_INDICATOR)
				instance.indicatorView.setVisibility(View.INVISIBLE);
			else if (msg.what == MSG_SHOW_ALERT)
			{
				AlertHelper helper = new AlertHelper(instance);
				helper.showAlert(null, alertMessage, CoreStrings.getString(android.R.string.ok));
			}
		}

	};

	/**
	 * Sets up a fullscreen, landscape, keep-screen-on window. It wires the surface callback that
	 * drives preview sizing, the buttons and pinch zoom, styles the overlay paint and creates the
	 * video directory if it is missing.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_timestampvideo);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		instance = this;

		previewView = (DrawView) findViewById(R.id.preview);

		previewHolder = previewView.getHolder();
		previewHolder.addCallback(surfaceCallback);
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		shutterButton = (ImageButton) findViewById(R.id.imageButtonShutter);
		indicatorView = (ImageView) findViewById(R.id.imageViewRecIndicator);

		thumbnailButton = (ImageButton) findViewById(R.id.imageButtonThumbnail);
		thumbnailButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Scanning hands control to onFileScanned, which opens the file in a viewer.
				if (!thumbnailLocked)
				{
					if (videoPath != null)
						new FileScanner(AARecordActivity4.this, new File(videoPath), AARecordActivity4.this);
				}
			}
		});

		shutterButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (shutterLocked)
					return;

				if (!recording)
				{
					// Kept disabled for the whole recording; stopRecording or a failed start
					// re-enables it.
					thumbnailButton.setEnabled(false);
					startRecording();
				} else
				{
					stopRecording();
				}
			}
		});

		previewView.setOnTouchListener(touchListener);
		showErrorReportDialog();

		textPaint.setStrokeWidth(1);
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);
		
		File directory = new File(videoDirectory);
		if (!directory.exists())
			directory.mkdirs();
	}

	/**
	 * Pinch zoom: each move event with two pointers steps the camera zoom by one in the direction
	 * the finger distance changed.
	 */
	private OnTouchListener touchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{

			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				touchMode = TOUCH_SINGLE;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				touchMode = TOUCH_MULTI;
				// Base distance between the first two pointers, compared against on later move
				// events.
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				lastPinchDistance = (float) Math.sqrt(x * x + y * y);
				break;

			case MotionEvent.ACTION_POINTER_UP:
				touchMode = TOUCH_SINGLE;
				previewView.setDrawZoom(false);
				break;

			case MotionEvent.ACTION_UP:
				touchMode = TOUCH_IDLE;
				break;

			case MotionEvent.ACTION_MOVE:
				if (touchMode == TOUCH_MULTI)
				{
					float dx = event.getX(0) - event.getX(1);
					float dy = event.getY(0) - event.getY(1);
					pinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
					if (lastPinchDistance > 0)
					{
						// A ratio above 1 means the fingers moved apart, e.g. 200 to 220 gives 1.1
						// and zoom goes up by one step; the base then moves to 220.
						pinchScale = pinchDistance / lastPinchDistance;
						lastPinchDistance = pinchDistance;
					} else
						pinchScale = 1;

					// Assumes the camera is open, which holds between onResume and onPause.
					Parameters parameters = camera.getParameters();
					if (parameters != null)
					{
						if (parameters.isZoomSupported())
						{
							int maxZoom = parameters.getMaxZoom();
							previewView.setMaxZoom(maxZoom);
							previewView.setMinZoom(1);

							int zoom = parameters.getZoom();
							if (pinchScale > 1)
								zoom++;
							else if (pinchScale < 1)
								zoom--;
							// Clamps to [1, maxZoom], so a pinch never sets zoom 0 here.
							zoom = Math.min(zoom, maxZoom);
							zoom = Math.max(zoom, 1);
							parameters.setZoom(zoom);
							applyCameraParameters(parameters);
							camera.startSmoothZoom(zoom);
							previewView.setZoom(zoom);
							previewView.setDrawZoom(true);
						}
					}
				}
				break;
			}
			// Consuming every event keeps the later pointer and move events flowing to this
			// listener.
			return true;
		}

	};

	/**
	 * When a saved error file exists, this offers to send it. OK builds a mailto intent carrying
	 * the file text and deletes the file after reading it; Cancel just deletes it.
	 */
	private void showErrorReportDialog()
	{
		final File errorFile = ErrorReportHandler.getErrorFile(this);
		if (errorFile.exists())
		{
			DialogHelper dialogHelper = new DialogHelper(this);
			dialogHelper.showDialog(null,
					CoreStrings.getString(R.string.report_error_to_author), CoreStrings.getString(android.R.string.ok), CoreStrings.getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null));

							PackageInfo pInfo = null;
							try
							{
								pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
							} catch (PackageManager.NameNotFoundException e)
							{
								e.printStackTrace();
							}
							if (pInfo != null)
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, pInfo.packageName + " " + CoreStrings.getString(R.string.error_report));
							else
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, CoreStrings.getString(R.string.error_report));
							StringBuffer sb = new StringBuffer();
							try
							{
								FileReader reader = new FileReader(errorFile);
								BufferedReader br = new BufferedReader(reader);
								String line = null;
								while ((line = br.readLine()) != null)
								{
									sb.append(line + "\n");
								}
								br.close();
								reader.close();
								// Reached only when the whole file was read; if reading throws,
								// the file stays and the dialog appears again on the next
								// onCreate.
								errorFile.delete();
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
							emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
							startActivity(Intent.createChooser(emailIntent, CoreStrings.getString(R.string.error_report)));
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							errorFile.delete();
						}
					});
		}
	}

	/**
	 * E.g. "clip" gives videoDirectory + "/clip_AAVTS.mp4".
	 */
	private String buildVideoPath(String fileName)
	{
		return videoDirectory + "/" + fileName + "_AAVTS" + "." + videoExtension;
	}

	/**
	 * Must run before recorder.start. It sizes the overlay from the measured timestamp text and
	 * builds the pixel index map. It then opens the data file, configures the recorder, creates
	 * (without starting) the two worker threads and resets the frame counters.
	 */
	private void prepareRecording() throws org.bytedeco.javacv.FrameRecorder.Exception
	{
		String timestamp = timestampFormat.format(new Date());
		timestamp = FormatUtils.maskDigits(timestamp);

		// Text size follows the video height, so a 240-row frame gets 12-pixel text.
		textPaint.setTextSize(videoHeight * textScale);
		TextImage textImage = BitmapUtils.measureTextWidthAndAscent(timestamp,textPaint);
		
		int textHeight = textImage.getHeight();
		int textWidth = textImage.getWidth();
		
		// 10 pixels of padding around the measured text.
		int maskH = textHeight + 10;
		int maskW = textWidth + 10;

		if (overlayBitmap != null)
			overlayBitmap.recycle();
		overlayBitmap = Bitmap.createBitmap(maskW, maskH, Bitmap.Config.ARGB_8888);
		overlayCanvas = new Canvas(overlayBitmap);
		timestampGrid = new IntTriple[maskH][maskW];
		pixelIndexes = new int[maskH * maskW];

		// map each pixel of the bottom-left text area to its luma index and its chroma pair indexes
		int lumaIndex = 0;
		// Chroma bytes start right after the width*height luma bytes. A pair is consumed on even
		// rows whenever the running pixel count is even. For 320x240 it starts at 76800, each even
		// row uses 320 bytes, and the 120 even rows use 38400 bytes in total, half the luma size.
		int chromaIndex = videoWidth * videoHeight;
		int count = 0;
		for (int y = 0; y < videoHeight; y++)
		{
			for (int x = 0; x < videoWidth; x++, lumaIndex++)
			{
				
				// Only the bottom-left maskW x maskH area is mapped; grid row 0 is frame row
				// videoHeight - maskH. Pixels outside it still advance chromaIndex so the chroma offsets
				// stay aligned.
				if ((y >= (videoHeight - maskH)) && (x < maskW))
				{
					IntTriple triple = new IntTriple();
					timestampGrid[y - videoHeight + maskH][x] = triple;
					triple.firstValue = lumaIndex;
					if ((y % 2 == 0) && (count % 2 == 0))
					{
						// The first byte of the pair goes to thirdValue and the next to
						// secondValue; pixels without their own chroma sample get -1 in both.
						triple.thirdValue = chromaIndex;
						triple.secondValue = chromaIndex + 1;
						chromaIndex += 2;
					} else
						triple.secondValue = triple.thirdValue = -1;
				} else if (y % 2 == 0)
				{
					if (count % 2 == 0)
						chromaIndex += 2;
				}
				count++;
			}
		}

		if (frameImage == null)
			frameImage = IplImage.create(videoWidth, videoHeight, opencv_core.IPL_DEPTH_8U, 2);
		
		videoPath = buildVideoPath(fileNameFormat.format(new Date()));
		// E.g. "clip_AAVTS.mp4" becomes "clip_AAVTS.data".
		dataPath = videoPath.replace("." + videoExtension, ".data");
		try
		{
			dataStream = new FileOutputStream(dataPath);
		} catch (FileNotFoundException e)
		{
			// Without the data file no frame can be kept, so the recording does not start.
			throw new org.bytedeco.javacv.FrameRecorder.Exception(e.getMessage(), e);
		}
		
		// One audio channel, matching the mono capture in AudioCaptureTask.
		recorder = new FFmpegFrameRecorder(videoPath, videoWidth, videoHeight, 1);
		recorder.setFormat(videoExtension);
		recorder.setSampleRate(sampleRate);
		recorder.setFrameRate(frameRate);
		recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
		recorder.setVideoOption("preset", "ultrafast");
		recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
		recorder.setVideoQuality(videoQuality);
		Log.i("Video timestamp", "recorder initialize success");

		// The threads are started by startRecording only after recorder.start succeeds.
		audioTask = new AudioCaptureTask();
		audioThread = new Thread(audioTask);
		audioRunning = true;

		videoTask = new VideoFinishTask();
		videoThread = new Thread(videoTask);
		videoRunning = true;
		// Reset so a new recording does not inherit counts or timestamps from the previous one.
		recordStartMillis = 0;
		lastFrameTime = 0;
		frameBuffer = null;
		frameCount = 0;
		frameTimestamps.clear();		
	}

	/**
	 * Order matters: prepare, start the blink timer, start the recorder, take the start time, set
	 * recording, then start the threads. Setting recording after recordStartMillis means the first
	 * frame offset is measured from the real start.
	 */
	public void startRecording()
	{
		try
		{
			prepareRecording();
			TimerTask timerTask = new TimerTask()
			{
				int tick = 0;

				@Override
				public void run()
				{
					// Even ticks hide and odd ticks show the indicator, so with a 700 ms period it
					// blinks every 1.4 s, starting hidden at 0 ms.
					if (tick % 2 == 0)
					{
						Message blinkMsg = Message.obtain(uiHandler, MSG_HIDE_INDICATOR);
						uiHandler.sendMessage(blinkMsg);
					} else
					{
						Message blinkMsg = Message.obtain(uiHandler, MSG_SHOW_INDICATOR);
						uiHandler.sendMessage(blinkMsg);
					}
					tick++;
				}
			};

			blinkTimer = new Timer();
			blinkTimer.schedule(timerTask, 0, 700);

			recorder.start();
			recordStartMillis = System.currentTimeMillis();
			recording = true;
			audioThread.start();
			videoThread.start();
		} catch (org.bytedeco.javacv.FrameRecorder.Exception e)
		{
			e.printStackTrace();
			// The timer is not yet made when prepareRecording throws.
			if (blinkTimer != null)
				blinkTimer.cancel();
			// Restores the thumbnail button that the shutter disabled before this call.
			thumbnailButton.setEnabled(true);
		}
	}

	/**
	 * Stops the blink timer and clears both run flags. It then waits for both threads to end, so
	 * the data stream is closed before the recorder is stopped and released. Finally it hides the
	 * indicator and refreshes the thumbnail, which repoints videoPath at the newest mp4. Callers
	 * invoke it only while recording, so the threads exist.
	 */
	public void stopRecording()
	{
		blinkTimer.cancel();

		audioRunning = false;
		videoRunning = false;
		try
		{
			audioThread.join();
			videoThread.join();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		audioTask = null;
		audioThread = null;

		// The recording check keeps a second call from stopping an already released recorder.
		if (recorder != null && recording)
		{
			recording = false;
			try
			{
				recorder.stop();
				recorder.release();
			} catch (org.bytedeco.javacv.FrameRecorder.Exception e)
			{
				e.printStackTrace();
			}
			recorder = null;
		}
		indicatorView.setVisibility(View.INVISIBLE);
		refreshThumbnail();
		thumbnailButton.setEnabled(true);
	}

	/**
	 * Captures mono 16-bit PCM from the camcorder source at sampleRate until audioRunning is
	 * cleared, then stops and releases the AudioRecord.
	 */
	class AudioCaptureTask implements Runnable
	{
		@Override
		public void run()
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Audio
			int bufferSize;
			short[] audioData;
			int bufferReadResult;

			bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(android.media.MediaRecorder.AudioSource.CAMCORDER, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					bufferSize);

			audioData = new short[bufferSize];


			audioRecord.startRecording();
			while (audioRunning)
			{
				bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
				if (bufferReadResult > 0)
				{
				}
			}
			if (audioRecord != null)
			{
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}

	}

	/**
	 * Waits 500 ms and opens the data file for reading. It then loops as below and finally closes
	 * both the reader and dataStream, which makes this thread the one that closes the frame
	 * output.
	 */
	class VideoFinishTask implements Runnable
	{
		@Override
		public void run()
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			try
			{
				Thread.sleep(500);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			FileInputStream stream = null;
			try
			{
				stream = new FileInputStream(dataPath);
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			long lastTimestamp = 0;
			// wait until recording is stopped once frames have been written
			while ( videoRunning && lastTimestamp < frameCount)
			{
			}
			
			try
			{
				stream.close();
				dataStream.close();
				
			} catch (IOException e)
			{
				e.printStackTrace();
			}
 
			Log.e("Video timestamp", "record frame done");
		}
	}

	/**
	 * Shows a rounded thumbnail of the newest mp4 in the video directory. The button is hidden
	 * when there is no file or no thumbnail could be made.
	 */
	private void refreshThumbnail()
	{
		File videoFile = FileUtils.findLatestFile(new File(videoDirectory), videoExtension);
		if (videoFile != null)
		{
			videoPath = videoFile.getAbsolutePath();
			updateThumbnail(ThumbnailUtils.createVideoThumbnail(videoPath, Images.Thumbnails.MINI_KIND));
			if (thumbnailBitmap != null)
			{
				thumbnailButton.setVisibility(View.VISIBLE);
				thumbnailButton.setBackgroundResource(0);
				thumbnailButton.setImageBitmap(thumbnailBitmap);
			} else
				thumbnailButton.setVisibility(View.INVISIBLE);
		} else
		{
			videoPath = null;
			thumbnailButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Crops to a square sized by screen density, recycles the source and rounds the result.
	 * Densities not listed keep 100. The corner value is rawSize * 0.41421 / 2 truncated, e.g. 54
	 * gives 11.
	 */
	@SuppressLint("NewApi")
	private void updateThumbnail(Bitmap pThumbnailBitmap)
	{
		if (pThumbnailBitmap == null)
			thumbnailBitmap = null;
		else
		{
			int rawSize = 100;
			int densityDpi = getResources().getDisplayMetrics().densityDpi;
			switch (densityDpi)
			{
			case DisplayMetrics.DENSITY_LOW:
				rawSize = 20;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				rawSize = 36;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				rawSize = 54;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				rawSize = 76;
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				rawSize = 124;
				break;
			}

			Bitmap tempBitmap = ThumbnailUtils.extractThumbnail(pThumbnailBitmap, rawSize, rawSize);
			pThumbnailBitmap.recycle();
			thumbnailBitmap = BitmapUtils.roundBitmapWithBorder(tempBitmap, rawSize, (int) (rawSize * 0.41421 / 2), 10, 10, 1);
		}

	}

	/**
	 * Reopens the saved camera (default "0") and restarts the preview if it was sized before. It
	 * asks for frameRate preview frames, registers this activity for frames, restores saved
	 * parameters and unlocks input. On the first resume the preview starts later, from
	 * surfaceChanged.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		cameraId = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(this, "CameraID", "0"));
		camera = Camera.open(cameraId);
		restartPreview();


		Camera.Parameters parameters = camera.getParameters();
		// Set before restoreCameraSettings, whose unflatten may replace it with saved values.
		parameters.setPreviewFrameRate(frameRate);
		camera.setParameters(parameters);
		camera.setPreviewCallback(this);


		restoreCameraSettings();
		refreshThumbnail();
		setInputEnabled(true);
	}

	/**
	 * Restores the flattened parameters saved for the back camera (id 0) or any other id. The
	 * final apply runs even when nothing was saved.
	 */
	@SuppressWarnings("deprecation")
	private void restoreCameraSettings()
	{
		Camera.Parameters parameters = camera.getParameters();

		if (cameraId == 0)
		{
			String flattenedPrefs = PrefsHelper.getPreference(this, "BACK_CAMERA_PARAMS");
			if (!StringUtils.isNullOrEmpty(flattenedPrefs))
			{
				parameters.unflatten(flattenedPrefs);
				applyCameraParameters(parameters);
			}
		} else
		{
			String flattenedPrefs = PrefsHelper.getPreference(this, "FRONT_CAMERA_PARAMS");
			if (!StringUtils.isNullOrEmpty(flattenedPrefs))
			{
				parameters.unflatten(flattenedPrefs);
				applyCameraParameters(parameters);
			}
		}

		applyCameraParameters(parameters);
	}

	/**
	 * Every parameter change in this class goes through here except the frame-rate call in
	 * onResume.
	 */
	private void applyCameraParameters(Parameters parameters)
	{
		try
		{
			camera.setParameters(parameters);
		} catch (Exception e)
		{
			// parameters the camera rejects are ignored
		}

	}

	/**
	 * Finishing clears the saved parameters and camera id, so the next launch starts from defaults
	 * with camera 0. Otherwise it saves them for the next onResume. The camera is released on
	 * every pause.
	 */
	@Override
	public void onPause()
	{
		// A recording is ended and its file finalized before the camera goes.
		if (recording)
			stopRecording();
		if (isFinishing())
		{
			PrefsHelper.setPreference(this, "FRONT_CAMERA_PARAMS", "");
			PrefsHelper.setPreference(this, "BACK_CAMERA_PARAMS", "");
			PrefsHelper.setPreference(this, "CameraID", "0");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else
		{
			String flattenedParams = camera.getParameters().flatten();
			if (cameraId == 0)
				PrefsHelper.setPreference(this, "BACK_CAMERA_PARAMS", flattenedParams);
			else
				PrefsHelper.setPreference(this, "FRONT_CAMERA_PARAMS", flattenedParams);

			PrefsHelper.setPreference(this, "CameraID", cameraId + "");
		}

		if (previewing)
		{
			// The preview callback is removed before stopping so no frame reaches onPreviewFrame
			// afterwards.
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
		camera.release();
		camera = null;
		previewing = false;

		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		if (recording)
			stopRecording();
		super.onBackPressed();
	}

	/**
	 * Only surfaceChanged acts: the first call sizes the preview, and each call restarts it.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			configurePreview(width, height);
			restartPreview();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{

		}
	};

	/**
	 * Opens the scanned file with whatever viewer handles "video/mp4".
	 */
	@Override
	public void onFileScanned(String filePath, Uri fileUri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(fileUri, "video/mp4");
		startActivity(intent);
	}

	/**
	 * Appends one raw preview frame to the data file, flushing each time, and records its
	 * microsecond offset. E.g. 33 ms after the start gives 33000. On an IOException the frame is
	 * neither counted nor timestamped.
	 */
	private void writeFrame( final byte[] frame)
	{

		if ( frameBuffer == null)
		{
			frameBuffer = new byte[frame.length];
		}
		
		try
		{
			dataStream.write(frame);
			dataStream.flush();
			
			frameTimestamps.add((System.currentTimeMillis() - recordStartMillis )* 1000);
			frameCount++;
			Log.e("Video timestamp","add frame " + frameCount);
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Frames arriving while not recording are dropped.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		if (recording)
		{
			writeFrame( data);
		}
		
	}
}
