/*
 * Wraps DialogUtils.showDialog around a stored Context, so callers can open two-button dialogs
 * without passing the context each time. Every method passes null and Integer.MIN_VALUE for the
 * two arguments after the button texts. The variants differ only in which labels and which
 * negative-button listener they supply.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.DialogUtils;

public class DialogHelper {
	/**
	 * Held for the object's lifetime and handed to every DialogUtils call.
	 */
	Context context;

	public DialogHelper(Context context) {
		this.context = context;
	}

	public void showDialog(String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener listenerPositive, DialogInterface.OnClickListener listenerNegative) {
		DialogUtils.showDialog(context, title, message, positiveText, negativeText, null, Integer.MIN_VALUE, listenerPositive, listenerNegative);
	}

	/**
	 * The negative button gets a listener with an empty body, so pressing it does nothing beyond
	 * what the dialog itself does on a click.
	 */
	public void showDialogWithOk(String title, String message, String positiveText, String negativeText, DialogInterface.OnClickListener listenerOk) {
		DialogUtils.showDialog(context, title, message, positiveText, negativeText, null,
				Integer.MIN_VALUE, listenerOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//work automatically by dialog
			}
		});
	}


	/**
	 * Same as showDialogWithOk, but the labels are the platform's OK and Cancel strings looked up
	 * through CoreStrings, so callers supply only the title, message and OK action.
	 */
	public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listenerOk) {
		DialogUtils.showDialog(context, title, message, CoreStrings.get(android.R.string.ok),
				CoreStrings.get(android.R.string.cancel), null,
				Integer.MIN_VALUE, listenerOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				//work automatically by dialog
			}
		});
	}
}
