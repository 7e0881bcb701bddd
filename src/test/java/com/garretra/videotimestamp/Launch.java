package com.garretra.videotimestamp;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program in its host: the manifest's MAIN/LAUNCHER activity, then prints the dialog
 * that the first screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(EULAActivity.class, launch).setup();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Started " + launch.getComponent().getClassName());
        if (dialog != null) {
            TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + title.getText() + " - " + message.getText());
        }
    }
}
