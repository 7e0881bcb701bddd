/*
 * Callback that FileScanner invokes with the scanned path and the URI the media scanner reports
 * for it.
 */
package com.garretra.middletier.ui;

import android.net.Uri;

public interface ScanCompletedListener {
    void onFileScanned(String filePath, Uri uri);
}
