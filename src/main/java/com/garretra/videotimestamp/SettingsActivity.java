/*
 * Shows and edits the stored settings for the text stamp drawn on video: colour, border or
 * background, margin, size, position and date format. It also edits video quality and the output
 * folder. onCreate reads each value from AppSettings into a view, then attaches listeners that
 * write each change straight back to AppSettings, so there is no separate save step. The colour
 * rows and the position group each use a field flag to carry state between callbacks. Folder
 * choices go out to a picker activity or the system document tree, and the result comes back
 * through onActivityResult, matched by one of two request codes. Date formats list 14 built-in
 * entries followed by user patterns stored in TimestampDatabase.
 */
package com.garretra.videotimestamp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.ui.DotView;
import com.garretra.middletier.ui.PaidVersionDialog;
import com.garretra.middletier.ui.SelectFolderActivity;
import com.garretra.middletier.utility.DialogUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.videotimestamp.logging.TimestampDatabase;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;
import com.garretra.videotimestamp.settings.DateFormatEntry;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is its own SeekBar listener for the margin bar and its own colour picker listener,
 * so both callbacks arrive here and share this activity's fields.
 */
public class SettingsActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, ColorPickerDialog.OnColorChangedListener {
    /**
     * The two request codes let onActivityResult tell a result from SelectFolderActivity (plain
     * path) apart from one returned by the system document-tree picker (content URI).
     */
    public static int requestSelectFolder = 1002;
    public static int requestOpenDocumentTree = 1004;

    /**
     * Shows the stored output directory; onActivityResult updates it after a valid pick.
     */
    private TextView photoDirectoryView;

    /**
     * Tells onColorChanged which colour the open picker edits: true for the text colour, false for
     * the border colour. Each row's click handler sets it before it opens the picker.
     */
    private boolean editingTextColor = true;

    private DotView textColorDot;
    private DotView textBorderColorDot;
    private TextView textMarginView;
    private SeekBar textMarginSeekBar;

    private RadioGroup textSizeGroup;
    private RadioGroup videoQualityGroup;
    private RadioGroup textPositionGroup;
    private RadioGroup textBorderGroup;

    @SuppressWarnings("FieldCanBeLocal")
    private ImageButton addDateFormatButton;
    private Spinner dateFormatSpinner;

