/*
 * Shows a 4:3 camera preview in a landscape layout and, while recording, writes the current date
 * and time into the bottom-left corner of each NV21 preview frame and passes the frame to an
 * FFmpeg recorder that writes an mp4 file. onCreate builds the views, opens the camera and calls
 * initRecorder, which creates the recorder and an unstarted audio thread. The button toggles
 * between startRecording and stopRecording. onPreviewFrame checks isRecording, stamps the frame,
 * copies it into yuvIplImage and records it. The audio thread only reads microphone samples and
 * logs the count, so no audio is passed to the recorder. stopRecording joins that thread, then
 * stops the recorder and sets it to null, so the next start builds a new recorder and thread.
 */
package com.garretra.videotimestamp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garretra.middletier.common.TextImage;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.videotimestamp.resources.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class RecordActivity2 extends Activity implements View.OnClickListener {	
	/**
	 * Static and shared by every instance; onCreate sets it to white, filled and anti-aliased
	 * before any frame is stamped.
	 */
	private static Paint textPaint = new Paint();
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static String                   containerFormat = "mp4";
	private static long elapsedTimestamp = 0;
	
	private PowerManager.WakeLock wakeLock;
	private int screenWidth;
	private int screenHeight;
	private CameraPreview cameraPreview;
	private Button controlButton;

	private String outputPath = "/mnt/sdcard/stream.mp4";
	
	/**
	 * Read by the preview callback and set to null by stopRecording, so initRecorder has to run
	 * again before the next recording.
	 */
	private volatile FFmpegFrameRecorder frameRecorder;

	long recordStartTime = 0;
	boolean isRecording = false;
	private boolean isPreviewing = false;
    private int sampleRate = 44100;
    /**
     * These sizes are used for the camera preview size, yuvIplImage and the recorder, so one NV21
     * frame (320*240*3/2 = 115200 bytes) fits in the 2-channel image (320*240*2 = 153600 bytes).
     */
    private int imageWidth = 320;
    private int imageHeight = 240;
    private int frameRate = 24;
    
    private Thread audioThread;
    /**
     * Loop flag for the audio thread; it is volatile so the thread sees the false written by
     * stopRecording.
     */
    volatile boolean audioRunning = true;
	private AudioRecord audioRecord;
	private AudioCaptureTask audioTask;
    
	private IplImage yuvIplImage = null;
	private int previewFormat;
	private Camera camera;
	
	//Variables for timestamp
	private Bitmap tsBitmap;
	private Canvas tsCanvas;
	/**
	 * Layout values measured on a 1123x715 reference screen; setupViews scales each one by the
	 * real screen size.
	 */
	private final int marginLeftRef = 232;
	private final int marginTopRef = 128;	
	private final int previewRefWidth = 700;
	private final int previewRefHeight = 500;
	private final int screenRefWidth = 1123;
	private final int screenRefHeight = 715;
	private final int aspectWidth = 640;
	private final int aspectHeight = 480;
	private float tsScale = (float)1/15;
	/**
	 * Built once by overlayTimestamp; entry [y][x] holds the frame offsets of the Y, U and V bytes
	 * for that pixel of the stamp area.
	 */
	private IntTriple[][] pixelIndexTbl;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// setupViews later replaces this content view with a RelativeLayout that holds the
		// inflated layout and the preview.
		setContentView(R.layout.main);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A screen-bright wake lock keeps the display on while the camera is in use; onPause
		// releases it and onResume takes a new one.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordActivity");
		wakeLock.acquire();
		
		setupViews();
		
		// Runs after setupViews, so the recorder and its audio thread exist before the button can
		// be pressed.
		initRecorder();
		
		RecordActivity2.textPaint.setStrokeWidth(1);
		RecordActivity2.textPaint.setStyle(Paint.Style.FILL);
		RecordActivity2.textPaint.setColor(Color.WHITE);
		RecordActivity2.textPaint.setDither(true);
		RecordActivity2.textPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (wakeLock == null) {
			//if wake lock was released by onPause(), we need to acquire it again
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordActivity");
			wakeLock.acquire();
		}
		if (cameraPreview != null) {
			// surfaceDestroyed removed it; adding it again while it is still there does nothing.
			cameraPreview.getHolder().addCallback(cameraPreview);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (wakeLock != null) {
			wakeLock.release();
			// Set to null so onResume can tell that a new lock is needed.
			wakeLock = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the recording before the camera is released, so the recorder gets stop and release
		// while it still has a running thread to join.
		if (isRecording) {
			stopRecording();
		}
		isRecording = false;
		
		if (cameraPreview != null) {
			cameraPreview.stopPreview();
		}

		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	private void setupViews() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
		
		LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		RelativeLayout rLayout = new RelativeLayout(this);
		
		setContentView(rLayout);	
		// findViewById below finds the button because the inflated layout is now inside the
		// content view.
		LinearLayout llLayout = (LinearLayout)li.inflate(R.layout.main, null);
		rLayout.addView(llLayout, lpView);
		
		controlButton = (Button) findViewById(R.id.recorder_control);
		controlButton.setText("Start");
		controlButton.setOnClickListener(this);
		
		// Example on a 1280x720 screen: width 700*1280/1123 = 797 and height 500*720/715 = 503.
		// The ratio 1.58 is above 4:3, so the width is cut to 640*503/480 = 670.
		int previewViewWidth = previewRefWidth * screenWidth / screenRefWidth;
		int previewViewHeight = previewRefHeight * screenHeight / screenRefHeight;
		// fit the preview view into a 4:3 frame
		double viewRatio = (double)previewViewWidth/previewViewHeight;
		double aspectRatio = (double)aspectWidth/aspectHeight;		
		if (viewRatio > aspectRatio) {
			previewViewWidth = aspectWidth * previewViewHeight / aspectHeight;
		} else {
			previewViewHeight = aspectHeight * previewViewWidth / aspectWidth;
		}
		RelativeLayout.LayoutParams lpPreview = new RelativeLayout.LayoutParams(previewViewWidth, previewViewHeight);
		// Same scaling for the margins, for example 128*720/715 = 128 and 232*1280/1123 = 264.
		lpPreview.topMargin = marginTopRef * screenHeight / screenRefHeight;
		lpPreview.leftMargin = marginLeftRef * screenWidth / screenRefWidth;
		
		camera = Camera.open();
		Log.i("RecordActivity", "cameara open");
		cameraPreview = new CameraPreview(this, camera);
		rLayout.addView(cameraPreview, lpPreview);
		Log.i("RecordActivity","cameara preview start: OK");
	}
	
	//---------------------------------------
	// initialize ffmpeg_recorder
	//---------------------------------------
	private void initRecorder() {

		Log.w("RecordActivity","init recorder");
		
		// Created only once and reused by later recordings, since the frame size does not change.
		if (yuvIplImage == null) {
			yuvIplImage = IplImage.create(imageWidth, imageHeight, opencv_core.IPL_DEPTH_8U, 2);
			Log.i("RecordActivity", "create yuvIplimage");
		}
		
		Log.i("RecordActivity", "ffmpeg_url: " + outputPath);
		// The last argument gives the recorder one audio channel; format, sample rate and frame
		// rate must be set before start() is called.
		frameRecorder = new FFmpegFrameRecorder(outputPath, imageWidth, imageHeight, 1);
		frameRecorder.setFormat(containerFormat);
		frameRecorder.setSampleRate(sampleRate);
		frameRecorder.setFrameRate(frameRate);
		
		Log.i("RecordActivity", "recorder initialize success");
		
		audioTask = new AudioCaptureTask();
		// A Thread can be started only once, so each recording needs a new one; stopRecording sets
		// this field to null.
		audioThread = new Thread(audioTask);
		audioRunning = true;
	}
	
	//---------------------------------------------
	// audio thread, reads microphone data until stopped
	//---------------------------------------------
	class AudioCaptureTask implements Runnable {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Audio
			int bufferSize;
			short[] audioData;
			int bufferReadResult;
			
			// The buffer is the platform minimum for 44100 Hz mono 16-bit; each read asks for
			// audioData.length samples.
			bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioData = new short[bufferSize];

			Log.d("RecordActivity", "audioRecord.startRecording()");
			audioRecord.startRecording();

			/* read loop; samples are only logged, not recorded */
			while (audioRunning) {
				// read blocks until samples arrive, so the loop sees audioRunning again after each
				// buffer.
				bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
				if (bufferReadResult > 0) {
					Log.v("RecordActivity","bufferReadResult: " + bufferReadResult);
				}
			}
			Log.v("RecordActivity","AudioThread Finished, release audioRecord");

			/* reading finished, release recorder */
			if (audioRecord != null) {
				// Stop and release happen on this thread after the loop ends; stopRecording's join
				// waits for this step.
				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
				Log.v("RecordActivity","audioRecord released");
			}
		}
	}
	
	//---------------------------------------------
	// start and stop recording
	//---------------------------------------------
	public void startRecording() {
		// stopRecording releases the recorder and the audio thread, so a new start builds them again.
		if (frameRecorder == null) {
			initRecorder();
		}
		// The recorder is started before isRecording becomes true, so onPreviewFrame never records
		// into a recorder that has not started. If start() throws, isRecording stays false and the
		// audio thread is not started.
		try {
			elapsedTimestamp = 0;
			frameRecorder.start();
			recordStartTime = System.currentTimeMillis();
			isRecording = true;
			audioThread.start();
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
		}
	}

	public void stopRecording() {
		// Clearing the flag first lets the read loop end; join then waits until the AudioRecord
		// has been released.
		audioRunning = false;
		try {
			audioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioTask = null;
		audioThread = null;

		// isRecording is cleared before stop() so later preview frames are not recorded.
		if (frameRecorder != null && isRecording) {
			isRecording = false;
			Log.v("RecordActivity","Finishing recording, calling stop and release on recorder");
			try {
				frameRecorder.stop();
				frameRecorder.release();
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
			frameRecorder = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Quit when back button is pushed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Stops the recording before finishing, so the file is finished even if onDestroy
			// comes late.
			if (isRecording) {
				stopRecording();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (!isRecording) {
			startRecording();
			Log.w("RecordActivity", "Start Button Pushed");
			// The label is set from isRecording, so a start that failed leaves the button showing
			// Start.
			controlButton.setText(isRecording ? "Stop" : "Start");
		} else {
			stopRecording();
			Log.w("RecordActivity", "Stop Button Pushed");
			controlButton.setText("Start");
		}
	}
	 
    /**
     * Copies the corner of the frame into tsBitmap as RGB, draws the text over it, then converts
     * the bitmap back into the frame's Y, U and V bytes in place.
     */
    private void overlayTimestamp(byte[] data, int format, int videoFrameWidth, int videoFrameHeight) {
    	String strTs = dateFormat.format(new Date());
    	TextImage txtImage = BitmapUtils.measureTextWidthAndAscent(strTs, textPaint);
    	// Adds 10 pixels of padding; the text is drawn at x 10 with its baseline 5 pixels above
    	// the bottom.
    	int tsFrameHeight = txtImage.getHeight() + 10;
    	int tsFrameWidth = txtImage.getWidth() + 10;
    	
    	// The bitmap and the table are sized from the first string and frame only; later calls
    	// reuse them.
    	if (tsBitmap == null) {
			tsBitmap = Bitmap.createBitmap(tsFrameWidth, tsFrameHeight, Bitmap.Config.ARGB_8888);			
			tsCanvas = new Canvas(tsBitmap);	

			// map each pixel of the bottom-left timestamp area to its Y, V and U offsets in the NV21 frame
			pixelIndexTbl = new IntTriple[tsFrameHeight][tsFrameWidth];
			int firstValueIndex = 0;
			// NV21 stores w*h Y bytes and then V,U pairs at half resolution, so the chroma bytes
			// start right after the Y plane.
			int chromaValueIndex = videoFrameWidth * videoFrameHeight;
			int pixelCount = 0;
			for (int y = 0; y < videoFrameHeight; y++) {
				for (int x = 0; x < videoFrameWidth; x++) {
					if ((y >= videoFrameHeight - tsFrameHeight) && (x < tsFrameWidth)) {
						IntTriple pi = new IntTriple();						
						pixelIndexTbl[y - videoFrameHeight + tsFrameHeight][x] = pi;
						pi.firstValue = firstValueIndex++;
						// A pair belongs to each pixel with even y and even x; pixelCount%2
						// matches x%2 while the width is even. For a 320x240 frame, pixel (0,0)
						// gets V at 76800 and U at 76801, with U in secondValue and V in
						// thirdValue.
						if ((y % 2 == 0) && (pixelCount % 2 == 0)) {
							pi.thirdValue = chromaValueIndex++;
							pi.secondValue = chromaValueIndex++;
						} else {
							pi.secondValue = -1;
							pi.thirdValue = -1;
						}
					} else {
						// Pixels outside the stamp area still advance both counters, so the
						// offsets stay lined up with the frame.
						firstValueIndex++;
						if ((y % 2 == 0) && (pixelCount % 2 == 0)) {
							chromaValueIndex += 2;
						}
					}
					pixelCount++;
				}
			}
		}

		// add timestamp
		for (int y = 0; y < tsFrameHeight; y++) {
			for (int x = 0; x < tsFrameWidth; x++) {
				IntTriple pi = pixelIndexTbl[y][x];							
				// Fixed-point YUV to RGB with coefficients scaled by 1024. Pixels without a chroma
				// pair use U=V=0, so they are converted as grey from Y alone.
				int yValue = (0xff & ((int) data[pi.firstValue])) - 16;
				int uValue = 0;
				int vValue = 0;
				if (pi.secondValue >= 0) 
				{
					vValue = (0xff & ((int) data[pi.thirdValue])) - 128;
					uValue = (0xff & ((int) data[pi.secondValue])) - 128;
				}
				if (yValue < 0) {
					yValue = 0;
				}

				int yScaled = 1192 * yValue;
				int r = (yScaled + 1634 * vValue);
				int g = (yScaled - 833 * vValue - 400 * uValue);
				int b = (yScaled + 2066 * uValue);

				if (r < 0) {
					r = 0;
				} else if (r > 262143) {
					// 262143 is 2^18-1, which is 255 after the shift by 10 used when packing the
					// pixel.
					r = 262143;
				}
				if (g < 0) {
					g = 0;
				} else if (g > 262143) {
					g = 262143;
				}
				if (b < 0) {
					b = 0;
				} else if (b > 262143) {
					b = 262143;
				}

				// r<<6 masked to 0xff0000 equals (r>>10)<<16, and the same holds for g and b.
				// Example: Y=235 and U=V=128 give 219*1192 = 261048, and 261048>>10 = 254 for each
				// channel, which is almost white.
				tsBitmap.setPixel(x, y,  ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff) | 0xff000000);	
			}
		}
		
		// convert to yuv420sp
		RecordActivity2.textPaint.setColor(Color.WHITE);
		// The text is drawn over the background just copied from the frame, so only the glyph
		// pixels change.
		tsCanvas.drawText(strTs, 10, tsFrameHeight - 5, textPaint);
		int[] tsRGBData = new int[tsFrameWidth * tsFrameHeight];
		tsBitmap.getPixels(tsRGBData, 0, tsFrameWidth, 0, 0, tsFrameWidth, tsFrameHeight);
		for (int y = 0; y < tsFrameHeight; y++) {
			for (int x = 0; x < tsFrameWidth; x++) {
				int i = y * tsFrameWidth + x;
				IntTriple pi = pixelIndexTbl[y][x];
				int red = ((tsRGBData[i] & 0x00ff0000) >> 16);
				int green = ((tsRGBData[i] & 0x0000ff00) >> 8);
				int blue = ((tsRGBData[i] & 0x000000ff) >> 0);
				if (pi.secondValue >= 0) {
					// RGB int to YUV byte
					int yValue = ((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16;
					int uValue = ((-38 * red - 74 * green + 112 * blue + 128) >> 8) + 128;
					int vValue = ((112 * red - 94 * green - 18 * blue + 128) >> 8) + 128;

					// YUV clipping
					yValue = yValue < 0 ? 0 : ((yValue > 255) ? 255 : yValue);
					uValue = uValue < 0 ? 0 : ((uValue > 255) ? 255 : uValue);
					vValue = vValue < 0 ? 0 : ((vValue > 255) ? 255 : vValue);

					// U and V come only from the pixel that owns the pair, at even x and y, so the
					// other three pixels it covers do not affect the colour.
					data[pi.firstValue] = (byte)yValue;
					data[pi.thirdValue] = (byte)vValue;
					data[pi.secondValue] = (byte)uValue;
				} else {
					// RGB int to Y byte
					int yValue = ((66 * red + 129 * green + 25 * blue + 128) >> 8) + 16;

					// Y clipping
					yValue = yValue < 0 ? 0 : ((yValue > 255) ? 255 : yValue);

					data[pi.firstValue] = (byte)yValue;
				}
			}
		}
    }
    
	//---------------------------------------------
	// camera preview, stamps frames while recording
	//---------------------------------------------
	class CameraPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
		private Camera camera;
		private SurfaceHolder surfaceHolder;
		/**
		 * One converter is kept and reused for every frame.
		 */
		private OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
		public CameraPreview(Context context, Camera camera) {
			super(context);
			Log.w("camera","camera view");
			this.camera = camera;
			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
			// Push-buffer surfaces are what older Android versions need to show a camera preview.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Frames start arriving here once the preview is running; onPreviewFrame ignores them
			// until recording starts.
			this.camera.setPreviewCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// The preview is stopped before its display changes; if setPreviewDisplay fails,
				// only this view's camera reference is cleared.
				stopPreview();
				camera.setPreviewDisplay(holder);
				// surfaceDestroyed clears it, so a surface created again after a resume gets it back.
				camera.setPreviewCallback(this);
			} catch (IOException exception) {
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
			Log.v("RecordActivity","Setting imageWidth: " + imageWidth + " imageHeight: " + imageHeight + " frameRate: " + frameRate);
			Camera.Parameters camParams = camera.getParameters();
			camParams.setPreviewSize(imageWidth, imageHeight);
			Log.v("RecordActivity","Preview Framerate: " + camParams.getPreviewFrameRate());
			camParams.setPreviewFormat(ImageFormat.NV21);
			camParams.setPreviewFrameRate(frameRate);
			camera.setParameters(camParams);
			// The format is read back after setParameters and passed to overlayTimestamp.
			previewFormat = camParams.getPreviewFormat();

			startPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			try {
				// Removes the holder callback and the preview callback; surfaceCreated and
				// onResume add them again.
				surfaceHolder.removeCallback(this);
				camera.setPreviewCallback(null);
			} catch (RuntimeException e) {
				// The camera has probably just been released, ignore.
			}
		}

		public void startPreview() {
			// isPreviewing is kept by the activity, so repeated start or stop calls do nothing.
			if (!isPreviewing && camera != null) {
				isPreviewing = true;
				camera.startPreview();
			}
		}

		public void stopPreview() {
			if (isPreviewing && camera != null) {
				isPreviewing = false;
				camera.stopPreview();
			}
		}

		// Code to process the camera data
		@Override
		public void onPreviewFrame(final byte[] data, Camera camera) {
			// Camera.open ran on the main thread, so preview callbacks come on that thread, the
			// same one that runs onClick and stopRecording.
			if (yuvIplImage != null && isRecording) {
				overlayTimestamp(data, previewFormat, imageWidth, imageHeight);
				// The stamped frame bytes are copied into the 8-bit image that is given to the
				// recorder.
				yuvIplImage.getByteBuffer().put(data);
				try {
					// Each frame gets its time from the recorder, which uses the frame rate set in
					// initRecorder.
					frameRecorder.record(converter.convert(yuvIplImage));
				} catch (FrameRecorder.Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
