/*
 * Asks the system media scanner to index one file and reports the result once. The constructor
 * connects right away. The connection callback then scans the file's absolute path. The completion
 * callback calls the listener unless cancelled and then disconnects, so each instance handles a
 * single scan.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class FileScanner implements
        MediaScannerConnection.MediaScannerConnectionClient {
    private boolean cancelled = false;
    private MediaScannerConnection connection;
    private Context context;
    private boolean scanning;
    private ScanCompletedListener listener;

    private File file;

    public FileScanner(Context context, File file, ScanCompletedListener listener) {
        this.file = file;
        this.context = context;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
        this.cancelled = false;
        this.listener = listener;
    }

    @Override
    public void onMediaScannerConnected() {
        setScanning(true);
        connection.scanFile(file.getAbsolutePath(), null); // Where file is a
        // File object of the
        // scanned file.
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        setScanning(false);
        if (!cancelled) {
            if (listener != null) {
                listener.onFileScanned(path, uri);
            }
        }
        // Disconnects after the completion callback whether or not the listener was called, so
        // each instance's connection is used for one scan only.
        connection.disconnect();
    }

    private void setScanning(boolean scanning) {
        this.scanning = scanning;
    }
}
