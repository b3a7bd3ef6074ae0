/*
 * Checks how indexed video files become folder rows and a video grid on both mode screens reached
 * from home. It covers row order, names and counts, an empty library, flipping between list and
 * grid, thumbnail loads driven by scroll state, and what a tapped cell starts and records. The
 * static fields of the mode screens and NewsMarathonHelper carry over between tests, so each test
 * clears them first and builds its files in a fresh temporary folder.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import unnamed.ThumbnailLoadTask;
import unnamed.VideoGridAdapter;
import unnamed.VideoItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The folder list and the video grid of both mode screens, over real files indexed by the media
 * library stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersAndGridTest {

    /**
     * Both home buttons, so each list and grid check runs once per mode screen.
     */
    private static final int[] MODES = {R.id.full_screen_mode_button, R.id.popup_mode_button};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void forgetEarlierRuns() {
        // Tasks left from another test would break the size checks of the thumbnail test.
        PopupModeActivity.loadingTasks.clear();
        // A video list left from another test would break the assertSame checks of the folder-tap
        // test.
        NewsMarathonHelper.videoList = null;
        NewsMarathonHelper.currentVideoUrl = null;
    }

    private List<File> threeVideosInTwoFolders() throws Exception {
        List<File> files = new ArrayList<File>();
        // Old holds two videos and New holds one. The third argument differs per file and New's is
        // the largest, matching the test below that expects New first.
        files.add(Screens.video(folder.getRoot(), "Old/a.mp4", 1000000000000L));
        files.add(Screens.video(folder.getRoot(), "Old/b.mp4", 1100000000000L));
        files.add(Screens.video(folder.getRoot(), "New/c.mp4", 1700000000000L));
        // Not a video, so New's row must still count 1. It is kept out of the returned list, so
        // only real videos get frames.
        Screens.video(folder.getRoot(), "New/notes.txt", 0);
        Screens.indexVideos(folder.getRoot());
        return files;
    }

    @Test
    public void folderRowsShowNameAndCountNewestFirstAndSkipUnnamedFolders() throws Exception {
        threeVideosInTwoFolders();
        // A library row with an empty folder name and the largest DATE_TAKEN of all. The two-row
        // count below shows such rows are skipped rather than listed.
        ContentValues unnamed = new ContentValues();
        unnamed.put(MediaStore.Video.Media.DATA, "/x.mp4");
        unnamed.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "");
        unnamed.put(MediaStore.Video.Media.DATE_TAKEN, 1800000000000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, unnamed);
        // A stored grid position has no grid videos to open yet, and the screens open as usual.
        FullScreenModeActivity.pendingPosition = 0;
        PopupModeActivity.initialPosition = 0;

        for (int mode : MODES) {
            ListView folders = (ListView) Screens.fromHome(mode).findViewById(R.id.fragment_create_gallery_listview);
            ListAdapter rows = folders.getAdapter();
            assertEquals(2, rows.getCount());
            assertRow(rows.getView(0, null, folders), "New", "1");
            assertRow(rows.getView(1, null, folders), "Old", "2");
        }
        // Put back to -1 so later tests do not start with a stored position.
        FullScreenModeActivity.pendingPosition = -1;
        PopupModeActivity.initialPosition = -1;
    }

    private static void assertRow(View row, String name, String count) {
        assertEquals(name, ((TextView) row.findViewById(R.id.bucket_name)).getText().toString());
        assertEquals(count, ((TextView) row.findViewById(R.id.bucket_count)).getText().toString());
    }

    @Test
    public void anEmptyLibraryLeavesTheListEmpty() {
        // Indexing an empty folder leaves the library with no videos.
        Screens.indexVideos(folder.getRoot());
        for (int mode : MODES) {
            Activity screen = Screens.fromHome(mode);
            // No videos gives the list no adapter at all, not an empty one, and the screen stays
            // open.
            assertNull(((ListView) screen.findViewById(R.id.fragment_create_gallery_listview)).getAdapter());
            assertTrue(!screen.isFinishing());
        }
    }

    @Test
    public void aFolderTapFillsTheGridFromTheShuffledListAndASecondTapFlipsBack() throws Exception {
        threeVideosInTwoFolders();
        for (int mode : MODES) {
            Activity screen = Screens.fromHome(mode);
            // Index 1 is Old, by the newest-first order checked above, so the grid must hold a.mp4
            // and b.mp4.
            GridView grid = Screens.openFolder(screen, 1);
            ViewFlipper flipper = (ViewFlipper) screen.findViewById(R.id.fragment_create_gallery_flipper);
            assertEquals(1, flipper.getDisplayedChild());
            // The list behind the grid must be the shuffled list itself, the same object, not a
            // copy.
            assertSame(NewsMarathonHelper.videoList, NewsMarathonHelper.shuffledVideoList);
            assertEquals(2, grid.getAdapter().getCount());
            for (int i = 0; i < 2; i++) {
                // Same objects in the same order, so a grid position indexes videoList directly.
                assertSame(NewsMarathonHelper.videoList.get(i), grid.getAdapter().getItem(i));
                assertTrue(NewsMarathonHelper.videoList.get(i).url.contains("Old"));
            }

            ListView folders = (ListView) screen.findViewById(R.id.fragment_create_gallery_listview);
            // A row tap while the grid shows must flip back to the list, child 0.
            folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
            assertEquals(0, flipper.getDisplayedChild());
        }
    }

    @Test
    public void idleScrollLoadsEachVisibleThumbnailOnceAndScrollingCancels() throws Exception {
        // A 4 by 3 frame, so a thumbnail 4 pixels wide below proves it came from this bitmap.
        Bitmap frame = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        for (File file : threeVideosInTwoFolders()) {
            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, frame);
        }
        for (int mode : MODES) {
            Activity screen = Screens.fromHome(mode);
            GridView grid = Screens.openFolder(screen, 1);
            // Lets the grid lay out its two children, the two Old videos.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(2, grid.getChildCount());

            AbsListView.OnScrollListener scroll = shadowOf(grid).getOnScrollListener();
            // A repeated idle event must not add tasks for videos already loading. Two equal tasks
            // share id and path, so the set must end with exactly one per visible video.
            scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            Set<ThumbnailLoadTask> tasks = screen instanceof PopupModeActivity
                    ? PopupModeActivity.loadingTasks : ((FullScreenModeActivity) screen).loadingTasks;
            assertEquals(2, tasks.size());

            for (int i = 0; i < grid.getChildCount(); i++) {
                VideoGridAdapter.ViewHolder cell = (VideoGridAdapter.ViewHolder) grid.getChildAt(i).getTag();
                long deadline = System.currentTimeMillis() + 10000;
                // The task reads its frame on a background thread. The loop runs main-looper work
                // until onPostExecute hides the spinner, and gives up after 10 seconds so a stuck
                // load fails the assert instead of hanging.
                while (cell.progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.yield();
                }
                assertEquals(View.GONE, cell.progress.getVisibility());
                assertEquals(4, ((BitmapDrawable) cell.thumbnail.getDrawable()).getBitmap().getWidth());
            }

            // A fling is scrolling again, and the screen must then drop every pending task.
            scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            assertTrue(tasks.isEmpty());
        }
    }

    @Test
    public void aFullScreenModeCellOpensThePlayerWithThatVideo() throws Exception {
        threeVideosInTwoFolders();
        Activity screen = Screens.fromHome(R.id.full_screen_mode_button);
        GridView grid = Screens.openFolder(screen, 1);
        // Clicks the second video through a cell that getView builds fresh, since no recycled cell
        // is passed.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        Intent player = shadowOf(screen).getNextStartedActivity();
        String chosen = ((VideoItem) grid.getAdapter().getItem(1)).url;
        assertEquals(FullScreenPlayer.class.getName(), player.getComponent().getClassName());
        // The player gets the file path in the extra named "id", not the MediaStore id.
        assertEquals(chosen, player.getStringExtra("id"));
        assertEquals(chosen, FullScreenModeActivity.selectedVideoUrl);
        assertEquals(1, FullScreenModeActivity.selectedPosition);
    }

    @Test
    public void aPopupModeCellStartsThePopupServiceWithTheVideoRecorded() throws Exception {
        threeVideosInTwoFolders();
        Activity screen = Screens.fromHome(R.id.popup_mode_button);
        GridView grid = Screens.openFolder(screen, 1);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        String chosen = ((VideoItem) grid.getAdapter().getItem(1)).url;
        // Multi-popup is off by default, so a tap must start the single popup service,
        // VideoPopupService4, rather than one of the others.
        assertEquals(VideoPopupService4.class.getName(), service.getComponent().getClassName());
        assertEquals("popup", service.getStringExtra("mode"));
        assertEquals(chosen, PopupModeActivity.selectedPath);
        assertEquals(chosen, NewsMarathonHelper.currentVideoUrl);
        assertEquals(1, PopupModeActivity.selectedIndex);
    }
}
