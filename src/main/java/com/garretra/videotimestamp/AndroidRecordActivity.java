/*
 * Runs a full-screen landscape camera screen that records MP4 takes with the Camera and
 * MediaRecorder APIs. When a take ends, the file is renamed so its name carries start time,
 * duration, orientation, width and height, and it can be queued on TimestampService2 as a
 * VideoSegment. onCreate wires the buttons and listeners. onResume opens the camera and restores
 * that camera's stored size and parameters, and onPause saves them and releases it, so camera
 * calls belong between those two. Timer threads reach the views only through the static uiHandler,
 * which works on the static instance field. Videos picked by hand come back through
 * onActivityResult, which parses the same name fields back out.
 */
package com.garretra.videotimestamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.ui.AlertHelper;
import com.garretra.middletier.ui.DialogHelper;
import com.garretra.middletier.ui.DoNotShowAgainDialog;
import com.garretra.middletier.ui.FileScanner;
import com.garretra.middletier.ui.RotateImageButton;
import com.garretra.middletier.ui.ScanCompletedListener;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.DialogUtils;
import com.garretra.middletier.utility.ErrorReportHandler;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.PrefsHelper;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.videotimestamp.logging.TimestampDatabase;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;
import com.garretra.videotimestamp.settings.FileEntry;
import com.garretra.videotimestamp.settings.VideoSegment;
import com.garretra.videotimestamp.ui.DrawView;
import com.garretra.videotimestamp.ui.ProgressView;
import com.garretra.videotimestamp.ui.RecordingView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidRecordActivity extends Activity implements Camera.PreviewCallback, ScanCompletedListener {
	private static SimpleDateFormat displayDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Names a new take from the current time to the second; dashes stand in for spaces and colons
	 * so the text is usable as a file name, and the stop branch later appends the recording fields
	 * to it.
	 */
	private static SimpleDateFormat fileNameDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss", Locale.US);
	/**
	 * Set in onCreate and cleared when onPause sees the activity finishing; every branch of
	 * uiHandler dereferences it, which is why onPause drops pending messages before clearing it.
	 */
	static AndroidRecordActivity instance;
	/**
	 * The what codes handled by uiHandler; each maps to one view update, and a code outside this
	 * set is ignored.
	 */
	@SuppressWarnings("deprecation")
	static int MSG_DOT_ON = 100, MSG_DOT_OFF = 101, MSG_SHOW_ERROR = 102,
			MSG_UPDATE_PROGRESS = 103, MSG_PROCESSING_START = 104,
			MSG_PROCESSING_END = 105, MSG_REFRESH_ORIGINAL_THUMB = 106,
			MSG_PENDING_COUNT = 107, MSG_REFRESH_STAMPED_THUMB = 108,
			MSG_SHOW_WARNING = 109;
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on
	 * REQUEST_SELECT_VIDEOS, so a result from the settings screen changes nothing here.
	 */
	static int REQUEST_SETTINGS = 1355, REQUEST_SELECT_VIDEOS = 1336;
	private static Paint watermarkPaint = new Paint();
	private DrawView previewView = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Opened in onResume and when switching cameras, released in onPause (unless skipSettingsSave)
	 * and before a switch, so it is null between a release and the next open.
	 */
	private Camera camera = null;
	/**
	 * True once startPreview has run since the last stop, so stopPreview is only called on a
	 * running preview.
	 */
	private boolean previewRunning = false;
	/**
	 * Chosen recording size, also used as the preview size; 0 means nothing stored for this camera
	 * yet, which makes applyPreviewSize pick one. Saved per camera under the VIDEO_WIDTH and
	 * VIDEO_HEIGHT keys.
	 */
	private int videoHeight, videoWidth;
	/**
	 * Built by loadSupportedVideoSizes for the open camera; its indexes match the rows of the
	 * resolution menu.
	 */
	private List<Camera.Size> supportedVideoSizes;
	private OrientationEventListener orientationListener;
	private AudioManager audioManager;
	/**
	 * Output slot of makeThumbnail, read right after by whichever refresh method called it; both
	 * thumbnail buttons share it.
	 */
	private Bitmap thumbnailBitmap;
	/**
	 * Kept in landscape terms (width the larger value) and used for the bar sizes that letterbox
	 * the preview.
	 */
	private int screenWidth, screenHeight;
	/**
	 * A new Timer is made for each take to blink the red dot, and cancelled when the take stops.
	 */
	private Timer recordTimer;
	// UI handler
	public static Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// The dot is turned on only while recording, so a late ON tick after a stop cannot
			// light it again. Elapsed time is in whole seconds, e.g. 125000 ms gives 125 and shows
			// as 02:05.
			if (message.what == MSG_DOT_ON) {
				if (instance.recording) {
					instance.recordingView.setShowRedDot(true);
					instance.recordingView.setElapseTime(DateUtils.formatElapsedTime((System.currentTimeMillis() - instance.recordStartTime) / 1000));
				}
			} else if (message.what == MSG_DOT_OFF) {
				instance.recordingView.setShowRedDot(false);
				instance.recordingView.setElapseTime(DateUtils.formatElapsedTime((System.currentTimeMillis() - instance.recordStartTime) / 1000));
			} else if (message.what == MSG_SHOW_ERROR) {
				AlertHelper helper = new AlertHelper(instance);
				helper.showAlert(null, instance.errorMessage, CoreStrings.getString(android.R.string.ok));
			} else if (message.what == MSG_UPDATE_PROGRESS) {
				// The maximum is the current job's length in whole seconds, and the progress is
				// getProgress() times that maximum, e.g. a 90000 ms job at 0.5 gives 45 of 90.
				int max = (int) (TimestampService2.getInstance().currentJob.getDurationMillis() / 1000);
				instance.progressView.setProgressMax(max);
				instance.progressView.setProgress(TimestampService2.getProgress() * max);
			} else if (message.what == MSG_PROCESSING_START) {
				instance.progressView.setProcessing(true);
			} else if (message.what == MSG_PROCESSING_END) {
				instance.progressView.setProcessing(false);
			} else if (message.what == MSG_REFRESH_ORIGINAL_THUMB) {
				instance.refreshOriginalThumbnail();
			} else if (message.what == MSG_REFRESH_STAMPED_THUMB) {
				instance.refreshStampedThumbnail();
			} else if (message.what == MSG_PENDING_COUNT) {
				// Shows the queue size at the moment the message is handled, not when it was sent.
				instance.progressView.setPendingProcess(TimestampService2.getQueue().size());
			} else if (message.what == MSG_SHOW_WARNING) {
				// Once shown, the warning button is hidden again only by the OK in showErrorLog.
				instance.warningButton.setVisibility(View.VISIBLE);
			}

		}
	};
	/**
	 * 0 is treated as the back camera and any other value as the front one; persisted under
	 * CameraID in onPause.
	 */
	private int cameraId = 0;
	/**
	 * Static, so both outlive the activity: lastRotation is the last angle pushed to the buttons,
	 * and deviceRotationOffset is read from AppSettings in onResume and added to each sensor
	 * reading.
	 */
	private static int lastRotation = 0, deviceRotationOffset = 0;
	/**
	 * currentVideoPath is the take being recorded or the newest original; stampedVideoPath is the
	 * newest file in the stamped directory. The refresh methods overwrite both.
	 */
	private String currentVideoPath = null, stampedVideoPath = null;
	// controls
	RotateImageButton shutterButton;
	RotateImageButton thumbnailButton;
	RotateImageButton stampedThumbnailButton;
	RotateImageButton flashButton;
	RotateImageButton reverseButton;
	RotateImageButton settingsButton;
	RotateImageButton colorEffectButton;
	RotateImageButton sceneModeButton;
	RotateImageButton whiteBalanceButton;
	RotateImageButton pictureSizeButton;
	RotateImageButton stampButton;
	RotateImageButton warningButton;
	/**
	 * Bars that cover the unused part of the screen when the video aspect ratio differs from the
	 * screen's.
	 */
	LinearLayout rightLayout, topLayout, bottomLayout;
	RecordingView recordingView;
	ProgressView progressView;
	private MediaRecorder mediaRecorder;
	// Zoom feature
	int touchMode;
	/**
	 * Finger spacing in pixels at the previous and current move event, and their quotient.
	 */
	float previousPinchDistance, currentPinchDistance, zoomScale;
	final int TOUCH_NONE = 0, TOUCH_SINGLE = 1, TOUCH_ZOOM = 2;
	/**
	 * Both start locked until onResume. controlsLocked guards every other button and showErrorLog,
	 * while shutterLocked guards only the shutter, so the shutter can stay live while the rest are
	 * locked during a take.
	 */
	private boolean controlsLocked = true, shutterLocked = true;
	/**
	 * Read by the MSG_SHOW_ERROR branch when the message is handled, so it must be set before
	 * showErrorDialog is called.
	 */
	private String errorMessage = "";
	/**
	 * Preference key holding the stamped-video count that getRemainingTrials compares with the
	 * media store count.
	 */
	private static String PREF_KEY_STAMPED_COUNT = "NUM_VIDEOS_STAMPED";
	boolean zoomSupported = false;
	/**
	 * Wall-clock milliseconds; recordDuration is the span from just before start() to the stop
	 * click.
	 */
	long recordStartTime = 0, recordDuration = 0;
	boolean recording = false;
	/**
	 * Preview frame rate requested from the camera in onResume and applyPreviewSize.
	 */
	private int frameRate = 30;
	/**
	 * Kept current by the orientation listener; startRecording copies it into recordedOrientation,
	 * so a whole take keeps the angle it had when it started.
	 */
	private int orientationHint = 0;
	private int recordedOrientation = 0;
	/**
	 * Loaded from the SILENT preference; when true, the system, music, ring and notification
	 * streams are muted for a second around each start and stop.
	 */
	private boolean silentMode = false;
	/**
	 * Set when the camera could not be opened, so onPause skips saving and releasing a camera that
	 * does not exist.
	 */
	private boolean skipSettingsSave = false;
	/**
	 * Count of matching media store rows, filled when the loader finishes; static because the
	 * static getRemainingTrials reads it, and 0 until then.
	 */
	private static int existingStampedCount = 0;
	/**
	 * trialCheckDone keeps the trial dialog to one showing per activity instance even if the
	 * loader delivers again; trialLimitReached blocks the shutter.
	 */
	private boolean trialCheckDone = false, trialLimitReached = false;
	private AdView adView;

	/**
	 * Sets both locks together; a caller that needs the shutter live while the rest are locked
	 * clears shutterLocked afterwards, as the start branch of the shutter does.
	 */
	private void setControlsEnabled(boolean enabled) {
		controlsLocked = !enabled;
		shutterLocked = !enabled;
	}

	/**
	 * Drops any exception from setParameters, so a rejected set of values fails with no message
	 * and the caller cannot tell.
	 */
	@SuppressWarnings("deprecation")
	private void applyCameraParameters(Camera.Parameters cameraParameters) {
		try {
			camera.setParameters(cameraParameters);
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature is requested before setContentView, as Android requires features to be
		// set before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_timestampvideo);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		instance = this;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Swaps the reported size into landscape terms whatever the display gives at this point,
		// e.g. 1080x1920 becomes width 1920 and height 1080.
		if (screenHeight > screenWidth) {
			screenWidth = display.getHeight();
			screenHeight = display.getWidth();
		}
		// This first recorder sits idle; startRecording releases it and builds a fresh one for
		// each take.
		mediaRecorder = new MediaRecorder();

		previewView = (DrawView) findViewById(R.id.preview);
		surfaceHolder = previewView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		// Push-buffer surfaces are what camera preview needs on older Android releases; newer ones
		// set this type on their own.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		shutterButton = (RotateImageButton) findViewById(R.id.imageButtonShutter);
		thumbnailButton = (RotateImageButton) findViewById(R.id.imageButtonThumbnail);
		stampedThumbnailButton = (RotateImageButton) findViewById(R.id.imageButtonTimestampedThumbnail);
		flashButton = (RotateImageButton) findViewById(R.id.imageButtonFlash);
		colorEffectButton = (RotateImageButton) findViewById(R.id.imageButtonColorEffect);
		sceneModeButton = (RotateImageButton) findViewById(R.id.imageButtonSceneMode);
		whiteBalanceButton = (RotateImageButton) findViewById(R.id.imageButtonWhiteBalance);
		pictureSizeButton = (RotateImageButton) findViewById(R.id.imageButtonPictureSize);
		stampButton = (RotateImageButton) findViewById(R.id.imageButtonStamp);
		settingsButton = (RotateImageButton) findViewById(R.id.imageButtonSettings);
		reverseButton = (RotateImageButton) findViewById(R.id.imageButtonReverse);
		warningButton = (RotateImageButton) findViewById(R.id.imageButtonWarning);
		rightLayout = (LinearLayout) findViewById(R.id.viewLayoutRight);
		topLayout = (LinearLayout) findViewById(R.id.viewLayoutTop);
		bottomLayout = (LinearLayout) findViewById(R.id.viewLayoutBottom);
		recordingView = (RecordingView) findViewById(R.id.recordingView);
		progressView = (ProgressView) findViewById(R.id.progressView);

		// The warning button starts visible only when the error-log table already has entries.
		TimestampDatabase db = new TimestampDatabase(this);
		if (db.getErrorLogs().size() > 0) {
			warningButton.setVisibility(View.VISIBLE);
		} else {
			warningButton.setVisibility(View.GONE);
		}
		// The activity is passed as the ScanCompletedListener, and its onFileScanned opens the
		// scanned uri as video/mp4.
		thumbnailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					if (currentVideoPath != null) {
						// open the video
						new FileScanner(AndroidRecordActivity.this, new File(currentVideoPath), AndroidRecordActivity.this);
					}
				}
			}
		});
		stampedThumbnailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					if (stampedVideoPath != null) {
						// open the video
						new FileScanner(AndroidRecordActivity.this, new File(stampedVideoPath), AndroidRecordActivity.this);
					}
				}
			}
		});
		// One button both starts and stops a take, choosing by the recording flag; the trial limit
		// blocks both directions.
		shutterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!shutterLocked) {
					if (trialLimitReached) {
						Toast.makeText(AndroidRecordActivity.this,
								CoreStrings.getString(R.string.trial_limit_reached), Toast.LENGTH_LONG)
								.show();
						return;
					}
					// Stop branch: the flag and the view change first, then the blink timer is
					// cancelled so no further dot ticks are scheduled.
					if (recording) {
						recording = false;
						recordingView.setRecording(recording);
						recordTimer.cancel();
						// The streams are muted before stop() and UnmuteRunnable restores them
						// 1000 ms later, so the muted window covers the stop call.
						if (silentMode) {
							audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
							audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
							audioManager.setStreamMute(AudioManager.STREAM_RING, true);
							audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
							uiHandler.postDelayed(new UnmuteRunnable(), 1000);
						}
						try {
							mediaRecorder.stop();
						} catch (RuntimeException e) {
							// Stopped right after it started, the take holds no data: stop
							// throws, and the empty file is dropped.
							mediaRecorder.release();
							mediaRecorder = null;
							new File(currentVideoPath).delete();
							refreshOriginalThumbnail();
							setControlsEnabled(true);
							return;
						}
						// Released and set to null after a good stop, so startRecording and
						// onPause see that no recorder is active.
						mediaRecorder.release();
						mediaRecorder = null;
						// Example: start at 1000 and stop clicked at 6000 gives a duration of 5000
						// ms.
						recordDuration = System.currentTimeMillis() - recordStartTime;
						// The recording fields are appended to the file name, e.g. NAME.mp4 with
						// start 1000, duration 5000, orientation 90 and size 1280x720 becomes
						// NAME_1000_5000_90_1280_720.mp4.
						String newPath = buildTimestampedName(currentVideoPath, recordStartTime, recordDuration, recordedOrientation, videoWidth, videoHeight);
						Log.e("Video timestamp", "newPath = " + newPath);
						File videoFile = new File(currentVideoPath);
						videoFile.renameTo(new File(newPath));
						// From here on, the media scan, the queued segment and the thumbnail all
						// work with the renamed path.
						currentVideoPath = newPath;
						// Registers the renamed file with the media store; the completion callback
						// does nothing.
						MediaScannerConnection.scanFile(
								AndroidRecordActivity.this, new String[] { currentVideoPath },
								null, new MediaScannerConnection.OnScanCompletedListener() {
									@Override
									public void onScanCompleted(String path, Uri uri) {
									}
								});
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// With auto processing on, the take is queued from the in-memory values
						// instead of parsing them back out of the name as onActivityResult does;
						// MSG_PENDING_COUNT then refreshes the pending figure.
						if (AppSettings.isAutoProcessing()) {
							VideoSegment seg = new VideoSegment();
							seg.setLabel(currentVideoPath);
							seg.setDurationMillis(recordDuration);
							seg.setStartMillis(recordStartTime);
							seg.setRotation(recordedOrientation);
							seg.setHeight(videoHeight);
							TimestampService2.getQueue().add(seg);
							sendUiMessage(MSG_PENDING_COUNT);
						}
						// Rebuilds the thumbnail from the newest mp4 in the originals directory,
						// which is normally the file just renamed, and sets currentVideoPath to it
						// again.
						refreshOriginalThumbnail();
						setControlsEnabled(true);
					} else {
						// Start branch: every other control is locked for the length of the take,
						// and only the shutter is reopened so it can stop it.
						setControlsEnabled(false);
						shutterLocked = false;
						try {
							// startRecording unlocks the camera for MediaRecorder, so reconnect
							// takes it back before a new recorder is set up; on failure the error
							// is shown and no take starts.
							camera.reconnect();
						} catch (IOException e) {
							errorMessage = e.getMessage();
							showErrorDialog();
							return;
						}
						try {
							startRecording();
						} catch (Exception e) {
							// The recorder that failed is let go and the camera taken back.
							mediaRecorder.release();
							mediaRecorder = null;
							camera.lock();
							errorMessage = e.getMessage();
							showErrorDialog();
							return;
						}
						// Taken after prepare() but before the mute and start(), so the duration
						// computed at stop begins here.
						recordStartTime = System.currentTimeMillis();
						if (silentMode) {
							audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
							audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
							audioManager.setStreamMute(AudioManager.STREAM_RING, true);
							audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
							uiHandler.postDelayed(new UnmuteRunnable(), 1000);
						}
						mediaRecorder.start();
						recording = true;
						recordingView.setRecording(recording);
						// Fires every 500 ms starting at once: even ticks send OFF and odd ticks
						// send ON, so the first message turns the dot off and the dot blinks once
						// per second. It runs on the Timer thread, so it only posts messages.
						TimerTask runnable = new TimerTask() {
							int tick = 0;

							@Override
							public void run() {
								if (tick % 2 == 0) {
									Message message = Message.obtain(
											uiHandler, MSG_DOT_OFF);
									uiHandler.sendMessage(message);
								} else {
									Message message = Message.obtain(
											uiHandler, MSG_DOT_ON);
									uiHandler.sendMessage(message);
								}
								tick++;
							}
						};
						recordTimer = new Timer();
						recordTimer.schedule(runnable, 0, 500);
					}
				}
			}
		});
		pictureSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					showResolutionMenu();
				}
			}
		});
		// Toggles only between off and torch; in any other mode a click does nothing. The button
		// is visible only when both modes are listed (see updateControlVisibility), so the list is
		// not null when it can be clicked.
		flashButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					Camera.Parameters cameraParameters = camera.getParameters();
					String flashMode = cameraParameters.getFlashMode();
					List<String> flashModeList = cameraParameters.getSupportedFlashModes();
					if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
						if (flashModeList.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
							cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							applyCameraParameters(cameraParameters);
						}
					} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
						if (flashModeList.contains(Camera.Parameters.FLASH_MODE_OFF)) {
							cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							applyCameraParameters(cameraParameters);
						}
					}
				}
			}
		});
		colorEffectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					showColorEffectMenu();
				}
			}
		});
		sceneModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					showSceneModeMenu();
				}
			}
		});
		whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					showWhiteBalanceMenu();
				}
			}
		});
		// Saves the current camera's parameters and size under its own keys, releases it, opens
		// the other one and restores that camera's stored values. Sizes are loaded before the
		// stored size is read, and settings are applied before applyPreviewSize starts the
		// preview. The new cameraId is persisted only in onPause.
		reverseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					setControlsEnabled(false);
					String cameraParams = camera.getParameters().flatten();
					if (cameraId == 0) {
						PrefsHelper.setPreference(AndroidRecordActivity.this, "BACK_CAMERA_PARAMS", cameraParams);
						PrefsHelper.setPreference(AndroidRecordActivity.this, "VIDEO_WIDTH_BACK", "" + videoWidth);
						PrefsHelper.setPreference(AndroidRecordActivity.this, "VIDEO_HEIGHT_BACK", "" + videoHeight);
					} else {
						PrefsHelper.setPreference(AndroidRecordActivity.this, "FRONT_CAMERA_PARAMS", cameraParams);
						PrefsHelper.setPreference(AndroidRecordActivity.this, "VIDEO_WIDTH_FRONT", "" + videoWidth);
						PrefsHelper.setPreference(AndroidRecordActivity.this, "VIDEO_HEIGHT_FRONT", "" + videoHeight);
					}
					PrefsHelper.setPreference(AndroidRecordActivity.this, "SILENT", "" + silentMode);
					if (previewRunning) {
						camera.stopPreview();
					}
					camera.release();
					camera = null;
					previewRunning = false;
					// Only ids 0 and 1 are used; each click flips between them.
					if (cameraId == 0) {
						cameraId = 1;
						camera = Camera.open(cameraId);
					} else {
						cameraId = 0;
						camera = Camera.open(cameraId);
					}
					loadSupportedVideoSizes();
					// A stored value of 0 means none was saved for this camera, which leaves the
					// choice to applyPreviewSize.
					if (cameraId == 0) {
						videoWidth = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(AndroidRecordActivity.this, "VIDEO_WIDTH_BACK", "0"));
						videoHeight = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(AndroidRecordActivity.this, "VIDEO_HEIGHT_BACK", "0"));
					} else {
						videoWidth = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(AndroidRecordActivity.this, "VIDEO_WIDTH_FRONT", "0"));
						videoHeight = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(AndroidRecordActivity.this, "VIDEO_HEIGHT_FRONT", "0"));
					}
					loadCameraSettings();
					try {
						// The surface must be attached before applyPreviewSize calls startPreview.
						camera.setPreviewDisplay(surfaceHolder);
					} catch (IOException e) {
						e.printStackTrace();
					}
					applyPreviewSize();
					setControlsEnabled(true);
				}
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					Intent intent = new Intent(AndroidRecordActivity.this, SettingsActivity.class);
					startActivityForResult(intent, REQUEST_SETTINGS);
				}
			}
		});
		stampButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!controlsLocked) {
					showTimestampOptions();
				}
			}
		});
		previewView.setOnTouchListener(touchListener);
		showReportErrorDialog();
		watermarkPaint.setStrokeWidth(1);
		watermarkPaint.setStyle(Paint.Style.FILL);
		watermarkPaint.setColor(Color.WHITE);
		watermarkPaint.setDither(true);
		watermarkPaint.setAntiAlias(true);
		// Each sensor reading plus the offset is put into one of four bands. Within 20 degrees of
		// 90, 180 or 270 picks that band, and anything else, including readings near 0, falls to
		// the last case. Example: 175 gives hint 270 on the back camera and 90 on the front one;
		// 85 gives 180 on either.
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
			@Override
			public void onOrientationChanged(int degree) {
				degree = degree + deviceRotationOffset;
				if (Math.abs(degree - 90) < 20) {
					if (cameraId == 0) {
						orientationHint = 180;
					} else {
						orientationHint = 180;
					}
				} else if (Math.abs(degree - 180) < 20) {
					if (cameraId == 0) {
						orientationHint = 270;
					} else {
						orientationHint = 90;
					}
				} else if (Math.abs(degree - 270) < 20) {
					if (cameraId == 0) {
						orientationHint = 0;
					} else {
						orientationHint = 0;
					}
				} else {
					if (cameraId == 0) {
						orientationHint = 90;
					} else {
						orientationHint = 270;
					}
				}
				// Example: a reading of 90 gives 180. The buttons are turned only when the angle
				// moves by at least 5 degrees from the last one applied, so small sensor jitter
				// does not redraw them.
				int rotation = 270 - degree;
				// rotate the buttons
				if (Math.abs(lastRotation - rotation) >= 5) {
					shutterButton.setDegree(rotation);
					thumbnailButton.setDegree(rotation);
					stampedThumbnailButton.setDegree(rotation);
					flashButton.setDegree(rotation);
					colorEffectButton.setDegree(rotation);
					sceneModeButton.setDegree(rotation);
					whiteBalanceButton.setDegree(rotation);
					pictureSizeButton.setDegree(rotation);
					reverseButton.setDegree(rotation);
					settingsButton.setDegree(rotation);
					stampButton.setDegree(rotation);
					warningButton.setDegree(rotation);
					lastRotation = rotation;
				}
			}
		};
		// Both directories are created up front so later path and thumbnail code finds them.
		getOriginalVideoDir();
		getTimestampedVideoDir();
		// When AppConfig.audioLocked is set, an ad banner is added and a media store count starts
		// the trial check.
		if (AppConfig.audioLocked) {
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.layoutAds);
			adLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			adView.loadAd(adRequest);
			// count existing stamped videos
			getLoaderManager().initLoader(1032, null, new LoaderManager.LoaderCallbacks<Cursor>() {

				@Override
				public Loader<Cursor> onCreateLoader(int id, Bundle args) {
					// Queries external videos whose DATA path matches the LIKE pattern, newest id
					// first; only the row count is used.
					String[] proj = {
							MediaStore.Video.Media.DATA,
							MediaStore.Video.Media._ID
					};
					String selection = MediaStore.Video.Media.DATA + " like ? ";
					String[] selectionArgs = {
							"%_AAVTS%"
					};
					String sortOrder = MediaStore.Video.Media._ID + " DESC";
					return new CursorLoader(AndroidRecordActivity.this,
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
							selection, selectionArgs, sortOrder);
				}

				@Override
				public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
					handleLoadedCursor(loader, cursor);
				}

				public void handleLoadedCursor(Loader<Cursor> loader, Cursor cursor) {
					// The count is taken once per instance; the dialog either blocks further takes
					// or reports how many remain.
					if (!trialCheckDone) {
						existingStampedCount = cursor.getCount();// number of existing stamped videos
						Log.e("Video timestamp", "existingStampedPhotos = " + existingStampedCount);
						int remainingTrials = getRemainingTrials(AndroidRecordActivity.this);
						if (remainingTrials <= 0) {
							DialogHelper helper = new DialogHelper(AndroidRecordActivity.this);
							// The upgrade button first tries a market: link, and falls back to a
							// web address when no app can handle it (ActivityNotFoundException).
							helper.showDialogWithOk(null, CoreStrings.getString(R.string.trial_limit_reached),
									CoreStrings.getString(R.string.upgrade), CoreStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.garretra.videotimestamp")));
											} catch (ActivityNotFoundException anfe) {
												startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.garretra.videotimestamp")));
											}
										}
									});
							trialLimitReached = true;
						} else {
							AlertHelper helper = new AlertHelper(AndroidRecordActivity.this);
							// The xxxxx placeholder in the message is replaced with the remaining
							// count.
							helper.showAlert(null, CoreStrings.getString(R.string.trial_limit_msg_with_replacement).replace("xxxxx", "" + remainingTrials), CoreStrings.getString(android.R.string.ok));
						}
						trialCheckDone = true;
					}
				}

				@Override
				public void onLoaderReset(Loader<Cursor> loader) {
				}
			});
		}
	} // end on create

	/**
	 * Used trials are the larger of the stored count and the media store count, and the remainder
	 * is AppConfig.mode minus that, floored at 0. Example: mode 10, stored 3, found 5 gives 5
	 * left; 12 used gives 0. Before the loader finishes, existingStampedCount is 0, so only the
	 * stored count counts.
	 */
	public static int getRemainingTrials(Context context) {
		String countStr = PrefsHelper.getPreference(context, PREF_KEY_STAMPED_COUNT);
		int countInPref = StringUtils.isNullOrEmpty(countStr) ? 0 : Integer.parseInt(countStr);
		int usedTrials = Math.max(countInPref, existingStampedCount);
		int remainingTrials = Math.max(AppConfig.mode - usedTrials, 0);
		return remainingTrials;
	}

	/**
	 * Reverses the four mutes; posted 1000 ms after each mute in the shutter handler.
	 */
	private class UnmuteRunnable implements Runnable {
		@Override
		public void run() {
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			audioManager.setStreamMute(AudioManager.STREAM_RING, false);
			audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
		}

	}

	/**
	 * When an error file exists, OK builds a mailto SENDTO intent with the package name in the
	 * subject and the file's lines as the body, and deletes the file once it has been read; Cancel
	 * deletes it outright. Either way the prompt does not come back for the same file, except when
	 * reading fails, in which case the file is kept.
	 */
	private void showReportErrorDialog() {
		// offer to send a pending error log by e-mail
		final File errorLogFile = ErrorReportHandler.getErrorFile(this);
		if (errorLogFile.exists()) {
			DialogHelper helper = new DialogHelper(this);
			helper.showDialog(null, CoreStrings.getString(R.string.report_error_to_author),
					CoreStrings.getString(android.R.string.ok), CoreStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@reports.example", null));
							PackageInfo packageInfo;
							try {
								packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
								packageInfo = null;
							}
							if (packageInfo != null) {
								intent.putExtra(Intent.EXTRA_SUBJECT, packageInfo.packageName + " " + CoreStrings.getString(R.string.error_report));
							} else {
								intent.putExtra(Intent.EXTRA_SUBJECT, CoreStrings.getString(R.string.error_report));
							}
							StringBuffer buffer = new StringBuffer();
							try {
								FileReader fileReader = new FileReader(errorLogFile);
								BufferedReader bufferedReader = new BufferedReader(fileReader);
								while (true) {
									String line = bufferedReader.readLine();
									if (line == null) {
										break;
									}
									buffer.append(line + "\n");
								}
								bufferedReader.close();
								fileReader.close();
								errorLogFile.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
							intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
							startActivity(Intent.createChooser(intent, CoreStrings.getString(R.string.error_report)));
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							errorLogFile.delete();
						}
					});
		}
	}

	/**
	 * Opens SelectVideosActivity with the originals directory as source, the stamped directory as
	 * copy target, and the state of the Show All radio; its result returns as
	 * REQUEST_SELECT_VIDEOS in onActivityResult.
	 */
	private void showTimestampOptions() {
		// show a dialog so users can add timestamps
		View contentView = View.inflate(this, R.layout.manual_timestamp_options, null);
		final RadioButton showAllButton = (RadioButton) contentView.findViewById(R.id.radioShowAll);
		DialogUtils.showDialog(this, CoreStrings.getString(R.string.add_timestamp), null, CoreStrings.getString(android.R.string.ok), null, contentView, Integer.MIN_VALUE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getBaseContext(), SelectVideosActivity.class);
				intent.putExtra("directory", getOriginalVideoDir());
				intent.putExtra("copyDirectory", getTimestampedVideoDir());
				intent.putExtra("showAllPhotos", showAllButton.isChecked());
				AndroidRecordActivity.this.startActivityForResult(intent, REQUEST_SELECT_VIDEOS);
			}
		}, null, true);
	}

	/**
	 * MediaRecorder is strict about call order: sources and camera first, then the output format,
	 * then encoders and size, and the output file before prepare(). The camera must be unlocked
	 * before setCamera hands it over. The caller calls start(); a throw here leaves the recorder
	 * for the caller to release.
	 */
	private void startRecording() throws IOException {
		// The idle recorder made in onCreate is let go before its replacement.
		if (mediaRecorder != null) mediaRecorder.release();
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		CamcorderProfile camcorderProfile;
		// The profile is picked by height: above 1080 takes QUALITY_HIGH, 721 to 1080 takes 1080P,
		// 481 to 720 takes 720P, and anything lower takes 480P. For example, 1280x720 uses the
		// 720P rate and bitrates, while setVideoSize still sets the chosen size.
		if (videoHeight > 1080) {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		} else if (videoHeight > 720) {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
		} else if (videoHeight > 480) {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
		} else {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		}
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
		mediaRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
		mediaRecorder.setVideoEncoder(camcorderProfile.videoCodec);
		mediaRecorder.setVideoSize(videoWidth, videoHeight);
		mediaRecorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
		mediaRecorder.setAudioChannels(camcorderProfile.audioChannels);
		mediaRecorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
		mediaRecorder.setAudioEncoder(camcorderProfile.audioCodec);
		// Set media orientation
		mediaRecorder.setOrientationHint(orientationHint);
		recordedOrientation = orientationHint;
		// The file gets a time-only name now; after stop it is renamed to carry the recording
		// fields.
		String fileName = fileNameDateFormat.format(new Date());
		currentVideoPath = getOriginalVideoPath(fileName);
		mediaRecorder.setOutputFile(currentVideoPath);
		mediaRecorder.prepare();
	}

	private String getOriginalVideoPath(String fileName) {
		return getOriginalVideoDir() + "/" + fileName + ".mp4";
	}

	/**
	 * Creates the directory when it is missing on every call; a failed mkdirs is not checked, so
	 * the path is returned either way.
	 */
	private String getOriginalVideoDir() {
		String videoPath = AppSettings.getDirectory() + "/OriginalVideo";
		File videoDir = new File(videoPath);
		if (!videoDir.exists()) {
			videoDir.mkdirs();
		}
		return videoPath;
	}

	/**
	 * Stamped videos live directly in the AppSettings directory, the parent of OriginalVideo.
	 */
	private String getTimestampedVideoDir() {
		String videoPath = AppSettings.getDirectory();
		File videoDir = new File(videoPath);
		if (!videoDir.exists()) {
			videoDir.mkdirs();
		}
		return videoPath;
	}

	/**
	 * Keeps everything before the first .mp4 and appends start, duration, orientation, width and
	 * height. onActivityResult reads the last five underscore parts in reverse order, so the two
	 * must stay in step.
	 */
	private String buildTimestampedName(String origPath, long startTime, long durationMillis, int orientation, int width, int height) {
		return origPath.substring(0, origPath.indexOf(".mp4")) + "_" + startTime + "_" + durationMillis + "_" + orientation + "_" + width + "_" + height + ".mp4";
	}

	/**
	 * Shows the newest mp4 in the originals directory and makes it currentVideoPath; the button is
	 * hidden when there is no file or no frame could be taken from it.
	 */
	@SuppressWarnings("deprecation")
	private void refreshOriginalThumbnail() {
		// set the last recorded video as thumbnail
		File videoDir = new File(getOriginalVideoDir());
		File latestVideo = FileUtils.findLatestFile(videoDir, "mp4");
		if (latestVideo != null) {
			currentVideoPath = latestVideo.getAbsolutePath();
			makeThumbnail(ThumbnailUtils.createVideoThumbnail(currentVideoPath, MediaStore.Images.Thumbnails.MINI_KIND));
			if (thumbnailBitmap != null) {
				thumbnailButton.setVisibility(View.VISIBLE);
				thumbnailButton.setBackgroundResource(0);
				thumbnailButton.setImageBitmap(thumbnailBitmap);
			} else {
				thumbnailButton.setVisibility(View.INVISIBLE);
			}
		} else {
			thumbnailButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same as refreshOriginalThumbnail, but for the stamped directory and stampedVideoPath.
	 */
	@SuppressWarnings("deprecation")
	private void refreshStampedThumbnail() {
		// set the last timestamped video as thumbnail
		File videoDir = new File(getTimestampedVideoDir());
		File latestVideo = FileUtils.findLatestFile(videoDir, "mp4");
		if (latestVideo != null) {
			stampedVideoPath = latestVideo.getAbsolutePath();
			makeThumbnail(ThumbnailUtils.createVideoThumbnail(stampedVideoPath, MediaStore.Images.Thumbnails.MINI_KIND));
			if (thumbnailBitmap != null) {
				stampedThumbnailButton.setVisibility(View.VISIBLE);
				stampedThumbnailButton.setBackgroundResource(0);
				stampedThumbnailButton.setImageBitmap(thumbnailBitmap);
			} else {
				stampedThumbnailButton.setVisibility(View.INVISIBLE);
			}
		} else {
			stampedThumbnailButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Edge size per density: low 20, medium 36, high 54, xhigh 76, xxxhigh 124, and 100 for any
	 * other density. The input bitmap is recycled after scaling, so callers must not use it
	 * afterwards. The third argument to roundBitmapWithBorder is size*0.41421/2 truncated, e.g. 11
	 * for size 54.
	 */
	private void makeThumbnail(Bitmap bitmap) {
		// scale the thumbnail to the screen density
		int size = 100;
		if (bitmap == null) {
			thumbnailBitmap = null;
		} else {
			switch (getResources().getDisplayMetrics().densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				size = 20;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				size = 36;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				size = 54;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				size = 76;
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				size = 124;
				break;
			default:
				break;
			}
			Bitmap scaledBitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
			bitmap.recycle();
			thumbnailBitmap = BitmapUtils.roundBitmapWithBorder(scaledBitmap, size, (int) (size * 0.41421 / 2.0), 10.0F, 10.0F, 1);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
	}

	/**
	 * Lists the camera's supported effects with the current one passed to MenuItemAdapter; a pick
	 * is applied at once through applyCameraParameters.
	 */
	private void showColorEffectMenu() {
		// show a dialog with all color effects available
		View contentView = View.inflate(this, R.layout.menu_list, null);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (contentView != null) {
			builder.setView(contentView);
			builder.setTitle("Color Effect");
		}
		final AlertDialog dialog = builder.create();
		ListView menuList = (ListView) contentView.findViewById(R.id.listViewMenu);
		final Camera.Parameters parameters = camera.getParameters();
		final List<String> stringList = parameters.getSupportedColorEffects();
		menuList.setAdapter(new MenuItemAdapter(this, stringList, parameters.getColorEffect()));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				parameters.setColorEffect(stringList.get(position));
				applyCameraParameters(parameters);
			}
		});
		dialog.show();
	}

	/**
	 * Rows read like 1280x720 and are built in supportedVideoSizes order, so a row position
	 * indexes that list directly.
	 */
	private void showResolutionMenu() {
		// show a dialog with all video sizes available
		View contentView = View.inflate(this, R.layout.menu_list, null);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (contentView != null) {
			builder.setView(contentView);
			builder.setTitle("Resolution");
		}
		final AlertDialog dialog = builder.create();
		ListView menuList = (ListView) contentView.findViewById(R.id.listViewMenu);
		List<String> stringList = new ArrayList<String>();
		for (int i = 0; i < supportedVideoSizes.size(); i++) {
			Camera.Size size = supportedVideoSizes.get(i);
			stringList.add("" + size.width + "x" + size.height);
		}
		// Fetched when the menu opens, so a pick is applied on top of the parameters as they were
		// then.
		final Camera.Parameters parameters = camera.getParameters();
		menuList.setAdapter(new MenuItemAdapter(this, stringList, "" + videoWidth + "x" + videoHeight));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				Camera.Size videoSize = supportedVideoSizes.get(position);
				// change preview size and set layout
				if (videoWidth != videoSize.width || videoHeight != videoSize.height) {
					videoWidth = videoSize.width;
					videoHeight = videoSize.height;
					if (previewRunning) {
						camera.stopPreview();
						previewRunning = false;
					}
					parameters.setPreviewSize(videoSize.width, videoSize.height);
					applyCameraParameters(parameters);
					// Video narrower than the screen gets a right bar of screenWidth minus the
					// scaled video width, e.g. screen 1920x1080 and video 640x480 gives 1920 -
					// 1440 = 480. Wider video gets equal top and bottom bars, e.g. screen 1280x800
					// and video 1280x720 gives (800 - 720)/2 = 40. An equal ratio hides all bars.
					if ((float) videoWidth / videoHeight < (float) screenWidth
							/ screenHeight) {
						ViewGroup.LayoutParams layoutParams = rightLayout.getLayoutParams();
						layoutParams.width = (int) (screenWidth - (float) videoWidth * screenHeight / videoHeight);
						rightLayout.setLayoutParams(layoutParams);
						rightLayout.setVisibility(View.VISIBLE);
						topLayout.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.GONE);
						rightLayout.requestLayout();
					} else if ((float) videoWidth / videoHeight > (float) screenWidth
							/ screenHeight) {
						ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
						ViewGroup.LayoutParams layoutParams2 = bottomLayout.getLayoutParams();
						layoutParams2.height = layoutParams.height = (int) ((screenHeight - (float) videoHeight * screenWidth / videoWidth) / 2);
						rightLayout.setVisibility(View.GONE);
						topLayout.setLayoutParams(layoutParams);
						topLayout.setVisibility(View.VISIBLE);
						topLayout.requestLayout();
						bottomLayout.setLayoutParams(layoutParams2);
						bottomLayout.setVisibility(View.VISIBLE);
						bottomLayout.requestLayout();
					} else {
						rightLayout.setVisibility(View.GONE);
						topLayout.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.GONE);
					}
					camera.startPreview();
					previewRunning = true;
					// After each size change a warning dialog is shown under the
					// PictureSizeSelection key.
					DoNotShowAgainDialog warningDialog = new DoNotShowAgainDialog("PictureSizeSelection", instance, false);
					warningDialog.setTitle(CoreStrings.getString(R.string.warning));
					warningDialog.show(false);
				}
			}
		});
		dialog.show();
	} // end showResolutionMenu

	/**
	 * Same menu pattern as the color effects, but a pick equal to the current scene mode is
	 * skipped so the camera is not reconfigured.
	 */
	private void showSceneModeMenu() {
		// show a dialog with all scene modes available
		View contentView = View.inflate(this, R.layout.menu_list, null);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (contentView != null) {
			builder.setView(contentView);
			builder.setTitle("Scene Mode");
		}
		final AlertDialog dialog = builder.create();
		ListView menuList = (ListView) contentView.findViewById(R.id.listViewMenu);
		final Camera.Parameters parameters = camera.getParameters();
		final List<String> sceneModeList = parameters.getSupportedSceneModes();
		menuList.setAdapter(new MenuItemAdapter(this, sceneModeList, parameters.getSceneMode()));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				if (!sceneModeList.get(position).equals(parameters.getSceneMode())) {
					parameters.setSceneMode(sceneModeList.get(position));
					applyCameraParameters(parameters);
				}
			}
		});
		dialog.show();
	} // end showSceneModeMenu

	/**
	 * Same menu pattern, applying the picked white balance at once.
	 */
	private void showWhiteBalanceMenu() {
		// show a dialog with all white balance modes available
		View contentView = View.inflate(this, R.layout.menu_list, null);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (contentView != null) {
			builder.setView(contentView);
			builder.setTitle("White Balance");
		}
		final AlertDialog dialog = builder.create();
		ListView menuList = (ListView) contentView.findViewById(R.id.listViewMenu);
		final Camera.Parameters parameters = camera.getParameters();
		final List<String> whiteBalanceList = parameters.getSupportedWhiteBalance();
		menuList.setAdapter(new MenuItemAdapter(this, whiteBalanceList, parameters.getWhiteBalance()));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				parameters.setWhiteBalance(whiteBalanceList.get(position));
				applyCameraParameters(parameters);
			}
		});
		dialog.show();
	} // end showWhiteBalanceMenu

	/**
	 * The back camera shows flash only when both off and torch are supported, matching the flash
	 * button's two-state toggle, and shows scene mode when any modes are listed. The front camera
	 * hides both.
	 */
	private void updateControlVisibility(Camera.Parameters parameters) {
		// update button visibility
		if (cameraId == 0) {// back camera
			List<String> flashModeList = parameters.getSupportedFlashModes();
			if (flashModeList == null
					|| !flashModeList.contains(Camera.Parameters.FLASH_MODE_OFF)
					|| !flashModeList.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				flashButton.setVisibility(View.GONE);
			} else {
				flashButton.setVisibility(View.VISIBLE);
				String flashMode = parameters.getFlashMode();
				if (flashMode != null) {
					if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
					} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
					}
				}
			}
			List<String> sceneModeList = parameters.getSupportedSceneModes();
			if (sceneModeList == null) {
				sceneModeButton.setVisibility(View.GONE);
			} else {
				sceneModeButton.setVisibility(View.VISIBLE);
			}
		} else {// front camera
			flashButton.setVisibility(View.GONE);
			sceneModeButton.setVisibility(View.GONE);
		}
	} // end updateControlVisibility

	/**
	 * The stored string for the open camera is unflattened over its current parameters and
	 * applied. The white balance and color effect buttons are hidden when the camera lists no
	 * values. The silent flag is read here too, and keeps its current value when nothing is
	 * stored.
	 */
	private void loadCameraSettings() {
		Camera.Parameters parameters = camera.getParameters();
		String cameraParams;
		if (cameraId == 0) {
			cameraParams = PrefsHelper.getPreference(this, "BACK_CAMERA_PARAMS");
			if (!StringUtils.isNullOrEmpty(cameraParams)) {
				parameters.unflatten(cameraParams);
				applyCameraParameters(parameters);
			}
		} else {
			cameraParams = PrefsHelper.getPreference(this, "FRONT_CAMERA_PARAMS");
			if (!StringUtils.isNullOrEmpty(cameraParams)) {
				parameters.unflatten(cameraParams);
				applyCameraParameters(parameters);
			}
		}
		if (parameters.getSupportedWhiteBalance() == null) {
			whiteBalanceButton.setVisibility(View.GONE);
		}
		if (parameters.getSupportedColorEffects() == null) {
			colorEffectButton.setVisibility(View.GONE);
		}
		String silent = PrefsHelper.getPreference(this, "SILENT");
		if (!StringUtils.isNullOrEmpty(silent)) {
			silentMode = Boolean.parseBoolean(silent);
		}
		if (silentMode) {
		}
		updateControlVisibility(parameters);
		applyCameraParameters(parameters);
	}

	/**
	 * Starts from the video sizes, or from the preview sizes when the camera reports none, and
	 * keeps only those at least 480 high that are also preview sizes, because the chosen size is
	 * used for the preview as well. Example: 1920x1080 stays only if the preview list has it, and
	 * 640x360 is dropped. The result can be empty.
	 */
	private void loadSupportedVideoSizes() {
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> tempSizes = parameters.getSupportedVideoSizes();
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		if (tempSizes == null) {
			tempSizes = parameters.getSupportedPreviewSizes();
		}
		supportedVideoSizes = new ArrayList<Camera.Size>();
		for (int i = 0; i < tempSizes.size(); i++) {
			Camera.Size size = tempSizes.get(i);
			if (size.height >= 480) {
				boolean valid = false;
				for (int j = 0; j < previewSizes.size(); j++) {
					Camera.Size previewSize = previewSizes.get(j);
					if (previewSize.width == size.width
							&& previewSize.height == size.height) {
						valid = true;
						break;
					}
				}
				if (valid) {
					supportedVideoSizes.add(size);
				}
			}
		}
	}

	/**
	 * Order matters: open the camera, load its sizes, read the stored size, start the preview,
	 * then apply stored settings and the thumbnails. If the open fails, the activity finishes and
	 * the rest is skipped.
	 */
	@Override
	public void onResume() {
		super.onResume();
		cameraId = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(this,
				"CameraID", "0"));
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			// Another app holds the camera. The screen cannot work without it, so it closes,
			// and onPause has no camera settings to save.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			skipSettingsSave = true;
			finish();
			return;
		}
		loadSupportedVideoSizes();
		if (cameraId == 0) {
			videoWidth = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(this, "VIDEO_WIDTH_BACK", "0"));
			videoHeight = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(this, "VIDEO_HEIGHT_BACK", "0"));
		} else {
			videoWidth = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(this, "VIDEO_WIDTH_FRONT", "0"));
			videoHeight = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(this, "VIDEO_HEIGHT_FRONT", "0"));
		}
		applyPreviewSize();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewFrameRate(frameRate);
		camera.setParameters(parameters);
		loadCameraSettings();
		refreshOriginalThumbnail();
		refreshStampedThumbnail();
		// Read from the parameters fetched before loadCameraSettings, and gates pinch zoom in
		// touchListener.
		if (parameters.isZoomSupported()) {
			zoomSupported = true;
		} else {
			zoomSupported = false;
		}
		orientationListener.enable();
		deviceRotationOffset = AppSettings.getRotation();
		setControlsEnabled(true);
		if (adView != null) adView.resume();
		// The processing service is started only when it reports that it is not active.
		if (!TimestampService2.getActive()) {
			startService(new Intent(this, TimestampService2.class));
		}
	}

	/**
	 * A recording is ended first as the shutter ends it, so the take is saved and the shutter
	 * starts a new one on return; when finishing, it is only stopped below, with its blink timer.
	 * Controls are then locked. When finishing, pending handler messages are dropped before
	 * instance is cleared. Unless skipSettingsSave is set, the settings are saved and the camera
	 * is released, so it is free while the activity is not in front.
	 */
	@Override
	public void onPause() {
		if (recording && !isFinishing()) shutterButton.performClick();
		setControlsEnabled(false);
		if (isFinishing()) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (recording && mediaRecorder != null) {
				recordTimer.cancel();
				mediaRecorder.stop();
				mediaRecorder.release();
				recording = false;
			}
			uiHandler.removeCallbacksAndMessages(null);
			instance = null;
			if (adView != null) {
				adView.destroy();
				adView = null;
			}
		}
		if (!skipSettingsSave) {
			// flatten stores every current parameter as one string, which loadCameraSettings
			// restores with unflatten for the same camera.
			String cameraParams = camera.getParameters().flatten();
			if (cameraId == 0) {
				PrefsHelper.setPreference(this, "BACK_CAMERA_PARAMS",
						cameraParams);
				PrefsHelper.setPreference(this, "VIDEO_WIDTH_BACK", ""
						+ videoWidth);
				PrefsHelper.setPreference(this, "VIDEO_HEIGHT_BACK", ""
						+ videoHeight);
			} else {
				PrefsHelper.setPreference(this, "FRONT_CAMERA_PARAMS",
						cameraParams);
				PrefsHelper.setPreference(this, "VIDEO_WIDTH_FRONT", ""
						+ videoWidth);
				PrefsHelper.setPreference(this, "VIDEO_HEIGHT_FRONT", ""
						+ videoHeight);
			}
			PrefsHelper.setPreference(this, "CameraID", "" + cameraId);
			if (previewRunning) {
				// The preview callback is cleared before stopping, so no frame arrives at a camera
				// about to be released.
				camera.setPreviewCallback(null);
				camera.stopPreview();
			}
			camera.release();
			camera = null;
			previewRunning = false;
		}
		orientationListener.disable();
		if (adView != null) adView.pause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * Continue finishes only this activity and leaves TimestampService2 as it is, Exit stops the
	 * service and then finishes, and Cancel just closes the dialog.
	 */
	private void showExitDialog() {
		View contentView = View.inflate(this, R.layout.exit_dialog, null);
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		if (contentView != null) {
			builder.setView(contentView);
		}
		final AlertDialog dialog = builder.create();
		Button continueRunningButton = (Button) contentView.findViewById(R.id.buttonContinueRunning);
		Button exitButton = (Button) contentView.findViewById(R.id.buttonExit);
		Button cancelButton = (Button) contentView.findViewById(R.id.buttonCancel);
		continueRunningButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AndroidRecordActivity.this, TimestampService2.class);
				AndroidRecordActivity.this.stopService(intent);
				dialog.dismiss();
				finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void sendUiMessage(int msgId) {
		Message message = Message.obtain(uiHandler, msgId);
		uiHandler.sendMessage(message);
	}

	/**
	 * Three passes, each keeping the size whose height is closest to the target: the first needs
	 * an aspect ratio within 0.1 of the target and a width at most 1.5 times the target, the
	 * second drops the ratio rule, and the third drops both. Example, target 1920x1080: 1920x1080
	 * wins over 1280x720 with a difference of 0. On a tie the earlier size stays, and null comes
	 * back only for a null or empty list.
	 */
	private Camera.Size chooseOptimalPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		double targetRatio = ((double) width) / height;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		Camera.Size optimalSize = null;
		if (sizes == null) {
			return null;
		}
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratio = ((double) size.width) / size.height;
			double widthRatio = ((double) size.width) / width;
			if (widthRatio > 1.5)
				continue;
			if (Math.abs(ratio - targetRatio) > 0.1)
				continue;
			if (Math.abs(size.height - height) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - height);
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				double widthRatio = ((double) size.width) / width;
				if (widthRatio > 1.5)
					continue;
				if (Math.abs(size.height - height) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - height);
				}
			}

			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes) {
					if (Math.abs(size.height - height) < minDiff) {
						optimalSize = size;
						minDiff = Math.abs(size.height - height);
					}
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Attaches the preview to the surface once a surface exists; a failure is shown as a toast and
	 * the preview stays unbound.
	 */
	private void bindPreviewDisplay(int width, int height) {
		if (camera != null && surfaceHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (Throwable ex) {
				Toast.makeText(AndroidRecordActivity.this, ex.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * With no stored size, the camera's preferred video preview size is used, or the best screen
	 * match from chooseOptimalPreviewSize when that is null. Then the same bar layout as the
	 * resolution menu is applied and the preview is started. Reached from onResume, surfaceChanged
	 * and the camera switch.
	 */
	private void applyPreviewSize() {
		// Preview size
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewFrameRate(frameRate);
			if (videoWidth == 0) {
				Camera.Size videoSize = parameters.getPreferredPreviewSizeForVideo();
				if (videoSize != null) {
					videoWidth = videoSize.width;
					videoHeight = videoSize.height;
					parameters.setPreviewSize(videoSize.width, videoSize.height);
					applyCameraParameters(parameters);
				} else {
					Camera.Size previewSize = chooseOptimalPreviewSize(
							screenWidth, screenHeight, parameters);
					if (previewSize != null) {
						videoWidth = previewSize.width;
						videoHeight = previewSize.height;
						parameters.setPreviewSize(previewSize.width,
								previewSize.height);
						applyCameraParameters(parameters);
					}
				}
			} else {
				parameters.setPreviewSize(videoWidth, videoHeight);
				applyCameraParameters(parameters);
			}

			if ((float) videoWidth / videoHeight < (float) screenWidth
					/ screenHeight) {
				ViewGroup.LayoutParams layoutParams = rightLayout.getLayoutParams();
				layoutParams.width = (int) (screenWidth - (float) videoWidth
						* screenHeight / videoHeight);
				rightLayout.setLayoutParams(layoutParams);
				rightLayout.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				rightLayout.requestLayout();
			} else if ((float) videoWidth / videoHeight > (float) screenWidth
					/ screenHeight) {
				ViewGroup.LayoutParams layoutParams = topLayout.getLayoutParams();
				ViewGroup.LayoutParams layoutParams2 = bottomLayout.getLayoutParams();
				layoutParams2.height = layoutParams.height = (int) ((screenHeight - (float) videoHeight
						* screenWidth / videoWidth) / 2);
				rightLayout.setVisibility(View.GONE);
				topLayout.setLayoutParams(layoutParams);
				topLayout.setVisibility(View.VISIBLE);
				topLayout.requestLayout();
				bottomLayout.setLayoutParams(layoutParams2);
				bottomLayout.setVisibility(View.VISIBLE);
				bottomLayout.requestLayout();
			} else {
				rightLayout.setVisibility(View.GONE);
				topLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
			}
			camera.startPreview();
			previewRunning = true;
		}
	}

	/**
	 * Callback from FileScanner; opens the scanned uri in any app that views video/mp4.
	 */
	@Override
	public void onFileScanned(String path, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/mp4");
		startActivity(intent);
	}

	/**
	 * Pinch zoom changes the zoom by one step per move event in the pinch's direction, whatever
	 * the distance moved, and clamps it to 0..maxZoom. Example: zoom 10 with max 30 and spacing
	 * 200 to 210 gives 11. The previous distance is updated on each move, so every event is
	 * compared with the one before. It returns true, so all touches stop here even when zoom is
	 * unsupported.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (zoomSupported) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					touchMode = TOUCH_SINGLE;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					touchMode = TOUCH_ZOOM;
					float x = event.getX(0) - event.getX(1);
					float y = event.getY(0) - event.getY(1);
					previousPinchDistance = (float) Math.sqrt(x * x + y * y);
					break;
				case MotionEvent.ACTION_UP:
					touchMode = TOUCH_NONE;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = TOUCH_SINGLE;
					previewView.setDrawZoom(false);
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode == TOUCH_ZOOM) {
						float dx = event.getX(0) - event.getX(1);
						float dy = event.getY(0) - event.getY(1);
						currentPinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
						if (previousPinchDistance > 0) {
							zoomScale = currentPinchDistance / previousPinchDistance;
							previousPinchDistance = currentPinchDistance;
						} else {
							zoomScale = 1f;
						}
						int maxZoom;
						Camera.Parameters parameters = camera.getParameters();
						maxZoom = parameters.getMaxZoom();
						previewView.setMaxZoom(maxZoom);
						previewView.setMinZoom(0f);
						int zoom = parameters.getZoom();
						if (zoomScale > 1) {
							zoom += 1;
						} else if (zoomScale < 1) {
							zoom -= 1;
						}
						zoom = Math.min(zoom, maxZoom);
						zoom = Math.max(0, zoom);
						parameters.setZoom(zoom);
						applyCameraParameters(parameters);
						previewView.setZoom(zoom);
						previewView.setDrawZoom(true);
					}
					break;
				}
			}
			return true;
		}
	};

	/**
	 * Only surfaceChanged acts: it binds the camera to the surface and reapplies the preview size,
	 * restarting the preview.
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			bindPreviewDisplay(width, height);
			applyPreviewSize();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * Goes through uiHandler, so the dialog appears after the current event and shows errorMessage
	 * as it is when the message is handled.
	 */
	private void showErrorDialog() {
		Message message = Message.obtain(uiHandler, MSG_SHOW_ERROR);
		uiHandler.sendMessage(message);
	}

	/**
	 * Lists each logged entry as a separator line followed by its uri, label and path; OK deletes
	 * every listed entry by position and hides the warning button. With no entries, only the
	 * heading is shown.
	 */
	public void showErrorLog(View view) {
		if (!controlsLocked) {
			final TimestampDatabase db = new TimestampDatabase(this);
			final ArrayList<FileEntry> filePathList = db.getErrorLogs();
			String errorPaths = "";
			for (int i = 0; i < filePathList.size(); i++) {
				FileEntry file = filePathList.get(i);
				errorPaths += "**********\n";
				errorPaths += file.getUri() + "\n";
				errorPaths += file.getLabel() + "\n";
				errorPaths += file.getPath() + "\n";
			}
			String errorMessage = CoreStrings.getString(R.string.error_occured) + ":\n\n" + errorPaths;
			AlertHelper helper = new AlertHelper(this);
			helper.showAlert(CoreStrings.getString(R.string.error), errorMessage, CoreStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					for (int i = 0; i < filePathList.size(); i++) {
						FileEntry file = filePathList.get(i);
						db.deleteErrorLog(file.getPosition());
					}
					warningButton.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Paths come from the selectedImages extra, or from SelectVideosActivity.selectedVideos when
	 * there are no extras, and are handled last first. Each name's last five underscore parts are
	 * read as height, width, orientation, duration and start, e.g. NAME_1000_5000_90_1280_720.mp4
	 * gives 720, 1280, 90, 5000 and 1000. A name that fails to parse shows an error naming the
	 * path and is skipped; each queued segment sends MSG_PENDING_COUNT.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SELECT_VIDEOS) {
			if (resultCode == RESULT_OK) {
				// add video paths to list to be processed
				ArrayList<String> pathList;
				if (data.getExtras() == null) {
					pathList = SelectVideosActivity.selectedVideos;
				} else {
					pathList = (ArrayList<String>) data.getExtras().get("selectedImages");
				}
				if (pathList != null && pathList.size() > 0) {
					for (int i = pathList.size() - 1; i >= 0; i--) {
						String path = pathList.get(i);
						int extensionIndex = path.indexOf(".mp4");
						String basePath = path.substring(0, extensionIndex);
						String[] strings = basePath.split("_");
						int height = 0, width = 0, orientation = 0;
						long duration = 0, startTime = 0;
						try {
							height = Integer.parseInt(strings[strings.length - 1]);
							width = Integer.parseInt(strings[strings.length - 2]);
							orientation = Integer.parseInt(strings[strings.length - 3]);
							duration = Long.parseLong(strings[strings.length - 4]);
							startTime = Long.parseLong(strings[strings.length - 5]);
						} catch (Exception e) {
							errorMessage = CoreStrings.getString(R.string.file_name_error_with_replacement).replace("xxxxx", path);
							showErrorDialog();
							continue;
						}
						VideoSegment seg = new VideoSegment();
						seg.setLabel(path);
						seg.setDurationMillis(duration);
						seg.setStartMillis(startTime);
						seg.setRotation(orientation);
						seg.setHeight(height);
						TimestampService2.getQueue().add(seg);
						sendUiMessage(MSG_PENDING_COUNT);
					}
				}
			}
		}
	}
}
