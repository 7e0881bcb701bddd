/*
 * Lists the MP4 videos whose paths contain a given directory, shows each one's size, duration and
 * start time, and returns the paths the user ticks. onCreate reads the intent extras, loads stored
 * start times from TimestampDatabase and starts a MediaStore CursorLoader. When the cursor
 * arrives, onCursorReady runs LoadVideosTask off the UI thread, and that task fills a set of
 * parallel arrays indexed by list position. The adapter, the checkbox listeners and the date
 * dialog all read and write those same arrays. Select returns RESULT_OK with the chosen paths, and
 * when AppConfig.audioLocked is set the number of ticked rows is capped by trialVideoLeft.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.ui.DoNotShowAgainDialog;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.videotimestamp.logging.TimestampDatabase;
import com.garretra.videotimestamp.logging.VideoMetadataReader;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.ui.DateTimeCallback;
import com.garretra.videotimestamp.ui.DateTimeDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

public class SelectVideosActivity2 extends AppCompatActivity implements LoaderManager.LoaderCallbacks
{
    /**
     * Used both for initLoader in onCreate and for destroyLoader once the list is built, so the
     * two calls refer to the same loader.
     */
    private static int LOADER_ID = 1014;
    private static String TAG = "SelectVideosActivity2";
    /**
     * Renders every start time text, both the derived ones and the ones set from the date dialog.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Size thresholds in bytes; a file of 1,073,741,824 bytes or more is shown in G, anything
     * smaller in M.
     */
    private static long ONE_MB = 1024 * 1024;
    private static long ONE_GB = ONE_MB * 1024;

    /**
     * Static result holder: the select button sets it to the ticked paths, and cancel sets it to
     * null.
     */
    public static ArrayList<String> selectedVideoPaths;
    private String directory, copyDirectory;
    private ProgressBar progressBar;
    /**
     * These arrays all have one slot per listed video, so index i in each refers to the same file;
     * LoadVideosTask allocates and fills them before any adapter is built.
     */
    private String[] videoPaths;
    private String[] startTimeTexts, fileSizeTexts, durationTexts;
    private long[] videoIds;
    private long[] startTimes;
    /**
     * unreadableFlags is set when metadata, duration or start time cannot be obtained; such rows
     * get red text, a disabled checkbox, and are skipped by select-all.
     */
    private boolean[] selectedFlags, alreadyConvertedFlags, unreadableFlags;
    private VideoAdapter adapter;
    private boolean showAllPhotos;
    /**
     * Running count of ticked rows, compared against trialVideoLeft; it is reset to 0 whenever the
     * list is rebuilt.
     */
    private int selectedCount = 0;
    /**
     * Path-to-start-time map read once in onCreate; start times saved later go to the database and
     * the arrays, not into this map.
     */
    private Hashtable<String, Long> startTimeMap;
    /**
     * Cursor delivered by the loader; LoadVideosTask reads it in the background, and onDestroy
     * closes it.
     */
    private Cursor cursor;
    private CheckBox selectAllCheckBox;
    /**
     * Only assigned when AppConfig.audioLocked is set, which is also the only case in which it is
     * checked.
     */
    private int trialVideoLeft = 0;
    /**
     * The default of 96 is replaced in onCreate by 48 dp converted to pixels.
     */
    private int thumbnailSize = 96;

    public SelectVideosActivity2()
    {
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The class implements the raw LoaderCallbacks type, so the data arrives as Object and is
        // cast back to the Cursor built in onCreateLoader.
        onCursorReady(loader, (Cursor) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video2);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getSupportActionBar().hide();

        // Thumbnails narrower than this many pixels are stretched up to a square of this size in
        // getView.
        thumbnailSize = (int)BitmapUtils.dpToPx(48, this);

        // The starting intent must carry these extras, because getExtras() is dereferenced without
        // a check.
        directory = getIntent().getExtras().getString("directory");
        copyDirectory = getIntent().getExtras().getString("copyDirectory");
        showAllPhotos = getIntent().getExtras().getBoolean("showAllPhotos");
        progressBar = (ProgressBar) findViewById(R.id.progressBarWait);

        TimestampDatabase database = new TimestampDatabase(this);
        startTimeMap = database.getVideoTimes();

        // Starts the query; onCreateLoader builds it, and onLoadFinished later hands the result to
        // onCursorReady.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        if (AppConfig.audioLocked)
        {
            // Remaining trial count is passed in by the caller and then tightened if a conversion
            // is already running.
            trialVideoLeft = getIntent().getExtras().getInt("trialVideoLeft");
            if (TimestampService.isConverting())
            {
                // For example, with AppConfig.mode 3 and 1 pending job, the cap is 3 - 1 - 1 = 1.
                // The following max keeps the result from going below 0 when more jobs are
                // pending.
                trialVideoLeft = Math.min(trialVideoLeft, AppConfig.mode - TimestampService.getPendingJobs().size() - 1);
                trialVideoLeft = Math.max(trialVideoLeft, 0);
            }
        }

        // Shows the start-time hint on each create, using START_TIME_MESSAGE_KEY as the dialog's
        // key.
        final DoNotShowAgainDialog messageDialog = new DoNotShowAgainDialog(START_TIME_MESSAGE_KEY, this, false);
        messageDialog.setMessage(CoreStrings.getString(R.string.set_video_start_time_message));
        messageDialog.show(false);
    }

    private double roundTwoDecimals(double d)
    {
        // Scales the value up by 100, rounds, and scales back down; for example, 1.23456 becomes
        // 123.456, rounds to 123, and ends as 1.23.
        return Math.round((d * 100.0)) / 100.0;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        String[] projection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
        // LIKE with % on both sides matches the directory anywhere in the path, so LoadVideosTask
        // filters the rows again with indexOf.
        String[] selectionArgs = new String[]{"%" + directory + "%"};

        // Sorting by _id descending lists the highest MediaStore ids first, and the adapter keeps
        // that order.
        return new CursorLoader(this,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Video.Media.DATA + " like ? ",
                selectionArgs, "_id DESC");
    }

    /**
     * Reports whether a converted copy of the video already exists in copyDirectory. The copy is
     * named from the source name without extension, plus "_AAVTS." and the source extension, with
     * spaces turned into '_' as the services name it.
     */
    private boolean isAlreadyConverted(String path)
    {
        boolean converted = false;
        String nameWithoutExtension = FileUtils.getNameWithoutExtension(path);
        String extension = FileUtils.getExtension(path);
        // For example, "/a/my clip.mp4" with copyDirectory "/b" is checked as
        // "/b/my_clip_AAVTS.mp4".
        String pathToCheck = copyDirectory + "/" + (nameWithoutExtension + "_AAVTS." + extension).replace(' ', '_');
        File fileToCheck = new File(pathToCheck);
        if (fileToCheck.exists())
        {

            converted = true;

        }
        return converted;
    }

    public void onCursorReady(Loader<Cursor> loader, Cursor cursor)
    {
        // Stores the cursor for LoadVideosTask to read; each delivery starts a new task that
        // rebuilds every array.
        this.cursor = cursor;
        new LoadVideosTask().execute();

    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    @Override
    public void finish()
    {
        super.finish();

    }

    /**
     * Runs in two passes: it first filters the cursor rows into paths and ids, then sizes the
     * arrays to the survivors and fills each slot.
     */
    private class LoadVideosTask extends AsyncTask<Void, Void, Void>
    {

        protected Void doInBackground(Void... parameter)
        {
            HashSet<String> videoPathList = new HashSet<String>();
            MediaMetadataRetriever mmr = null;

            // Column indexes are looked up once and reused for every row.
            int columnIndexId = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            ArrayList<String> tempList = new ArrayList<String>();
            ArrayList<Long> idList = new ArrayList<Long>();
            int count = cursor.getCount();
            int validCount = 0;
            // Keeps rows whose path contains the directory, has no "_AAVTS" (the converted copies)
            // and ends in mp4 in any case. When showAllPhotos is false, rows that already have a
            // converted copy are dropped as well.
            for (int i = 0; i < count; i++)
            {
                cursor.moveToPosition(i);
                long id = cursor.getLong(columnIndexId);
                String path = cursor.getString(columnIndex);
                String extension = FileUtils.getExtension(path);
                if ((path.indexOf(directory) >= 0) && (path.indexOf("_AAVTS") < 0) && extension.equalsIgnoreCase("mp4"))
                {
                    boolean convertFile = true;
                    if (showAllPhotos)
                    {

                    }
                    else
                    //not show all photos
                    {
                        boolean alreadyConverted = isAlreadyConverted(path);
                        if (alreadyConverted)
                        {
                            convertFile = false;
                        }
                    }
                    if (convertFile)
                    {
                        tempList.add(path);
                        idList.add(id);
                        validCount++;
                    }
                }
            }
            // tempList and idList were filled in the same order, so slot i of every array matches
            // cursor survivor i.
            videoPaths = new String[validCount];
            startTimeTexts = new String[validCount];
            durationTexts = new String[validCount];
            fileSizeTexts = new String[validCount];
            videoIds = new long[validCount];
            startTimes = new long[validCount];
            selectedFlags = new boolean[validCount];
            alreadyConvertedFlags = new boolean[validCount];
            unreadableFlags = new boolean[validCount];
            for (int i = 0; i < videoPaths.length; i++)
            {
                videoPaths[i] = tempList.get(i);
                File f = new File(videoPaths[i]);
                if (f.exists())
                {
                    // For example, 1,610,612,736 bytes gives "1.5G" and 314,572,800 bytes gives
                    // "300.0M". A missing file gets the unknown text instead.
                    if (f.length() >= ONE_GB)
                    {
                        fileSizeTexts[i] = CoreStrings.getString(R.string.file_size) + ": " + roundTwoDecimals((float) f.length() / (float) ONE_GB) + "G";
                    }
                    else
                    {
                        fileSizeTexts[i] = CoreStrings.getString(R.string.file_size) + ": " + roundTwoDecimals((float) f.length() / (float) ONE_MB) + "M";
                    }
                }
                else
                {
                    fileSizeTexts[i] = CoreStrings.getString(R.string.file_size) + ": " + CoreStrings.getString(R.string.unknown);
                }
                videoPathList.add(videoPaths[i]);
                unreadableFlags[i] = false;
                // Uses a fresh retriever per video. If setDataSource throws, the row is marked
                // unreadable, the retriever is released, and both texts become unknown further
                // down.
                mmr = new MediaMetadataRetriever();
                try
                {
                    mmr.setDataSource(videoPaths[i]);
                }
                catch (Exception e)
                {
                    unreadableFlags[i] = true;
                    try
                    {
                        mmr.release();
                    }
                    catch (Exception ex)
                    {
                    }
                }
                if (!unreadableFlags[i])
                {
                    // A stored start time is used as is; here the duration is read only for
                    // display, and an unparsable or missing duration still marks the row
                    // unreadable.
                    Long startTimeLong = startTimeMap.get(videoPaths[i]);
                    if (startTimeLong != null)
                    {
                        startTimeTexts[i] = CoreStrings.getString(R.string.start_time) + ": " + DATE_FORMAT.format(new Date(startTimeLong));
                        startTimes[i] = startTimeLong;
                        String durationS = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try
                        {
                            mmr.release();
                        }
                        catch (Exception e)
                        {
                        }
                        if (durationS != null)
                        {
                            try
                            {
                                long duration = Long.parseLong(durationS);
                                // The metadata duration is in milliseconds, while
                                // formatElapsedTime takes seconds; for example, 125000 ms becomes
                                // 125 s and displays as "02:05".
                                durationTexts[i] = CoreStrings.getString(R.string.duration) + ": " + DateUtils.formatElapsedTime(duration / 1000);
                            }
                            catch (Exception ex)
                            {
                                durationTexts[i] = CoreStrings.getString(R.string.duration) + ": " + CoreStrings.getString(R.string.unknown);
                                unreadableFlags[i] = true;
                            }
                        }
                        else
                        {
                            durationTexts[i] = CoreStrings.getString(R.string.duration) + ": " + CoreStrings.getString(R.string.unknown);
                            unreadableFlags[i] = true;
                        }
                    }
                    else
                    {
                        //start time not stored yet
                        //derive it from the creation time (or file date) minus the duration
                        String referenceTime = "" + f.lastModified();
                        // A positive creation time read from the file overrides the lastModified
                        // fallback as the reference time.
                        long videoCreationTime = VideoMetadataReader.readCreationTime(videoPaths[i]);
                        if (videoCreationTime > 0)
                        {
                            referenceTime = "" + videoCreationTime;
                        }
                        String durationS = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try
                        {
                            mmr.release();
                        }
                        catch (Exception e)
                        {
                        }
                        // Stays 0 if the duration cannot be parsed, so the start time then equals
                        // the reference time.
                        long duration = 0;
                        if (durationS != null)
                        {
                            try
                            {
                                duration = Long.parseLong(durationS);
                                durationTexts[i] = CoreStrings.getString(R.string.duration) + ": " + DateUtils.formatElapsedTime(duration / 1000);
                            }
                            catch (Exception ex)
                            {
                                durationTexts[i] = CoreStrings.getString(R.string.duration) + ": " + CoreStrings.getString(R.string.unknown);
                                unreadableFlags[i] = true;
                            }
                        }
                        else
                        {
                            durationTexts[i] = CoreStrings.getString(R.string.duration) + ": " + CoreStrings.getString(R.string.unknown);
                            unreadableFlags[i] = true;
                        }
                        if (referenceTime != null)
                        {

                            try
                            {

                                long referenceMillis = Long.parseLong(referenceTime);
                                // For example, a reference of 1,000,000 ms and a duration of
                                // 60,000 ms give a start of 940,000 ms. Saving it means the next
                                // load takes the stored-time branch.
                                long startTime = referenceMillis - duration;
                                startTimes[i] = startTime;
                                startTimeTexts[i] = CoreStrings.getString(R.string.start_time) + ": " + DATE_FORMAT.format(new Date(startTime));
                                TimestampDatabase database = new TimestampDatabase(SelectVideosActivity2.this);
                                database.insertVideoTime(videoPaths[i], startTime);
                            }
                            catch (Exception ex)
                            {
                                startTimeTexts[i] = CoreStrings.getString(R.string.start_time) + ": " + CoreStrings.getString(R.string.unknown);
                                unreadableFlags[i] = true;
                            }
                        }
                        else
                        {
                            startTimeTexts[i] = CoreStrings.getString(R.string.start_time) + ": " + CoreStrings.getString(R.string.unknown);
                            unreadableFlags[i] = true;
                        }
                    }
                }
                else
                {
                    // For unreadable files both texts are unknown, and startTimes[i] keeps its
                    // default of 0.
                    durationTexts[i] = CoreStrings.getString(R.string.duration) + ": " + CoreStrings.getString(R.string.unknown);
                    startTimeTexts[i] = CoreStrings.getString(R.string.start_time) + ": " + CoreStrings.getString(R.string.unknown);
                }
                videoIds[i] = idList.get(i);
                selectedFlags[i] = false;

                // With showAllPhotos, converted videos stay in the list but are flagged so getView
                // shows the star view; otherwise they were already filtered out.
                if (showAllPhotos)
                {
                    boolean alreadyConverted = isAlreadyConverted(videoPaths[i]);
                    if (alreadyConverted)
                    {
                        alreadyConvertedFlags[i] = true;
                    }
                    else
                    {
                        alreadyConvertedFlags[i] = false;
                    }
                }
                else
                //not show all photos
                {
                    alreadyConvertedFlags[i] = false;
                }

            }
            return null;
        }

        protected void onPreExecute()
        {
            // The progress bar stays visible until showVideoList hides it on the UI thread.
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onPostExecute(Void param)
        {
            showVideoList(param);
        }

        protected void showVideoList(Void param)
        {
            progressBar.setVisibility(View.GONE);

            // Each rebuilt list starts with nothing ticked, matching selectedFlags, which was
            // freshly allocated as all false.
            selectedCount = 0;
            final ListView galleryListView = (ListView) findViewById(R.id.listViewVideos);
            // The adapter keeps references to these arrays rather than copies, so listener writes
            // to selectedFlags show up on the next bind.
            adapter = new VideoAdapter(videoPaths, durationTexts, startTimeTexts, videoIds, alreadyConvertedFlags, selectedFlags);
            galleryListView.setAdapter(adapter);
            Button selectBtn = (Button) findViewById(R.id.selectBtn);
            Button cancelBtn = (Button) findViewById(R.id.cancelBtn);

            selectAllCheckBox = (CheckBox) findViewById(R.id.checkBoxSelectAll);

            selectAllCheckBox.setEnabled(true);
            selectAllCheckBox.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View view)
                {
                    int arrayLength = selectedFlags.length;

                    // With an empty list the click does nothing, and the checkbox keeps whatever
                    // state the click gave it.
                    if (arrayLength != 0)
                    {
                        CheckBox checkBox = (CheckBox) view;

                        if (checkBox.isChecked())
                        {
                            if (AppConfig.audioLocked)
                            {
                                // In trial mode the total row count, unreadable rows included, is
                                // compared with trialVideoLeft. If it exceeds the limit, the box
                                // is unticked and the toast shows the limit in place of "xxxxx".
                                if (selectedFlags.length > trialVideoLeft)
                                {
                                    checkBox.setChecked(false);
                                    Toast.makeText(SelectVideosActivity2.this,
                                            CoreStrings.getString(R.string.trial_limit_msg2_with_replacement).replace("xxxxx", trialVideoLeft + ""), Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    // Unreadable rows are skipped. A new adapter is then set so
                                    // every visible checkbox redraws from selectedFlags.
                                    for (int i = 0; i < arrayLength; i++)
                                    {
                                        if (unreadableFlags[i])
                                        {
                                            continue;
                                        }

                                        selectedFlags[i] = true;

                                    }
                                    adapter = new VideoAdapter(videoPaths, durationTexts, startTimeTexts, videoIds, alreadyConvertedFlags, selectedFlags);
                                    galleryListView.setAdapter(adapter);
                                    // The count is set to the full array length, even when
                                    // unreadable rows were skipped.
                                    selectedCount = selectedFlags.length;
                                }
                            }
                            else
                            {
                                for (int i = 0; i < arrayLength; i++)
                                {
                                    if (unreadableFlags[i])
                                    {
                                        continue;
                                    }

                                    selectedFlags[i] = true;

                                }
                                adapter = new VideoAdapter(videoPaths, durationTexts, startTimeTexts, videoIds, alreadyConvertedFlags, selectedFlags);
                                galleryListView.setAdapter(adapter);
                                selectedCount = selectedFlags.length;
                            }
                        }//checked
                        else
                        {
                            // Unticking select-all clears every row, unreadable ones included, and
                            // resets the count to 0.
                            for (int i = 0; i < arrayLength; i++)
                            {
                                selectedFlags[i] = false;
                            }

                            adapter = new VideoAdapter(videoPaths, durationTexts, startTimeTexts, videoIds, alreadyConvertedFlags, selectedFlags);
                            galleryListView.setAdapter(adapter);
                            selectedCount = 0;
                        }
                    }
                }
            });

            selectBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Collects the ticked paths in list order, stores them in the static field,
                    // and returns them under the "selectedImages" extra with RESULT_OK.
                    int arrayLength = selectedFlags.length;
                    ArrayList<String> selectedList = new ArrayList<String>();
                    for (int i = 0; i < arrayLength; i++)
                    {
                        if (selectedFlags[i])
                        {
                            selectedList.add(videoPaths[i]);
                        }
                    }

                    selectedVideoPaths = selectedList;
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("selectedImages", selectedList);

                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Cancel clears the static result and returns RESULT_CANCELED with an empty
                    // intent.
                    selectedVideoPaths = null;
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, returnIntent);
                    finish();
                }
            });
            // Destroying the loader once the list is built stops further cursor deliveries, which
            // would otherwise start another LoadVideosTask and rebuild the arrays.
            getLoaderManager().destroyLoader(LOADER_ID);
        }
    }

    @Override
    public void onDestroy()
    {
        // The cursor is closed only when the activity is really finishing; any exception,
        // including a cursor that never arrived, is ignored.
        if (isFinishing())
        {
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {

            }

        }
        super.onDestroy();

    }

    /**
     * Binds rows from the arrays passed in, and also reads fileSizeTexts, unreadableFlags and
     * startTimes straight from the enclosing activity, so all of these must share the same length.
     */
    public class VideoAdapter extends BaseAdapter
    {
        private long[] videoIds;
        private String[] videoPaths;
        private String[] startTimeTexts, durationTexts;
        private boolean[] selectedFlags, alreadyConvertedFlags;
        private LayoutInflater inflater;

        public VideoAdapter(String[] videoPaths, String[] durationTexts, String[] startTimeTexts, long[] videoIds, boolean[] alreadyConvertedFlags, boolean[] selectedFlags)
        {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.videoIds = videoIds;
            this.videoPaths = videoPaths;
            this.durationTexts = durationTexts;
            this.startTimeTexts = startTimeTexts;
            this.alreadyConvertedFlags = alreadyConvertedFlags;
            this.selectedFlags = selectedFlags;
        }

        public int getCount()
        {
            // The row count comes from videoIds. getItem and getItemId just return the position,
            // so callers get an index rather than a video.
            return videoIds.length;
        }

        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {


            ViewHolder holder;
            // Inflates a row only when there is no recycled view, caching its subviews in a
            // ViewHolder stored as the view's tag.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.gallery_item2, null);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbImage);

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
                holder.starView = (TextView) convertView.findViewById(R.id.textViewStar);
                holder.dateView = (TextView) convertView.findViewById(R.id.textViewLastModified);
                holder.durationView = (TextView) convertView.findViewById(R.id.textViewDuration);
                holder.sizeView = (TextView) convertView.findViewById(R.id.textViewFileSize);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each clickable view's id is set to the row position, so the shared click listeners
            // recover the array index with getId().
            holder.checkBox.setId(position);
            holder.thumbnail.setId(position);
            holder.dateView.setId(position);

            // Gets the system micro thumbnail by MediaStore id. When it is null, the image is
            // cleared so a recycled view does not keep another video's thumbnail.
            Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                    getApplicationContext().getContentResolver(), videoIds[position],
                    MediaStore.Video.Thumbnails.MICRO_KIND, null);

            if (bitmap != null)
            {
                Bitmap finalBitmap = bitmap;
                // Only bitmaps narrower than thumbnailSize are scaled, to a square of that size;
                // wider ones are shown unchanged.
                if (bitmap.getWidth() < thumbnailSize)
                {
                    finalBitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);
                }
                holder.thumbnail.setImageBitmap(finalBitmap);
            }
            else
            {
                holder.thumbnail.setImageBitmap(null);
            }
            // Checkbox state and the star view are set on every bind, because a recycled view
            // still shows the previous row's state.
            holder.checkBox.setChecked(selectedFlags[position]);
            holder.starView.setVisibility(alreadyConvertedFlags[position] ? View.VISIBLE : View.INVISIBLE);
            // Unreadable rows are drawn in red with a disabled checkbox, so they can only be
            // ticked through select-all.
            if (unreadableFlags[position])
            {
                holder.dateView.setTextColor(Color.RED);
                holder.durationView.setTextColor(Color.RED);
                holder.sizeView.setTextColor(Color.RED);
                holder.checkBox.setEnabled(false);
            }
            else
            {
                holder.dateView.setTextColor(getResources().getColor(R.color.brightBlue));
                holder.durationView.setTextColor(Color.BLACK);
                holder.sizeView.setTextColor(Color.BLACK);
                holder.checkBox.setEnabled(true);
            }
            holder.dateView.setText(startTimeTexts[position]);
            holder.durationView.setText(durationTexts[position]);
            holder.sizeView.setText(fileSizeTexts[position]);
            holder.position = position;


            // A new listener is attached on each bind and reads the row index from the clicked
            // view's id.
            holder.checkBox.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View view)
                {
                    CheckBox hCheckBox = (CheckBox) view;
                    int id = hCheckBox.getId();
                    if (hCheckBox.isChecked())
                    {
                        if (AppConfig.audioLocked)
                        {
                            // For example, with trialVideoLeft 2 and selectedCount 2, the check is
                            // 3 > 2, so the tick is undone and the toast shown.
                            if (selectedCount + 1 > trialVideoLeft)
                            {
                                hCheckBox.setChecked(false);
                                Toast.makeText(SelectVideosActivity2.this,
                                        CoreStrings.getString(R.string.trial_limit_msg2_with_replacement).replace("xxxxx", trialVideoLeft + ""), Toast.LENGTH_LONG).show();

                            }
                            else
                            {
                                selectedFlags[id] = true;
                                selectedCount++;
                            }
                        }
                        else
                        {
                            selectedFlags[id] = true;
                            selectedCount++;
                        }
                    }
                    else
                    {
                        // Unticking any row also unticks select-all and lowers the count.
                        selectedFlags[id] = false;
                        selectAllCheckBox.setChecked(false);
                        selectedCount--;
                    }
                }
            });

            holder.thumbnail.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    int id = view.getId();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + videoPaths[id]), "video/mp4");
                    startActivity(intent);
                }
            });

            holder.dateView.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    final int pos = view.getId();
                    final TextView dateView = (TextView) view;
                    DateTimeDialog dtDialog = new DateTimeDialog();
                    // The dialog opens on the row's current start time, which is 0 for rows whose
                    // time could not be derived.
                    dtDialog.setSelectedMillis(startTimes[pos]);
                    dtDialog.show(SelectVideosActivity2.this, CoreStrings.getString(R.string.set_video_start_time), videoPaths[pos], startTimes[pos], new DateTimeCallback()
                    {

                        public void onTimeSelected(long millis)
                        {
                            // The chosen time updates the text, the startTimes array and the
                            // database, so it survives the next load through startTimeMap.
                            startTimeTexts[pos] = CoreStrings.getString(R.string.start_time) + ": " + DATE_FORMAT.format(new Date(millis));
                            dateView.setText(startTimeTexts[pos]);
                            startTimes[pos] = millis;
                            TimestampDatabase database = new TimestampDatabase(SelectVideosActivity2.this);
                            database.insertVideoTime(videoPaths[pos], millis);
                        }
                    });
                }
            });

            // Underlines the date text on every bind to mark it as clickable.
            holder.dateView.setPaintFlags(holder.dateView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            return convertView;
        }
    }

    /**
     * Key passed to DoNotShowAgainDialog for the start-time hint in onCreate.
     */
    private static String START_TIME_MESSAGE_KEY = "MESSAGE_SET_VIEDO_START_TIME_KEY";

    /**
     * Caches a row's subviews in the view tag so getView skips findViewById on recycled rows.
     */
    class ViewHolder
    {
        TextView starView;
        TextView dateView;
        TextView durationView;
        TextView sizeView;

        ImageView thumbnail;
        CheckBox checkBox;
        int position;
    }
}
