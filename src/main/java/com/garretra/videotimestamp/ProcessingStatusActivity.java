/*
 * Shows the progress of the background timestamp service while this screen is open. A Timer
 * started in onCreate posts a message every 2000 ms to a static Handler. The handler reads the
 * service's static getters and writes them into the views of whichever instance activeInstance
 * points to. The video name and thumbnail are refreshed only when the service's file path changes,
 * and the error button is rechecked every fifth tick. The buttons let the user leave the service
 * running, stop it after a confirmation, or open the error log.
 */
package com.garretra.videotimestamp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.ui.DialogHelper;
import com.garretra.middletier.ui.DoNotShowAgainDialog;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.logging.TimestampDatabase;

import java.util.Timer;
import java.util.TimerTask;

public class ProcessingStatusActivity extends AppCompatActivity {
    private TextView progressText;
    private TextView pendingFilesText;
    private TextView fileNameText;
    private ProgressBar progressBar;
    private ProgressBar postProcessingBar;
    private ImageButton errorButton;
    private ImageView thumbView;

    private Timer progressTimer;

    /**
     * The static handler reaches the views only through this; it is cleared in onPause when
     * finishing and in onDestroy, and later ticks then do nothing.
     */
    private static ProcessingStatusActivity activeInstance;
    /**
     * Message code the timer posts; handleMessage ignores messages with any other code.
     */
    private static int updateMessageWhat = 1001;
    /**
     * Path whose name and thumbnail are shown; onCreate resets it to empty so a new screen loads
     * them on its first tick even when the service is still on the same file.
     */
    private static String currentVideoPath = "";

    /**
     * Set around the view writes of a tick; a finishing onPause waits a fixed 2000 ms once when it
     * finds it set.
     */
    private static boolean isUpdating = false;
    /**
     * Minimum thumbnail edge in pixels; onCreate replaces the 96 with 48 dp converted by
     * BitmapUtils.dpToPx.
     */
    private static int thumbSize = 96;

    /**
     * Opens the database on each call; the error button is visible only while it holds error
     * log entries.
     */
    private static void updateErrorButtonVisibility() {
        TimestampDatabase tsDb = new TimestampDatabase(activeInstance);
        if (tsDb.hasErrorLogs()) {
            activeInstance.errorButton.setVisibility(View.VISIBLE);
        } else {
            activeInstance.errorButton.setVisibility(View.INVISIBLE);
        }
    }

