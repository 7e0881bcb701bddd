/*
 * Robolectric tests that drive the stamping of videos already on the device through the real
 * screens: home, an optional limitations screen, the albums grid, the video picker, the processing
 * status and the error log. Real mp4 files are written with JavaCV into a temporary folder, listed
 * by DeviceVideos as the media provider, and given a duration through
 * ShadowMediaMetadataRetriever. openAlbums builds TimestampService from the intent the albums
 * screen starts, and tests then poll the service with waitFor. Finished files are read back with
 * FFmpegFrameGrabber and compared pixel by pixel. The service controller and the static
 * AppConfig.audioLocked are reset after every test.
 */
package com.garretra.videotimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.GridView;
import android.widget.ListView;

import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;
import com.garretra.videotimestamp.ui.TimePicker;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class StampExistingVideosTest {
    /**
     * Frame size of every written video; changed() compares quarters of W/2 x H/2, that is 160 x
     * 120 pixels.
     */
    private static final int W = 320, H = 240;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set only by openAlbums, so it stays null in tests that never reach the albums screen.
     */
    private ServiceController<TimestampService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        // Static flag that the trial test sets to true; left set, it would change the later tests.
        AppConfig.audioLocked = false;
    }

    /** The host's MediaStore video table: the videos of one folder. */
    public static class DeviceVideos extends HostMediaStore {
        /**
         * Static because Robolectric creates the provider itself; registerVideos fills it before
         * building.
         */
        static String[] paths = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every row has the same bucket "7" named "Camera", so the albums grid shows exactly
            // one album, which chooseAllVideos asserts.
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "bucket_id", "bucket_display_name", "_data"});
            // Only URIs whose path contains "video/media" get rows, with ids counted from 1; any
            // other query gets the same columns and no rows.
            for (int i = 0; uri.getPath().contains("video/media") && i < paths.length; i++) {
                rows.addRow(new Object[]{i + 1L, "7", "Camera", paths[i]});
            }
            return rows;
        }
    }

    /** Ten grey frames, as a camera app would have left them on the device. */
    static File makeVideo(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // Grey level 0x80, no rotation and no creation time.
        writeVideo(file.getPath(), 0x80, 0, null);
        return file;
    }

    /**
     * Ten W x H frames of one grey level with a dark 80x80 square in the lower right corner, and
     * sound, as a phone leaves them: turned by rotation
     * (clockwise, as the device reports it) and dated with creationTime when it is given.
     */
    static void writeVideo(String path, int grey, int rotation, String creationTime) throws Exception {
        // The last argument is the number of audio channels, which is why the phone test expects
        // one channel in the output.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(path, W, H, 1);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setVideoOption("preset", "ultrafast");
        recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
        recorder.setFrameRate(10);
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        recorder.setSampleRate(44100);
        // The sign is flipped because the parameter is clockwise as the device reports it; tests
        // only compare the rotation read back from input and output.
        recorder.setDisplayRotation(-rotation);
        if (creationTime != null) {
            recorder.setMetadata("creation_time", creationTime);
        }
        recorder.start();
        // Three packed bytes per pixel, filled below byte by byte.
        Frame frame = new Frame(W, H, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        for (int i = 0; pixels.hasRemaining(); i++) {
            // The buffer is walked as rows of W*3 bytes: i/3 is the pixel, %W its column, /W its
            // row, so columns 240..319 of rows 160..239 get 0x20 in all three bytes; pixel (300,
            // 200) is pixel 64300, bytes 192900..192902.
            pixels.put((byte) (i / 3 % W >= W - 80 && i / 3 / W >= H - 80 ? 0x20 : grey));
        }
        for (int i = 0; i < 10; i++) {
            recorder.record(frame);
            // 4410 silent mono samples at 44100 Hz last 0.1 s, one frame's time at 10 fps, so ten
            // frames give the one second that registerVideos reports as duration.
            recorder.recordSamples(44100, 1, java.nio.ShortBuffer.allocate(4410));
        }
        recorder.stop();
        recorder.release();
    }

    /**
     * Called with no paths, it installs an empty video table.
     */
    static void registerVideos(String... paths) {
        DeviceVideos.paths = paths;
        // Registers the provider under the authority "media" so the app's MediaStore queries reach
        // DeviceVideos.
        Robolectric.buildContentProvider(DeviceVideos.class).create("media");
        for (String path : paths) {
            // Every listed video gets a duration of 1000 ms; a path without one is treated as an
            // error, as the last test shows.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        }
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // At most 600 rounds of 50 ms, about 30 s, each running pending and delayed UI tasks so
        // posted callbacks can complete.
        for (int i = 0; i < 600 && !done.call(); i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(50);
        }
        // Fails the test if the condition never became true within the rounds.
        assertTrue(done.call());
    }

    /** Opens the albums screen from home and starts the service it asks for. */
    AlbumsActivity openAlbums() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.buttonStampVideos).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The limitations screen comes first only in some states; ticking "don't show again" and
        // OK leads on to the albums screen.
        if (next.getComponent().getClassName().equals(KnownLimitationsActivity.class.getName())) {
            KnownLimitationsActivity limits = Robolectric.buildActivity(KnownLimitationsActivity.class, next).setup().get();
            ((CheckBox) limits.findViewById(R.id.checkBoxDontShowAgain)).setChecked(true);
            limits.findViewById(R.id.buttonOK).performClick();
            next = shadowOf(limits).getNextStartedActivity();
        }
        assertEquals(AlbumsActivity.class.getName(), next.getComponent().getClassName());
        AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, next).setup().get();
        // Only created, and kept in the field so stopService can destroy it.
        service = Robolectric.buildService(TimestampService.class, shadowOf(albums).getNextStartedService()).create();
        return albums;
    }

    /** Picks the album, selects all its videos and hands the result back to the albums screen. */
    Intent chooseAllVideos(AlbumsActivity albums) throws Exception {
        final GridView grid = (GridView) albums.findViewById(R.id.gridViewAlbums);
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker request, posted by the dialog, be started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(albums).getNextStartedActivityForResult().intent;

        SelectVideosActivity2 select = openPicker(request);
        select.findViewById(R.id.checkBoxSelectAll).performClick();
        select.findViewById(R.id.selectBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Feeds the picker's result back to the albums screen, which then starts the status screen
        // returned to the caller.
        shadowOf(albums).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        Intent status = shadowOf(albums).getNextStartedActivity();
        assertEquals(ProcessingStatusActivity.class.getName(), status.getComponent().getClassName());
        return status;
    }

    private static SelectVideosActivity2 openPicker(Intent request) throws Exception {
        final SelectVideosActivity2 select = Robolectric.buildActivity(SelectVideosActivity2.class, request).setup().get();
        // The list has no adapter until the picker has loaded its videos, so later row lookups
        // wait for it.
        waitFor(() -> ((ListView) select.findViewById(R.id.listViewVideos)).getAdapter() != null);
        return select;
    }

    /**
     * Builds the same picker request the albums screen sends; trialVideoLeft is the number of
     * videos the trial may still stamp.
     */
    private static Intent pickerFor(File dir, int trialVideoLeft) {
        return new Intent(RuntimeEnvironment.getApplication(), SelectVideosActivity2.class)
                .putExtra("directory", dir.getPath()).putExtra("copyDirectory", AppSettings.getDirectory())
                .putExtra("showAllPhotos", false).putExtra("trialVideoLeft", trialVideoLeft);
    }

    /** The first row of a list, laid out; its views' ids are replaced by the row position. */
    private static ViewGroup firstRow(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listViewVideos);
        // A ListView creates its row views only when laid out; measure(0, 0) asks for unspecified
        // size, then layout gives it 480 x 800.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return (ViewGroup) list.getChildAt(0);
    }

    private static File fakeVideo(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // Text bytes that no decoder can read, yet with a registered duration, so the picker lists
        // it like a video.
        java.nio.file.Files.write(file.toPath(), "not a video".getBytes());
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        return file;
    }

    static Frame firstImage(FFmpegFrameGrabber grabber) throws Exception {
        grabber.start();
        // The grabber stays started; callers stop it.
        return grabber.grabImage();
    }

    /** Pixels of the quarter at (x0, y0) whose blue differs by more than 60 between two frames. */
    static int changed(Frame a, Frame b, int x0, int y0) {
        // Only byte 0 of each pixel is read, blue in the packed three-byte order; each frame's own
        // stride finds the row.
        ByteBuffer pa = (ByteBuffer) a.image[0], pb = (ByteBuffer) b.image[0];
        int count = 0;
        for (int y = y0; y < y0 + H / 2; y++) {
            for (int x = x0; x < x0 + W / 2; x++) {
                // For the lower-left quarter (0, H/2), x runs 0..159 and y 120..239, so the count
                // is at most 19200.
                int ia = y * a.imageStride + x * 3, ib = y * b.imageStride + x * 3;
                count += Math.abs((pa.get(ia) & 0xff) - (pb.get(ib) & 0xff)) > 60 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aVideoOnTheDeviceComesOutStampedInTheLowerLeftCorner() throws Exception {
        File video = makeVideo(temp.newFolder("Camera"), "clip.mp4");
        registerVideos(video.getPath());
        AlbumsActivity albums = openAlbums();
        chooseAllVideos(albums);

        // Output goes to the settings directory, named after the source with "_AAVTS" before the
        // extension.
        final File stamped = new File(AppSettings.getDirectory(), "clip_AAVTS.mp4");
        waitFor(() -> TimestampService.getProgress() == 1 && stamped.exists());
        FFmpegFrameGrabber in = new FFmpegFrameGrabber(video), out = new FFmpegFrameGrabber(stamped);
        Frame original = firstImage(in), result = firstImage(out);
        assertEquals(W, out.getImageWidth());
        // The stamp must change more than 50 pixels in the lower-left quarter while the
        // upper-right quarter stays exactly the same.
        assertTrue(changed(original, result, 0, H / 2) > 50);
        assertEquals(0, changed(original, result, W / 2, 0));
        in.stop();
        out.stop();
    }

    @Test
    public void aPhoneVideoComesOutWithItsSoundTurnedAsTheSourceAndIsThenListedAsStamped() throws Exception {
        File dir = temp.newFolder("Camera");
        File video = new File(dir, "my clip.MP4");
        // Rotated 90 and with a creation time of 07:08:09 UTC.
        writeVideo(video.getPath(), 0x80, 90, "2018-05-06T07:08:09.000000Z");
        registerVideos(video.getPath());
        // The shadow retriever reports the rotation that the app reads through
        // MediaMetadataRetriever.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The picker dates the video from the creation time recorded in it, less its duration.
        TextView start = (TextView) ((ViewGroup) firstRow(openPicker(pickerFor(dir, 0))).getChildAt(3)).getChildAt(0);
        // The expected text is 07:08:09 less the 1000 ms duration, parsed as UTC and shown in the
        // default time zone like the picker.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.start_time) + ": "
                + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(format.parse("2018-05-06 07:08:08")),
                start.getText().toString());

        chooseAllVideos(openAlbums());
        // The space in the name becomes an underscore and the upper-case extension is kept.
        final File stamped = new File(AppSettings.getDirectory(), "my_clip_AAVTS.MP4");
        waitFor(() -> TimestampService.getProgress() == 1 && stamped.exists());
        FFmpegFrameGrabber in = new FFmpegFrameGrabber(video), out = new FFmpegFrameGrabber(stamped);
        in.start();
        out.start();
        // Rotation of output and input must agree within 0.1 degree.
        assertEquals(in.getDisplayRotation(), out.getDisplayRotation(), 0.1);
        assertEquals(1, out.getAudioChannels());
        assertTrue(out.grabSamples() != null);
        in.stop();
        out.stop();

        SelectVideosActivity2 select = openPicker(pickerFor(dir, 0));
        // Opened again after stamping, the picker lists no video for the folder.
        assertEquals(0, ((ListView) select.findViewById(R.id.listViewVideos)).getAdapter().getCount());
    }

    @Test
    public void aBrokenVideoEndsInTheErrorLogScreen() throws Exception {
        File broken = fakeVideo(temp.newFolder("Camera"), "broken.mp4");
        registerVideos(broken.getPath());
        Intent status = chooseAllVideos(openAlbums());
        // Waits for the job to end, as a broken file never produces output.
        waitFor(() -> !TimestampService.isConverting());

        ProcessingStatusActivity progress = Robolectric.buildActivity(ProcessingStatusActivity.class, status).setup().get();
        progress.findViewById(R.id.imageButtonError).performClick();
        Intent next = shadowOf(progress).getNextStartedActivity();
        ErrorLogActivity log = Robolectric.buildActivity(ErrorLogActivity.class, next).setup().get();
        ListView rows = (ListView) log.findViewById(R.id.listViewVideos);
        assertEquals(1, rows.getAdapter().getCount());
        String tag = ((TextView) firstRow(log).findViewById(R.id.textViewTag)).getText().toString();
        // The one error row names the broken file by its full path.
        assertEquals(log.getString(R.string.file_name) + ": " + broken.getPath(), tag);
    }

    // Rules the job rests on.

    @Test
    public void aStartTimeSetByHandWinsOverTheEstimateFromTheFileDate() throws Exception {
        File dir = temp.newFolder("Camera");
        File video = fakeVideo(dir, "clip.mp4");
        // Last modified at 1600000000000 ms with a 60000 ms duration, so the estimate shown is one
        // minute before that moment, formatted in the default time zone.
        video.setLastModified(1600000000000L);
        registerVideos(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startTime = RuntimeEnvironment.getApplication().getString(R.string.start_time) + ": ";

        SelectVideosActivity2 select = openPicker(pickerFor(dir, 0));
        TextView start = (TextView) ((ViewGroup) firstRow(select).getChildAt(3)).getChildAt(0);
        assertEquals(startTime + format.format(new java.util.Date(1600000000000L - 60000)), start.getText().toString());

        start.performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2020, 0, 2);
        // The app's own TimePicker, which also has seconds.
        TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
        time.setCurrentHour(3);
        time.setCurrentMinute(4);
        time.setCurrentSecond(5);
        dialog.findViewById(R.id.date_time_set).performClick();
        assertEquals(startTime + "2020-01-02 03:04:05", start.getText().toString());
        // Tapped again, the dialog opens on the time just set.
        start.performClick();
        assertEquals(2, ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).getDayOfMonth());
        // Select all redraws the rows, which keep the time just set.
        select.findViewById(R.id.checkBoxSelectAll).performClick();
        start = (TextView) ((ViewGroup) firstRow(select).getChildAt(3)).getChildAt(0);
        assertEquals(startTime + "2020-01-02 03:04:05", start.getText().toString());

        // A new picker still shows the hand-set time, so the time outlives the screen that set it.
        select = openPicker(pickerFor(dir, 0));
        start = (TextView) ((ViewGroup) firstRow(select).getChildAt(3)).getChildAt(0);
        assertEquals(startTime + "2020-01-02 03:04:05", start.getText().toString());
    }

    @Test
    public void theTrialBuildCannotSelectMoreVideosThanItMayStillStamp() throws Exception {
        // Puts the app in trial mode.
        AppConfig.audioLocked = true;
        RuntimeEnvironment.getApplication().getSharedPreferences("GarreTraPrefs", 0).edit()
                .putString("NUM_VIDEOS_STAMPED", "1").commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.buttonStampVideos).performClick();
        int left = shadowOf(home).getNextStartedActivity().getIntExtra("trialVideoLeft", -1);
        // The home screen passes one less than AppConfig.mode as the videos left.
        assertEquals(AppConfig.mode - 1, left);

        File dir = temp.newFolder("Camera");
        // Two videos are listed; selecting all would exceed what is left whenever fewer than two
        // remain.
        registerVideos(fakeVideo(dir, "a.mp4").getPath(), fakeVideo(dir, "b.mp4").getPath());
        SelectVideosActivity2 select = openPicker(pickerFor(dir, left));
        CheckBox all = (CheckBox) select.findViewById(R.id.checkBoxSelectAll);
        all.performClick();
        assertTrue(!all.isChecked());
        // The refusal toast contains the number left between spaces.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(" " + left + " "));
    }

    @Test
    public void aVideoWithoutDurationIsLoggedAndSkippedAndCheckedErrorRowsAreDeleted() throws Exception {
        // No videos are listed, so the albums screen's job comes only from the result below.
        registerVideos();
        AlbumsActivity albums = openAlbums();
        java.util.ArrayList<String> chosen = new java.util.ArrayList<String>();
        chosen.add("/sdcard/DCIM/unknown.mp4");
        // Request code 1336 with one path that has no registered duration.
        shadowOf(albums).callOnActivityResult(1336, Activity.RESULT_OK, new Intent().putExtra("selectedImages", chosen));
        // The video is not queued but logged as an error.
        assertEquals(0, TimestampService.getPendingJobs().size());

        // Opened without an intent, the log shows the error recorded above.
        ErrorLogActivity log = Robolectric.buildActivity(ErrorLogActivity.class).setup().get();
        ViewGroup row = firstRow(log);
        assertEquals(log.getString(R.string.error) + ": " + log.getString(R.string.duration_unknown) + ": null",
                ((TextView) row.findViewById(R.id.textViewMessage)).getText().toString());
        // The row's first child selects it for deletion; after deleting, the screen is expected to
        // finish.
        row.getChildAt(0).performClick();
        log.findViewById(R.id.deleteBtn).performClick();
        assertTrue(log.isFinishing());
    }
}
