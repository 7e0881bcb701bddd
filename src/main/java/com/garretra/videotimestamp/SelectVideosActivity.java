/*
 * Shows a grid of the MP4 videos in the media store whose path contains a given directory, and
 * returns the paths the user ticks to the calling activity. onCreate reads the intent extras and
 * starts a loader. onCreateLoader builds the media store query, and onLoadFinished passes the
 * resulting cursor to populateGrid. populateGrid filters the rows, builds parallel arrays indexed
 * by grid position and wires the buttons. The adapter and every listener share the same
 * fileChecked array and the selectedCount field. When AppConfig.audioLocked is set, selection is
 * capped at trialLimit.
 */
package com.garretra.videotimestamp;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class SelectVideosActivity extends Activity implements LoaderManager.LoaderCallbacks {
    private Cursor cursor;
    /**
     * Static and always 0, so every instance asks its own LoaderManager for the same loader id,
     * and initLoader reuses an existing loader with that id instead of creating a new one.
     */
    private static int loaderId = 0;
    private String directory;
    private boolean showAllPhotos;
    private VideoGridAdapter adapter;
    private TextView selectedCountView;
    private CheckBox selectAllBox;
    private int selectedCount = 0;
    /**
     * Public and static, so the last result stays readable after the activity finishes: it holds
     * the checked list after Select and null after Cancel.
     */
    public static ArrayList<String> selectedVideos;
    private static String logTag = "SelectVideosActivity";
    private String copyDirectory;
    /**
     * Stays 0 unless AppConfig.audioLocked is set, and the selection checks read it only in that
     * case.
     */
    private int trialLimit = 0;

    //bind the grid view data to views and define action for buttons
    @Override
    public void onLoadFinished(Loader cursorLoader, Object data) {
        // The cursor is the result of the query built in onCreateLoader.
        populateGrid(cursorLoader, (Cursor) data);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_select_video);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The caller must supply these three extras. The directory string is used both in the LIKE
        // query and in the substring filter in populateGrid.
        directory = getIntent().getExtras().getString("directory");
        copyDirectory = getIntent().getExtras().getString("copyDirectory");
        showAllPhotos = getIntent().getExtras().getBoolean("showAllPhotos");
        selectedCountView = (TextView) findViewById(R.id.textViewTotalSelected);
        getLoaderManager().initLoader(loaderId, null, this);
        // Remaining trials are read once here, so the cap does not change while this screen is
        // open.
        if (AppConfig.audioLocked)
            trialLimit = AndroidRecordActivity.getRemainingTrials(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // this is how you would query the media store for videos
        String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns._ID};
        // Wrapping the directory in % matches any DATA path that contains it anywhere. Because %
        // or _ inside the directory would also act as wildcards, populateGrid checks the path
        // again with indexOf.
        String[] selectionArgs = new String[]{"%" + directory + "%"};
        CursorLoader cursorLoader = new CursorLoader(this,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Video.VideoColumns.DATA + " like ? ",
                selectionArgs,
                MediaStore.Video.VideoColumns._ID + " DESC");
        return cursorLoader;
    }

    private boolean hasConvertedCopy(String originalPath) {
        String fileName = FileUtils.getFileNameWithoutExtension(originalPath);
        String ext = FileUtils.getExtension(originalPath);
        // The copy is expected at copyDirectory plus the name, the _AAVTS suffix and the same
        // extension. For example, if FileUtils gives trip and mp4, the method checks
        // copyDirectory/trip_AAVTS.mp4.
        String copyPath = copyDirectory + "/" + fileName + "_AAVTS." + ext;

        File file = new File(copyPath);
        if (file.exists())
            return true;
        return false;
    }

    public void populateGrid(Loader<Cursor> cursorLoader,
                             Cursor cursor) {
        this.cursor = cursor;
        HashSet showedMedia = new HashSet();

        // Images.Media._ID and Video._ID both name the _id column requested in the projection, so
        // this finds the id column.
        int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        int pathColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
        ArrayList vpaths = new ArrayList();
        ArrayList vIds = new ArrayList();
        int validCount = 0;
        int count = cursor.getCount();
        // loop through cursor and add file paths from cursor to vpaths
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(i);
            long id = cursor.getLong(idColumn);
            String path = cursor.getString(pathColumn);
            // A row is kept only if it is under the directory, is not itself an _AAVTS copy and
            // ends in lowercase .mp4. When showAllPhotos is false, it must also have no converted
            // copy, so clip.mp4 is hidden once clip_AAVTS.mp4 exists in copyDirectory.
            if (path.indexOf(directory) >= 0 && path.indexOf("_AAVTS") < 0 && path.endsWith(".mp4")
                    && (showAllPhotos || !hasConvertedCopy(path))) {
                vpaths.add(path);
                vIds.add(id);
                validCount += 1;
            }
        }
        // The four arrays are parallel and indexed by grid position. The adapter and the listeners
        // below capture these same arrays.
        String[] videoPath = new String[validCount];
        long[] videoIds = new long[validCount];
        boolean[] fileChecked = new boolean[validCount];
        boolean[] fileConverted = new boolean[validCount];
        for (int m = 0; m < validCount; m++) {
            videoPath[m] = (String) vpaths.get(m);
            showedMedia.add(videoPath[m]);

            videoIds[m] = (Long) vIds.get(m);

            fileChecked[m] = false;
            // Converted videos only reach the grid when showAllPhotos is true, so only then can
            // the star flag be true.
            if (showAllPhotos) {
                fileConverted[m] = hasConvertedCopy(videoPath[m]);
            } else {
                fileConverted[m] = false;
            }
        }

        // populateGrid runs again whenever the loader delivers new data, and the new arrays start
        // unchecked, so the count must start from zero too.
        selectedCount = 0; // reset
        GridView gridView = (GridView) findViewById(R.id.PhoneImageGrid);
        adapter = new VideoGridAdapter(videoPath, videoIds, fileConverted, fileChecked);
        gridView.setAdapter(adapter);
        Button selectBtn = (Button) findViewById(R.id.selectBtn);
        Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
        selectAllBox = (CheckBox) findViewById(R.id.checkBoxSelectAll);
        selectAllBox.setEnabled(true);
        selectAllBox.setChecked(false);
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no videos, the select-all box does nothing.
                if (fileChecked.length == 0)
                    return;
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    // Select-all is refused when the whole list exceeds the trial cap. For
                    // example, with 5 videos and trialLimit 3, the box is unchecked again and the
                    // toast shows the message with xxxxx replaced by 3.
                    if (AppConfig.audioLocked && fileChecked.length > trialLimit) {
                        cb.setChecked(false);
                        Toast.makeText(SelectVideosActivity.this,
                                CoreStrings.getString(R.string.trial_limit_msg2_with_replacement).replace("xxxxx", trialLimit + "")
                                , Toast.LENGTH_LONG).show();
                    } else {
                        for (int p = 0; p < fileChecked.length; p++)
                            fileChecked[p] = true;
                        // Setting a new adapter over the same arrays makes the grid rebind every
                        // visible cell, so each checkbox shows the new state.
                        adapter = new VideoGridAdapter(videoPath, videoIds, fileConverted, fileChecked);
                        gridView.setAdapter(adapter);
                        selectedCount = fileChecked.length;
                        selectedCountView.setText(selectedCount + "/" + fileChecked.length);
                    }
                } else {
                    for (int p = 0; p < fileChecked.length; p++)
                        fileChecked[p] = false;
                    adapter = new VideoGridAdapter(videoPath, videoIds, fileConverted, fileChecked);
                    gridView.setAdapter(adapter);
                    selectedCount = 0;
                    selectedCountView.setText(selectedCount + "/" + fileChecked.length);
                }
            }
        });

        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only positions whose fileChecked entry is true are collected, in grid order. The
                // list can be empty, and it is still returned with RESULT_OK.
                int count = fileChecked.length;
                ArrayList<String> alFiles = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    if (fileChecked[i]) {
                        alFiles.add(videoPath[i]);
                    }
                }
                selectedVideos = alFiles;

                Intent data = new Intent();
                // The caller reads the chosen paths from the selectedImages extra.
                data.putExtra("selectedImages", alFiles);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the static result so no earlier selection stays visible.
                selectedVideos = null;
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });
        // number of files
        selectedCountView.setText(selectedCount + "/" + validCount);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void finish() {
        super.finish();
    }

    // when this activity is finishing, close the cursor
    @Override
    public void onDestroy() {
        // The cursor is closed only when the activity is really finishing, not when it is
        // destroyed for a configuration change. If no load ever finished, cursor is still null,
        // and the NullPointerException is caught and ignored.
        if (this.isFinishing()) {
            try {
                this.cursor.close();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }

    // adapter is used to connect video view elements with database video items
    public class VideoGridAdapter extends BaseAdapter {
        private long[] videoIds;
        private String[] videoPaths;
        private boolean[] fileChecked;
        private boolean[] fileConverted;
        // Layout Inflater
        private LayoutInflater inflater;

        /**
         * The adapter keeps references to the arrays it is given, so changes the listeners make to
         * fileChecked are seen on the next bind.
         */
        public VideoGridAdapter(String[] videoPaths, long[] videoIds, boolean[] fileConverted, boolean[] fileChecked) {
            super();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.videoIds = videoIds;
            this.videoPaths = videoPaths;
            this.fileConverted = fileConverted;
            this.fileChecked = fileChecked;
        }

        @Override
        public int getCount() {
            // All four arrays have the same length, so the length of videoIds is the item count.
            return this.videoIds.length;
        }

        @Override
        public Object getItem(int position) {
            // The position itself serves as both the item and its id, because the data lives in
            // the parallel arrays.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // called every time a video item is created and displayed in the select videos window
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // A recycled cell keeps its ViewHolder in its tag, so the child views are looked up
            // only when the cell is first inflated.
            if (v == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.gallery_item, null);
                // Locate the views in gallery_item
                holder.thumbnail = (ImageView) v.findViewById(R.id.thumbImage);
                holder.checkBox = (CheckBox) v.findViewById(R.id.itemCheckBox);
                holder.starView = (TextView) v.findViewById(R.id.textViewStar);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Capture position and set to the CheckBox and ImageView
            holder.checkBox.setId(position);
            // Both views get the position as their id every time the cell is bound, because cells
            // are recycled. The click listeners read the index back with getId.
            holder.thumbnail.setId(position);

            //setting thumbnails
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext()
                    .getContentResolver(), videoIds[position],
                    MediaStore.Video.Thumbnails.MICRO_KIND, null);
            // Setting null when there is no thumbnail clears any image a recycled cell still shows
            // from an earlier video.
            if (bitmap != null)
                holder.thumbnail.setImageBitmap(bitmap);
            else
                holder.thumbnail.setImageBitmap(null);
            // setting state for checkBox
            holder.checkBox.setChecked(fileChecked[position]);

            // The star marks a video that already has a converted copy. INVISIBLE keeps the star's
            // space in the layout.
            if (fileConverted[position])
                holder.starView.setVisibility(View.VISIBLE);
            else
                holder.starView.setVisibility(View.INVISIBLE);

            // position is the current index of this video
            holder.position = position;

            // click listener for checkBox
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox chkbox = (CheckBox) v;
                    int id = chkbox.getId();
                    // add the current item to the to-be-processed list
                    if (chkbox.isChecked()) {
                        // Checking one more item is refused once the count would pass the cap. For
                        // example, with trialLimit 3 and 3 already checked, 4 > 3, so the box is
                        // unchecked again and the toast is shown.
                        if (AppConfig.audioLocked && (selectedCount + 1) > trialLimit) {
                            chkbox.setChecked(false);
                            Toast.makeText(SelectVideosActivity.this,
                                    CoreStrings.getString(R.string.trial_limit_msg2_with_replacement).replace("xxxxx", trialLimit + "")
                                    , Toast.LENGTH_LONG).show();
                        } else {
                            fileChecked[id] = true;
                            selectedCount += 1;
                            selectedCountView.setText(selectedCount + "/" + fileChecked.length);
                        }
                    } else {
                        fileChecked[id] = false;
                        // Once any single item is unchecked, not every video is selected, so the
                        // select-all box is cleared.
                        selectAllBox.setChecked(false);
                        selectedCount -= 1;
                        selectedCountView.setText(selectedCount + "/" + fileChecked.length);
                    }
                }
            });

            // this part controls what happens when the video gets clicked
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // launch a video Player to play video
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);

                    intent.setDataAndType(Uri.parse("file://" + videoPaths[id]), "video/mp4");
                    startActivity(intent);

                    Log.e(logTag, "file=" + videoPaths[id]);
                }
            });

            return v;
        }
    }

    /**
     * A ViewHolder is stored in each cell's tag by getView. The listeners find the index through
     * the view ids, not through the position field.
     */
    class ViewHolder {
        ImageView thumbnail;
        CheckBox checkBox;
        TextView starView;
        int position;
    }
}
