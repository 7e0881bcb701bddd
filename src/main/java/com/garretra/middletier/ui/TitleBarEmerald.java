/*
 * Compound title bar that inflates its own layout into this LinearLayout and exposes the title
 * text, icon and menu button. The constructor reads the barTitle and iconSrc XML attributes and
 * applies each only when it is present. iconSrc names a drawable by path, and setIconSrc turns
 * that path into a resource id by file name.
 */
package com.garretra.middletier.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garretra.middletier.R;

public class TitleBarEmerald extends LinearLayout {
    private Context context;
    private TextView titleView;
    private ImageView iconView;
    private ImageButton menuButton;

    public TitleBarEmerald(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and then added, so the layout becomes a child of this view and
        // the findViewById calls below search it.
        View layout = inflater.inflate(R.layout.title_bar_emerald, null);
        addView(layout);
        titleView = (TextView) findViewById(R.id.textViewTitle);
        iconView = (ImageView) findViewById(R.id.imageViewIcon);
        setMenuButton((ImageButton) findViewById(R.id.menuButton));
        this.context = context;
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.com_garretra_middletier_ui_TitleBar);
        String title = a.getString(R.styleable.com_garretra_middletier_ui_TitleBar_barTitle);
        if (title != null) {
            setTitle(title);
        }
        String iconSrc = a.getString(R.styleable.com_garretra_middletier_ui_TitleBar_iconSrc);
        if (iconSrc != null) {
            setIconSrc(iconSrc);
        }
        // The TypedArray is recycled once both attributes are read and must not be used
        // afterwards.
        a.recycle();
    }

    public void setIconSrc(String iconSrc) {
        // Keeps the text between the last slash and the first dot after it:
        // "res/drawable/logo.png" gives "logo.png" and then "logo". The value must contain a dot
        // after its last slash.
        String lastSegment = iconSrc.substring(iconSrc.lastIndexOf("/") + 1);
        String fileName = lastSegment.substring(0, lastSegment.indexOf("."));
        String packageName = context.getApplicationContext().getPackageName();
        // getIdentifier returns 0 when no drawable of that name exists in the app's package.
        int resId = context.getApplicationContext().getResources().getIdentifier(fileName, "drawable", packageName);
        setIcon(resId);
    }

    public void setIcon(int image_id) {
        iconView.setImageResource(image_id);
    }

    public ImageView getIcon() {
        return iconView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public TextView getTitle() {
        return titleView;
    }

    public ImageButton getMenuButton() {
        return menuButton;
    }

    private void setMenuButton(ImageButton menuButton) {
        this.menuButton = menuButton;
    }
}
