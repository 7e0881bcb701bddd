/*
 * Wraps DialogUtils.showDialog for single-button alerts on the Context given at construction. Each
 * call passes null for the negative text, the view and the negative listener, and
 * Integer.MIN_VALUE for the int argument.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.garretra.middletier.utility.DialogUtils;

public class AlertHelper {
	Context context;

	public AlertHelper(Context context) {
		this.context = context;
	}

	public AlertDialog showAlert(String title, String message, String positiveButtonText,
                                DialogInterface.OnClickListener listener) {
		return DialogUtils.showDialog(context, title, message,
				positiveButtonText, null, null, Integer.MIN_VALUE, listener, null);

	}

	/**
	 * Passes an empty click listener instead of null, so pressing the button runs no caller code.
	 */
	public AlertDialog showAlert(String title, String message, String positiveButtonText) {
		return DialogUtils.showDialog(context, title, message,
				positiveButtonText, null, null, Integer.MIN_VALUE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}, null);

	}
}
