/*
 * Shows a non-cancelable dialog with text from the eula2 raw resource until the user accepts,
 * keeping acceptance as a boolean in the default SharedPreferences. The text is rendered as HTML
 * with tappable links. Pressing OK stores the flag, dismisses the dialog and then notifies the
 * listener. Cancel finishes the host activity instead and stores nothing, so the dialog returns on
 * the next call.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.garretra.middletier.R;
import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;

public class EulaDialog {
    private String eulaPrefix = "eula_";
    /**
     * The key is the prefix plus a fixed suffix. Changing the suffix makes stored acceptances stop
     * matching, so every user sees the dialog again.
     */
    private final String eulaKey = eulaPrefix + "20130601";
    private EulaAcceptListener listener;
    private Activity activity;

    public EulaDialog(Activity activity){
        this.activity = activity;
    }

    public void setListener(EulaAcceptListener listener) {
        this.listener = listener;
    }

    public boolean shouldShow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean preventsShow = prefs.getBoolean(eulaKey, false);
        return !preventsShow;
    }


    public void showWithColor(int color) {
        // Nothing is built once the flag is stored, so show can be called on every start.
        if (shouldShow()) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String eulaText = FileUtils.readRawResource(activity, R.raw.eula2);
            TextView textView = new TextView(activity);
            textView.setText(Html.fromHtml(eulaText));
            // LinkMovementMethod lets links in the HTML respond to taps; without it they render
            // but do nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setClickable(true);
            // BitmapUtils.dpToPx converts to pixels for the current screen, giving 24 dp of
            // padding at the sides and 10 dp at top and bottom.
            int padding = (int) BitmapUtils.dpToPx(24, activity);
            int paddingVer = (int) BitmapUtils.dpToPx(10, activity);
            textView.setPadding(padding, paddingVer, padding, paddingVer);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatLightEmeraldDialog)
                    .setTitle(CoreStrings.getString(R.string.welcome))
                    .setCancelable(false)
                    .setView(textView)
                    .setPositiveButton(CoreStrings.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The flag is committed before the dialog closes and the listener
                            // runs, so a listener that calls shouldShow already gets false.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(eulaKey, true);
                            editor.commit();
                            dialog.dismiss();
                            if (listener != null) {
                                listener.accept();
                            }
                        }
                    })
                    .setNegativeButton(CoreStrings.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void show() {
        showWithColor(activity.getResources().getColor(R.color.emerald_color));
    }
}
