/*
 * Robolectric tests that drive the library's gallery, file browser, crash screen and licence and
 * what's-new dialogs through clicks, then check started intents, activity results, shown dialogs
 * and files on disk. Photos answers the MediaStore authority from an in-memory SQLite table copied
 * from static paths when the provider is created, so each test clears and refills paths, then
 * builds the provider, then starts the screen. Tree answers document queries over one folder. The
 * static helpers run the main looper, take recorded activity starts and collect dialog text.
 */
package com.garretra.middletier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garretra.middletier.ui.EulaAcceptListener;
import com.garretra.middletier.ui.EulaDialog;
import com.garretra.middletier.ui.GalleryActivity;
import com.garretra.middletier.ui.SelectFileActivity;
import com.garretra.middletier.ui.WhatsNewHelper;
import com.garretra.middletier.utility.CrashActivity;
import com.garretra.videotimestamp.MainActivity;

import com.garretra.videotimestamp.HostMediaStore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The library's screens and dialogs, started or placed as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    /**
     * Each test gets fresh folders, removed afterwards, so file counts start from zero.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The host's MediaStore image table: one SQL row per photo path, in the order added. Deleting a
     * row deletes its file, and is recorded.
     */
    public static class Photos extends HostMediaStore {
        /**
         * Static so a test can fill them before Robolectric creates the provider; onCreate copies
         * paths only once, so later additions never reach the table.
         */
        static final List<String> paths = new ArrayList<>();
        static final List<String> deleted = new ArrayList<>();
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider starts empty, and a
            // path's row id is its index in paths.
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text)");
            for (int i = 0; i < paths.size(); i++) {
                db.execSQL("insert into images values (?, ?)", new Object[]{i, paths.get(i)});
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The caller's selection and arguments go straight to SQLite, so the screen's WHERE
            // clause is evaluated as written.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The uri's last segment must be a row id, which equals the index in paths; a
            // non-numeric segment throws NumberFormatException. The table row itself stays; only
            // the file is removed and its path recorded.
            deleted.add(paths.get(Integer.parseInt(uri.getLastPathSegment())));
            new File(deleted.get(deleted.size() - 1)).delete();
            return 1;
        }
    }

    /** The host's document tree over one folder: a child's document id is its file name. */
    public static class Tree extends HostMediaStore {
        /**
         * Static so a test sets the folder before any query; every query lists it afresh, so a
         * deleted file is gone from the next answer.
         */
        static File dir;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            // A uri path ending in /children gives one row per file name in dir; any other uri
            // gives one row named by its last segment. Each row carries one value, so a query must
            // project exactly one column.
            for (String name : uri.getPath().endsWith("/children") ? dir.list() : new String[]{uri.getLastPathSegment()}) {
                rows.addRow(new Object[]{name});
            }
            return rows;
        }
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as click callbacks and posted UI
        // updates, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        // Takes the oldest activity start the application recorded, or null when none is left, so
        // each call consumes one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Depth-first walk that appends each TextView's text and a newline; buttons and check boxes
     * are TextViews, so their labels count too.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String shownText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        // Walks from the decor view, so title, message, buttons and any custom view all
        // contribute.
        texts(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private File jpeg(File dir, String name) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // An 8×8 bitmap is enough to write a real, decodable JPEG.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        return f;
    }

    /** Ticks the first photo, deletes it and waits until the grid has shrunk by one. */
    private static GridView deleteFirstPhoto(GalleryActivity gallery) throws Exception {
        GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
        // Count before the clicks, used to see when the delete has finished.
        int count = grid.getAdapter().getCount();
        gallery.findViewById(R.id.buttonSelect).performClick();
        grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
        // Measuring and laying out at 1080×1920 makes the grid create its cells; child 1 of the
        // first cell is taken as its check box.
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 1920);
        CheckBox first = (CheckBox) ((ViewGroup) grid.getChildAt(0)).getChildAt(1);
        first.performClick();
        gallery.findViewById(R.id.buttonDelete).performClick();
        // The delete click opens a confirmation dialog, and its positive button starts the delete.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Polls up to 200 times with 20 ms sleeps, about 4 seconds, since idling once may not be
        // enough for the count to drop; the assert below fails if it never does.
        for (int i = 0; i < 200 && grid.getAdapter().getCount() != count - 1; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(count - 1, grid.getAdapter().getCount());
        return grid;
    }

    @Test
    public void galleryListsSharesAndDeletesTheFolderJpegs() throws Exception {
        // Two folders whose names differ where the other has a character a LIKE '_' would match.
        File dir = temp.newFolder("my_photos");
        // Each name is added for my-photos first, so the wrong folder's row of the same name
        // always comes before the right one in the table.
        File other = temp.newFolder("my-photos");
        Photos.paths.clear();
        Photos.deleted.clear();
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpeg"}) {
            Photos.paths.add(jpeg(other, name).getAbsolutePath());
            Photos.paths.add(jpeg(dir, name).getAbsolutePath());
        }
        // A non-JPEG file that the grid must leave out and that stays on disk.
        new File(dir, "notes.txt").createNewFile();
        // Created only after paths is filled, since onCreate copies it; "media" is the MediaStore
        // authority, so the screen's MediaStore queries reach this table.
        Robolectric.buildContentProvider(Photos.class).create("media");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("directory", dir.getAbsolutePath())
                .putExtra("showAds", true)
                .putExtra("adsID", "unit");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        assertEquals(1, ((LinearLayout) gallery.findViewById(R.id.layoutAds)).getChildCount());
        GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
        // Only the three JPEGs in dir count; notes.txt and the other folder's files are left out.
        assertEquals(3, grid.getAdapter().getCount());

        // Share with nothing selected only says so.
        gallery.findViewById(R.id.buttonShare).performClick();
        assertEquals(null, nextStarted());

        gallery.findViewById(R.id.buttonSelect).performClick();
        gallery.findViewById(R.id.buttonSelectAll).performClick();
        gallery.findViewById(R.id.buttonShare).performClick();
        // The started intent is a chooser that carries the share intent in EXTRA_INTENT, with all
        // three selected photos as streams.
        Intent shared = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("image/jpeg", shared.getType());
        assertEquals(3, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Leave select mode, then tick the first photo only and delete it.
        gallery.findViewById(R.id.buttonSelect).performClick();
        deleteFirstPhoto(gallery);
        // The ticked photo's file and its own MediaStore row are gone, not the same name's row
        // in another folder.
        assertEquals(1, Photos.deleted.size());
        File deleted = new File(Photos.deleted.get(0));
        assertEquals(dir, deleted.getParentFile());
        assertFalse(deleted.exists());
        // dir held three JPEGs and notes.txt; after one delete it lists 3 files, and leaving out
        // notes.txt gives 2.
        assertEquals(2, dir.listFiles().length - 1);
        // Nothing is ticked after the delete, so delete again only says so and asks nothing.
        Dialog confirm = ShadowDialog.getLatestDialog();
        gallery.findViewById(R.id.buttonDelete).performClick();
        assertSame(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void galleryInADocumentTreeDeletesAPhotoThatItsMediaStoreRowTookAlong() throws Exception {
        // Tree must know its folder before any query reaches it.
        Tree.dir = temp.newFolder("tree");
        Photos.paths.clear();
        Photos.deleted.clear();
        Photos.paths.add(jpeg(Tree.dir, "a.jpg").getAbsolutePath());
        Photos.paths.add(jpeg(Tree.dir, "b.jpg").getAbsolutePath());
        // Both authorities are registered: media for the photo rows and tree.test for the document
        // tree named in directoryUri.
        Robolectric.buildContentProvider(Photos.class).create("media");
        Robolectric.buildContentProvider(Tree.class).create("tree.test");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("directory", Tree.dir.getAbsolutePath())
                .putExtra("directoryUseUri", true)
                .putExtra("directoryUri", "content://tree.test/tree/root");
        deleteFirstPhoto(Robolectric.buildActivity(GalleryActivity.class, intent).setup().get());
        // Photos.delete already removed the file with its row, so the folder must end with exactly
        // one file.
        assertEquals(1, Tree.dir.list().length);
    }

    @Test
    public void fileBrowserReturnsTheChosenFile() throws Exception {
        File root = temp.newFolder("root");
        File clips = new File(root, "clips");
        clips.mkdir();
        // The upper-case extension shows that the mp4 filter ignores case; both .txt files must
        // stay hidden.
        new File(clips, "Trip.MP4").createNewFile();
        new File(clips, "notes.txt").createNewFile();
        new File(root, "readme.txt").createNewFile();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class)
                .putExtra(SelectFileActivity.extraRootDirectory, root.getAbsolutePath())
                .putExtra(SelectFileActivity.extraExtension, "mp4")
                .putExtra(SelectFileActivity.extraTitle, "Pick a video")
                .putExtra(SelectFileActivity.extraSelect, "Use")
                .putExtra(SelectFileActivity.extraCancel, "Back");
        SelectFileActivity browser = Robolectric.buildActivity(SelectFileActivity.class, intent).setup().get();
        ListView list = (ListView) browser.findViewById(R.id.fileListView);
        View select = browser.findViewById(R.id.selectBtn);
        // At the root only the clips folder shows, since readme.txt fails the filter, and Select
        // stays off while no file is chosen.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(select.isEnabled());

        // Entry 0 opens clips, which again lists one entry, Trip.MP4, and shows the back button;
        // clicking entry 0 again picks the file.
        list.performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.imageButtonBack).getVisibility());
        list.performItemClick(null, 0, 0);
        assertTrue(select.isEnabled());
        select.performClick();

        // The chosen file's absolute path comes back under selectedFile, and the browser finishes
        // itself.
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        assertEquals(new File(clips, "Trip.MP4").getAbsolutePath(),
                shadowOf(browser).getResultIntent().getStringExtra("selectedFile"));
        assertTrue(browser.isFinishing());

        // A root that does not exist lists nothing.
        intent.putExtra(SelectFileActivity.extraRootDirectory, new File(root, "gone").getAbsolutePath());
        browser = Robolectric.buildActivity(SelectFileActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) browser.findViewById(R.id.fileListView)).getAdapter().getCount());
    }

    @Test
    public void crashScreenShowsTheReportAndMailsIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrashActivity.class)
                .putExtra("stacktrace", "java.lang.IllegalStateException: boom");
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
        assertEquals("java.lang.IllegalStateException: boom",
                ((TextView) crash.findViewById(R.id.txtCrash)).getText().toString());

        crash.findViewById(R.id.btnSend).performClick();
        // Send opens a chooser around a SENDTO mail intent whose body is exactly the stack trace.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("java.lang.IllegalStateException: boom", mail.getStringExtra(Intent.EXTRA_TEXT));

        crash.findViewById(R.id.btnExit).performClick();
        assertTrue(crash.isFinishing());
    }

    @Test
    public void eulaAndWhatsNewShowTheirRawTextOnce() {
        // MainActivity serves only as the host Activity for the dialogs.
        MainActivity caller = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the anonymous listener set a flag the test reads.
        final boolean[] accepted = {false};
        EulaDialog eula = new EulaDialog(caller);
        eula.setListener(new EulaAcceptListener() {
            public void accept() {
                accepted[0] = true;
            }
        });
        eula.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shownText(shown).contains("End-user licence agreement."));
        ((android.support.v7.app.AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(accepted[0]);
        // Once accepted, showing again opens no new dialog, so the latest dialog is still the
        // first one.
        eula.show();
        assertSame(shown, ShadowDialog.getLatestDialog());

        final WhatsNewHelper whatsNew = new WhatsNewHelper(caller);
        // The eula2 raw text serves as the message; the button's listener marks it seen.
        whatsNew.showMessage("New", "OK", R.raw.eula2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                whatsNew.markWhatsNewSeen();
            }
        });
        Dialog news = ShadowDialog.getLatestDialog();
        // The message must open a new dialog, not return the accepted licence one.
        assertNotSame(shown, news);
        assertTrue(shownText(news).contains("without warranty"));
        ((android.support.v7.app.AlertDialog) news).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once marked seen, showing again, even with a null listener, must open no dialog.
        whatsNew.showMessage("New", "OK", R.raw.eula2, null);
        assertSame(news, ShadowDialog.getLatestDialog());
    }
}
