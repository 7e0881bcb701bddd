/*
 * Lets the user browse directories from a root path. The select button returns the chosen
 * directory as the "selectedDirectory" extra with RESULT_OK, and the cancel button returns
 * RESULT_CANCELED. Options arrive as intent extras read in onCreate. currentPath is the shared
 * state: the back button, row clicks and directory creation change or reload it. loadDirectory
 * then rebuilds the files list and a new FolderAdapter from it. Rows list subdirectories first,
 * then the JPEG files in the directory, whose thumbnails load off the main thread.
 */
package com.garretra.middletier.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garretra.middletier.R;
import com.garretra.middletier.resources.CoreStrings;
import com.garretra.middletier.utility.BitmapUtils;
import com.garretra.middletier.utility.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class SelectFolderActivity extends AppCompatActivity {
    /**
     * Intent extra key for the starting directory; a missing or empty value keeps the external
     * storage root.
     */
    public static String rootDirectoryKey = "ROOT_DIRECTORY";
    public static String checkJpgFileKey = "CHECK_JPG_FILE";
    /**
     * Entries shown in the list, rebuilt by each loadDirectory call; adapter positions and the row
     * click handler index into it.
     */
    private ArrayList<File> files;
    /**
     * Directory currently shown, and the one the select button returns.
     */
    private String currentPath;
    private boolean allowExternalSdCard = false;
    private boolean showWarning = false;
    private boolean showNoPhotoWarning = false;
    private String noPhotoWarningMessage = "";
    private String notWritableMessage = "";
    private boolean writableOnly = false;
    private boolean showCreateDirectoryButton = true;
    private String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private ListView listView;
    /**
     * Static, so one value is shared by every instance. onCreate replaces the 96 default with 48
     * dp in pixels. Thumbnails narrower than this are scaled up to a square of this size.
     */
    private static int thumbnailSize = 96;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);
        getSupportActionBar().hide();
        // The status bar color call exists only from Lollipop, and the system-bar-background flag
        // must be set for the color to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0xFF51D9C8);
        }
        if (getIntent().getExtras() != null) {
            String tempRootPath = getIntent().getExtras().getString(rootDirectoryKey);
            if (tempRootPath != null) {
                if (!tempRootPath.equals("")) {
                    rootPath = tempRootPath;
                }
            }
        }
        // Each option falls back to a default when its extra is absent. showWarning and
        // showCreateDirectoryButton default to true, the other booleans to false, and the two
        // message extras to null.
        allowExternalSdCard = getIntent().getBooleanExtra("allowExternalSdCard", false);
        showWarning = getIntent().getBooleanExtra("showWarning", true);
        showNoPhotoWarning = getIntent().getBooleanExtra("showNoPhotoWarning", false);
        noPhotoWarningMessage = getIntent().getStringExtra("showNoPhotoWarningMessage");
        writableOnly = getIntent().getBooleanExtra("writableOnly", false);
        notWritableMessage = getIntent().getStringExtra("notWritableMessage");
        showCreateDirectoryButton = getIntent().getBooleanExtra("showCreateDirectoryButton", true);
        final TextView folderNameView = (TextView) findViewById(R.id.textViewFolderName);
        final ImageButton backButton = (ImageButton) findViewById(R.id.imageButtonBack);
        final ImageButton addDirectoryButton = (ImageButton) findViewById(R.id.imageButtonAddDirectory);
        if (!showCreateDirectoryButton) {
            addDirectoryButton.setVisibility(View.GONE);
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getParent returns null at the file system root, where the button does nothing.
                String parent = new File(currentPath).getParent();
                if (parent != null) {
                    currentPath = parent;
                    loadDirectory(currentPath);
                    folderNameView.setText(currentPath);
                    // Without external storage access the button hides on reaching rootPath, so
                    // the back button cannot climb above it. With access it stays visible.
                    if (allowExternalSdCard) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        if (currentPath.equals(rootPath)) {
                            backButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        addDirectoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name field uses FolderNameWatcher, so only letters, digits, underscores and
                // hyphens can be typed.
                final InputDialog dialog = new InputDialog(SelectFolderActivity.this);
                dialog.show(CoreStrings.getString(R.string.create_directory), CoreStrings.getString(R.string.enter_directory_name), CoreStrings.getString(android.R.string.ok), CoreStrings.getString(android.R.string.cancel), "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dial, int whichButton) {
                        // Names that are empty after trimming are ignored.
                        String newDirectoryName = dialog.getText().trim();
                        if (newDirectoryName != null) {
                            if (newDirectoryName.length() != 0) {
                                // Joining and then replacing "//" avoids a doubled slash when
                                // currentPath ends with one; for example, "/" plus "photos" gives
                                // "//photos", which becomes "/photos".
                                String path = currentPath + "/" + newDirectoryName;
                                String newPath = path.replace("//", "/");
                                File newDir = new File(newPath);
                                newDir.mkdir();
                                // The list is reloaded from disk, so the new folder appears only
                                // if mkdir succeeded.
                                loadDirectory(currentPath);
                            }
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dial, int whichButton) {
                    }
                }, new FolderNameWatcher());
            }
        });
        // Browsing starts at rootPath. The back button starts hidden unless external access is
        // allowed and the root has a parent.
        currentPath = rootPath;
        if (allowExternalSdCard) {
            if (new File(currentPath).getParent() == null) {
                backButton.setVisibility(View.GONE);
            }
        } else {
            backButton.setVisibility(View.GONE);
        }
        folderNameView.setText(currentPath);

        listView = (ListView) findViewById(R.id.directoryListView);
        // listView must be assigned before this call, because loadDirectory sets its adapter.
        loadDirectory(currentPath);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                currentPath = files.get(position).getAbsolutePath();
                File folder = new File(currentPath);
                if (folder.isDirectory()) {
                    folderNameView.setText(currentPath);
                    loadDirectory(currentPath);
                    // Entering a directory shows the back button, since there is now a level to
                    // return to.
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        });

        Button selectBtn = (Button) findViewById(R.id.selectBtn);
        ImageButton cancelBtn = (ImageButton) findViewById(R.id.cancelBtn);

        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File selectedFile = new File(currentPath);
                // A directory that cannot be written shows notWritableMessage and leaves the
                // activity open.
                if (writableOnly) {
                    if (!selectedFile.canWrite()) {
                        Toast.makeText(SelectFolderActivity.this, notWritableMessage, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (showNoPhotoWarning) {
                    // When FileUtils.findLatestJpegFile returns null, the user must confirm
                    // noPhotoWarningMessage before the directory is returned; otherwise it is
                    // returned at once.
                    File latestFile = FileUtils.findLatestJpegFile(selectedFile);
                    if (latestFile == null) {
                        new DialogHelper(SelectFolderActivity.this).showConfirmDialog(null, noPhotoWarningMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                // currentPath is read when the confirm button is pressed, not when
                                // the dialog opened.
                                intent.putExtra("selectedDirectory", currentPath);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        });
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("selectedDirectory", currentPath);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("selectedDirectory", currentPath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        // The storage warning appears only when external access is off and showWarning is not
        // turned off. DoNotShowAgainDialog skips it once the user has ticked its checkbox and
        // pressed OK.
        if (!allowExternalSdCard && showWarning) {
            DoNotShowAgainDialog warningDialog = new DoNotShowAgainDialog("SELECT_DIRECTORY_WARNING", this, false);
            String message = CoreStrings.getString(R.string.external_storage_blocked);
            warningDialog.setMessage(message);
            warningDialog.show(false);
        }

        // Converted with BitmapUtils.dpToPx so thumbnails keep the same physical size across
        // screen densities.
        thumbnailSize = (int) BitmapUtils.dpToPx(48, this);
    }

    /**
     * Rebuilds files from path and installs a new adapter. listFiles returns null when the path
     * cannot be listed, and then only the files from FileUtils.listJpegFiles remain. Directories
     * are sorted with FileUtils.sortByName and pass the filter in that order, ahead of the JPEG
     * files, which follow in the order listJpegFiles returns them.
     */
    private void loadDirectory(String path) {
        File directory = new File(path);
        File[] childFiles = directory.listFiles();
        if (childFiles != null && childFiles.length > 0) {
            FileUtils.sortByName(childFiles);
        }
        files = new ArrayList<File>();
        if (childFiles != null && childFiles.length > 0) {
            for (int i = 0; i < childFiles.length; i++) {
                // Excludes hidden folders and any whose name has a dot.
                if (childFiles[i].isDirectory() && !(childFiles[i].getName().indexOf(".") >= 0) && !childFiles[i].isHidden()) {
                    files.add(childFiles[i]);
                }
            }
        }
        File[] jpegFiles = FileUtils.listJpegFiles(directory);
        if (jpegFiles != null && jpegFiles.length > 0) {
            for (int i = 0; i < jpegFiles.length; i++) {
                files.add(jpegFiles[i]);
            }
        }
        // A new adapter on every load makes the list redraw from the rebuilt files.
        FolderAdapter adapter = new FolderAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Adapter over the activity's files field, which it reads directly, so each call sees the list
     * from the latest load.
     */
    public class FolderAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public FolderAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int index) {
            // Returns the index itself rather than the File; the file for a row is
            // files.get(position).
            return index;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only directory rows are enabled, so JPEG rows are shown but cannot be selected.
            return files.get(position).isDirectory();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in its tag, so the child views are looked up
            // only when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.folder_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.textViewFolderName);
                holder.icon = (ImageView) convertView.findViewById(R.id.folderImage);
                float density = SelectFolderActivity.this.getResources().getDisplayMetrics().density;
                // Converts dp to pixels with rounding. At density 2.0, 15 dp gives (int) 30.5 = 30
                // px and 10 dp gives (int) 20.5 = 20 px.
                int paddingHor = (int) (15 * density + 0.5f);
                int paddingVer = (int) (10 * density + 0.5f);

                // Before the row is attached, getRootView returns the inflated row itself, so this
                // pads the whole row.
                holder.icon.getRootView().setPadding(paddingHor, paddingVer, paddingHor, paddingVer);
                holder.name.setPadding(paddingVer, 0, paddingVer, 0);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The background task loads the file bound here, and shows it only if the row is
            // still bound to this position.
            holder.position = position;
            final File file = files.get(position);
            holder.name.setText(file.getName());

            // JPEG files get a thumbnail loaded off the main thread; all other rows get the folder
            // icon.
            if (file.isFile() && FileUtils.isJpegFile(file.getAbsolutePath())) {
                new AsyncTask() {
                    private ViewHolder holder;

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadThumbnail((ViewHolder[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        this.showThumbnail((Bitmap) result);
                    }

                    protected Bitmap loadThumbnail(final ViewHolder... holders) {
                        // The holder arrives as the task parameter and is kept in a field for
                        // onPostExecute, which runs on the main thread.
                        holder = holders[0];
                        Bitmap bitmap = null;
                        try {
                            // If getImageThumbnail throws, or returns null so that getWidth
                            // throws, the exception is caught and null is returned, which
                            // showThumbnail ignores.
                            bitmap = FileUtils.getImageThumbnail(getContentResolver(), file.getAbsolutePath());
                            if (bitmap.getWidth() < thumbnailSize) {
                                // Narrow thumbnails are stretched to a thumbnailSize square
                                // without filtering; for example, a 64 px wide one becomes 96 by
                                // 96 when thumbnailSize is 96.
                                bitmap = Bitmap.createScaledBitmap(bitmap, thumbnailSize, thumbnailSize, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return bitmap;
                    }

                    protected void showThumbnail(Bitmap thumbnail) {
                        super.onPostExecute(thumbnail);
                        if (thumbnail != null && holder.position == position) {
                            holder.icon.setImageBitmap(thumbnail);
                        }
                    }
                }.execute(new ViewHolder[]{holder});
            } else {
                holder.icon.setImageResource(R.drawable.ic_folder_light);
            }

            return convertView;
        }

    }

    /**
     * Cached row views, stored as the row's tag; position is the last index bound in getView.
     */
    class ViewHolder {
        int position;
        ImageView icon;
        TextView name;
    }

}
