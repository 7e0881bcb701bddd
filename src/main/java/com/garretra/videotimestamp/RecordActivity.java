/*
 * Records camera video to an FLV file through FFmpegFrameRecorder while showing a preview placed
 * by scaling a reference layout. onCreate keeps the screen on with a wake lock, opens the camera
 * into a CameraPreview surface, and prepares a recorder and an audio thread. The single button
 * toggles startRecording and stopRecording. While recording is true, each preview frame is copied
 * into a shared IplImage and passed to the recorder, and a separate thread reads microphone
 * samples until audioRunning is cleared. stopRecording joins that thread, then stops, releases and
 * drops the recorder, so the next start rebuilds both through initRecorder.
 */
package com.garretra.videotimestamp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garretra.videotimestamp.resources.R;

import java.io.IOException;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class RecordActivity extends Activity implements View.OnClickListener {
	/**
	 * Reference layout measurements; margins and preview size are scaled by the real screen size
	 * over refScreenWidth or refScreenHeight.
	 */
	private final int refLeftMargin = 232;
	private final int refTopMargin = 128;
	private final int refPreviewWidth = 700;
	private final int refPreviewHeight = 500;
	private final int refScreenWidth = 1123;
	private final int refScreenHeight = 715;
	/**
	 * The 4:3 aspect the preview is fitted to in setupPreview.
	 */
	private final int videoWidth = 640;
	private final int videoHeight = 480;

	private PowerManager.WakeLock wakeLock;
	private Camera camera;
	private CameraPreview cameraPreview;
	private Button recorderButton;
	private int screenWidth;
	private int screenHeight;
	private String outputPath = "/mnt/sdcard/stream.flv";
	/* audio data getting thread */
	private AudioRecord audioRecord;
	private AudioRecordTask audioTask;
	private Thread audioThread;
	long startTime = 0;
	/**
	 * Gates frame writing in onPreviewFrame and tells onDestroy and the back key whether
	 * stopRecording is needed.
	 */
	boolean recording = false;

	private volatile FFmpegFrameRecorder recorder;

	/**
	 * Tracks whether camera.startPreview has been called, so startPreview and stopPreview each act
	 * only on a change of state.
	 */
	private boolean previewing = false;

	private int sampleRate = 44100;
	/**
	 * Used as the camera preview size, the recorder's frame size and the yuvImage size; with two
	 * 8-bit channels the image buffer is 320 x 240 x 2 = 153,600 bytes.
	 */
	private int frameWidth = 320;
	private int frameHeight = 240;
	private int frameRate = 30;
	/**
	 * Cleared by stopRecording to end the audio loop; volatile so the audio thread sees the
	 * change.
	 */
	volatile boolean audioRunning = true;

	/**
	 * Created once and reused for every frame; its buffer receives the raw preview bytes.
	 */
	private IplImage yuvImage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main);

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness until onPause or
		// onDestroy releases it.
		this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordActivity");
		this.wakeLock.acquire();

		// Frames reach the recorder only through the preview's callback, so the camera and preview
		// are set up here before any recording can start.
		setupPreview();

		initRecorder();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause releases and nulls the lock, so each resume after a pause acquires a new one,
		// while the first resume finds onCreate's lock still held.
		if (this.wakeLock == null) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordActivity");
			this.wakeLock.acquire();
		}
		if (this.cameraPreview != null) {
			// surfaceDestroyed removed it; adding it again while it is still there does nothing.
			this.cameraPreview.getHolder().addCallback(this.cameraPreview);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the recorder and the audio thread before the camera and wake lock are released
		// below.
		if (this.recording) {
			stopRecording();
		}
		this.recording = false;
		// Releases in order: preview, camera, wake lock; the preview's stopPreview acts only while
		// the previewing flag is still set.
		if (this.cameraPreview != null) {
			this.cameraPreview.stopPreview();
		}
		if (this.camera != null) {
			this.camera.stopPreview();
			this.camera.release();
			this.camera = null;
		}
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
	}

	private void setupPreview() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		this.screenWidth = disp.getWidth();
		this.screenHeight = disp.getHeight();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout rootLayout = new RelativeLayout(this);
		// The main layout is inflated again into a RelativeLayout root so the camera preview can
		// be placed over it with absolute margins.
		this.setContentView(rootLayout);
		LinearLayout controlLayout = (LinearLayout) inflater.inflate(R.layout.main, null);
		rootLayout.addView(controlLayout, new RelativeLayout.LayoutParams(this.screenWidth, this.screenHeight));

		this.recorderButton = (Button) this.findViewById(R.id.recorder_control);
		this.recorderButton.setText("Start");
		this.recorderButton.setOnClickListener(this);

		// E.g. on a 1280 x 720 screen: 1280 * 700 / 1123 gives 797 and 720 * 500 / 715 gives 503.
		int previewWidth = (int) (1.0 * this.screenWidth * this.refPreviewWidth / this.refScreenWidth);
		int previewHeight = (int) (1.0 * this.screenHeight * this.refPreviewHeight / this.refScreenHeight);
		// 797 / 503 is about 1.58, wider than 4:3, so the width shrinks to 503 * 640 / 480 = 670,
		// giving a 670 x 503 preview without distortion.
		if (1.0 * previewWidth / previewHeight > 1.0 * this.videoWidth / this.videoHeight) {
			previewWidth = (int) (1.0 * previewHeight * this.videoWidth / this.videoHeight);
		} else {
			previewHeight = (int) (1.0 * previewWidth * this.videoHeight / this.videoWidth);
		}

		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
		// On the same screen the margins come to 720 * 128 / 715 = 128 from the top and 1280 * 232
		// / 1123 = 264 from the left.
		layoutParam.topMargin = (int) (1.0 * this.screenHeight * this.refTopMargin / this.refScreenHeight);
		layoutParam.leftMargin = (int) (1.0 * this.screenWidth * this.refLeftMargin / this.refScreenWidth);

		// Camera.open() with no argument opens the first back-facing camera and returns null when
		// there is none.
		this.camera = Camera.open();

		Log.i("RecordActivity", "cameara open");
		// The preview registers itself as the camera's preview callback, which is how frames reach
		// the recorder.
		this.cameraPreview = new CameraPreview(this, this.camera);
		rootLayout.addView(this.cameraPreview, layoutParam);
		Log.i("RecordActivity", "cameara preview start: OK");

	}

	private void initRecorder() {

		Log.w("RecordActivity", "init recorder");
		// Kept across recorder rebuilds; only the recorder and the audio thread are new on each
		// call.
		if (this.yuvImage == null) {
			this.yuvImage = IplImage.create(this.frameWidth, this.frameHeight, opencv_core.IPL_DEPTH_8U, 2);
			Log.i("RecordActivity", "create yuvIplimage");
		}

		Log.i("RecordActivity", "ffmpeg_url: " + this.outputPath);
		// The final argument is the audio channel count given to the recorder.
		this.recorder = new FFmpegFrameRecorder(this.outputPath, this.frameWidth, this.frameHeight, 1);
		this.recorder.setFormat("flv");
		this.recorder.setSampleRate(this.sampleRate);
		this.recorder.setFrameRate(this.frameRate);

		Log.i("RecordActivity", "recorder initialize success");

		this.audioTask = new AudioRecordTask();
		// A fresh Thread on each call, since a Java Thread can be started only once; stopRecording
		// discards it after the join.
		this.audioThread = new Thread(this.audioTask);
		// Reset here so a rebuilt audio thread loops again after stopRecording cleared the flag.
		this.audioRunning = true;
	}

	public void startRecording() {

		// stopRecording releases the recorder and the audio thread, so a new start builds them again.
		if (this.recorder == null) {
			initRecorder();
		}
		try {
			// If start throws, recording stays false and the audio thread is not started.
			this.recorder.start();
			this.startTime = System.currentTimeMillis();
			this.recording = true;
			this.audioThread.start();

		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
		}
	}

	public void stopRecording() {

		// Clears the loop flag, then waits for the audio thread to stop and release its
		// AudioRecord before the recorder is stopped.
		this.audioRunning = false;
		try {
			this.audioThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		this.audioTask = null;
		this.audioThread = null;

		// Stop and release run only for a started recorder; recording is cleared first so
		// onPreviewFrame stops writing frames.
		if (this.recorder != null && this.recording) {
			this.recording = false;
			Log.v("RecordActivity", "Finishing recording, calling stop and release on recorder");
			try {
				this.recorder.stop();
				this.recorder.release();
			} catch (FrameRecorder.Exception e) {
				e.printStackTrace();
			}
			// A null recorder makes the next startRecording call initRecorder.
			this.recorder = null;

		}
	}

	/**
	 * The back key stops any running recording and exits.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.recording) {
				stopRecording();
			}

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * start and stop RecordButton listen to event
	 */
	@Override
	public void onClick(View v) {

		if (this.recording == false) {
			startRecording();
			Log.w("RecordActivity", "Start Button Pushed");
			// Shows Stop only if the recorder actually started; a failed start leaves the label at
			// Start.
			this.recorderButton.setText(this.recording ? "Stop" : "Start");
		} else {
			stopRecording();
			Log.w("RecordActivity", "Stop Button Pushed");
			this.recorderButton.setText("Start");
		}
	}

	class CameraPreview extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

		private SurfaceHolder holder;
		private Camera camera;
		/**
		 * Wraps yuvImage as a Frame for the recorder on each callback.
		 */
		private OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();

		public CameraPreview(Context context, Camera camera) {
			super(context);
			Log.w("camera", "camera view");
			this.camera = camera;
			this.holder = this.getHolder();
			this.holder.addCallback(CameraPreview.this);
			// SURFACE_TYPE_PUSH_BUFFERS is the legacy surface type the camera preview required on
			// old Android versions.
			this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			this.camera.setPreviewCallback(CameraPreview.this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Stops any running preview before binding the camera to the new surface.
				stopPreview();
				this.camera.setPreviewDisplay(holder);
				// surfaceDestroyed clears it, so a surface created again after a resume gets it back.
				this.camera.setPreviewCallback(CameraPreview.this);
			} catch (IOException exception) {
				// If the surface cannot be bound, the camera is released and this view's reference
				// is cleared, so startPreview and stopPreview then do nothing.
				this.camera.release();
				this.camera = null;
			}

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			Log.v("RecordActivity", "Setting imageWidth: " + RecordActivity.this.frameWidth + " imageHeight: " + RecordActivity.this.frameHeight
					+ " frameRate: " + RecordActivity.this.frameRate);

			// The requested size and rate must be ones the camera supports, or setParameters
			// throws a RuntimeException.
			Camera.Parameters camParams = this.camera.getParameters();
			camParams.setPreviewSize(RecordActivity.this.frameWidth, RecordActivity.this.frameHeight);
			Log.v("RecordActivity", "Preview Framerate: " + camParams.getPreviewFrameRate());
			camParams.setPreviewFrameRate(RecordActivity.this.frameRate);
			this.camera.setParameters(camParams);

			// Starts the preview only after the parameters are set, and only once, through the
			// previewing flag.
			startPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			try {
				// Errors from a camera that was already released are ignored.
				this.holder.removeCallback(CameraPreview.this);
				this.camera.setPreviewCallback(null);
			} catch (RuntimeException e) {
			}
		}

		public void startPreview() {
			if (!RecordActivity.this.previewing && this.camera != null) {
				RecordActivity.this.previewing = true;
				this.camera.startPreview();
			}
		}

		public void stopPreview() {
			if (RecordActivity.this.previewing && this.camera != null) {
				RecordActivity.this.previewing = false;
				this.camera.stopPreview();
			}
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames arrive whether or not recording is on; they are written only while recording
			// is true and the image exists.
			if (RecordActivity.this.yuvImage != null && RecordActivity.this.recording) {
				RecordActivity.this.yuvImage.getByteBuffer().put(data);

				Log.v("RecordActivity", "Writing Frame");
				try {
					// A record error is printed and that frame dropped; recording continues with
					// the next frame.
					RecordActivity.this.recorder.record(this.converter.convert(RecordActivity.this.yuvImage));
				} catch (FrameRecorder.Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	class AudioRecordTask implements Runnable {
		@Override
		public void run() {
			// Urgent-audio priority makes it less likely that reads fall behind the microphone.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			// Audio
			int bufferSize;
			int bufferReadResult;

			// The smallest buffer the device allows for 44100 Hz mono 16-bit PCM; the same number
			// sets both the AudioRecord buffer and the length of the sample array.
			bufferSize = AudioRecord.getMinBufferSize(RecordActivity.this.sampleRate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			RecordActivity.this.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RecordActivity.this.sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			short[] audioData = new short[bufferSize];

			Log.d("RecordActivity", "audioRecord.startRecording()");
			RecordActivity.this.audioRecord.startRecording();

			/* read audio until the thread is told to stop */
			while (RecordActivity.this.audioRunning) {

				// read blocks until data arrives; each read overwrites audioData, and only
				// positive counts are logged.
				bufferReadResult = RecordActivity.this.audioRecord.read(audioData, 0, audioData.length);
				if (bufferReadResult > 0) {
					Log.v("RecordActivity", "bufferReadResult: " + bufferReadResult);
				}
			}

			Log.v("RecordActivity", "AudioThread Finished, release audioRecord");

			// The AudioRecord is stopped and released on this thread, so the join in stopRecording
			// returns only after the microphone is freed.
			if (RecordActivity.this.audioRecord != null) {
				RecordActivity.this.audioRecord.stop();
				RecordActivity.this.audioRecord.release();
				RecordActivity.this.audioRecord = null;
				Log.v("RecordActivity", "audioRecord released");
			}
		}
	}

}
