/*
 * Shows a dialog with a single text field through DialogUtils.showDialog, and the click listeners
 * read the entered value back through getText.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextWatcher;
import android.widget.EditText;

import com.garretra.middletier.utility.DialogUtils;

public class InputDialog {
    Context context;
    EditText input;

    public InputDialog(Context context) {
        this.context = context;
    }

    public void show(String title, String message, String positiveButtonText, String negativeButtonText, String defaultValue, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, TextWatcher changeListener) {
        // A new field is created on each show, so getText reads from the most recent dialog.
        input = new EditText(context);
        input.setText(defaultValue);
        if (changeListener != null) {
            input.addTextChangedListener(changeListener);
        }
        DialogUtils.showDialog(context, title, message, positiveButtonText, negativeButtonText, input, Integer.MIN_VALUE, positiveListener, negativeListener);
    }

    /**
     * Valid only after show has run; before that the field is still null.
     */
    public String getText() {
        return input.getText().toString();
    }
}
