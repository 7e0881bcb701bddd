/*
 * Robolectric tests of how the app starts and how its home screens close. The launcher intent must
 * lead to EULAActivity, whose alert finishes it on OK without starting another screen.
 * MainActivity and TrialActivity are each built in turn: both hide the action bar and report
 * themselves through the static isRunning, only the trial screen sets AppConfig.audioLocked, and
 * both finish when message 1005 reaches MainActivity.finishHandler. The static flag is reset after
 * every test.
 */
package com.garretra.videotimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.trial.TrialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void resetFlags() {
        // Building TrialActivity sets this static flag, which would otherwise carry over to the
        // next test.
        AppConfig.audioLocked = false;
    }

    @Test
    public void launcherStopsAtTheGateAlertAndOkFinishes() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof VideoTimestampApp);
        // Resolved from the manifest's launcher entry through the package manager.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(EULAActivity.class.getName(), launch.getComponent().getClassName());

        EULAActivity gate = Robolectric.buildActivity(EULAActivity.class, launch).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertFalse(gate.isFinishing());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish is posted, so the main looper must run before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(gate.isFinishing());
        // OK starts no other screen.
        assertTrue(shadowOf(gate).getNextStartedActivity() == null);
    }

    @Test
    public void homeScreensOpenAndCloseOnTheFinishMessage() {
        // TrialActivity is a MainActivity, so both go through the same checks.
        for (Class<? extends MainActivity> screen : new Class[]{MainActivity.class, TrialActivity.class}) {
            ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(screen).setup();
            MainActivity home = controller.get();
            assertTrue(MainActivity.isRunning());
            assertFalse(home.getSupportActionBar().isShowing());
            // Only the trial screen locks audio.
            assertEquals(screen == TrialActivity.class, AppConfig.audioLocked);

            // A static handler, so the message reaches whichever home screen is running; idling
            // delivers it.
            MainActivity.finishHandler.sendEmptyMessage(1005);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(home.isFinishing());
            controller.destroy();
            // Destroying the screen clears the running state.
            assertFalse(MainActivity.isRunning());
        }
    }
}
