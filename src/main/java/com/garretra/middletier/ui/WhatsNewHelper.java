/*
 * Decides, per app version code, whether a "what's new" dialog is due, and shows it from a raw
 * resource rendered as HTML. The seen flag is a boolean in the default SharedPreferences under
 * PREFIX plus the version code, so shouldShowWhatsNew and markWhatsNewSeen must build the same
 * key. showMessageWithColor only reads that flag and never sets it, so callers must call
 * markWhatsNewSeen, for example from the OK listener, or the dialog appears again on every launch.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.garretra.middletier.R;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;

public class WhatsNewHelper {

	/**
	 * Key prefix: with versionCode 12 the flag is stored as "whatsnew_12". Changing it makes every
	 * version look unseen again.
	 */
	public static String PREFIX = "whatsnew_";
	private Context context;
	private AlertDialog dialog;

	public WhatsNewHelper(Context context) {
		this.context = context;
	}

	private PackageInfo getPackageInfo() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo;
	}

	/**
	 * Returns true until a true flag is stored for the current version code; getBoolean defaults
	 * to false when the key is absent.
	 */
	public boolean shouldShowWhatsNew() {
		PackageInfo packageInfo = getPackageInfo();

		String key = PREFIX + packageInfo.versionCode;
		boolean seenBefore = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(key, false);

		return !seenBefore;
	}

	public void showMessageWithColor(String title, String okText, int resId,
			final DialogInterface.OnClickListener okClickListener, int positiveColor) {
		if (shouldShowWhatsNew()) {
			// Each newline becomes two HTML breaks because Html.fromHtml ignores plain newlines,
			// so a single line break in the resource shows as a paragraph gap.
			String message = FileUtils.readRawResource(context, resId).replace(
					"\n", "<br/><br/>");

			TextView view = new TextView(context);
			view.setText(Html.fromHtml(message));
			// LinkMovementMethod makes anchors in the HTML respond to taps.
			view.setMovementMethod(LinkMovementMethod.getInstance());
			view.setClickable(true);
			// Gives 10 dp of padding on three sides and 20 dp at the bottom.
			int px = (int) BitmapUtils.dpToPx(10, context);
			view.setPadding(px, px, px, px * 2);
			dialog = new AlertDialog.Builder(context, R.style.AppCompatLightEmeraldDialog).setTitle(title).setView(view)
					.setPositiveButton(okText, okClickListener)
					.create();
			dialog.show();
			// The button exists only once show() has run, so its colour has to be set after that
			// call.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(positiveColor);
		}
	}

	public void showMessage(String title, String okText, int resId,
			DialogInterface.OnClickListener okClickListener) {
		// Uses R.color.emerald_color as the default button colour.
		showMessageWithColor(title, okText, resId, okClickListener, context.getResources().getColor(R.color.emerald_color));
	}

	public void markWhatsNewSeen() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {

		}

		// Must match the key built in shouldShowWhatsNew; commit writes synchronously before
		// returning.
		String key = PREFIX + packageInfo.versionCode;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		editor.putBoolean(key, true);
		editor.commit();
	}
}
