/*
 * Builds a dialog whose four 0–255 sliders each hold one byte of the colour, alpha in the top byte
 * down to blue in the lowest; color() packs them back in that order, each slider move repaints the
 * preview, and OK reports the packed value before dismissing.
 */
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Stand-in for the margaritov colour picker dialog (not served by any registry), written from
 * its callers: one slider per channel (alpha, red, green, blue; the alpha slider hidden unless
 * setAlphaSliderVisible(true)), a preview of the colour, and OK, which passes the colour to the
 * OnColorChangedListener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private static final String[] CHANNELS = {"alpha", "red", "green", "blue"};
    private final SeekBar[] bars = new SeekBar[4];
    private final View preview;
    private OnColorChangedListener listener;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        for (int i = 0; i < 4; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setProgress((initialColor >>> (24 - 8 * i)) & 0xFF);
            bars[i].setContentDescription(CHANNELS[i]);
            bars[i].setOnSeekBarChangeListener(this);
            layout.addView(bars[i]);
        }
        setAlphaSliderVisible(false);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(this);
        layout.addView(ok);
        setContentView(layout);
        preview.setBackgroundColor(color());
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        bars[0].setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private int color() {
        int color = 0;
        for (SeekBar bar : bars) {
            color = (color << 8) | bar.getProgress();
        }
        return color;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        preview.setBackgroundColor(color());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorChanged(color());
        }
        dismiss();
    }
}
