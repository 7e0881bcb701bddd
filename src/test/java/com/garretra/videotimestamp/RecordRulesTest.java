/*
 * Checks the rules the record screen depends on, using Robolectric with native graphics and the
 * same fake camera as RecordJobTest. Several tests create and destroy TimestampService2 so that
 * its static queue can be read directly with no worker draining it. Others shape the startup path
 * through shared preferences, registered videos or a crash report, and then read the dialogs and
 * toasts the screen shows. AppConfig.audioLocked is static and is reset after every test, so the
 * trial mode set in one test does not carry into the next.
 */
package com.garretra.videotimestamp;

import static com.garretra.videotimestamp.StampExistingVideosTest.registerVideos;
import static com.garretra.videotimestamp.StampExistingVideosTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.garretra.middletier.utility.ErrorReportHandler;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;
import com.garretra.videotimestamp.settings.VideoSegment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The rules the record screen rests on: file names, trial limit, exit choices, crash reports. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

    @Before
    public void setUpCamera() {
        // Reuses RecordJobTest's camera and 480p profile registration, so both classes see the
        // same hardware.
        new RecordJobTest().setUpCamera();
    }

    @After
    public void unlock() {
        // Puts the static trial flag back, because it would otherwise stay set for later tests in
        // the same JVM.
        AppConfig.audioLocked = false;
    }

    private static AndroidRecordActivity open() {
        return Robolectric.buildActivity(AndroidRecordActivity.class).setup().get();
    }

    /**
     * Runs everything posted to the main looper: dialog callbacks, results from background work
     * and posted starts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theRecordingsNameCarriesWhatIsQueuedAndThePickerQueuesItBackFromTheName() throws Exception {
        // A queue that no worker empties.
        Robolectric.buildService(TimestampService2.class).create().destroy();
        AndroidRecordActivity screen = open();
        View shutter = screen.findViewById(R.id.imageButtonShutter);
        // Two shutter clicks start and stop one take. The take's segment then waits in the static
        // queue.
        shutter.performClick();
        shutter.performClick();
        VideoSegment recorded = TimestampService2.getQueue().poll();
        String name = recorded.getLabel();
        // The file name ends with the segment's start, duration and rotation, then 320_240, so all
        // of the queued details can be read back from the name alone.
        assertTrue(name, name.endsWith("_" + recorded.getStartMillis() + "_" + recorded.getDurationMillis() + "_"
                + recorded.getRotation() + "_320_240.mp4"));

        // Of three originals, the one with a stamped copy is not offered; the one without details is reported.
        String original = AppSettings.getDirectory() + "/OriginalVideo/";
        // An empty _AAVTS file beside the app directory marks done_1_2_0_3_4.mp4 as already
        // stamped.
        assertTrue(new File(AppSettings.getDirectory(), "done_1_2_0_3_4_AAVTS.mp4").createNewFile());
        // Three originals are registered: the fresh take, the stamped "done" one, and other.mp4,
        // whose name carries no details.
        registerVideos(name, original + "done_1_2_0_3_4.mp4", original + "other.mp4");
        screen.findViewById(R.id.imageButtonStamp).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectVideosActivity select = Robolectric.buildActivity(SelectVideosActivity.class, request).setup().get();
        final GridView grid = (GridView) select.findViewById(R.id.PhoneImageGrid);
        waitFor(() -> grid.getAdapter() != null);
        // Two items are offered: the "done" original is left out because its stamped copy exists.
        assertEquals(2, grid.getAdapter().getCount());
        select.findViewById(R.id.checkBoxSelectAll).performClick();
        select.findViewById(R.id.selectBtn).performClick();
        // Hands the picker's result back to the record screen, as the framework would when the
        // picker finishes.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        // Only one segment is queued, and it matches the recorded take field for field, so it was
        // rebuilt from the name. other.mp4 is not queued.
        VideoSegment queued = TimestampService2.getQueue().poll();
        assertEquals(name, queued.getLabel());
        assertEquals(recorded.getStartMillis(), queued.getStartMillis());
        assertEquals(recorded.getDurationMillis(), queued.getDurationMillis());
        assertEquals(recorded.getRotation(), queued.getRotation());
        assertNull(TimestampService2.getQueue().poll());
        idle();
        // The original whose name has no details is reported by full path in a dialog.
        assertTrue(message(ShadowDialog.getLatestDialog()).contains(original + "other.mp4"));
    }

    @Test
    public void trialCountsTheLargerOfStoredAndFoundStampsAndAtTheLimitOffersTheUpgradeAndRefusesToRecord() throws Exception {
        AppConfig.audioLocked = true;
        // The stored stamp count is kept as a string, "1" here.
        RuntimeEnvironment.getApplication().getSharedPreferences("GarreTraPrefs", 0).edit()
                .putString("NUM_VIDEOS_STAMPED", "1").commit();
        // No stamped files are found on the device, so the larger count is the stored 1. The
        // dialog then shows AppConfig.mode - 1 in place of "xxxxx".
        registerVideos();
        AndroidRecordActivity screen = open();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(screen.getString(R.string.trial_limit_msg_with_replacement).replace("xxxxx", "" + (AppConfig.mode - 1)),
                message(ShadowDialog.getLatestDialog()));

        // Two stamped files now outnumber the stored 1, so the count becomes 2 and this second
        // open shows the limit dialog.
        registerVideos("/sdcard/AATimestampVideo/a_AAVTS.mp4", "/sdcard/AATimestampVideo/b_AAVTS.mp4");
        screen = open();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.trial_limit_reached), message(upgrade));
        // The dialog's positive button opens the app's store page.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=com.garretra.videotimestamp", market.getDataString());
        // At the limit, the shutter only shows a toast and no take starts.
        screen.findViewById(R.id.imageButtonShutter).performClick();
        assertEquals(screen.getString(R.string.trial_limit_reached), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.recording);
    }

    @Test
    public void aTakeRunningWhenTheScreenIsLeftIsSavedOpensAsAVideoAndEndsWithTheScreen() throws Exception {
        // A queue that no worker empties.
        Robolectric.buildService(TimestampService2.class).create().destroy();
        ActivityController<AndroidRecordActivity> controller = Robolectric.buildActivity(AndroidRecordActivity.class).setup();
        final AndroidRecordActivity screen = controller.get();
        View shutter = screen.findViewById(R.id.imageButtonShutter);
        shutter.performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
        // An empty file is created at the output path so that there is something to save when the
        // screen is paused.
        assertTrue(new File(shadowOf(recorder).getOutputPath()).createNewFile());
        // The home button, and back.
        controller.pause().resume();
        // The take running at pause has been stopped and saved into OriginalVideo, with a full
        // name pattern.
        File[] originals = new File(AppSettings.getDirectory(), "OriginalVideo").listFiles();
        assertTrue(originals[0].getName().matches("[-0-9]+_\\d+_\\d+_\\d+_320_240\\.mp4"));
        // The thumbnail opens the saved take as a video/mp4. The start is posted, so the test
        // waits for it.
        screen.findViewById(R.id.imageButtonThumbnail).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("video/mp4", shadowOf(screen).getNextStartedActivity().getType());

        // A second take is running when back is pressed and exit is chosen. The pause that follows
        // is what the screen must handle while recording.
        shutter.performClick();
        assertTrue(screen.recording);
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonExit).performClick();
        controller.pause();
        // The blink timer would tick on into a screen that is gone.
        Thread.sleep(600);
        idle();
    }

    @Test
    public void exitDialogCancelsOrFinishesAndOnlyExitStopsTheService() {
        // Each button gets a fresh screen with its own exit dialog.
        for (int button : new int[]{R.id.buttonCancel, R.id.buttonContinueRunning, R.id.buttonExit}) {
            AndroidRecordActivity screen = open();
            screen.onBackPressed();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
            // Cancel keeps the screen open, while both other buttons finish it. Only Exit stops
            // TimestampService2, and the other two leave no stopped service.
            assertEquals(button != R.id.buttonCancel, screen.isFinishing());
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(button == R.id.buttonExit ? TimestampService2.class.getName() : null,
                    stopped == null ? null : stopped.getComponent().getClassName());
        }
    }

    @Test
    public void aCrashReportIsOfferedForMailingAtStartAndRemovedEitherWay() {
        open();
        // Without a stored crash report, opening the screen shows no dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // Handling an uncaught exception leaves a report file behind, which the next screen
            // offers to mail.
            new ErrorReportHandler(0, null, "1", "p", (t, e) -> { }, false, RuntimeEnvironment.getApplication())
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            AndroidRecordActivity screen = open();
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString(R.string.report_error_to_author), message(offer));
            offer.getButton(button).performClick();
            idle();
            // The report file is deleted whichever button is chosen.
            assertFalse(ErrorReportHandler.getErrorFile(screen).exists());
            Intent chooser = shadowOf(screen).getNextStartedActivity();
            // Declining starts nothing. Accepting starts a chooser whose inner intent is a mailto
            // carrying the exception message.
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertNull(chooser);
            } else {
                Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals("mailto", mail.getData().getScheme());
                assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
            }
        }
    }
}