    /**
     * The seek bar runs from 0 to maxMargin - minMargin (0 to 195), and the stored margin is
     * progress + minMargin, so stored margins stay within 5 to 200.
     */
    private static int maxMargin = 200;
    private static int minMargin = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView; Android rejects window features
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.activity_settings);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        photoDirectoryView = (TextView) findViewById(R.id.textViewPhotoDirectory);
        textColorDot = (DotView) findViewById(R.id.dotViewTextColor);
        textBorderColorDot = (DotView) findViewById(R.id.dotViewTextBorderColor);
        textMarginView = (TextView) findViewById(R.id.textViewTextMargin);

        // Shows the path that AppSettings holds, even when writes go through a stored
        // document-tree URI.
        photoDirectoryView.setText(AppSettings.getDirectory());

        RelativeLayout textColorLayout = (RelativeLayout)findViewById(R.id.relativeLayoutTextColor);
        RelativeLayout textBorderColorLayout = (RelativeLayout)findViewById(R.id.relativeLayoutTextBorderColor);
        RelativeLayout photoFolderLayout = (RelativeLayout)findViewById(R.id.relativeLayoutPhotoFolder);
        RelativeLayout advancedSettingsLayout = (RelativeLayout)findViewById(R.id.relativeLayoutAdvancedSettings);

        textSizeGroup = (RadioGroup)findViewById(R.id.radioGroupTextSize);
        videoQualityGroup = (RadioGroup)findViewById(R.id.radioGroupVideoQuality);
        textPositionGroup = (RadioGroup)findViewById(R.id.radioGroupTextPosition);
        textBorderGroup = (RadioGroup)findViewById(R.id.radioGroupTextBorder);
        dateFormatSpinner = (Spinner)findViewById(R.id.spinnerDateFormat);

        textColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before showColorPicker, which reads it to choose the
                // starting colour.
                editingTextColor = true;
                showColorPicker();
            }
        });

        textBorderColorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // False sends the next onColorChanged call to the border colour dot and setting.
                editingTextColor = false;
                showColorPicker();
            }
        });

        photoFolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoDirectoryPicker();
            }
        });

        advancedSettingsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), AdvancedSettingsActivity.class);
                startActivity(intent);
            }
        });

        // Stored text size 0 maps to Large and 1 to Medium; any other value shows Small. Choosing
        // Small later stores 2.
        if (AppSettings.getTextSize() == 0) {
            textSizeGroup.check(R.id.radioButtonTextSizeLarge);
        } else if (AppSettings.getTextSize() == 1) {
            textSizeGroup.check(R.id.radioButtonTextSizeMedium);
        } else {
            textSizeGroup.check(R.id.radioButtonTextSizeSmall);
        }

        // Only the stored values 15 and 20 map to Best and Better; any other value checks Good,
        // and choosing Good later stores 25.
        if (AppSettings.getVideoQuality() == 15) {
            videoQualityGroup.check(R.id.radioButtonVideoQualityBest);
        } else if (AppSettings.getVideoQuality() == 20) {
            videoQualityGroup.check(R.id.radioButtonVideoQualityBetter);
        } else {
            videoQualityGroup.check(R.id.radioButtonVideoQualityGood);
        }

        textMarginSeekBar = (SeekBar)findViewById(R.id.seekBarTextMargin);
        textMarginSeekBar.setMax(maxMargin - minMargin);
        textMarginSeekBar.setProgress(AppSettings.getTextMargin() - minMargin);
        textMarginSeekBar.setOnSeekBarChangeListener(this);
        textMarginView.setText(CoreStrings.getString(R.string.text_margin) + AppSettings.getTextMargin());

        // This runs before the position listener is attached. It also sets handlePositionChanges
        // to true, so later user clicks are acted on.
        checkTextPositionRadio();
        // If both flags are set, background wins over border. The listener below always writes
        // both flags together, so after any choice at most one of them is true.
        if (AppSettings.isUseBackground()) {
            textBorderGroup.check(R.id.radioButtonAddBackground);
        } else if (AppSettings.isTextBorderEnabled()) {
            textBorderGroup.check(R.id.radioButtonAddBorder);
        } else {
            textBorderGroup.check(R.id.radioButtonAddNone);
        }

        textPositionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Events are handled only while handlePositionChanges is true, so radio changes
                // made by checkTextPositionRadio() are not saved back. A position already taken by
                // the elapsed-time or frame-counter stamp is refused. The group is then reset to
                // the stored position, and that reset does not re-enter this branch because
                // checkTextPositionRadio() clears the flag while it checks.
                if (handlePositionChanges) {
                    if (checkedId == R.id.radioButtonTextPositionLowerLeft) {
                        if (isPositionUsed(0)) {
                            checkTextPositionRadio();
                            Toast.makeText(SettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
                        } else {
                            AppSettings.setStampPosition(0);
                        }
                    } else if (checkedId == R.id.radioButtonTextPositionLowerRight) {
                        if (isPositionUsed(1)) {
                            checkTextPositionRadio();
                            Toast.makeText(SettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
                        } else {
                            AppSettings.setStampPosition(1);
                        }
                    } else if (checkedId == R.id.radioButtonTextPositionUpperLeft) {
                        if (isPositionUsed(2)) {
                            checkTextPositionRadio();
                            Toast.makeText(SettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
                        } else {
                            AppSettings.setStampPosition(2);
                        }
                    } else if (checkedId == R.id.radioButtonTextPositionUpperRight) {
                        if (isPositionUsed(3)) {
                            checkTextPositionRadio();
                            Toast.makeText(SettingsActivity.this, R.string.position_used, Toast.LENGTH_SHORT).show();
                        } else {
                            AppSettings.setStampPosition(3);
                        }
                    }
                }
            }
        });

        textSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButtonTextSizeLarge) {
                    AppSettings.setTextSize(0);
                } else if (checkedId == R.id.radioButtonTextSizeMedium) {
                    AppSettings.setTextSize(1);
                } else {
                    AppSettings.setTextSize(2);
                }
            }
        });

        videoQualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButtonVideoQualityBest) {
                    AppSettings.setVideoQuality(15);
                } else if (checkedId == R.id.radioButtonVideoQualityBetter) {
                    AppSettings.setVideoQuality(20);
                } else {
                    AppSettings.setVideoQuality(25);
                }
            }
        });

        textBorderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch writes both flags, so the three radio choices give the three
                // combinations: background only, border only, or neither.
                if (checkedId == R.id.radioButtonAddBackground) {
                    AppSettings.setUseBackground(true);
                    AppSettings.setTextBorderEnabled(false);
                } else if (checkedId == R.id.radioButtonAddBorder) {
                    AppSettings.setUseBackground(false);
                    AppSettings.setTextBorderEnabled(true);
                } else {
                    AppSettings.setUseBackground(false);
                    AppSettings.setTextBorderEnabled(false);
                }
            }
        });

        // The dots show the stored colours; onColorChanged updates them when the picker reports a
        // new colour.
        textColorDot.setColor(AppSettings.getTextColor());
        textBorderColorDot.setColor(AppSettings.getTextBorderColor());

        // Fills the spinner and selects the stored format before the user can add new ones.
        refreshDateFormats();
        addDateFormatButton = (ImageButton)findViewById(R.id.imageButtonAddDateFormat);
        addDateFormatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDateFormatDialog();
            }
        });

    }

    /**
     * Builds the dialog for adding a custom date pattern. Test previews the pattern, and OK
     * validates it again before it saves the pattern to TimestampDatabase and reloads the spinner.
     * Cancel only closes the dialog.
     */
    private void showAddDateFormatDialog() {
        View view = View.inflate(this, R.layout.add_dateformat_dlg, null);

        Button test = (Button)view.findViewById(R.id.buttonTest);
        final Button okBtn = (Button)view.findViewById(R.id.buttonOK);
        final Button cancelBtn = (Button)view.findViewById(R.id.buttonCancel);
        final TextView sample = (TextView)view.findViewById(R.id.textViewDateTime);
        final EditText pattern = (EditText)view.findViewById(R.id.editTextDateFormat);
        TextView date_format_instruction = (TextView)view.findViewById(R.id.textViewDateFormatInstruction);

        // The instruction text is parsed as HTML, and LinkMovementMethod makes any links in it
        // open when tapped.
        date_format_instruction.setText(Html.fromHtml(CoreStrings.getString(R.string.date_format_instruction)));
        date_format_instruction.setMovementMethod(LinkMovementMethod.getInstance());
        date_format_instruction.setClickable(true);

        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The SimpleDateFormat constructor throws IllegalArgumentException on a bad
                    // pattern, such as an unknown letter. The catch turns that into a toast
                    // instead of a crash. Formatting the current time shows the user a sample.
                    SimpleDateFormat df = new SimpleDateFormat(pattern.getText().toString(), Locale.US);
                    sample.setText(df.format(new Date()));
                } catch (Exception e) {
                    Toast.makeText(SettingsActivity.this, CoreStrings.getString(R.string.wrong_date_format), Toast.LENGTH_LONG).show();
                }

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(CoreStrings.getString(R.string.add_date_format));
        builder.setCancelable(true);
        if (view != null)
            builder.setView(view);
        // The dialog is created and shown before the OK and Cancel listeners are set, because
        // those listeners capture the final dialog reference to dismiss it.
        final AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.tintDialogTitle(dialog, getResources().getColor(R.color.emerald_color));

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK repeats the test, so a pattern never tested, or edited after testing, is
                // still checked before it is stored.
                boolean hasError = false;
                try {
                    SimpleDateFormat df = new SimpleDateFormat(pattern.getText().toString(), Locale.US);
                    sample.setText(df.format(new Date()));
                } catch (Exception e) {
                    Toast.makeText(SettingsActivity.this, CoreStrings.getString(R.string.wrong_date_format), Toast.LENGTH_LONG).show();
                    hasError = true;
                }
                if (!hasError) {
                    TimestampDatabase db = new TimestampDatabase(SettingsActivity.this);
                    // The database supplies the id for the new entry; that id is what the spinner
                    // listener stores as the selected date format.
                    int newFormatId =db.getNextDateFormatId();
                    DateFormatEntry entry = new DateFormatEntry();
                    entry.setPattern(pattern.getText().toString());
                    entry.setFormatId(newFormatId);
                    db.insertDateFormat(entry);
                    dialog.dismiss();
                    // The spinner is rebuilt from the database, so the new pattern appears at the
                    // end of the list. The AppSettings list is then reloaded, so other code that
                    // reads customDateFormats sees the entry too.
                    refreshDateFormats();
                    AppSettings.customDateFormats = db.getDateFormats();
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // When AppConfig.audioLocked is set, OK is disabled and a PaidVersionDialog opens over the
        // add dialog. Test and Cancel still work.
        if (AppConfig.audioLocked) {
            okBtn.setEnabled(false);
            PaidVersionDialog pv = new PaidVersionDialog(this, "com.garretra.videotimestamp");
            pv.show();
        }
    }

    /**
     * Rebuilds the spinner from the database each time it is called. Every entry is the current
     * time formatted in that style, so the list shows samples, not patterns.
     */
    private void refreshDateFormats() {
        TimestampDatabase db = new TimestampDatabase(this);
        final ArrayList<DateFormatEntry> formats = db.getDateFormats();
        Date now = new Date(System.currentTimeMillis());
        // 14 built-in formats, followed by the user-defined ones
        String[] mDataset = new String[formats.size() + 14];
        mDataset[0] = AppSettings.formatDate(now, 0);
        mDataset[1] = AppSettings.formatDate(now, 1);
        mDataset[2] = AppSettings.formatDate(now, 2);
        mDataset[3] = AppSettings.formatDate(now, 3);
        mDataset[4] = AppSettings.formatDate(now, 4);
        mDataset[5] = AppSettings.formatDate(now, 5);
        mDataset[6] = AppSettings.formatDate(now, 6);
        mDataset[7] = AppSettings.formatDate(now, 7);
        mDataset[8] = AppSettings.formatDate(now, 8);
        mDataset[9] = AppSettings.formatDate(now, 9);
        mDataset[10] = AppSettings.formatDate(now, 10);
        mDataset[11] = AppSettings.formatDate(now, 11);
        mDataset[12] = AppSettings.formatDate(now, 12);
        mDataset[13] = AppSettings.formatDate(now, 13);

        for (int i = 0; i < formats.size(); i++) {
            // User patterns are formatted with Locale.US, the same locale used when they were
            // validated in the add dialog.
            SimpleDateFormat df = new SimpleDateFormat(formats.get(i).getPattern(), Locale.US);
            mDataset[i + 14] = df.format(now);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mDataset) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return super.getView(position, convertView, parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return super.getDropDownView(position, convertView, parent);
            }
        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateFormatSpinner.setAdapter(adapter);
        dateFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 13 are built-in formats and are stored as the position itself.
                // Later positions index into the user list: with two user formats whose ids are
                // 1000 and 1001, position 15 is formats.get(1), so 1001 is stored.
                if (position <= 13) {
                    AppSettings.setDateTimeFormat(position);
                } else {
                    AppSettings.setDateTimeFormat(formats.get(position - 14).getFormatId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A stored id below 1000 is used directly as the spinner position. A larger id is looked
        // up in the user list: a stored 1001 found at index 1 selects position 15.
        int selDateFormat = AppSettings.getDateTimeFormat();
        // Ids from 1000 up belong to user-defined formats
        if (AppSettings.getDateTimeFormat() >= 1000) {
            // If no user entry has the stored id, setSelection is never called and the spinner
            // keeps its default position.
            for (int i = 0; i < formats.size(); i++) {
                if (formats.get(i).getFormatId() == selDateFormat) {
                    dateFormatSpinner.setSelection(i + 14);
                    break;
                }
            }
        } else {
            dateFormatSpinner.setSelection(selDateFormat);
        }
    }

    /**
     * Starts false and becomes true at the end of the first checkTextPositionRadio call in
     * onCreate. From then on it is false only while that method runs.
     */
    private boolean handlePositionChanges = false;
    /**
     * The stamp may not share a corner with the elapsed-time or frame-counter stamp. The three
     * positions are compared as plain int values.
     */
    private boolean isPositionUsed(int position) {
        return AppSettings.getElapseTimePosition() == position || AppSettings.getFrameCounterPosition() == position;
    }

    /**
     * Moves the radio group to match the stored stamp position. handlePositionChanges is false
     * only while the check runs, so the position listener ignores this change. If the stored value
     * is outside 0 to 3, the current check is left unchanged.
     */
    private void checkTextPositionRadio() {
        handlePositionChanges = false;
        if (AppSettings.getStampPosition() == 0) {
            textPositionGroup.check(R.id.radioButtonTextPositionLowerLeft);
        } else if (AppSettings.getStampPosition() == 1) {
            textPositionGroup.check(R.id.radioButtonTextPositionLowerRight);
        } else if (AppSettings.getStampPosition() == 2) {
            textPositionGroup.check(R.id.radioButtonTextPositionUpperLeft);
        } else if (AppSettings.getStampPosition() == 3) {
            textPositionGroup.check(R.id.radioButtonTextPositionUpperRight);
        }
        handlePositionChanges = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result from SelectFolderActivity carries a plain path in the "selectedDirectory"
        // extra. The path is stored only if the folder exists and is both readable and writable;
        // otherwise a toast explains why.
        if (requestCode == requestSelectFolder) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                String selectedDirectory = (String)extras.get("selectedDirectory");
                File dir = new File(selectedDirectory);
                if (!dir.exists()) {
                    Toast.makeText(this, R.string.directory_not_exist, Toast.LENGTH_LONG).show();
                } else if (!dir.canRead() || !dir.canWrite()) {
                    Toast.makeText(this, R.string.directory_cant_write, Toast.LENGTH_LONG).show();
                } else {
                    AppSettings.setDirectory(selectedDirectory);
                    // A plain path is in use, so the URI flag is cleared; any URI stored by an
                    // earlier tree pick stays saved but unused.
                    AppSettings.setUseDirectoryUri(false);
                    photoDirectoryView.setText(selectedDirectory);
                }
            }
        } else if (requestCode == requestOpenDocumentTree) {
            if (resultCode == RESULT_OK && data != null) {
                Uri directoryUri = data.getData();
                int takeFlags = data.getFlags();
                // Only the read and write grant bits are kept from the returned flags, because
                // takePersistableUriPermission accepts only those. Taking the permission keeps
                // access to the tree after the app restarts.
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getContentResolver().takePersistableUriPermission(directoryUri, takeFlags);

                try {
                    // The picked tree is checked through DocumentFile, because a content URI
                    // cannot be tested with java.io.File. Any exception in the checks or path
                    // lookup ends in an error toast, and no further settings are changed.
                    DocumentFile pickedDir = DocumentFile.fromTreeUri(this, directoryUri);
                    if (!pickedDir.exists()) {
                        Toast.makeText(this, R.string.directory_not_exist, Toast.LENGTH_LONG).show();
                    } else if (!pickedDir.canRead() || !pickedDir.canWrite()) {
                        Toast.makeText(this, R.string.directory_cant_write, Toast.LENGTH_LONG).show();
                    } else {
                        // The tree URI is turned into a file-system path for display and for the
                        // storage check below.
                        String selectedDirectory = FileUtils.getTreePath(directoryUri, this);
                        AppSettings.setDirectory(selectedDirectory);
                        photoDirectoryView.setText(AppSettings.getDirectory());

                        // Folders outside primary external storage are written through the saved
                        // tree URI. Folders inside it use the plain path, and the URI flag is
                        // cleared.
                        if (isOutsideExternalStorage(new File(selectedDirectory))) {
                            AppSettings.setDirectoryUri(directoryUri.toString());
                            AppSettings.setUseDirectoryUri(true);
                        } else {
                            AppSettings.setUseDirectoryUri(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, CoreStrings.getString(R.string.error) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Opens the picker at the stored colour for whichever target editingTextColor names. The alpha
     * slider is hidden, so the user cannot set transparency here.
     */
    protected void showColorPicker() {
        ColorPickerDialog d;
        if (editingTextColor)
            d = new ColorPickerDialog(this, AppSettings.getTextColor());
        else
            d = new ColorPickerDialog(this, AppSettings.getTextBorderColor());
        d.setOnColorChangedListener(this);
        d.setAlphaSliderVisible(false);
        d.show();
    }

    @Override
    public void onColorChanged(int color) {
        // The same flag that chose the starting colour routes the result. The dot and the stored
        // setting are updated together, so the screen matches what is saved.
        if (editingTextColor) {
            textColorDot.setColor(color);
            AppSettings.setTextColor(color);
        } else {
            textBorderColorDot.setColor(color);
            AppSettings.setTextBorderColor(color);
        }
    }

    @Override
    public void onBackPressed() {
        // Sets an OK result with an empty intent before finishing, so a caller that started this
        // screen for a result sees RESULT_OK when the user goes back.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label follows every drag step, with progress shifted back up: progress 45 shows 50.
        textMarginView.setText(CoreStrings.getString(R.string.text_margin) + (minMargin + progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The margin is saved only when the drag ends, not on each step. For example, progress 195
        // stores 200.
        AppSettings.setTextMargin(seekBar.getProgress() + minMargin);
    }

    /**
     * Picks the folder-selection route by API level. Android 5.0 and later offers a choice between
     * the in-app folder picker and the system document tree. KitKat goes straight to the in-app
     * picker with its warning shown. Older versions also allow the external SD card, rooted at the
     * parent of primary storage.
     */
    private void showPhotoDirectoryPicker() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = View.inflate(this, R.layout.photo_directory_selection1, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(CoreStrings.getString(R.string.select_directory));
            builder.setCancelable(true);
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            dialog.show();
            DialogUtils.tintDialogTitle(dialog, getResources().getColor(R.color.emerald_color));

            // The storage choice is read only when OK is pressed; the dialog stays open until one
            // option is checked.
            final RadioGroup radioGroupStorage = (RadioGroup) view.findViewById(R.id.radioGroupStorage);
            Button okBtn = (Button) view.findViewById(R.id.buttonOK);

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_ID means no storage option is checked yet, so the dialog stays open.
                    if (radioGroupStorage.getCheckedRadioButtonId() == View.NO_ID) {
                        Toast.makeText(SettingsActivity.this, R.string.please_select, Toast.LENGTH_SHORT).show();
                    } else if (radioGroupStorage.getCheckedRadioButtonId() == R.id.radioInternalStorage) {
                        dialog.dismiss();
                        Intent intent = new Intent(getBaseContext(), SelectFolderActivity.class);
                        intent.putExtra("writableOnly", true);
                        intent.putExtra("showWarning", false);
                        intent.putExtra("showNoPhotoWarning", false);
                        intent.putExtra("showNoPhotoWarningMessage", CoreStrings.getString(R.string.no_photos_question));
                        intent.putExtra("notWritableMessage", CoreStrings.getString(R.string.directory_cant_write));
                        startActivityForResult(intent, requestSelectFolder);
                    } else {
                        dialog.dismiss();
                        // The second choice first shows a dialog with the steps to follow. Its OK
                        // button then launches the system tree picker.
                        View view2 = View.inflate(SettingsActivity.this, R.layout.photo_directory_selection2, null);
                        ((TextView) view2.findViewById(R.id.textViewSelect_directory_step3)).setText(R.string.select_directory_step3_2);
                        ((TextView) view2.findViewById(R.id.textViewSelect_photo_directory_steps)).setText(R.string.select_photo_directory_steps_2);
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(SettingsActivity.this);
                        builder2.setTitle(CoreStrings.getString(R.string.select_directory));
                        builder2.setCancelable(true);
                        builder2.setView(view2);
                        final AlertDialog dialog2 = builder2.create();
                        dialog2.show();
                        DialogUtils.tintDialogTitle(dialog2, getResources().getColor(R.color.emerald_color));

                        Button okBtn = (Button) view2.findViewById(R.id.buttonOK);
                        okBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2.dismiss();
                                // ACTION_OPEN_DOCUMENT_TREE needs API 21, which matches the
                                // Lollipop check above. EXTRA_LOCAL_ONLY asks the system picker to
                                // list only storage on the device, and the result returns under
                                // requestOpenDocumentTree.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                startActivityForResult(intent, requestOpenDocumentTree);
                            }
                        });
                    }
                }
            });
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(getBaseContext(), SelectFolderActivity.class);
            intent.putExtra("writableOnly", true);
            intent.putExtra("showWarning", true);
            intent.putExtra("showNoPhotoWarning", false);
            intent.putExtra("showNoPhotoWarningMessage", CoreStrings.getString(R.string.no_photos_question));
            intent.putExtra("notWritableMessage", CoreStrings.getString(R.string.directory_cant_write));
            startActivityForResult(intent, requestSelectFolder);
        } else {
            // Below KitKat, the picker is rooted one level above primary external storage, so
            // sibling storage such as an SD card can also be browsed.
            Intent intent = new Intent(getBaseContext(), SelectFolderActivity.class);
            intent.putExtra("allowExternalSdCard", true);
            intent.putExtra("writableOnly", true);
            intent.putExtra("showNoPhotoWarning", false);
            intent.putExtra("showNoPhotoWarningMessage", CoreStrings.getString(R.string.no_photos_question));
            intent.putExtra("notWritableMessage", CoreStrings.getString(R.string.directory_cant_write));
            intent.putExtra(SelectFolderActivity.rootDirectoryKey, getParentStoragePath());
            startActivityForResult(intent, requestSelectFolder);
        }
    }

    /**
     * Returns the parent of the external storage directory, such as "/storage/emulated" for
     * "/storage/emulated/0", or "/" when there is no parent.
     */
    public static String getParentStoragePath() {
        return Environment.getExternalStorageDirectory().getParentFile() != null ? Environment.getExternalStorageDirectory().getParentFile().getAbsolutePath() : "/";
    }

    /**
     * This is a substring test, not a true parent check. For example, "/storage/emulated/0/DCIM"
     * contains "/storage/emulated/0" and counts as inside, while "/storage/sdcard1/DCIM" counts as
     * outside.
     */
    private boolean isOutsideExternalStorage(File file) {
        File externals = Environment.getExternalStorageDirectory();
        String filePath = file.getAbsolutePath();
        String exPath = externals.getAbsolutePath();
        return !filePath.contains(exPath);
    }
}
