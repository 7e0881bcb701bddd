/*
 * Shows a dialog with the paid_version_only message and an upgrade button. The button opens the
 * market details page for the package name given at construction.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garretra.middletier.R;
import com.garretra.middletier.resources.CoreStrings;

public class PaidVersionDialog {
    private Context context;
    private String packageName;

    public PaidVersionDialog(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public void show() {
        new DialogHelper(context).showDialogWithOk(null,
                CoreStrings.getString(R.string.paid_version_only),
                CoreStrings.getString(R.string.upgrade), CoreStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a view intent for the market details URI of packageName; opening
                        // it needs an app on the device that handles the market scheme.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    }
                });
    }
}
