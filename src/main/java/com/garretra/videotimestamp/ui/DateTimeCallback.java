/*
 * Receives the epoch milliseconds chosen when a date-time dialog is confirmed.
 */
package com.garretra.videotimestamp.ui;

public interface DateTimeCallback {
    public void onTimeSelected(long millis);
}
