/*
 * Records camera preview frames to an MP4 file and burns the current date and time into the
 * bottom-left corner of each frame. Pressing the shutter calls prepareRecorder and then
 * startRecording. prepareRecorder sizes an overlay bitmap for the timestamp text and builds
 * pixelMap, which maps each overlay pixel to its bytes in the NV21 frame; startRecording then
 * starts the encoder, a blinking indicator and an audio thread. While recording flag is set,
 * onPreviewFrame converts the overlay region to ARGB, draws the text over it, writes it back into
 * the frame and hands the frame to FFmpegFrameRecorder. stopRecording reverses this and refreshes
 * a thumbnail of the newest video. onResume and onPause open and release the camera, saving
 * flattened camera parameters to preferences between sessions.
 */
package com.garretra.videotimestamp;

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
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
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
import java.io.FileReader;
import java.text.SimpleDateFormat;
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
import org.bytedeco.javacv.OpenCVFrameConverter;

public class AARecordActivity extends Activity implements Camera.PreviewCallback,
		ScanCompletedListener {
	/**
	 * Set in onCreate; the static uiHandler reaches the indicator view through it, so it always
	 * refers to the most recently created activity.
	 */
	static AARecordActivity activeInstance;

	/**
	 * Pattern of the timestamp drawn on frames; prepareRecorder also measures a string in this
	 * pattern to size the overlay.
	 */
	private static SimpleDateFormat exifDateFormat = new SimpleDateFormat(
			"yyyy:MM:dd HH:mm:ss", Locale.US);
	/**
	 * Pattern used in output file names, with dashes in place of the colons used in the drawn
	 * text.
	 */
	private static SimpleDateFormat fileDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss", Locale.US);

	private DrawView previewView = null;
	private SurfaceHolder surfaceHolder = null;
	private Camera camera = null;
	private boolean previewRunning = false;
	private boolean previewSizeSet = false;
	private int cameraId = 0;

	static int MSG_SHOW_BLINK = 0x64;
	static int MSG_HIDE_BLINK = 0x65;
	static int MSG_SHOW_ERROR = 0x66;

	static int unusedCode=0x54b;

	/**
	 * Receives the blink messages posted from the blink Timer's thread, so the indicator view is
	 * only changed inside handleMessage; MSG_SHOW_ERROR shows errorMessage with an OK button.
	 */
	static Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_BLINK) {
				activeInstance.blinkIndicator.setVisibility(View.VISIBLE);
			} else if (msg.what == MSG_HIDE_BLINK) {
				activeInstance.blinkIndicator.setVisibility(View.INVISIBLE);
			} else if (msg.what == MSG_SHOW_ERROR) {
				AlertHelper alertHelper = new AlertHelper(activeInstance);
				alertHelper.showAlert(null, errorMessage, CoreStrings
						.getString(android.R.string.ok));
			}
		}
	};

	ImageButton shutterButton, thumbnailButton;
	private Bitmap thumbnailBitmap;

	ImageView blinkIndicator;
	private Timer blinkTimer;

	/**
	 * Both flags are set together by setInputEnabled; onResume calls it with true, which clears
	 * both.
	 */
	private static boolean inputLocked = false;
	private static boolean shutterLocked = false;

	private static void setInputEnabled(boolean enabled) {
		inputLocked = !enabled;
		shutterLocked = !enabled;
	}

	/**
	 * Holds one of the TOUCH_* values below; only TOUCH_ZOOM lets move events change the camera
	 * zoom.
	 */
	int touchMode;

	float previousPinchDistance; 
	float currentPinchDistance;
	float zoomScale;
	int surfaceWidth, surfaceHeight;
	final int TOUCH_NONE = 0; 
	final int TOUCH_SINGLE = 1; 
	final int TOUCH_ZOOM = 2; 

	/**
	 * Created anew for each recording in prepareRecorder and set to null in stopRecording;
	 * volatile because other threads may read it.
	 */
	private volatile FFmpegFrameRecorder recorder;
	long recordStartTime = 0;
	boolean recording = false;
	private AudioRecord audioRecord;
	private AudioRecordRunnable audioRunnable;
	private Thread audioThread;
	private int audioSampleRate = 44100;
	/**
	 * Defaults until startPreviewIfReady replaces them with the chosen preview size; they size the
	 * overlay text, pixelMap and the encoder output.
	 */
	private int frameWidth = 320;
	private int frameHeight = 240;
	private int frameRate = 30;
	private int previewFormat;
	private double videoQuality = 25;
	/**
	 * Read by the audio thread on every loop pass; stopRecording clears it so the thread exits and
	 * can be joined.
	 */
	volatile boolean audioLoopRunning = true;

	private Canvas overlayCanvas;
	private Bitmap overlayBitmap;
	/**
	 * One entry per overlay pixel: firstValue is the Y byte index, secondValue and thirdValue are
	 * the U and V indices or -1 when that pixel writes no chroma.
	 */
	private IntTriple[][] pixelMap;
	private static Paint textPaint = new Paint();
	private int[] argbBuffer;
	private static String errorMessage = "";

	/**
	 * An 8-bit, two-channel image the size of the frame; it is created by the first
	 * prepareRecorder and receives each preview frame's bytes before encoding.
	 */
	private IplImage frameImage = null;
	private OpenCVFrameConverter.ToIplImage frameConverter = new OpenCVFrameConverter.ToIplImage();
	/**
	 * Text size as a fraction of frame height: 0.05 × 240 gives 12 pixels.
	 */
	private float textScale = 0.05f;

	/**
	 * Runs on audioThread: it opens a mono 16-bit AudioRecord from the camcorder source and reads
	 * into audioData until audioLoopRunning is cleared.
	 */
	class AudioRecordRunnable implements Runnable {
		@Override
		public void run() {
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			// The minimum size AudioRecord accepts for these settings; the same number is used as
			// the short array length below.
			int bufferSize = AudioRecord.getMinBufferSize(audioSampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
					audioSampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			short[] audioData = new short[bufferSize];
			audioRecord.startRecording();
			while (audioLoopRunning) {
				int bufferReadResult = audioRecord.read(audioData, 0,
						audioData.length);
				if (bufferReadResult > 0 && recording) {

				}
			}
			// Stops and releases the AudioRecord and clears the field once the loop ends, before
			// stopRecording's join returns.
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
			}
		}
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_MASK removes the pointer index bits, so a second finger's down and up events
			// match ACTION_POINTER_DOWN and ACTION_POINTER_UP.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchMode = TOUCH_SINGLE;
				break;
			// A second finger starts a pinch; the distance between the first two pointers becomes
			// the reference for the next move event.
			case MotionEvent.ACTION_POINTER_DOWN:
				touchMode = TOUCH_ZOOM;

				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				previousPinchDistance = (float) Math.sqrt(x * x + y * y);

				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == TOUCH_ZOOM) {
					x = event.getX(0) - event.getX(1);
					y = event.getY(0) - event.getY(1);
					currentPinchDistance = (float) Math.sqrt(x * x + y * y);
					// Guards the division when both pointers start at the same spot;
					// previousPinchDistance is updated each time, so each move event is compared
					// only with the one before.
					if (previousPinchDistance > 0) {
						zoomScale = currentPinchDistance
								/ previousPinchDistance;

						previousPinchDistance = currentPinchDistance;
					} else {
						zoomScale = 1;

					}
					Camera.Parameters params = camera.getParameters();
					if (params != null && params.isZoomSupported()) {
						int maxZoom = params.getMaxZoom();
						previewView.setMaxZoom(maxZoom);
						previewView.setMinZoom(1);
						int currentZoom = params.getZoom();
						// Zoom moves one step per move event whatever the ratio: 200 to 220 pixels
						// gives 1.1 and one step in, 200 to 180 gives 0.9 and one step out.
						if (zoomScale > 1.0) {
							currentZoom++;
						} else if (zoomScale < 1.0) {
							currentZoom--;
						}
						// Keeps the zoom between 1 and getMaxZoom, so a pinch can never reach zoom
						// 0.
						int newZoom = Math.max(Math.min(currentZoom, maxZoom),
								1);
						params.setZoom(newZoom);
						applyCameraParameters(params);
						camera.startSmoothZoom(newZoom);
						previewView.setZoom(newZoom);
						previewView.setDrawZoom(true);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				touchMode = TOUCH_NONE;
				break;
			// Lifting one of two fingers ends the pinch and hides the zoom display on the preview
			// view.
			case MotionEvent.ACTION_POINTER_UP:
				touchMode = TOUCH_SINGLE;
				previewView.setDrawZoom(false);
				break;
			}
			return true;
		}
	};

	/**
	 * All camera parameter changes pass through here, so a set the camera refuses leaves the
	 * previous parameters in place instead of throwing.
	 */
	private void applyCameraParameters(Camera.Parameters params) {
		try {
			this.camera.setParameters(params);
		} catch (Exception e) {
			// Parameters the camera rejects are ignored.
		}
	}

	/**
	 * Points videoPath at the newest mp4 in videoDirectory so the thumbnail button opens it;
	 * without a file or a thumbnail bitmap the button is hidden.
	 */
	private void refreshThumbnail() {
		File lastFile = FileUtils.findLatestFile(new File(videoDirectory),
				"mp4");
		if (lastFile != null) {
			videoPath = lastFile.getAbsolutePath();
			createThumbnail(ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Video.Thumbnails.MINI_KIND));
			if (thumbnailBitmap != null) {
				thumbnailButton.setVisibility(View.VISIBLE);
				thumbnailButton.setBackgroundResource(0);
				thumbnailButton.setImageBitmap(thumbnailBitmap);
			} else
				thumbnailButton.setVisibility(View.INVISIBLE);
		} else {
			videoPath = null;
			thumbnailButton.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * When an error report file exists, asks whether to email it: OK opens a chooser for a mailto
	 * intent whose body is the file's text, Cancel deletes the file.
	 */
	private void showErrorReportDialog() {
		final File file = ErrorReportHandler.getErrorFile(this);
		if (file.exists()) {
			DialogHelper dialogHelper = new DialogHelper(this);

			dialogHelper
					.showDialog(
							null,
							CoreStrings
									.getString(R.string.report_error_to_author),
							CoreStrings.getString(android.R.string.ok),
							CoreStrings.getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_SENDTO, Uri
													.fromParts("mailto",
															"support@app.example",
															null));
									PackageInfo pinfo = null;
									try {
										pinfo = getPackageManager()
												.getPackageInfo(
														getPackageName(),
														PackageManager.GET_ACTIVITIES);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
									if (pinfo != null) {

										intent
												.putExtra(
														android.content.Intent.EXTRA_SUBJECT,
														pinfo.packageName
																+ " "
																+ CoreStrings
																		.getString(R.string.error_report));
									} else
										intent
												.putExtra(
														android.content.Intent.EXTRA_SUBJECT,
														CoreStrings
																.getString(R.string.error_report));
									// The file is deleted only after it has been read completely;
									// if reading throws, the body holds whatever was read and the
									// file stays for the next launch.
									StringBuffer sb = new StringBuffer();
									try {
										FileReader fReader = new FileReader(
												file);
										BufferedReader bReader = new BufferedReader(
												fReader);
										String line = "";
										while ((line = bReader.readLine()) != null) {
											sb.append(line + "\n");
										}
										bReader.close();
										fReader.close();
										file.delete();
									} catch (Exception e) {
										e.printStackTrace();
									}
									intent.putExtra(Intent.EXTRA_TEXT, sb
											.toString());

									startActivity(Intent.createChooser(intent,
											CoreStrings
													.getString(R.string.error_report)));

								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									file.delete();
								}
							});

		}

	}

	private static final String externalStorageDir = Environment
			.getExternalStorageDirectory().toString();
	/**
	 * Any double slash, for example when the storage path ends with a slash, is collapsed into
	 * one.
	 */
	private static final String videoDirectory = (externalStorageDir + "/AATimestampVideo/Videos")
			.replace("//", "/");
	private String videoPath = null;

	/**
	 * Produces videoDirectory followed by "/", the fileDateFormat string, "_AAVTS" and "." plus
	 * videoExtension.
	 */
	private String buildVideoPath(String dateString) {
		return videoDirectory + "/" + dateString + "_AAVTS"
				+ "." + videoExtension;
	}

	private static String videoExtension = "mp4";

	/**
	 * Must run before recorder.start: it sizes the overlay for the current frame size, builds
	 * pixelMap and creates the recorder and an unstarted audio thread.
	 */
	private void prepareRecorder() {
		String timestamp = FormatUtils.maskDigits(exifDateFormat.format(new Date()));
		textPaint.setTextSize(frameHeight * textScale);
		TextImage imageRect = BitmapUtils.measureTextWidthAndAscent(
				timestamp, textPaint);
		int textHeight = imageRect.getHeight();
		int textWidth = imageRect.getWidth();
		// Adds 10 pixels of padding on each axis; drawTimestampOnFrame draws at x = 10 and
		// baseline height - 5 inside that margin.
		int timestampHeight = textHeight + 10;
		int timestampWidth = textWidth + 10;
		// In NV21 the interleaved chroma plane begins right after width × height luma bytes.
		int uvIndex = frameWidth * frameHeight;
		int arrayIndex = 0;
		int mappingIndex = 0;
		if (overlayBitmap != null)
			overlayBitmap.recycle();
		overlayBitmap = Bitmap.createBitmap(timestampWidth, timestampHeight,
				Bitmap.Config.ARGB_8888);
		overlayCanvas = new Canvas(overlayBitmap);

		pixelMap = new IntTriple[timestampHeight][timestampWidth];
		argbBuffer = new int[timestampHeight * timestampWidth];
		// Map each overlay pixel to its Y index and, on even rows and columns, its NV21 chroma indices.
		for (int i = 0; i < frameHeight; ++i) {
			for (int j = 0; j < frameWidth; ++j) {
				// With a 320×240 frame and a 110×22 overlay, rows 218 to 239 and columns 0 to 109
				// are mapped, so row 218 becomes pixelMap row 0.
				if (i >= frameHeight - timestampHeight
						&& j < timestampWidth) {
					IntTriple triple = new IntTriple();
					pixelMap[i - frameHeight + timestampHeight][j] = triple;
					triple.firstValue = mappingIndex++;
					// Chroma is taken only at even rows and even arrayIndex; NV21 stores V before
					// U, so thirdValue takes the first byte. arrayIndex counts all pixels, so its
					// parity matches the column's when frameWidth is even.
					if (i % 2 == 0 && arrayIndex % 2 == 0) {
						triple.thirdValue = uvIndex++;
						triple.secondValue = uvIndex++;
					} else {
						triple.secondValue = -1;
						triple.thirdValue = -1;
					}
				} else {
					// Pixels outside the overlay still advance both counters, so mapped indices
					// stay aligned with their true positions in the frame.
					mappingIndex++;
					if (i % 2 == 0 && arrayIndex % 2 == 0) {
						uvIndex += 2;
					}
				}
				arrayIndex++;
			}
		}

		// Allocated once and reused for later recordings.
		if (frameImage == null) {
			frameImage = IplImage.create(frameWidth, frameHeight,
					opencv_core.IPL_DEPTH_8U, 2);
		}
		videoPath = buildVideoPath(fileDateFormat.format(new Date()));
		// The last argument is the audio channel count, one to match the mono AudioRecord.
		recorder = new FFmpegFrameRecorder(videoPath, frameWidth, frameHeight,
				1);
		recorder.setFormat(videoExtension);
		recorder.setSampleRate(audioSampleRate);

		recorder.setFrameRate(frameRate);

		recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
		// Passed to the H.264 encoder as its preset option.
		recorder.setVideoOption("preset", "ultrafast");

		recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
		recorder.setVideoQuality(videoQuality);

		Log.i("Video timestamp", "recorder initialize success");

		// The thread is started only after recorder.start succeeds; the flag is reset so a thread
		// built after an earlier stop will loop again.
		audioRunnable = new AudioRecordRunnable();
		audioThread = new Thread(audioRunnable);
		audioLoopRunning = true;
	}

	/**
	 * Starts a new recording; on a FrameRecorder.Exception the blink timer is cancelled, recording
	 * stays false and the thumbnail button is enabled again.
	 */
	public void startRecording() {

		try {
			prepareRecorder();
			TimerTask blinkTask = new TimerTask() {
				int tick = 0;

				// Even ticks hide the indicator and odd ones show it, so it starts hidden and
				// flips every 700 ms.
				public void run() {
					if (tick % 2 == 0) {
						Message msg = Message.obtain(uiHandler, MSG_HIDE_BLINK);
						uiHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(uiHandler, MSG_SHOW_BLINK);
						uiHandler.sendMessage(msg);

					}
					tick++;
				}
			};
			blinkTimer = new Timer();
			blinkTimer.schedule(blinkTask, 0L, 700L);

			// recording is set only after the encoder starts, so onPreviewFrame never records into
			// a recorder that has not started.
			recorder.start();
			recordStartTime = System.currentTimeMillis();
			recording = true;
			audioThread.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			blinkTimer.cancel();
			thumbnailButton.setEnabled(true);
		}

	}

	/**
	 * Cancels the blink timer, ends the audio thread and waits for it, then stops and releases the
	 * encoder and shows the new file as the thumbnail.
	 */
	public void stopRecording() {
		blinkTimer.cancel();

		audioLoopRunning = false;
		try {
			audioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioRunnable = null;
		audioThread = null;

		// Clearing recording before recorder.stop makes onPreviewFrame skip frames while the file
		// is being finalized.
		if (recorder != null && recording) {
			recording = false;
			try {
				recorder.stop();
				recorder.release();
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}
		blinkIndicator.setVisibility(View.INVISIBLE);
		refreshThumbnail();
		thumbnailButton.setEnabled(true);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up a full-screen landscape window, binds views and listeners, styles the shared
		// text paint and creates the video directory if it is missing.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_timestampvideo);

		// Application has been placed into landscape mode.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must be set before any recording, since uiHandler reads the indicator view through it.
		activeInstance = this;
		this.previewView = (DrawView) this
				.findViewById(R.id.preview);

		this.surfaceHolder = this.previewView.getHolder();
		this.surfaceHolder.addCallback(this.surfaceCallback);
		this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.shutterButton = (ImageButton) this
				.findViewById(R.id.imageButtonShutter);
		this.blinkIndicator = (ImageView) this.findViewById(R.id.imageViewRecIndicator);
		this.thumbnailButton = (ImageButton) this
				.findViewById(R.id.imageButtonThumbnail);
		// With a known videoPath, starts a FileScanner on it with this activity as the listener;
		// onFileScanned then opens the uri in a viewer.
		this.thumbnailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!inputLocked)
					if (videoPath != null)
						new FileScanner(AARecordActivity.this, new File(
								videoPath), AARecordActivity.this);
			}
		});

		// The same button toggles: it starts a recording when none is running and stops the
		// current one otherwise; the thumbnail button is disabled while recording.
		this.shutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!shutterLocked) {
					if (!recording) {
						thumbnailButton.setEnabled(false);
						startRecording();

					} else {
						stopRecording();
					}
				}
			}

		});

		this.previewView.setOnTouchListener(touchListener);
		showErrorReportDialog();
		textPaint.setStrokeWidth(1);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setDither(true); // set the dither to true
		textPaint.setAntiAlias(true); // set anti alias
		
		File outFile = new File(videoDirectory);
		if (!outFile.exists())
			outFile.mkdirs();

	}

	/**
	 * Crops the frame to a square whose side depends on screen density, recycles the source and
	 * keeps a rounded, bordered copy in thumbnailBitmap; null input clears it.
	 */
	private void createThumbnail(Bitmap rawBitmap) {
		int dimension = 100;

		if (rawBitmap == null)
			thumbnailBitmap = null;
		else {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Base size 100 becomes 20, 36, 54, 76 or 124 for low, medium, high, xhigh or xxxhigh
			// density; any other density keeps 100.
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				dimension = (int) (dimension * 0.2f);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				dimension = (int) (dimension * 0.36f);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				dimension = (int) (dimension * 0.54f);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				dimension = (int) (dimension * 0.76f);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				dimension = (int) (dimension * 1.24f);
				break;
			}

			Bitmap squareBitmap = ThumbnailUtils.extractThumbnail(rawBitmap,
					dimension, dimension);
			rawBitmap.recycle();

			// The third argument is dimension × 0.41421 / 2, for example 11 when dimension is 54.
			this.thumbnailBitmap = BitmapUtils.roundBitmapWithBorder(
					squareBitmap, dimension, (int) (dimension * 0.41421 / 2),
					10, 10, 1);
		}

	}

	/**
	 * Restores the flattened parameter string saved by onPause for the current camera: the back
	 * camera when cameraId is 0 and the front camera otherwise.
	 */
	private void restoreCameraParameters() {
		// Restore camera capture parameters
		Camera.Parameters params = this.camera.getParameters();
		if (cameraId == 0) {
			String cameraPrefsString = PrefsHelper.getPreference(this,
					"BACK_CAMERA_PARAMS");
			if (!StringUtils.isNullOrEmpty(cameraPrefsString)) {
				params.unflatten(cameraPrefsString);
				applyCameraParameters(params);
			}
		} else {
			String cameraPrefsString = PrefsHelper.getPreference(this,
					"FRONT_CAMERA_PARAMS");
			if (!StringUtils.isNullOrEmpty(cameraPrefsString)) {
				params.unflatten(cameraPrefsString);
				applyCameraParameters(params);
			}
		}
		// Runs even without a saved string, so the parameters read above are pushed back as they
		// are.
		applyCameraParameters(params);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera id saved by onPause, or 0 when none is stored.
		this.cameraId = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(
				this, "CameraID", "0"));
		this.camera = Camera.open(this.cameraId);
		// Starts preview only if a surfaceChanged has already picked a size; on first launch that
		// happens later in the surface callback.
		this.startPreviewIfReady();
		Camera.Parameters cameraParams = this.camera.getParameters();
		cameraParams.setPreviewFrameRate(frameRate);
		camera.setParameters(cameraParams);
		// Each preview frame now arrives in onPreviewFrame.
		this.camera.setPreviewCallback(this);

		restoreCameraParameters();
		refreshThumbnail();
		setInputEnabled(true);
	}

	@Override
	public void onPause() {
		// A recording is ended and its file finalized before the camera goes.
		if (recording)
			stopRecording();
		// On finish the saved camera state is reset, so the next launch starts with camera 0 and
		// default parameters; otherwise the current parameters and id are saved for onResume.
		if (this.isFinishing()) {

			PrefsHelper.setPreference(this, "FRONT_CAMERA_PARAMS", "");
			PrefsHelper.setPreference(this, "BACK_CAMERA_PARAMS", "");
			PrefsHelper.setPreference(this, "CameraID", "0");
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		} else {
			String cameraPrefsString = this.camera.getParameters().flatten();
			if (cameraId == 0)
				PrefsHelper.setPreference(this, "BACK_CAMERA_PARAMS",
						cameraPrefsString);
			else
				PrefsHelper.setPreference(this, "FRONT_CAMERA_PARAMS",
						cameraPrefsString);

			PrefsHelper
					.setPreference(this, "CameraID", "" + this.cameraId);
		}

		// The frame callback is removed before stopPreview and release, so onPreviewFrame is not
		// called with a released camera.
		if (this.previewRunning) {
			this.camera.setPreviewCallback(null);

			this.camera.stopPreview();
		}

		this.camera.release();
		this.camera = null;
		this.previewRunning = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (recording)
			stopRecording();
		super.onBackPressed();
	}

	/**
	 * Chooses the supported preview size closest in height to the target, in up to three passes
	 * that drop one rule each time: at most 1.5 × the target width with an aspect ratio within
	 * 0.1, then the width limit alone, then height only.
	 */
	private Camera.Size findPreviewSize(int width, int height, Camera.Parameters params) {
		Camera.Size optimalSize = null;
		double ratio = (double) width / height;

		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (sizes == null)
			return optimalSize;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double sizeRatio = (double) size.width / size.height;
			// For a 1280×720 surface, 1920×1080 passes (exactly 1.5), 640×480 fails the ratio test
			// (1.33 against 1.78), and 1280×720 wins with a height difference of 0.
			if ((double) size.width / width > 1.5)
				continue;
			if (Math.abs(sizeRatio - ratio) > 0.1)
				continue;
			if (Math.abs(size.height - height) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - height);
			}
		}

		// No size matches the aspect ratio; ignore that requirement.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if ((double) size.width / width > 1.5)
					continue;
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}
		// Still none: ignore the width limit as well.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Attaches the surface to the camera and, only the first time, picks and applies a preview
	 * size; it returns early when no camera is open or no surface exists.
	 */
	private void configurePreview(int width, int height) {
		if (this.camera == null || this.surfaceHolder.getSurface() == null)
			return;
		try {

			this.camera.setPreviewDisplay(surfaceHolder);

		} catch (Throwable t) {
			Toast.makeText(this, t.getMessage(), Toast.LENGTH_LONG).show();
		}
		if (!this.previewSizeSet) {
			surfaceWidth = width;
			surfaceHeight = height;
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = findPreviewSize(width, height, params);
			if (size != null) {
				params.setPreviewSize(size.width, size.height);
				applyCameraParameters(params);
				this.previewSizeSet = true;
			}
		}
	}

	/**
	 * Re-picks the size from the stored surface dimensions so frameWidth and frameHeight match
	 * what the camera delivers, then starts preview.
	 */
	private void startPreviewIfReady() {
		if (this.previewSizeSet && this.camera != null) {
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = findPreviewSize(surfaceWidth, surfaceHeight, params);
			if (size != null) {
				params.setPreviewSize(size.width, size.height);
				this.frameWidth = size.width;
				this.frameHeight = size.height;
				applyCameraParameters(params);

			}
			this.camera.startPreview();
			this.previewRunning = true;
		}
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// Each surface size change attaches the display and starts or restarts preview at the
			// chosen size.
			configurePreview(width, height);
			startPreviewIfReady();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * Opens the scanned video's uri as video/mp4 in an external viewer.
	 */
	@Override
	public void onFileScanned(String path, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/mp4");
		startActivity(intent);

	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames are used only while recording and after prepareRecorder has created frameImage;
		// the timestamp is drawn into data in place before it is copied and encoded.
		if (frameImage != null) {
			if (recording) {
				/* get video frame data and write it directly */
				drawTimestampOnFrame(data, previewFormat, frameWidth,
						frameHeight);

				// A frame the encoder rejects is logged and dropped, and recording continues.
				frameImage.getByteBuffer().put(data);
				try {
					recorder.record(frameConverter.convert(frameImage));
				} catch (FrameRecorder.Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	
	/**
	 * Draws the text on a copy of the background rather than on a blank box: the NV21 pixels under
	 * the overlay are converted to ARGB, the text is drawn on them, and the result is converted
	 * back into input in place.
	 */
	private void drawTimestampOnFrame(byte[] input, int format, int width,
			int height) {
		String timestamp = exifDateFormat.format(new Date());
		int timestampHeight = overlayBitmap.getHeight();
		int timestampWidth = overlayBitmap.getWidth();

		// Convert the NV21 region under the overlay to ARGB.
		for (int i = 0; i < timestampHeight; i++) {
			for (int j = 0; j < timestampWidth; j++) {
				IntTriple triple = pixelMap[i][j];
				// Pixels with no chroma index use U and V of 0 after centering, so their colour is
				// computed as grey from luma alone.
				int vY = 0xff & input[triple.firstValue];

				int vU = 0;
				int vV = 0;
				if (triple.secondValue >= 0) {
					vU = (0xff & input[triple.secondValue]) - 128;
					vV = (0xff & input[triple.thirdValue]) - 128;
				}

				vY = vY - 16;
				if (vY < 0)
					vY = 0;

				// Fixed-point coefficients scaled by 1024; Y = 235 with neutral chroma gives 219 ×
				// 1192 = 261048, which the shifts below turn into 254 in each channel.
				int vR = vY * 1192 + vV * 1634;
				int vG = vY * 1192 - vU * 400 - vV * 833;
				int vB = vY * 1192 + vU * 2066;

				// Clamp
				if (vR < 0)
					vR = 0;
				else if (vR > 262143)
					vR = 262143;
				if (vG < 0)
					vG = 0;
				else if (vG > 262143)
					vG = 262143;
				if (vB < 0)
					vB = 0;
				else if (vB > 262143)
					vB = 262143;
				// Each channel has 18 significant bits, clamped to 262143 (2^18-1). Shifting left
				// 6, right 2 and right 10 moves bits 10..17 into the red, green and blue bytes.
				argbBuffer[i * timestampWidth + j] = 0xff000000
						| ((vR << 6) & 0xff0000) | ((vG >> 2) & 0xff00)
						| ((vB >> 10) & 0xff);
			}

		}
		overlayBitmap.setPixels(argbBuffer, 0, timestampWidth, 0, 0,
				timestampWidth, timestampHeight);
		textPaint.setColor(Color.WHITE);
		// The baseline sits 5 pixels above the bottom, inside the padding added by
		// prepareRecorder.
		overlayCanvas.drawText(timestamp, 10, timestampHeight - 5, textPaint);
		overlayBitmap.getPixels(argbBuffer, 0, timestampWidth, 0, 0,
				timestampWidth, timestampHeight);
		// Write the overlay back into the frame as NV21.
		for (int i = 0; i < timestampHeight; i++) {
			for (int j = 0; j < timestampWidth; j++) {
				int currentPixelIndex = i * timestampWidth + j;
				IntTriple triple = pixelMap[i][j];

				int Y, Cb = 0, Cr = 0, Pr = 0, Pg = 0, Pb = 0;

				Pr = (argbBuffer[currentPixelIndex] & 0x00ff0000) >> 16;
				Pg = (argbBuffer[currentPixelIndex] & 0x0000ff00) >> 8;
				Pb = (argbBuffer[currentPixelIndex] & 0x000000ff) >> 0;

				// Only pixels that own a chroma pair write U and V; the other three pixels of each
				// 2×2 block change luma only, and the block's colour comes from the top-left
				// pixel.
				if (triple.secondValue >= 0) {
					// Integer BT.601 conversion: white (255,255,255) gives Y = 219 + 16 = 235 and
					// Cb = Cr = 128.
					Y = ((66 * Pr + 129 * Pg + 25 * Pb + 128) >> 8) + 16;
					Cb = ((-38 * Pr - 74 * Pg + 112 * Pb + 128) >> 8) + 128;
					Cr = ((112 * Pr - 94 * Pg - 18 * Pb + 128) >> 8) + 128;

					if (Y < 0)
						Y = 0;
					else if (Y > 255)
						Y = 255;
					if (Cr < 0)
						Cr = 0;
					else if (Cr > 255)
						Cr = 255;
					if (Cb < 0)
						Cb = 0;
					else if (Cb > 255)
						Cb = 255;

					input[triple.firstValue] = (byte) Y;
					input[triple.thirdValue] = (byte) Cr;
					input[triple.secondValue] = (byte) Cb;
				} else {
					Y = ((66 * Pr + 129 * Pg + 25 * Pb + 128) >> 8) + 16;

					if (Y < 0)
						Y = 0;
					else if (Y > 255)
						Y = 255;
					input[triple.firstValue] = (byte) Y;

				}
			}

		}

	}

}
