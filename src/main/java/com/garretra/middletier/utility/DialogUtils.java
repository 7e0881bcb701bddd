/*
 * Builds support-library alert dialogs from optional parts, shows them and can recolour their
 * title, and recolours the title of framework dialogs. The short showDialog overload forwards with
 * cancelable true. The full one fills the builder, shows the dialog, and only then looks up the
 * title view, because that view is looked up in the shown dialog. tintDialogTitle does the same
 * lookup for an android.app.AlertDialog by resolving the platform's alertTitle id by name at run
 * time.
 */
package com.garretra.middletier.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

/**
 * Builds and shows support AlertDialogs. A null title, message, button text or view leaves that
 * part out; color Integer.MIN_VALUE keeps the theme's title colour.
 */
public class DialogUtils {

    /**
     * Same as the full overload with cancelable true, so the back key can cancel the dialog.
     */
    public static AlertDialog showDialog(Context context, String title, String message, String positiveText,
                                         String negativeText, View customView, int color,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener) {
        return showDialog(context, title, message, positiveText, negativeText, customView, color,
                positiveListener, negativeListener, true);
    }

    public static AlertDialog showDialog(Context context, String title, String message, String positiveText,
                                         String negativeText, View customView, int color,
                                         DialogInterface.OnClickListener positiveListener,
                                         DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (customView != null) {
            builder.setView(customView);
        }
        // A button is added only when its text is non-null; a listener given without its text is
        // dropped.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        // The title is looked up after show(), and a title view that cannot be found is skipped
        // without error.
        if (color != Integer.MIN_VALUE) {
            TextView titleView = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            if (titleView != null) {
                titleView.setTextColor(color);
            }
        }
        return dialog;
    }

    /**
     * Colours the title of a framework dialog that is already shown.
     */
    public static void tintDialogTitle(android.app.AlertDialog dialog, int color) {
        // The framework title id is found by name in the android package; getIdentifier returns 0
        // when no such id exists, and a null view is tolerated below.
        int titleId = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        TextView titleView = (TextView) dialog.findViewById(titleId);
        if (titleView != null) {
            titleView.setTextColor(color);
        }
    }
}