    private static Handler updateHandler = new Handler() {

        // Lives as long as the static handler, so it keeps counting across screens instead of
        // restarting at zero for each new one.
        long tickCount = 0;

        @Override
        public void handleMessage(Message msg) {

            if(msg.what == updateMessageWhat) {
                try {
                    // Ticks that arrive after activeInstance was cleared skip all view work.
                    if(activeInstance != null) {
                        isUpdating = true;
                        // The service's progress is scaled as a fraction, e.g. 0.437 becomes 43.7
                        // and rounds to 44.
                        int progress = Math.round(TimestampService.getProgress()*100);
                        // While the service saves to external storage, the second bar replaces the
                        // percentage bar and the text shows only the finalizing message.
                        if(TimestampService.isSavingToExternal()) {
                            activeInstance.progressBar.setVisibility(View.INVISIBLE);
                            activeInstance.postProcessingBar.setVisibility(View.VISIBLE);
                            activeInstance.progressText.setText(CoreStrings.getString(R.string.finalizing));
                        }else{
                            activeInstance.postProcessingBar.setVisibility(View.GONE);
                            activeInstance.progressBar.setVisibility(View.VISIBLE);
                            activeInstance.progressText.setText(CoreStrings.getString(R.string.current_video) + ": " + progress + "%" + "\n" +
                                    CoreStrings.getString(R.string.frames_processed)+": "+TimestampService.getPosition());
                            activeInstance.progressBar.setProgress(progress);
                        }
                        // A null pending list is shown as zero pending videos.
                        if( TimestampService.getPendingJobs() != null) {
                            activeInstance.pendingFilesText.setText(CoreStrings.getString(R.string.pending_videos) + ": " + TimestampService.getPendingJobs().size());
                        }else{
                            activeInstance.pendingFilesText.setText(CoreStrings.getString(R.string.pending_videos) + ": 0");
                        }
                        // Only a change of path triggers the thumbnail decode; a null path leaves
                        // the last name and image in place.
                        if(TimestampService.getCurrentFilePath() != null && !currentVideoPath.equals(TimestampService.getCurrentFilePath())) {
                            currentVideoPath = TimestampService.getCurrentFilePath();
                            activeInstance.fileNameText.setText(currentVideoPath);
                            Bitmap thumbBitmap = ThumbnailUtils.createVideoThumbnail(currentVideoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
                            // When no frame can be decoded the previous image stays.
                            if(thumbBitmap != null) {
                                // Only thumbnails narrower than thumbSize are enlarged, to a
                                // square thumbSize by thumbSize without filtering; wider ones are
                                // shown as returned.
                                if (thumbBitmap.getWidth() < thumbSize) {
                                    thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, thumbSize, thumbSize, false);
                                }
                                activeInstance.thumbView.setImageBitmap(thumbBitmap);
                            }
                        }
                        tickCount++;
                        // At 2000 ms per tick this rechecks the database about every 10 s; on a
                        // fresh count the first check is the fifth tick, about 8 s after the
                        // first.
                        if(tickCount%5 == 0) updateErrorButtonVisibility();
                        isUpdating = false;
                    }
                } catch(NullPointerException e) {
                    // The exception is swallowed only when the screen was cleared during the tick;
                    // otherwise it propagates.
                    if(activeInstance != null) throw e;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing_status);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();
        // Published for the static handler; the views it reads are looked up below.
        activeInstance = this;
        currentVideoPath = "";

        progressText = (TextView) findViewById(R.id.textViewProgress);
        pendingFilesText = (TextView) findViewById(R.id.textViewPendingFiles);
        fileNameText = (TextView) findViewById(R.id.textViewFile);
        errorButton = (ImageButton) findViewById(R.id.imageButtonError);
        thumbView = (ImageView) findViewById(R.id.imageViewThumb);
        // Hidden until the periodic error-log check finds entries.
        errorButton.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progressBarProcessing);
        postProcessingBar = (ProgressBar) findViewById(R.id.progressBarPostProcessing);
        // GONE rather than INVISIBLE so it takes no space until the service starts finalizing.
        postProcessingBar.setVisibility(View.GONE);

        // Matches the 0 to 100 percentages computed in the handler.
        progressBar.setMax(100);
        TimerTask progressTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it only posts a message and
                // leaves the view updates to the handler.
                Message msg = Message.obtain(updateHandler, updateMessageWhat);
                updateHandler.sendMessage(msg);
            }
        };

        progressTimer = new Timer();
        // No initial delay, then a tick every 2000 ms until onPause or onDestroy cancels the
        // timer.
        progressTimer.schedule(progressTask, 0, 2000);

        thumbSize = (int) BitmapUtils.dpToPx(48.0f, this);

    }

    @Override
    public void onPause() {
        // Only a finishing screen is torn down here; a pause that keeps the screen alive keeps the
        // timer running.
        if(this.isFinishing()) {
            progressTimer.cancel();
            // Drops ticks already queued so none of them runs after this point.
            updateHandler.removeCallbacksAndMessages(null);
            if (isUpdating) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            activeInstance = null;

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * A screen destroyed without finishing (a rotation, or reclaimed by the system) also stops its
     * timer, and no longer keeps its views reachable from the static handler.
     */
    @Override
    public void onDestroy() {
        progressTimer.cancel();
        if (activeInstance == this)
            activeInstance = null;
        super.onDestroy();
    }

    public void runInBackground(View view) {

        // The key names the stored do-not-show-again choice; the dialog's button only finishes the
        // screen, and nothing here stops the service.
        final DoNotShowAgainDialog dialog = new DoNotShowAgainDialog("VIDEO_TIMESTAMP_RUN_IN_BACKGROUND_MSG", this, false, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        // Once the user has opted out, the screen finishes without asking.
        if(dialog.shouldShow()) {
            dialog.setMessage(CoreStrings.getString(R.string.run_in_background_msg));
            dialog.show(true);
        }else{
            finish();
        }
    }

    public void stopProcessing(View view) {

        DialogHelper dialogHelper = new DialogHelper(this);
        // The listener stops TimestampService, shows a short toast and then finishes the screen.
        dialogHelper.showConfirmDialog(null, CoreStrings.getString(R.string.stop_processing_question), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                Intent serviceIntent = new Intent(ProcessingStatusActivity.this,
                        TimestampService.class);
                stopService(serviceIntent);
                Toast.makeText(ProcessingStatusActivity.this, CoreStrings.getString(R.string.processing_stopped),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    public void showErrorActivity(View view) {
        Intent errorIntent = new Intent(this, ErrorLogActivity.class);
        startActivity(errorIntent);
    }

    @Override
    public void finish() {
        super.finish();
    }
}
