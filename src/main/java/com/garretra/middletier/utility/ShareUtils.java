package com.garretra.middletier.utility;

import android.content.Context;
import android.content.Intent;

public class ShareUtils {

    /**
     * Opens a share chooser with the store link of the given package.
     */
    public static void shareApp(Context context, String packageName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
        context.startActivity(Intent.createChooser(share, null));
    }
}
