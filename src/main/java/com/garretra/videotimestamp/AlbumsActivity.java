/*
 * Lists the device's MP4 videos grouped by media-store bucket as albums with counts and
 * thumbnails, and shows them in a grid. Tapping an album opens an options dialog, then a video
 * selection screen for that album's folder. When the selection comes back OK, each chosen video's
 * duration, rotation and start time are turned into a VideoSegment and queued on
 * TimestampService's pending job list, and the processing status screen takes over. The activity
 * starts TimestampService when it is not active. When the activity finishes, it stops the service
 * or, during a conversion, only requests a stop.
 */
package com.garretra.videotimestamp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.DialogUtils;
import com.garretra.middletier.utility.FileUtils;
import com.garretra.middletier.utility.PrefsHelper;
import com.garretra.middletier.utility.StringUtils;
import com.garretra.videotimestamp.logging.TimestampDatabase;
import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.settings.Album;
import com.garretra.videotimestamp.settings.AppConfig;
import com.garretra.videotimestamp.settings.AppSettings;
import com.garretra.videotimestamp.settings.VideoSegment;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

public class AlbumsActivity extends AppCompatActivity {
    private ArrayList<Album> albums;
    static int requestCodeStorage = 100;
    static int requestCodeCamera = 101;
    static int requestCodeRecord = 102;
    static int requestCodeExport = 103;
    static int requestCodeShare = 104;
    static int requestCodePick = 105;
    static int requestCodeCrop = 106;
    static int requestCodeTrim = 107;
    static int requestCodeSave = 108;
    static int requestCodeDelete = 109;
    static int requestCodeDialog = 1355;
    static int requestCodeSettings = 1336;
    /**
     * Output folder from AppSettings; it is created if absent, its videos are left out of the
     * albums, and it is passed to the selection screen.
     */
    private String copyDirectory;
    /**
     * Target edge in pixels for cover thumbnails; onCreate replaces the default of 96 with 48dp
     * converted for the screen density.
     */
    private int thumbnailSize = 96;
    /**
     * Preference key whose value is the running total of stamped videos, stored as a decimal
     * string.
     */
    private static String numVideosStampedKey = "NUM_VIDEOS_STAMPED";
    private static String knownLimitationsKey = "KNOWN_LIMITATIONS";
    /**
     * Adds to the stored total, treating a missing or empty value as 0; for example, stored "5"
     * plus videosAdded 3 is written back as "8". A stored value that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    public static void addNumVideosStamped(Context context, int videosAdded){
        final String numVideoStampedStr = PrefsHelper.getPreference(context, numVideosStampedKey);
        int numVideoStamped = 0;
        if (!StringUtils.isNullOrEmpty(numVideoStampedStr)){
            numVideoStamped = Integer.parseInt(numVideoStampedStr);
        }
        PrefsHelper.setPreference(context, numVideosStampedKey, ""+ (numVideoStamped + videosAdded));
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_albums);
        // Portrait only, so the activity is not recreated by rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getSupportActionBar().hide();
        this.copyDirectory = AppSettings.getDirectory();
        File dir = new File(copyDirectory);
        // mkdirs also creates any missing parent folders.
        if (dir.exists() == false) {
            dir.mkdirs();
        }
        // For example, at a density of 2.0, 48dp becomes 96 pixels.
        thumbnailSize = (int) BitmapUtils.dpToPx(48, this);
        // Must run before the adapter is built, because it assigns the albums list that the
        // adapter and the click handler share.
        loadAlbums();
        GridView gridView = (GridView) findViewById(R.id.gridViewAlbums);
        gridView.setAdapter(new AlbumAdapter(this, albums));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid position indexes albums directly, because the adapter holds this same
                // list in the same order.
                Album album = albums.get(position);
                showTimestampOptions(album.getDirectory());
            }
        });

        Button cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // In this mode the launching intent is expected to carry trialVideoLeft, which is later
        // forwarded to the selection screen.
        if (AppConfig.audioLocked) {
            final Bundle extras = this.getIntent().getExtras();
            this.trialVideoLeft = extras.getInt("trialVideoLeft");
        }

        // If the service is already running, clearing its stop request keeps it alive for this
        // session rather than starting a second one.
        if (!TimestampService.isServiceActive()) {
            startService(new Intent(this, TimestampService.class));
        } else {
            TimestampService.setStopRequested(false);
        }
    }

    /**
     * Builds albums from every external video row, sorted by _ID descending, and skips rows that
     * lack a path, a parent folder or a bucket id. It also skips files that are not MP4, files in
     * the output folder and paths containing "_AAVTS". The Hashtable finds an album by bucket id,
     * and the list keeps albums in order of first appearance.
     */
    private void loadAlbums() {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATA};
        // Because of the descending sort, the first row seen for each bucket has the highest _ID,
        // and that video becomes the album's cover.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, MediaStore.Video.VideoColumns._ID + " DESC");
        Hashtable<String, Album> hashtable = new Hashtable<String, Album>();
        this.albums = new ArrayList<Album>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                if (videoPath == null) {
                    continue;
                }
                File file = new File(videoPath);

