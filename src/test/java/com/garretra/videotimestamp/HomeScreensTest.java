/*
 * Drives the app's home screen through its two simpler branches under Robolectric: the list of
 * stamped videos and the About menu. Each test clicks a home button, reads the Intent the
 * application recorded, and builds the target activity from that Intent, so every screen is
 * reached the way a user would reach it. The video list reads from a fake MediaStore provider
 * registered by the first test. The About test walks the menu rows in order, and before each click
 * it sets whether started activities must resolve.
 */
package com.garretra.videotimestamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.garretra.videotimestamp.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * Pops the oldest activity start recorded by the application shadow, so each call consumes one
     * start and a second call sees the next one, or null.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The host's MediaStore video table, holding two stamped videos and one original. */
    public static class StampedVideos extends HostMediaStore {
        /**
         * Ignores the projection, selection, arguments and sort order, and returns the same three
         * rows for any query: two names ending in _AAVTS (one with an upper-case extension) and
         * one plain original.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_data", "_id"});
            rows.addRow(new Object[]{"/sdcard/AATimestampVideo/trip_AAVTS.mp4", 7L});
            rows.addRow(new Object[]{"/sdcard/Movies/trip.mp4", 6L});
            rows.addRow(new Object[]{"/sdcard/AATimestampVideo/old_AAVTS.MP4", 5L});
            return rows;
        }
    }

    @Test
    public void stampedVideosListShowsStampedMp4sAndOpensOne() throws Exception {
        // Registering under the authority "media" makes MediaStore content URIs reach
        // StampedVideos, so the list screen's query gets the three rows above.
        Robolectric.buildContentProvider(StampedVideos.class).create("media");

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.buttonViewVideos).performClick();
        Intent open = nextStarted();
        assertEquals(ViewVideosActivity.class.getName(), open.getComponent().getClassName());

        ViewVideosActivity screen = Robolectric.buildActivity(ViewVideosActivity.class, open).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listViewVideos);
        // Waits up to 100 rounds of 20 ms (about two seconds) for the list to get its adapter,
        // running UI tasks each round so that work posted back to the main thread can finish.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            Thread.sleep(20);
        }
        // Only two of the three rows are listed, so the plain original /sdcard/Movies/trip.mp4 is
        // not counted as a stamped video.
        assertEquals(2, list.getAdapter().getCount());
        // Without a measure and layout pass the ListView creates no child views, and getChildAt(0)
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView first = (TextView) list.getChildAt(0).findViewById(R.id.textViewPath);
        assertEquals("/sdcard/AATimestampVideo/trip_AAVTS.mp4", first.getText().toString());

        list.getChildAt(0).findViewById(0).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file:///sdcard/AATimestampVideo/trip_AAVTS.mp4", view.getDataString());
    }

    @Test
    public void aboutRowsSendTheirIntentsAndEmailFallsBackToAToast() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.buttonAbout).performClick();
        Intent open = nextStarted();
        assertEquals(AboutUsActivity.class.getName(), open.getComponent().getClassName());

        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, open).setup().get();
        ListView menu = (ListView) about.findViewById(R.id.listViewMenus);
        // Six rows are expected, matching the six entries of expected below.
        assertEquals(6, menu.getAdapter().getCount());
        assertTrue(((TextView) about.findViewById(R.id.versionName)).getText().toString()
                .startsWith(about.getString(R.string.video_timestamp_app_name)));

        // A null entry means that row's data is not compared, either because the row takes another
        // branch (2 and 5) or because only its ACTION_VIEW action is checked (1 and 4).
        String[] expected = {"market://details?id=com.garretra.videotimestamp", null, null,
                "market://search?q=pub:ExampleStudio", null, null};
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int row = 0; row < 6; row++) {
            // Only for the email row are started activities checked against installed handlers. No
            // mail handler resolves on the host, so that start fails and the screen falls back to
            // a toast; the other rows start without that check.
            app.checkActivities(row == 2);
            menu.performItemClick(null, row, row);
            // Runs the work the click posted to the main looper, so the start or toast exists
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent sent = nextStarted();
            if (row == 2) {
                // No mail app answers the chooser on the host: the toast says so.
                assertEquals(about.getString(R.string.email_not_available),
                        org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            } else if (row == 5) {
                // The share row starts a chooser, and the actual share Intent is carried inside it
                // as EXTRA_INTENT.
                Intent shared = sent.getParcelableExtra(Intent.EXTRA_INTENT);
                assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.garretra.videotimestamp"));
            } else {
                assertEquals(Intent.ACTION_VIEW, sent.getAction());
                if (expected[row] != null) {
                    assertEquals(expected[row], sent.getDataString());
                }
            }
        }
    }
}
