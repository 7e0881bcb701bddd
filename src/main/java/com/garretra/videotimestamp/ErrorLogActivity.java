/*
 * Shows the stored error log entries in a list where each row has a checkbox, with a select-all
 * box and a delete button above it. errorEntries and checkedStates are parallel by index, and the
 * inner adapter reads both fields of the activity directly. Whenever the selection changes for all
 * rows, or the data is reloaded, a new adapter is built and set on the list so every row redraws
 * from the flags. Deleting removes each checked entry from the database, reloads the list, and
 * closes the activity once nothing remains.
 */
package com.garretra.videotimestamp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garretra.videotimestamp.resources.R;
import com.garretra.videotimestamp.logging.TimestampDatabase;
import com.garretra.videotimestamp.settings.FileEntry;

import java.util.ArrayList;

public class ErrorLogActivity extends AppCompatActivity {
    private static String TAG = "ErrorLogActivity";
    /**
     * Entries loaded from TimestampDatabase; list row i shows errorEntries.get(i), and its checked
     * state is checkedStates[i].
     */
    private ArrayList<FileEntry> errorEntries;
    private ErrorItemAdapter adapter;
    /**
     * One selection flag per entry. It must be reallocated whenever errorEntries is reloaded so
     * the lengths match, because getView indexes it by row position.
     */
    private boolean[] checkedStates;
    private CheckBox selectAllCheckBox;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_log);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        TimestampDatabase database = new TimestampDatabase(ErrorLogActivity.this);
        errorEntries = database.getErrorLogs();

        // All flags start false, so nothing is selected on entry.
        checkedStates = new boolean[errorEntries.size()];
        ListView listView = (ListView) findViewById(R.id.listViewVideos);
        adapter = new ErrorItemAdapter();
        listView.setAdapter(adapter);


        selectAllCheckBox = (CheckBox) findViewById(R.id.checkBoxSelectAll);
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no entries there is nothing to toggle, so the click is ignored.
                if(checkedStates.length == 0)
                    return;
                CheckBox cb = (CheckBox) v;
                if(cb.isChecked()){
                    for(int i = 0; i < checkedStates.length; i++){
                        checkedStates[i] = true;
                    }
                    ListView listView = (ListView) findViewById(R.id.listViewVideos);
                    // A fresh adapter makes every visible row rebind and read the updated flags in
                    // getView.
                    adapter = new ErrorItemAdapter();
                    listView.setAdapter(adapter);
                }else{
                    for(int i = 0; i < checkedStates.length; i++){
                        checkedStates[i] = false;
                    }
                    ListView listView = (ListView) findViewById(R.id.listViewVideos);
                    adapter = new ErrorItemAdapter();
                    listView.setAdapter(adapter);
                }
            }
        });

        Button deleteBtn = (Button) findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimestampDatabase database = new TimestampDatabase(ErrorLogActivity.this);
                boolean dataChanged = false;
                // Rows are deleted by each entry's getPosition value, not by list index. The
                // in-memory list is not changed inside the loop, so index i still matches
                // checkedStates[i] throughout.
                for(int i = 0; i < errorEntries.size(); i++){
                    if(checkedStates[i]){
                        FileEntry entry = errorEntries.get(i);
                        database.deleteErrorLog(entry.getPosition());
                        dataChanged = true;
                    }
                }
                if(dataChanged){
                    // Reload from the database so the list reflects the deletions.
                    errorEntries = database.getErrorLogs();
                    // Once every entry is gone the screen has nothing left to show, so it closes.
                    if(errorEntries.size() == 0){
                        finish();
                        return;
                    }
                    // Fresh flags, all cleared, because the old indices no longer line up with the
                    // reloaded list.
                    checkedStates = new boolean[errorEntries.size()];
                    ListView listView = (ListView) findViewById(R.id.listViewVideos);
                    adapter = new ErrorItemAdapter();
                    listView.setAdapter(adapter);
                }
            }
        });

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    /**
     * Holds no data of its own. Count, rows and flags come from the activity's current
     * errorEntries and checkedStates each time they are asked for.
     */
    public class ErrorItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public ErrorItemAdapter() {
            super();
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return errorEntries.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the boxed position, not the FileEntry.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated and its child views looked up once, then cached in the
            // tag. A recycled row view reuses the cached holder.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.error_item, null);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxErrorItem);
                holder.messageView = (TextView) convertView.findViewById(R.id.textViewMessage);
                holder.tagView = (TextView) convertView.findViewById(R.id.textViewTag);
                holder.timestampView = (TextView) convertView.findViewById(R.id.textViewTimestamp);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageViewThumb);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // The checkbox's view id is overwritten with the row position so the click listener
            // knows which flag to write. For example, row 3's box gets id 3, and clicking it sets
            // checkedStates[3].
            holder.checkBox.setId(position);
            holder.checkBox.setChecked(checkedStates[position]);

            FileEntry entry = errorEntries.get(position);
            holder.messageView.setText(entry.getPath());
            holder.tagView.setText(entry.getLabel());
            holder.timestampView.setText(entry.getUri());
            // The micro thumbnail is decoded from getThumbPath on every bind, on the UI thread.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(entry.getThumbPath(),
                    MediaStore.Video.Thumbnails.MICRO_KIND);
            // A null bitmap clears the image, so a recycled row does not keep the previous row's
            // thumbnail.
            if(bitmap != null)
                holder.thumbnail.setImageBitmap(bitmap);
            else
                holder.thumbnail.setImageBitmap(null);

            holder.position = position;
            // Unchecking any row also unchecks select-all. Checking a row never re-checks
            // select-all, even when every row ends up checked.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();
                    if(cb.isChecked()){
                        checkedStates[id] = true;
                    }else{
                        checkedStates[id] = false;
                        selectAllCheckBox.setChecked(false);
                    }
                }
            });
            return convertView;
        }
    }
    /**
     * Caches one row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    class ViewHolder {
        int position;
        CheckBox checkBox;
        TextView messageView;
        TextView tagView;
        TextView timestampView;
        ImageView thumbnail;
    }


}