                // A path at the filesystem root has no parent, so no album folder can be named.
                if (file.getParentFile() == null) {
                    continue;
                }
                String parent = file.getParentFile().getAbsolutePath();
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                if (id == null) {
                    continue;
                }
                if (FileUtils.hasExtension(videoPath, "mp4") == false) {
                    continue;
                }

                // The comparison ignores case, so a path differing only in letter case from the
                // output folder is still excluded.
                if (copyDirectory != null && parent.equalsIgnoreCase(copyDirectory)) {
                    continue;
                }

                if (videoPath.contains("_AAVTS")){
                    continue;
                }

                // The first video of a bucket creates the album with a count of 1, and later
                // videos only increment it; for example, three MP4 rows in bucket "7" give one
                // album with a count of 3.
                if (hashtable.containsKey(id) == false) {
                    Album a = new Album();
                    a.setId(id);
                    a.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
                    a.setCoverId(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID)));
                    a.setDirectory(parent);
                    a.count++;
                    albums.add(a);
                    hashtable.put(id, a);
                } else {
                    Album a = hashtable.get(id);
                    if (a != null) {
                        a.count++;
                    }
                }
            }
            cursor.close();
        }
        // Thumbnails are fetched one by one on the calling thread, which here is onCreate's
        // thread.
        for (int i = 0; i < albums.size(); i++) {
            Album a = albums.get(i);
            Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), a.getCoverId(), MediaStore.Video.Thumbnails.MICRO_KIND, null);
            if (thumbnail != null) {
                // Only narrower thumbnails are resized. They are stretched to a square
                // thumbnailSize by thumbnailSize without filtering, so a 64-pixel-wide micro
                // thumbnail becomes 96x96 when the target is 96, and aspect ratio is not kept.
                if (thumbnail.getWidth() < thumbnailSize) {
                    thumbnail = Bitmap.createScaledBitmap(thumbnail, thumbnailSize, thumbnailSize, false);
                }
            }
            // A null thumbnail is stored as is, and the adapter then shows an empty image.
            a.setThumbnail(thumbnail);
        }
    }

    /**
     * Grid adapter over the activity's albums list. It reuses row views, keeps their child views
     * in a ViewHolder tag and uses the list position as the item id.
     */
    public class AlbumAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * The empty list here is replaced by the constructor argument.
         */
        ArrayList<Album> albums = new ArrayList<Album>();
        /**
         * Remember our context so we can use it when constructing views.
         */
        Context context;

        public AlbumAdapter(Context context, ArrayList<Album> al) {
            this.context = context;
            this.albums = al;
            // The inflater comes from the enclosing activity's getSystemService, not from the
            // context parameter.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A new row is inflated only when no recycled view is given; otherwise the child views
         * come from the holder stored in its tag. The title reads as name followed by the count in
         * parentheses.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.album_grid, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.album_text);
                holder.directoryView = (TextView) convertView.findViewById(R.id.album_directory);
                holder.imageView = (ImageView) convertView.findViewById(R.id.album_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Album a = albums.get(position);
            holder.titleView.setText(a.getName() + " (" + a.count + ")");
            holder.directoryView.setText(a.getDirectory());
            if (a.getThumbnail() != null) {
                holder.imageView.setImageBitmap(a.getThumbnail());
            } else {
                // Clearing the image is needed because a recycled row could still show a previous
                // album's bitmap.
                holder.imageView.setImageBitmap(null);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView titleView;
            TextView directoryView;
            ImageView imageView;
        }
    }

    /**
     * Shows an OK dialog built from a custom layout. On OK it launches SelectVideosActivity2 with
     * the album folder, the output folder, whether the show-all radio is checked and, in
     * audioLocked mode, the remaining trial count. The result returns to onActivityResult under
     * REQUEST_SELECT_VIDEOS.
     */
    private void showTimestampOptions(final String directory){
        final View view = View.inflate(this, R.layout.manual_timestamp_options, null);
        final RadioButton showAllRadio = (RadioButton) view.findViewById(R.id.radioShowAll);
        DialogUtils.showDialog(this,
                CoreStrings.getString(R.string.add_timestamp),
                null,
                CoreStrings.getString(android.R.string.ok),
                null,
                view,
                Integer.MIN_VALUE,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent i = new Intent(getBaseContext(), SelectVideosActivity2.class);
                        i.putExtra("directory", directory);
                        i.putExtra("copyDirectory", copyDirectory);
                        i.putExtra("showAllPhotos", showAllRadio.isChecked());
                        if (AppConfig.audioLocked) {
                            i.putExtra("trialVideoLeft", trialVideoLeft);
                        }
                        AlbumsActivity.this.startActivityForResult(i, AndroidRecordActivity.REQUEST_SELECT_VIDEOS);
                    }
                },
                null, true);
    }

    /**
     * Video path mapped to its recorded start time, reloaded from TimestampDatabase each time a
     * selection returns.
     */
    private Hashtable<String, Long> knownStartTimes;
    /**
     * Set only when audioLocked is true; otherwise it stays 0.
     */
    private int trialVideoLeft;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == AndroidRecordActivity.REQUEST_SELECT_VIDEOS) {
            if (resultCode == RESULT_OK) {

                ArrayList<String> selectedVideos;
                if (intent.getExtras() != null) {
                    // Paths come from the "selectedImages" extra, or from SelectVideosActivity2's
                    // static list when the result intent carries no extras.
                    selectedVideos = (ArrayList<String>) intent.getExtras().get("selectedImages");
                } else {
                    selectedVideos = SelectVideosActivity2.selectedVideoPaths;
                }
                if (selectedVideos != null && selectedVideos.size() > 0) {
                    TimestampDatabase tsdb = new TimestampDatabase(this);
                    knownStartTimes = tsdb.getVideoTimes();
                    // Iterates from the last selected path to the first, so segments are queued in
                    // reverse order of the list.
                    for (int i = selectedVideos.size() - 1; i >= 0; i--) {
                        final String videoFile = selectedVideos.get(i);
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(videoFile);
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        // A video with no readable duration is logged and skipped, but its
                        // retriever is still released.
                        if (duration == null) {
                            TimestampService.logError(videoFile, CoreStrings.getString(R.string.duration_unknown) + ": null", this);
                            try {
                                retriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        long durationInMs;
                        try {
                            // The duration metadata is milliseconds as text; a value that does not
                            // parse is logged, and the video is skipped.
                            durationInMs = Long.parseLong(duration);
                        } catch (Exception ex) {
                            TimestampService.logError(videoFile, CoreStrings.getString(R.string.duration_unknown) + ": " + duration, this);
                            try {
                                retriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        File video = new File(videoFile);
                        // The file's modification time is taken as the recording end, so the start
                        // is the end minus the duration; for example, lastModified 1,000,000 ms
                        // with a duration of 30,000 ms gives a start of 970,000 ms.
                        long endTime = video.lastModified();
                        String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        int rotation = 0;
                        if (rotationStr != null) {
                            // Rotation metadata is in degrees; it defaults to 0 when absent.
                            rotation = Integer.parseInt(rotationStr);
                        }
                        long startTime = endTime - durationInMs;
                        // release declares IOException on current Android versions.
                        try {
                            retriever.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The lookup needs an exact path match with the database key.
                        Long knownStartTime = knownStartTimes.get(videoFile);
                        if (knownStartTime != null) {
                            //We know the real start time so we just use that
                            startTime = knownStartTime;
                        }
                        VideoSegment segment = new VideoSegment();
                        segment.setLabel(videoFile);
                        segment.setDurationMillis(durationInMs);
                        segment.setStartMillis(startTime);
                        segment.setRotation(rotation);
                        // The pending list belongs to TimestampService, which processes the queued
                        // segments.
                        TimestampService.getPendingJobs().add(segment);
                    }
                    // The converting flag is what onDestroy checks to request a stop instead of
                    // calling stopService while work is queued.
                    TimestampService.setConverting(true);
                    TimestampService.setStopRequested(true);
                    startActivity(new Intent(getBaseContext(), ProcessingStatusActivity.class));
                    finish();
                }
            }
        }
    }

    @Override
    public void onDestroy(){
        if (isFinishing()) {
            for (int i = 0; i < albums.size(); i++) {
                Album a = albums.get(i);
                if (a.getThumbnail() != null) {
                    a.getThumbnail().recycle();
                }
            }
            if (TimestampService.isServiceActive()) {
                //at this point, force the service to stop only when it's not busy doing anything
                if (TimestampService.isConverting()) {
                    TimestampService.setStopRequested(true);
                }else{
                    stopService(new Intent(this, TimestampService.class));
                }
            }
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
