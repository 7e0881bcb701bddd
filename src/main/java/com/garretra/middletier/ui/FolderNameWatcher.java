/*
 * After each change, removes the last character of the text unless it is a letter, digit,
 * underscore or hyphen.
 */
package com.garretra.middletier.ui;

import android.text.Editable;
import android.text.TextWatcher;

public class FolderNameWatcher implements TextWatcher {
    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        int len = text.length();
        if (len == 0) {
            return;
        }
        // Only the final character is checked; for example, typing "docs/" removes the slash and
        // leaves "docs".
        char last = text.charAt(len - 1);
        if (!Character.isLetterOrDigit(last) && last != '_' && last != '-') {
            s.delete(len - 1, len);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
