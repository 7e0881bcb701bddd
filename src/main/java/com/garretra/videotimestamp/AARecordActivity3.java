/*
 * Records video from the device camera behind a full-screen landscape preview, where a pinch steps
 * the camera zoom and the shutter button toggles recording. Starting a recording sizes a timestamp
 * box from the video height and maps each pixel of that box, in the bottom-left corner, to its
 * luma and chroma byte offsets in a preview frame. It then opens a .data file beside a new .mp4
 * path, prepares an FFmpeg H.264/AAC recorder, and starts a blink timer, the recorder and two
 * worker threads. While recording is set, each preview frame's raw bytes go to the .data file, the
 * audio thread reads the microphone, and the finishing thread waits for the stop before closing
 * the data files. stopRecording clears the run flags, joins both threads, then stops the recorder
 * and shows a thumbnail of the newest video. Camera parameters are saved per camera in preferences
 * on pause and re-applied on resume.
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
import com.garretra.middletier.ui.DialogHelper;
import com.garretra.middletier.ui.FileScanner;
import com.garretra.middletier.ui.ScanCompletedListener;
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
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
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

public class AARecordActivity3 extends Activity implements Camera.PreviewCallback, ScanCompletedListener {
    /**
     * Set in onCreate; the static blinkHandler reaches views only through it, so it acts on
     * whichever instance last ran onCreate.
     */
    static AARecordActivity3 instance;
    /**
     * Gives the 19-character timestamp text that prepareRecorder measures to size the overlay box.
     */
    private static SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    /**
     * Pattern without colons, used for the output file name that buildOutputPath completes with
     * "_AAVTS.mp4".
     */
    private static SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
    /**
     * Message codes for blinkHandler: 100 shows the recording indicator, 101 hides it, 102 shows
     * errorMessage in an alert.
     */
    static int MSG_BLINK_ON = 100;
    static int MSG_BLINK_OFF = 101;
    static int MSG_SHOW_ERROR = 102;
    static int requestCode = 1355;
    /**
     * Checked by the thumbnail and shutter click listeners; setInputEnabled always sets both
     * together.
     */
    private static boolean viewerLocked = false;
    private static boolean shutterLocked = false;
    private static String errorMessage = "";
    private static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();
    /**
     * The replace collapses a doubled slash when the storage path already ends in "/".
     */
    private static final String videosDir = (externalStorageDir + "/AATimestampVideo/Videos").replace("//", "/");
    /**
     * Shared by all instances; styled once in onCreate, and its text size is reset from the video
     * height on each recording.
     */
    private static Paint textPaint = new Paint();
    private static String videoExtension = "mp4";

    private DrawView previewView = null;
    private SurfaceHolder previewHolder = null;
    private Camera camera = null;

    private boolean previewRunning = false;
    private boolean previewSizeSet = false;
    /**
     * Overwritten on every resume from the "CameraID" preference; comparing it with
     * CAMERA_FACING_BACK picks which saved parameter set applies.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

    ImageView recIndicator;
    private Timer blinkTimer;
    private Bitmap overlayBitmap;
    private Bitmap thumbnailBitmap;
    private Canvas overlayCanvas;
    ImageButton thumbnailButton;
    ImageButton shutterButton;
    /**
     * One entry per pixel of the timestamp box, holding byte offsets into a preview frame; both
     * arrays are rebuilt by prepareRecorder for each recording.
     */
    private IntTriple[][] pixelGrid;
    private int[] pixelIndexMap;

    private AudioRecord audioRecord;
    /**
     * Surface size captured once in setupPreview and reused by startPreview to choose the preview
     * size again.
     */
    int previewWidth, previewHeight;
    private String videoPath = null, dataPath = null;
    /**
     * Opened for writing in prepareRecorder and closed by RecordFinishTask once recording stops.
     */
    private RandomAccessFile dataFile = null;

    /**
     * Holds one of the three TOUCH_ values below; TOUCH_ZOOM lasts only while a second pointer is
     * down.
     */
    int touchMode;
    final int TOUCH_IDLE = 0;
    final int TOUCH_DOWN = 1;
    final int TOUCH_ZOOM = 2;
    float startSpan;
    float currentSpan;
    float zoomRatio;

    private AudioRecordTask audioTask;
    private Thread audioThread;
    private RecordFinishTask finishTask;
    private Thread finishThread;

    /**
     * Set when the recorder starts and set again by the finishing thread after its 500 ms delay.
     */
    long startTimeMillis = 0;
    boolean recording = false;
    long lastTimestamp = 0;
    byte[] frameBuffer = null;
    /**
     * Counts frames appended to dataFile; the finishing thread's wait loop runs only while it is
     * above zero.
     */
    int framesWritten = 0;

    private ArrayList<Long> frameTimes = new ArrayList<Long>();
    private int sampleRate = 44100;
    private volatile FFmpegFrameRecorder recorder;

    /**
     * Defaults until startPreview replaces them with the chosen preview size; prepareRecorder
     * builds the recorder and frame layout from them.
     */
    private int videoWidth = 320;
    private int videoHeight = 240;
    private int frameRate = 30;
    private double videoQuality = 25.0;

    /**
     * Written on the main thread by stopRecording and read by the worker loops; volatile so those
     * loops see the change and exit.
     */
    volatile boolean audioRunning = true;
    volatile boolean frameRunning = true;

    private IplImage iplFrame = null;
    private float textScale = 0.05f;

    static Handler blinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages come from the blink timer's background thread via sendMessage and are
            // handled on the handler's looper.
            if (msg.what == MSG_BLINK_ON){
                instance.recIndicator.setVisibility(View.VISIBLE);
            }
            else if (msg.what == MSG_BLINK_OFF){
                instance.recIndicator.setVisibility(View.INVISIBLE);
            }
            else if (msg.what == MSG_SHOW_ERROR){
                AlertHelper alert = new AlertHelper(instance);
                alert.showAlert (null, errorMessage, CoreStrings.getString(android.R.string.ok));
            }
        }

    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
            // match for any pointer.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchMode = TOUCH_DOWN;
                    break;
                case MotionEvent.ACTION_UP:
                    touchMode = TOUCH_IDLE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchMode = TOUCH_ZOOM;
                    float x = event.getX(0) - event.getX(1);
                    float y = event.getY(0) - event.getY(1);
                    // Distance between the first two pointers, the baseline for the next move.
                    startSpan = (float)Math.sqrt(x * x + y * y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchMode == TOUCH_ZOOM) {
                        x = event.getX(0) - event.getX(1);
                        y = event.getY(0) - event.getY(1);
                        currentSpan = (float) Math.sqrt(x * x + y * y);

                        // startSpan is replaced on each move, so the ratio compares with the
                        // previous move, not the gesture start: a span going from 200 to 210 px
                        // gives 1.05 and zooms in one step.
                        if (startSpan > 0) {
                            zoomRatio = currentSpan / startSpan;
                            startSpan = currentSpan;
                        } else zoomRatio = 1;

                        Camera.Parameters params = camera.getParameters();
                        // Without parameters nothing is changed; the break just ends this case.
                        if(params == null) break;
                        if (params.isZoomSupported()) {
                            int maxZoom = params.getMaxZoom();

                            previewView.setMaxZoom(maxZoom);
                            previewView.setMinZoom(1);

                            int currentZoom = params.getZoom();
                            // Each move changes zoom by at most one step whatever the ratio; a
                            // ratio of exactly 1 leaves it unchanged.
                            if (zoomRatio > 1)
                                currentZoom ++ ;
                            else if (zoomRatio < 1)
                                currentZoom --;

                            // Clamped to the range 1 to maxZoom, so a pinch never returns to zoom
                            // 0; at maxZoom 30, a zoom-in from 30 stays 30.
                            currentZoom = Math.min(currentZoom, maxZoom);
                            currentZoom = Math.max(currentZoom, 1);

                            params.setZoom(currentZoom);
                            applyParameters(params);

                            // The zoom is set in the parameters and then also animated to the same
                            // value.
                            camera.startSmoothZoom(currentZoom);
                            previewView.setZoom(currentZoom);
                            previewView.setDrawZoom(true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Lifting the second finger returns to single-touch mode and hides the zoom
                    // overlay.
                    touchMode = TOUCH_DOWN;
                    previewView.setDrawZoom(false);
                    break;
            }
            // Returning true keeps this view receiving the later events of the gesture.
            return true;
        }
    };


    private static void setInputEnabled(boolean enabled){
        viewerLocked = !enabled;
        shutterLocked = !enabled;
    }

    /**
     * Any exception is swallowed, so a rejected parameter set leaves the camera on its previous
     * settings and the caller carries on.
     */
    private void applyParameters(Camera.Parameters params){
        try{
            camera.setParameters(params);
        }
        catch (Exception ex){}
    }

    private void refreshThumbnail(){
        // Takes the newest mp4 in the video folder and stores its path in videoPath, which the
        // thumbnail button later opens.
        File mediaFile = FileUtils.findLatestFile(new File(videosDir), "mp4");
        if (mediaFile != null){
            videoPath = mediaFile.getAbsolutePath();
            makeThumbnail(ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MINI_KIND));

            // makeThumbnail leaves thumbnailBitmap null when no frame could be extracted, and the
            // button is then hidden.
            if (thumbnailBitmap != null){
                thumbnailButton.setVisibility(View.VISIBLE);
                // Clearing the background resource leaves only the rounded bitmap visible.
                thumbnailButton.setBackgroundResource(0);
                thumbnailButton.setImageBitmap(thumbnailBitmap);
            }
            else{
                thumbnailButton.setVisibility(View.INVISIBLE);
            }
        }
        else{
            videoPath = null;
            thumbnailButton.setVisibility(View.INVISIBLE);
        }
    }

    private void checkErrorReport(){
        final File errorFile = ErrorReportHandler.getErrorFile(this);
        // Runs only when an earlier error report file is present.
        if (errorFile.exists()){
            //ask for user's permission
            DialogHelper alert = new DialogHelper(this);
            alert.showDialog(null,
                    CoreStrings.getString(R.string.report_error_to_author),
                    CoreStrings.getString(android.R.string.ok),
                    CoreStrings.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent (Intent.ACTION_SENDTO,
                                    Uri.fromParts("mailto","admin@mail.example", null));

                            PackageInfo pInfo = null;
                            try {
                                pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                            } catch (android.content.pm.PackageManager.NameNotFoundException nfe) {
                                nfe.printStackTrace();
                            }

                            // pInfo is null when the package lookup failed; the subject then
                            // carries only the report title.
                            if (pInfo != null){
                                intent.putExtra(Intent.EXTRA_SUBJECT,  pInfo.packageName + " " +
                                        CoreStrings.getString(R.string.error_report));

                            }
                            else {
                                intent.putExtra ( Intent.EXTRA_SUBJECT,
                                        CoreStrings.getString( R.string.error_report));
                            }

                            StringBuffer buffer = new StringBuffer();
                            try{
                                FileReader reader = new FileReader(errorFile);
                                BufferedReader brReader = new BufferedReader(reader);
                                while(true){
                                    String line = brReader.readLine();
                                    if (line == null) break;
                                    buffer.append(line + "\n");
                                }
                                brReader.close();
                                reader.close();

                                // The file is deleted only after a full read; if reading throws,
                                // it stays for the next launch and the mail body holds whatever
                                // lines were read.
                                errorFile.delete();
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }

                            intent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
                            startActivity(Intent.createChooser(intent, CoreStrings.getString(R.string.error_report)));
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining also deletes the report, so it is not offered again.
                            errorFile.delete();
                        }
                    }
            );
        }
    }

    private String buildOutputPath(String timestamp){
        // Joins the folder, the formatted time and the fixed suffix, giving e.g. videosDir + "/" +
        // name + "_AAVTS.mp4".
        return videosDir + "/" + timestamp + "_AAVTS" + ".mp4";
    }


    private void prepareRecorder() throws FrameRecorder.Exception {
        // The timestamp is measured with its digits masked, so the box size does not depend on
        // which digits the current time shows.
        String timestamp = exifDateFormat.format(new Date());
        timestamp = FormatUtils.maskDigits(timestamp);

        // Text height is 5% of the video height: a 240-pixel-high video gives 12-pixel text.
        textPaint.setTextSize(videoHeight * textScale);
        TextImage textImage = BitmapUtils.measureTextWidthAndAscent(timestamp, textPaint);
        // Ten pixels are added to the measured width and height to make the box.
        int pixelsWide = textImage.getWidth() + 10;
        int pixelsHigh = textImage.getHeight() + 10;

        int lumaIndex = 0;
        // Chroma offsets start after the full luma plane, e.g. 320 × 240 = 76800.
        int chromaIndex = videoHeight * videoWidth;

        // The previous recording's overlay bitmap is recycled before a new one replaces it.
        if (overlayBitmap != null) overlayBitmap.recycle();

        overlayBitmap = Bitmap.createBitmap(pixelsWide, pixelsHigh, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);

        pixelGrid = new IntTriple[pixelsHigh][pixelsWide];
        pixelIndexMap = new int[pixelsWide * pixelsHigh];
        int pixelCounter = 0;
        // Walks every pixel of the frame in row order, so both offsets also advance past pixels
        // outside the box and stay aligned with the frame layout.
        for(int j=0; j < videoHeight; j++){
            for(int i=0; i < videoWidth; i++){
                // The box is the bottom-left corner, the last pixelsHigh rows and first pixelsWide
                // columns; with a height of 240 and a 30-pixel box, rows 210 to 239 map to grid
                // rows 0 to 29.
                if (j >= videoHeight - pixelsHigh && i < pixelsWide){
                    IntTriple indices = new IntTriple();
                    indices.firstValue = lumaIndex++;
                    // Only pixels on even rows with an even counter get a chroma pair, one pair
                    // per 2×2 block; with an even width each even row advances chroma by the
                    // width, so 120 rows × 320 give 38400 bytes, half the luma plane, and all
                    // other pixels get -1.
                    if (j % 2 == 0 && pixelCounter % 2 == 0){
                        // The first byte of each pair goes to thirdValue and the second to
                        // secondValue.
                        indices.thirdValue = chromaIndex++;
                        indices.secondValue = chromaIndex++;

                    }
                    else{
                        indices.secondValue = -1;
                        indices.thirdValue = -1;
                    }

                    pixelGrid[j-videoHeight + pixelsHigh][i] = indices;
                }
                else{
                    lumaIndex++;
                    if (j % 2 == 0 && pixelCounter % 2 == 0){
                        chromaIndex ++ ;
                        chromaIndex ++ ;
                    }
                }
                pixelCounter++;

            }
        }

        // Created only once and reused by later recordings in this instance.
        if (iplFrame == null){
            iplFrame = IplImage.create(this.videoWidth, this.videoHeight, opencv_core.IPL_DEPTH_8U, 2);
        }

        videoPath = buildOutputPath(fileNameDateFormat.format(new Date()));
        // The raw frame file sits beside the video, with the same name and a .data extension.
        dataPath = videoPath.replace(".mp4", ".data");
        try {
            dataFile = new RandomAccessFile(dataPath , "rw");
        } catch (FileNotFoundException e) {
            // Without the data file no frame can be kept, so the recording does not start.
            throw new FrameRecorder.Exception(e.getMessage(), e);
        }

        // The final argument is the audio channel count, mono like the AudioRecord capture.
        recorder = new FFmpegFrameRecorder(videoPath, this.videoWidth, this.videoHeight, 1);
        recorder.setFormat("mp4");
        recorder.setSampleRate(sampleRate);
        recorder.setFrameRate(this.frameRate);

        recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        // The fastest H.264 preset keeps encoding cost per frame low.
        recorder.setVideoOption("preset", "ultrafast");
        recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        recorder.setVideoQuality(videoQuality);

        Log.i("Video timestamp", "recorder initialize success");

        // Both threads are only built here; startRecording starts them once the recorder is
        // running.
        audioTask = new AudioRecordTask();
        audioThread = new Thread(audioTask);
        audioRunning = true;

        finishTask = new RecordFinishTask();
        finishThread = new Thread(finishTask);
        frameRunning = true;

        // Per-recording counters are reset so nothing carries over from the previous session.
        startTimeMillis = 0;
        lastTimestamp = 0;
        frameBuffer = null;
        framesWritten = 0;
        frameTimes.clear();
    }

    public void startRecording(){
        try {
            prepareRecorder();

            // The first tick (0) sends OFF, so the indicator is hidden at 0 ms, shown at 700 ms,
            // hidden at 1400 ms, and so on.
            TimerTask blinkTask = new TimerTask() {
                int tick = 0;
                @Override
                public void run() {
                    if (tick % 2 == 0){
                        Message msg = Message.obtain(blinkHandler, MSG_BLINK_OFF);
                        blinkHandler.sendMessage(msg);
                    }
                    else{
                        Message msg = Message.obtain(blinkHandler, MSG_BLINK_ON);
                        blinkHandler.sendMessage(msg);
                    }
                    tick++;
                }
            };

            blinkTimer = new Timer();
            blinkTimer.schedule(blinkTask, 0, 700);
            // If start throws, the timer is already running and the catch below cancels it.
            recorder.start();
            startTimeMillis = System.currentTimeMillis();
            recording = true;

            // Started after recording is set, which is when onPreviewFrame begins appending
            // frames.
            audioThread.start();
            finishThread.start();
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
            // The timer is not yet made when prepareRecorder throws.
            if (blinkTimer != null) blinkTimer.cancel();
            // Re-enables the thumbnail button that the shutter listener disabled before starting.
            thumbnailButton.setEnabled(true);
        }
    }


    public void stopRecording(){
        // Expects a recording begun by startRecording; the shutter listener, onPause and
        // onBackPressed call it only while recording is true.
        blinkTimer.cancel();
        audioRunning = false;
        frameRunning = false;

        try {
            // Both workers must finish, and the data files must be closed, before the recorder is
            // stopped below.
            audioThread.join();

            finishThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        audioTask = null;
        audioThread = null;

        // The recording check skips stopping the recorder a second time.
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
        recIndicator.setVisibility(View.INVISIBLE);
        // Shows the newest mp4 in the folder, normally the one just written.
        refreshThumbnail();
        thumbnailButton.setEnabled(true);

    }


    class AudioRecordTask implements Runnable{
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // getMinBufferSize returns bytes; the same number is used below as a count of shorts,
            // so the array holds twice the minimum in bytes.
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // Mono 16-bit PCM from the camcorder source at sampleRate (44100 Hz).
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

            short[] audioData = new short[bufferSize];
            audioRecord.startRecording();
            while (audioRunning) {
                // samples are drained but not encoded
                int audioLen = audioRecord.read(audioData, 0, audioData.length);
                if (audioLen > 0) {
                }
            }
            // The recorder is stopped and released on this worker thread after the loop ends.
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    class RecordFinishTask implements Runnable{
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // Waits 500 ms before restarting the clock; an interrupt only cuts the wait short.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            startTimeMillis = System.currentTimeMillis();

            RandomAccessFile dataReadFile = null;
            try {
                // A second, read-only handle on the same raw frame file.
                dataReadFile = new RandomAccessFile(dataPath , "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // wait while frames are being written
            while (frameRunning && 0 < framesWritten){
            }

            // Reached once stopRecording clears frameRunning, or right away if no frame had been
            // written by then.
            try {
                dataReadFile.close();
                dataFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.e("Video timestamp", "record frame done");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_timestampvideo);

        // Locked to landscape, and the screen is kept on until a finishing pause clears the flag.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance = this;
        previewView=(DrawView)findViewById(R.id.preview);
        previewHolder=previewView.getHolder();
        // Camera preview setup is driven from surfaceCallback, not from here.
        previewHolder.addCallback(surfaceCallback);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); //Deprecated

        shutterButton = (ImageButton)findViewById(R.id.imageButtonShutter);
        recIndicator = (ImageView)findViewById(R.id.imageViewRecIndicator);
        thumbnailButton = (ImageButton)findViewById(R.id.imageButtonThumbnail);

        thumbnailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // videoPath is the newest video or the last recording; this activity is passed as
                // the scan listener, so onFileScanned opens the result.
                if (!viewerLocked){
                    if (videoPath != null){
                        new FileScanner(AARecordActivity3.this, new File(videoPath), AARecordActivity3.this);

                    }
                }

            }
        });

        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!shutterLocked){
                    // Toggles recording; the thumbnail button stays disabled while a recording
                    // runs.
                    if (!recording){
                        thumbnailButton.setEnabled(false);
                        startRecording();
                    }
                    else stopRecording();
                }
            }
        });

        previewView.setOnTouchListener(touchListener);

        checkErrorReport();
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setDither(true);
        textPaint.setAntiAlias(true);

        // The folder is created at launch so findLatestFile and the recorder output have a place
        // to work.
        File dir = new File(videosDir);
        if (!dir.exists()){
            dir.mkdirs();
        }
    }

    private void makeThumbnail(Bitmap bitmap){
        if (bitmap == null){
            thumbnailBitmap = null;
            return;
        }

        // 100 px is kept for densities not listed below, such as XXHIGH.
        int amount = 100;
        switch(this.getResources().getDisplayMetrics().densityDpi){
            case DisplayMetrics.DENSITY_MEDIUM:
                amount = 36;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                amount = 54;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                amount = 76;
                break;
            case DisplayMetrics.DENSITY_LOW:
                amount = 20;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                amount = 124;
                break;
        }

        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, amount, amount);
        // Only the extracted thumbnail is kept; the full-size frame is recycled.
        bitmap.recycle();
        // For example, 54 × 0.41421 / 2 = 11.18, which becomes an 11-pixel corner radius.
        float cornerRadius = (float)(amount * 0.41421 / 2);
        thumbnailBitmap = BitmapUtils.roundBitmapWithBorder(thumbnail, amount, (int)cornerRadius, 10, 10, 1);
    }

    private void restoreCameraParams(){
        Camera.Parameters params = camera.getParameters();
        // The saved set is chosen by camera facing; a missing or empty preference leaves the
        // current parameters.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
            String flatParams = PrefsHelper.getPreference(this, "BACK_CAMERA_PARAMS");
            if (!StringUtils.isNullOrEmpty(flatParams)) {
                params.unflatten(flatParams);
                applyParameters(params);
            }
        }
        else{
            String flatParams = PrefsHelper.getPreference(this, "FRONT_CAMERA_PARAMS");
            if (!StringUtils.isNullOrEmpty(flatParams)) {
                params.unflatten(flatParams);
                applyParameters(params);
            }
        }

        // Applied once more whether or not a saved set was restored.
        applyParameters(params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the stored camera id, "0" when none was saved.
        cameraId = Integer.parseInt(PrefsHelper.getPreferenceWithDefault(this, "CameraID", "0"));

        camera = Camera.open(cameraId);
        // Does nothing on the first resume because previewSizeSet stays false until
        // surfaceChanged; on later resumes it restarts the preview here.
        startPreview();
        Camera.Parameters params = camera.getParameters();
        params.setPreviewFrameRate(this.frameRate);
        camera.setParameters(params);


        // Registers this activity so every preview frame reaches onPreviewFrame.
        camera.setPreviewCallback(this);
        restoreCameraParams();
        refreshThumbnail();
        setInputEnabled(true);
    }

    @Override
    public void onPause() {
        // A recording is ended and its file finalized before the camera goes.
        if (recording) stopRecording();
        // When finishing, saved settings are cleared so the next launch starts from defaults;
        // otherwise the current parameters are flattened and stored under this camera's facing.
        if(isFinishing()) {
            PrefsHelper.setPreference(this, "FRONT_CAMERA_PARAMS", "");
            PrefsHelper.setPreference(this, "BACK_CAMERA_PARAMS", "");
            PrefsHelper.setPreference(this, "CameraID", "0");
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            String flatParams = camera.getParameters().flatten();
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                PrefsHelper.setPreference(this, "BACK_CAMERA_PARAMS", flatParams);

            } else {
                PrefsHelper.setPreference(this, "FRONT_CAMERA_PARAMS", flatParams);
            }
            PrefsHelper.setPreference(this, "CameraID", "" + cameraId);
        }
        if (previewRunning) {
            // The callback is removed before stopping, so no frame arrives after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
        camera.release();
        camera=null;
        previewRunning=false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (recording)
        {
            stopRecording();
        }
        super.onBackPressed();
    }

    /**
     * Three passes, each keeping the size whose height is closest to frameHeight: first, sizes
     * within 1.5 times the target width and 0.1 of its aspect ratio; then width alone; then any
     * size. For a 1280×720 target, 1280×720 wins the first pass, 640×480 fails the aspect test,
     * and 1920×1080 passes at exactly 1.5.
     */
    private Camera.Size findPreviewSize(int frameWidth, int frameHeight, Camera.Parameters params) {
        final double ASP_TOLERANCE = 0.1;
        double targetRatio = (double) frameWidth / frameHeight;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (((double)size.width / frameWidth) > 1.5 || Math.abs(ratio - targetRatio) > ASP_TOLERANCE)
                continue;
            if (Math.abs(size.height - frameHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - frameHeight);
            }
        }

        // Second pass: the aspect ratio is no longer checked.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (((double)size.width / frameWidth) > 1.5) continue;
                if (Math.abs(size.height - frameHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - frameHeight);
                }
            }
        }

        // Last pass: any size qualifies, so null is returned only when the list is empty.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - frameHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - frameHeight);
                }
            }
        }

        return optimalSize;
    }

    SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // no-op -- wait until surfaceChanged()
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder,
                                   int format,
                                   int width,
                                   int height)
        {
            // Each surface change re-attaches the display and restarts the preview.
            setupPreview(width, height);
            startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {}
    };

    private void setupPreview(int width, int height) {
        // Still the holder has a surface
        if (camera != null && previewHolder.getSurface() != null) {
            try {
                camera.setPreviewDisplay(previewHolder);
            } catch (Throwable t) {
                // Failure is only shown as a toast; size selection still continues.
                Toast.makeText(AARecordActivity3.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }

            // The size is chosen only once per instance; later surface changes keep the first
            // dimensions.
            if (!previewSizeSet) {
                previewWidth = width; previewHeight = height;

                Camera.Parameters parameters = camera.getParameters();

                Camera.Size optimalSize = findPreviewSize(width, height, parameters);
                if (optimalSize != null) {
                    parameters.setPreviewSize(optimalSize.width, optimalSize.height);

                    applyParameters(parameters);
                    previewSizeSet = true;
                }
            }
        }
    }

    private void startPreview() {
        if (previewSizeSet && camera != null) {
            Camera.Parameters parameters = camera.getParameters();

            Camera.Size optimalSize = findPreviewSize(previewWidth, previewHeight, parameters);
            if (optimalSize != null) {
                parameters.setPreviewSize(optimalSize.width, optimalSize.height);
                // The video dimensions follow the chosen preview size, so recorded frames match
                // what the recorder and overlay map expect.
                videoWidth = optimalSize.width;
                videoHeight = optimalSize.height;

                applyParameters(parameters);
            }

            camera.startPreview();

            previewRunning = true;
        }
    }


    @Override
    public void onFileScanned(String path, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
    }

    private void writeFrame(byte[] data){
        // Allocated once per recording, because prepareRecorder sets it back to null.
        if (frameBuffer == null) {
            frameBuffer = new byte[data.length];

        }
        try {
            // Frames are appended back to back in arrival order; a failed write is logged and not
            // counted.
            dataFile.write(data);
            framesWritten++;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames arriving while not recording are ignored.
        if (recording){
            writeFrame(data);
        }
    }
}
