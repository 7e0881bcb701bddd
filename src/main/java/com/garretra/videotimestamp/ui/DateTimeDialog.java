/*
 * Shows an alert dialog whose custom view holds a date picker and a 24-hour hour/minute/second
 * picker, both preset from a starting epoch time, and returns the chosen time through a
 * DateTimeCallback. The layout's own set and cancel views drive the result, not dialog buttons.
 * Set rebuilds epoch milliseconds from the pickers, stores them, dismisses and then calls the
 * callback. Cancel stores -1 and dismisses without calling it.
 */
package com.garretra.videotimestamp.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ScrollView;

import com.garretra.videotimestamp.resources.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTimeDialog {
    /**
     * Shared by every show call on the same instance, so it holds whichever set or cancel ran
     * last.
     */
    private long selectedMillis;
    public void show(final Context context, String title, String message,
                     long initialMillis,
                     final DateTimeCallback callback) {

        final View dialogView = View.inflate(context, R.layout.date_time_picker_with_sec, null);
        final TimePicker timePicker = ((TimePicker) dialogView.findViewById(R.id.time_picker));
        // Hours then run 0 to 23 with no am/pm button, so the HOUR_OF_DAY value set below is shown
        // unchanged.
        timePicker.setIs24HourView(true);
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);

        Calendar cal = Calendar.getInstance();

        // initialMillis is read as epoch milliseconds and shown in the default time zone.
        cal.setTimeInMillis(initialMillis);
        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        int mHour = cal.get(Calendar.HOUR_OF_DAY);
        int mMinute = cal.get(Calendar.MINUTE);
        int mSecond = cal.get(Calendar.SECOND);
        datePicker.updateDate(mYear, mMonth, mDay);
        timePicker.setCurrentHour(mHour);
        timePicker.setCurrentMinute(mMinute);
        timePicker.setCurrentSecond(mSecond);


        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        if (title != null) {
            dialog.setTitle(title);
        }

        if (message != null) {
            dialog.setMessage(message);
            Log.e("message", message);
        }


        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                // Rebuilt in the default time zone with milliseconds left at zero, so an untouched
                // start of 10:15:30.750 comes back as 10:15:30.000; months are zero-based in both
                // DatePicker and Calendar, so no shift is needed.
                Calendar cal = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.
                        getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), timePicker.getCurrentSeconds());
                setSelectedMillis(cal.getTimeInMillis());
                // The callback runs after dismissal and reads the field just stored by the setter.
                dialog.dismiss();
                callback.onTimeSelected(selectedMillis);
            }
        });

        dialogView.findViewById(R.id.date_time_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The callback is not called on cancel, so this -1 shows up only in the field.
                selectedMillis = -1L;
                dialog.dismiss();
            }
        });

        final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scroll);
        // Posting defers the scroll until the view is laid out, so fullScroll works on measured
        // sizes and the bottom of the content is shown first.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

        dialog.setView(dialogView);
        dialog.show();
    }


    public void setSelectedMillis(long selectedMillis){
        this.selectedMillis = selectedMillis;
    }
}
