/*
 * Drives the settings screens, the folder browser and the advanced settings under Robolectric,
 * then reads back the default shared preferences they write. Dialogs opened by the screens are
 * found through ShadowDialog, and controls inside them are found by the recursive first() search,
 * matching content description where needed. One test stamps a real video through
 * StampExistingVideosTest's helpers to check that the stored corner reaches the service. The
 * service that test starts is stopped after every test. Other tests check refusals: a corner
 * already used by another overlay, and trial-mode locks.
 */
package com.garretra.videotimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * A fresh folder per test, holding the video made for the corner test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Its helpers open the albums, choose videos and stop the stamping service. The service is
     * stopped after every test, whether or not it was used.
     */
    private final StampExistingVideosTest host = new StampExistingVideosTest();

    @After
    public void unlock() {
        host.stopService();
    }

    /**
     * The default preferences of the application, the store that every assertion below reads.
     */
    private static SharedPreferences stored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The first view under root that is a kind, and has the description when one is given. */
    private static <T extends View> T first(View root, Class<T> kind, CharSequence description) {
        // The search is depth-first and checks a view before its children, so root itself wins if
        // it matches. A null description matches any view of the kind.
        if (kind.isInstance(root) && (description == null || description.equals(root.getContentDescription()))) {
            return kind.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), kind, description);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the tree matches, so callers that use the result directly need a
        // matching view to exist.
        return null;
    }

    private static SeekBar slider(Dialog dialog, String channel) {
        // The colour picker's sliders are told apart only by content description, such as "red" or
        // "alpha".
        return first(dialog.getWindow().getDecorView(), SeekBar.class, channel);
    }

    @Test
    public void settingsControlsStoreTheirValues() {
        SettingsActivity screen = settings();

        ((RadioButton) screen.findViewById(R.id.radioButtonTextSizeSmall)).performClick();
        ((RadioButton) screen.findViewById(R.id.radioButtonVideoQualityBest)).performClick();
        ((RadioButton) screen.findViewById(R.id.radioButtonAddBackground)).performClick();
        ((RadioButton) screen.findViewById(R.id.radioButtonTextPositionUpperRight)).performClick();
        SeekBar margin = (SeekBar) screen.findViewById(R.id.seekBarTextMargin);
        // The value is stored on stopTrackingTouch, not on setProgress, so the listener is called
        // by hand. Progress 45 ends up stored as a textMargin of 50.
        margin.setProgress(45);
        shadowOf(margin).getOnSeekBarChangeListener().onStopTrackingTouch(margin);

        // Text colour through the colour picker's sliders and OK.
        screen.findViewById(R.id.relativeLayoutTextColor).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, slider(picker, "alpha").getVisibility());
        // Channels 0x12, 0x34 and 0x56, with alpha hidden, give the stored colour 0xFF123456:
        // alpha is fully opaque.
        slider(picker, "red").setProgress(0x12);
        slider(picker, "green").setProgress(0x34);
        slider(picker, "blue").setProgress(0x56);
        // The first Button in the picker's tree is its OK button, and it must close the picker.
        first(picker.getWindow().getDecorView(), Button.class, null).performClick();
        assertFalse(picker.isShowing());

        // A new date format through "+", then chosen in the spinner.
        screen.findViewById(R.id.imageButtonAddDateFormat).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editTextDateFormat)).setText("yyyy/MM/dd HH:mm");
        add.findViewById(R.id.buttonOK).performClick();
        Spinner formats = (Spinner) screen.findViewById(R.id.spinnerDateFormat);
        // The added format brings the spinner to 15 entries, and index 14 selects the new last
        // one. The stored dateTimeFormat is then 1000.
        assertEquals(15, formats.getAdapter().getCount());
        formats.setSelection(14);
        // Lets the spinner's posted selection callback run before the preferences are read.
        idle();

        SharedPreferences prefs = stored();
        // Small text is stored as 2, best quality as 15 and upper right as 3. The background
        // choice sets useBackground and clears usetextBorder.
        assertEquals(2, prefs.getInt("textSize", -9));
        assertEquals(15, prefs.getInt("videoQuality", -9));
        assertTrue(prefs.getBoolean("useBackground", false));
        assertFalse(prefs.getBoolean("usetextBorder", true));
        assertEquals(3, prefs.getInt("stampPosition", -9));
        assertEquals(50, prefs.getInt("textMargin", -9));
        assertEquals(0xFF123456, prefs.getInt("textColor", 0));
        assertEquals(1000, prefs.getInt("dateTimeFormat", -9));
    }

    @Test
    public void folderRowPicksANewFolderInTheFolderBrowser() throws Exception {
        // Photos beside the folders, whose thumbnails load in the background.
        PausedExecutorService background = new PausedExecutorService();
        // Holds AsyncTask work in a paused executor, so the photo thumbnails load only when runAll
        // is called.
        ShadowPausedAsyncTask.overrideExecutor(background);
        new File(Environment.getExternalStorageDirectory(), "a.jpg").createNewFile();
        new File(Environment.getExternalStorageDirectory(), "b.jpg").createNewFile();
        SettingsActivity screen = settings();
        screen.findViewById(R.id.relativeLayoutPhotoFolder).performClick();
        AlertDialog storage = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) storage.findViewById(R.id.radioInternalStorage)).performClick();
        storage.findViewById(R.id.buttonOK).performClick();
        Intent open = nextStarted();
        assertEquals(com.garretra.middletier.ui.SelectFolderActivity.class.getName(), open.getComponent().getClassName());

        com.garretra.middletier.ui.SelectFolderActivity browser =
                Robolectric.buildActivity(com.garretra.middletier.ui.SelectFolderActivity.class, open).setup().get();
        browser.findViewById(R.id.imageButtonAddDirectory).performClick();
        android.support.v7.app.AlertDialog input = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = first(input.getWindow().getDecorView(), EditText.class, null);
        // A name typed as "Stamps/" must still create the folder "Stamps" in external storage.
        name.append("Stamps");
        name.append("/");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File made = new File(Environment.getExternalStorageDirectory(), "Stamps");
        assertTrue(made.isDirectory());

        ListView list = (ListView) browser.findViewById(R.id.directoryListView);
        // Laying out the list creates its rows before the first row, the new folder, is clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The photo rows' thumbnail tasks run only after the new, empty folder is opened.
        list.performItemClick(null, 0, 0);
        background.runAll();
        browser.findViewById(R.id.selectBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        // The browser returns the chosen folder's absolute path in the "selectedDirectory" extra.
        assertEquals(made.getAbsolutePath(), result.getStringExtra("selectedDirectory"));

        // Delivering the result to settings stores the path as a plain directory, with
        // useDirectoryUri false.
        shadowOf(screen).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(made.getAbsolutePath(), stored().getString("directory", null));
        assertFalse(stored().getBoolean("useDirectoryUri", true));
    }

    @Test
    public void advancedSettingsStoreOverlaysCornersCaptionAndAudio() {
        SettingsActivity screen = settings();
        screen.findViewById(R.id.relativeLayoutAdvancedSettings).performClick();
        Intent open = nextStarted();
        assertEquals(AdvancedSettingsActivity.class.getName(), open.getComponent().getClassName());
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class, open).setup().get();

        ((CheckBox) advanced.findViewById(R.id.checkBoxAddElapsedTime)).performClick();
        ((RadioButton) advanced.findViewById(R.id.radioButtonElapsedTimePositionUpperLeft)).performClick();
        ((CheckBox) advanced.findViewById(R.id.checkBoxAddFrameCounter)).performClick();
        ((RadioButton) advanced.findViewById(R.id.radioButtonFramePositionLowerRight)).performClick();
        ((CheckBox) advanced.findViewById(R.id.checkBoxAddCaption)).performClick();
        ((RadioButton) advanced.findViewById(R.id.radioButtonCaptionPositionBelow)).performClick();
        ((EditText) advanced.findViewById(R.id.editTextCaption)).setText("Site 4");
        ((CheckBox) advanced.findViewById(R.id.checkBoxVideoOnly)).performClick();
        // Leaving with back is what stores the advanced settings, and it finishes the screen.
        advanced.onBackPressed();

        SharedPreferences prefs = stored();
        assertTrue(prefs.getBoolean("addElapsedTime", false));
        // Upper left is stored as 2, and both lower right (frame counter) and below (caption) as
        // 1. Video only is stored as removeAudio true.
        assertEquals(2, prefs.getInt("elapseTimePosition", -9));
        assertTrue(prefs.getBoolean("addFrameCounter", false));
        assertEquals(1, prefs.getInt("frameCounterPosition", -9));
        assertTrue(prefs.getBoolean("addCaption", false));
        assertEquals(1, prefs.getInt("captionPosition", -9));
        assertEquals("Site 4", prefs.getString("caption", null));
        assertTrue(prefs.getBoolean("removeAudio", false));
        assertTrue(advanced.isFinishing());
    }

    @Test
    public void theCornerChosenInSettingsIsWhereTheServiceStamps() throws Exception {
        ((RadioButton) settings().findViewById(R.id.radioButtonTextPositionUpperRight)).performClick();
        File video = StampExistingVideosTest.makeVideo(temp.newFolder("Camera"), "corner.mp4");
        StampExistingVideosTest.registerVideos(video.getPath());
        // Stamps the video through the albums screen, the same path a user takes.
        host.chooseAllVideos(host.openAlbums());

        final File stamped = new File(AppSettings.getDirectory(), "corner_AAVTS.mp4");
        // Waits for progress 1 and for the copy to exist, since the progress value can come before
        // the file.
        StampExistingVideosTest.waitFor(() -> TimestampService.getProgress() == 1 && stamped.exists());
        FFmpegFrameGrabber in = new FFmpegFrameGrabber(video), out = new FFmpegFrameGrabber(stamped);
        Frame original = StampExistingVideosTest.firstImage(in), result = StampExistingVideosTest.firstImage(out);
        int w = out.getImageWidth(), h = out.getImageHeight();
        // Over 50 pixels differ in the region starting at the top middle, where the upper-right
        // stamp lies, and none differ from the left edge halfway down, where the default
        // lower-left stamp would lie.
        assertTrue(StampExistingVideosTest.changed(original, result, w / 2, 0) > 50);
        assertEquals(0, StampExistingVideosTest.changed(original, result, 0, h / 2));
        in.stop();
        out.stop();
    }

    // Rules the screens rest on.

    @Test
    public void aCornerHeldByAnotherOverlayIsRefused() {
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        ((CheckBox) advanced.findViewById(R.id.checkBoxAddElapsedTime)).performClick();
        ((RadioButton) advanced.findViewById(R.id.radioButtonElapsedTimePositionUpperLeft)).performClick();
        // The frame counter may not take the elapsed time's corner either.
        ((CheckBox) advanced.findViewById(R.id.checkBoxAddFrameCounter)).performClick();
        ((RadioButton) advanced.findViewById(R.id.radioButtonFramePositionUpperLeft)).performClick();
        // The refused corner leaves the frame counter at None and shows a position_used toast.
        assertTrue(((RadioButton) advanced.findViewById(R.id.radioButtonFramePositionNone)).isChecked());
        assertEquals(advanced.getString(R.string.position_used), ShadowToast.getTextOfLatestToast());

        // The elapsed time's upper left is refused in the main settings too. The main stamp stays
        // lower left, stored as 0.
        SettingsActivity screen = settings();
        ((RadioButton) screen.findViewById(R.id.radioButtonTextPositionUpperLeft)).performClick();
        assertEquals(advanced.getString(R.string.position_used), ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) screen.findViewById(R.id.radioButtonTextPositionLowerLeft)).isChecked());
        assertEquals(0, stored().getInt("stampPosition", 0));
    }

    @Test
    public void trialBuildOffersThePaidVersionOnceAndStoresNothing() {
        AppConfig.audioLocked = true;
        AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        CheckBox videoOnly = (CheckBox) advanced.findViewById(R.id.checkBoxVideoOnly);
        // In trial mode the checkbox snaps back, one paid-version dialog appears and removeAudio
        // is never written.
        videoOnly.performClick();
        assertFalse(videoOnly.isChecked());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(stored().contains("removeAudio"));

        SettingsActivity screen = settings();
        screen.findViewById(R.id.imageButtonAddDateFormat).performClick();
        // The add-format dialog, then the paid-version dialog over it.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        AlertDialog add = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
        assertFalse(add.findViewById(R.id.buttonOK).isEnabled());
    }

    @Test
    public void storageWarningCanBeTurnedOffForGood() {
        Robolectric.buildActivity(com.garretra.middletier.ui.SelectFolderActivity.class).setup();
        android.support.v7.app.AlertDialog warning = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) warning.findViewById(R.id.checkBoxDoNotShowAgain)).setChecked(true);
        // Ticking the box and confirming stores SELECT_DIRECTORY_WARNING as true.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stored().getBoolean("SELECT_DIRECTORY_WARNING", false));

        Robolectric.buildActivity(com.garretra.middletier.ui.SelectFolderActivity.class).setup();
        // A second open adds no dialog, so the count stays at the single warning shown before.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
