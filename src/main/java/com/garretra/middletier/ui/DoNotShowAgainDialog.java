/*
 * Shows a message dialog that can be turned off for good by storing true under a caller-chosen key
 * in the default SharedPreferences. shouldShow and showWithColor both read that key with a default
 * of false, so a key that was never written means the dialog appears. The title and message come
 * from the setters, so set them before showing. With the checkbox, OK stores the flag only when
 * the box is ticked. With skipCheckbox, any OK stores it, so the dialog appears only until its
 * first OK.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.garretra.middletier.R;

public class DoNotShowAgainDialog {
    private String prefKey;
    private Context context;
    private String message;
    private String title;
    /**
     * When true, the checkbox layout is left out of the dialog and pressing OK alone stops future
     * showings.
     */
    private boolean skipCheckbox = false;
    private DialogInterface.OnClickListener onOkListener = null;

    public DoNotShowAgainDialog(String prefKey, Context context, boolean skipCheckbox) {
        this.prefKey = prefKey;
        this.context = context;
        this.skipCheckbox = skipCheckbox;
    }

    public DoNotShowAgainDialog(String prefKey, Context context, boolean skipCheckbox, DialogInterface.OnClickListener onOkListener) {
        this.prefKey = prefKey;
        this.context = context;
        this.skipCheckbox = skipCheckbox;
        this.onOkListener = onOkListener;
    }

    public boolean shouldShow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean preventsShow = prefs.getBoolean(prefKey, false);
        return !preventsShow;
    }

    public void showWithColor(boolean cancelable, int color) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean preventsShow = prefs.getBoolean(prefKey, false);
        // Returns without building anything once the flag is stored, so callers may call this on
        // every launch.
        if (!preventsShow) {
            final View doNotShowAgainView = View.inflate(context, R.layout.do_not_show_again, null);
            final CheckBox checkBox = (CheckBox) doNotShowAgainView.findViewById(R.id.checkBoxDoNotShowAgain);
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatLightEmeraldDialog);
            builder.setTitle(title);
            builder.setMessage(message);
            // When cancelable, closing the dialog without pressing OK skips the handler below, so
            // nothing is stored and the dialog appears again next time.
            builder.setCancelable(cancelable);
            if (!skipCheckbox) {
                builder.setView(doNotShowAgainView);
            }
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!skipCheckbox) {
                        if (checkBox.isChecked()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(prefKey, true);
                            // commit writes synchronously, so the flag is saved before the
                            // caller's listener runs.
                            editor.commit();
                        }
                        if (onOkListener != null) {
                            onOkListener.onClick(dialog, whichButton);
                        }
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(prefKey, true);
                        editor.commit();
                        if (onOkListener != null) {
                            onOkListener.onClick(dialog, whichButton);
                        }
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void show(boolean cancelable) {
        // Resolves the emerald color resource and forwards it; the dialog's look comes from the
        // dialog style set on the builder.
        showWithColor(cancelable, context.getResources().getColor(R.color.emerald_color));
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
