/*
 * A compound view that shows hour, minute and second number pickers plus an am/pm button, and
 * keeps the time as a 24-hour hour, minute and second in its own fields. User edits in a picker or
 * a press of the button update those fields and notify the registered listener. The public setters
 * go the other way, writing a field and then pushing it into its picker, which also notifies. In
 * 12-hour mode the hour picker shows 1 to 12 and the shown value is converted using the am/pm
 * flag, while 24-hour mode hides the button. Saved instance state carries hour and minute.
 */
package com.garretra.videotimestamp.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.garretra.videotimestamp.resources.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class TimePicker extends FrameLayout {
    /**
     * Pads to two digits, so 5 shows as 05; used for minutes, seconds and 24-hour hours.
     */
    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            return String.format("%02d", value);
        }
    };

    /**
     * Placeholder so the notifications fired during construction, before any caller registers a
     * listener, do not dereference null.
     */
    private static final OnTimeChangedListener NO_OP_LISTENER = new TimePicker.OnTimeChangedListener() {
        public void onTimeChanged(TimePicker view, int hour, int minute, int second) {
        }
    };
    /**
     * Always in 24-hour form, 0 to 23, whatever the display mode; getCurrentHour returns it
     * unchanged.
     */
    private int hour = 0;
    private int minute = 0;
    private int second = 0;
    private Boolean is24HourView = false;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;
    private final Button amPmButton;
    private final String amLabel;
    private final String pmLabel;

    private OnTimeChangedListener onTimeChangedListener;
    /**
     * True when hour is below 12; updateHourView recomputes it from hour and the button toggles
     * it.
     */
    private boolean isAm;

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_picker_widget, this, true);

        // hour
        hourPicker = (NumberPicker) findViewById(R.id.hour);
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal,
                                      int newVal) {
                // newVal is the shown value; in 12-hour mode 12 maps to 0 and pm adds 12, so pm 12
                // gives 12, am 12 gives 0 and pm 3 gives 15.
                hour = newVal;
                if (!is24HourView) {
                    if (hour == 12) {
                        hour = 0;
                    }
                    if (!isAm) {
                        hour += 12;
                    }
                }
                notifyTimeChanged();
            }
        });

        // minute
        minutePicker = (NumberPicker) findViewById(R.id.minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(TWO_DIGIT_FORMATTER);
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal,
                                      int newVal) {
                minute = newVal;
                notifyTimeChanged();
            }
        });

        // second
        secondPicker = (NumberPicker) findViewById(R.id.seconds);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
        secondPicker.setFormatter(TWO_DIGIT_FORMATTER);
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal,
                                      int newVal) {
                second = newVal;
                notifyTimeChanged();
            }
        });

        // am/pm
        amPmButton = (Button) findViewById(R.id.amPm);
        // is24HourView starts false, so this sets the 12-hour range 1 to 12 and shows the button
        // until setIs24HourView changes it.
        updateHourRange();


        // initialize to current time
        Calendar cal = Calendar.getInstance();

        // Must precede the setters below, since each one notifies the listener.
        setOnTimeChangedListener(NO_OP_LISTENER);

        // amLabel and pmLabel are not yet assigned here, so the button text these calls set is
        // replaced once the labels are read below.
        setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        setCurrentMinute(cal.get(Calendar.MINUTE));
        setCurrentSecond(cal.get(Calendar.SECOND));

        isAm = hour < 12;

        // Locale am/pm strings: index 0 is am, index 1 is pm.
        String[] dfsAmPmStrings = new DateFormatSymbols().getAmPmStrings();
        amLabel = dfsAmPmStrings[0];
        pmLabel = dfsAmPmStrings[1];


        amPmButton.setText(isAm ? amLabel : pmLabel);
        amPmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View button) {
                requestFocus();
                // Shifts hour by 12 only when it sits on the other side of noon, e.g. 9 becomes 21
                // on switching to pm; the hour picker keeps its value because the 12-hour display
                // is the same for both halves.
                if (isAm) {
                    // Currently am, switch to pm
                    if (hour < 12) {
                        hour += 12;
                    }

                } else {
                    // Currently pm, switch to am
                    if (hour >= 12) {
                        hour -= 12;
                    }
                }
                isAm = !isAm;
                amPmButton.setText(isAm ? amLabel : pmLabel);

                notifyTimeChanged();
            }
        });

        // If the view starts disabled, the override below passes that to the child pickers and
        // button.
        if (!isEnabled()) {
            setEnabled(false);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        minutePicker.setEnabled(enabled);
        secondPicker.setEnabled(enabled);
        hourPicker.setEnabled(enabled);
        amPmButton.setEnabled(enabled);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only hour and minute are written; second is not part of this state.
        return new SavedState(superState, hour, minute);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState of this class.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        setCurrentHour(ss.getHour());
        setCurrentMinute(ss.getMinute());
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener;
    }

    public Integer getCurrentHour() {
        return hour;
    }

    /**
     * Expects a 24-hour value; updateHourView converts it for display and notifies. A null
     * argument fails when unboxed.
     */
    public void setCurrentHour(Integer currentHour) {
        this.hour = currentHour;
        updateHourView();
    }

    public void setIs24HourView(Boolean is24HourView) {
        // On a change the range is reset before the shown hour, so the written value fits the new
        // range: hour 15 shows as 15 in 0 to 23 or as 3 in 1 to 12.
        if (this.is24HourView != is24HourView) {
            this.is24HourView = is24HourView;
            updateHourRange();
            updateHourView();
        }
    }

    public Integer getCurrentMinute() {
        return minute;
    }

    public void setCurrentMinute(Integer currentMinute) {
        this.minute = currentMinute;
        updateMinute();
    }

    public Integer getCurrentSeconds() {
        return second;
    }

    public void setCurrentSecond(Integer currentSecond) {
        this.second = currentSecond;
        updateSecond();
    }

    @Override
    public int getBaseline() {
        // Aligns this view's baseline with the hour picker in baseline-aligned layouts.
        return hourPicker.getBaseline();
    }

    /**
     * A callback which receives a notification when the current time changes.
     */
    public interface OnTimeChangedListener {
        /**
         * Called upon a time change.
         *
         * @param view      The view associted with this listener.
         * @param hourOfDay The current hour.
         * @param minute    The current minute.
         * @param second    The current second.
         */
        void onTimeChanged(TimePicker view, int hourOfDay, int minute, int second);
    }

    /**
     * Show the current hour in the hour picker and am/pm button.
     */
    private void updateHourView() {
        // 12-hour display: 0 shows as 12, 13 to 23 as 1 to 11, and 1 to 12 stay unchanged, so hour
        // 0 is 12 am and hour 12 is 12 pm.
        int displayHour = hour;
        if (!is24HourView) {
            if (displayHour > 12) {
                displayHour -= 12;
            } else if (displayHour == 0) {
                displayHour = 12;
            }
        }
        hourPicker.setValue(displayHour);
        isAm = hour < 12;
        amPmButton.setText(isAm ? amLabel : pmLabel);
        notifyTimeChanged();
    }

    /**
     * Set the hour range and am/pm button visibility for the 12/24 hour mode.
     */
    private void updateHourRange() {
        // 24-hour mode pads 0 to 23 and hides the button with GONE so it takes no space; 12-hour
        // mode shows 1 to 12 unpadded with the button visible.
        if (is24HourView) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
            hourPicker.setFormatter(TWO_DIGIT_FORMATTER);
            amPmButton.setVisibility(GONE);
        } else {
            hourPicker.setMinValue(1);
            hourPicker.setMaxValue(12);
            hourPicker.setFormatter(null);
            amPmButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Notify the time change listener on a change
     */
    private void notifyTimeChanged() {
        onTimeChangedListener.onTimeChanged(this, getCurrentHour(),
                getCurrentMinute(), getCurrentSeconds());
    }

    /**
     * Set the current minute.
     */
    private void updateMinute() {
        // Notifies directly rather than through notifyTimeChanged, with the same arguments.
        minutePicker.setValue(minute);
        onTimeChangedListener.onTimeChanged(this, getCurrentHour(),
                getCurrentMinute(), getCurrentSeconds());
    }

    private void updateSecond() {
        secondPicker.setValue(second);

        onTimeChangedListener.onTimeChanged(this, getCurrentHour(),
                getCurrentMinute(), getCurrentSeconds());

    }

    /**
     * Class for managing state storing/restoring.
     */
    private static class SavedState extends BaseSavedState {
        /**
         * Parcelable needs this to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private final int hour;
        private final int minute;

        private SavedState(Parcelable superState, int hour, int minute) {
            super(superState);
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Reads in the order writeToParcel writes: superclass state, then hour, then minute.
         */
        private SavedState(Parcel in) {
            super(in);
            hour = in.readInt();
            minute = in.readInt();
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(hour);
            dest.writeInt(minute);
        }

    }
}
