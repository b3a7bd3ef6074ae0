/*
 * Robolectric walk through both modes from the home screen over three indexed video files in two
 * folders. Each mode screen must show two folder rows and an ad view. Its settings menu item must
 * open SettingsActivity with three preferences. In full-screen mode, opening a folder and its
 * first video must start FullScreenPlayer with a Vodview, a seek bar and a popup button.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import prinenor.apps.popupplayer.popupvideoplayer.Activity.SettingsActivity;
import prinenor.apps.popupplayer.popupvideoplayer.View.Vodview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher intent and opens every screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void indexTwoFolders() throws IOException {
        // Holiday and Camera give the two folder rows asserted below; the TemporaryFolder rule
        // makes the files fresh for every test.
        Screens.video(folder.getRoot(), "Holiday/beach.mp4", 0);
        Screens.video(folder.getRoot(), "Camera/cat.mp4", 0);
        Screens.video(folder.getRoot(), "Camera/dog.mp4", 0);
        Screens.indexVideos(folder.getRoot());
    }

    @Test
    public void everyScreenOpensFromTheLauncher() {
        for (int button : new int[]{R.id.full_screen_mode_button, R.id.popup_mode_button}) {
            Activity mode = Screens.fromHome(button);
            ListView folders = (ListView) mode.findViewById(R.id.fragment_create_gallery_listview);
            assertEquals(2, folders.getAdapter().getCount());
            assertNotNull(mode.findViewById(R.id.adView));

            shadowOf(mode).clickMenuItem(R.id.action_settings);
            // The menu click only records the intent, and the settings screen is then built from
            // it through Screens.open.
            Activity settings = Screens.open(shadowOf(mode).getNextStartedActivity());
            assertTrue(settings instanceof SettingsActivity);
            assertEquals(3, ((SettingsActivity) settings).getListView().getAdapter().getCount());

            if (mode instanceof FullScreenModeActivity) {
                GridView grid = Screens.openFolder(mode, 1);
                // Child 1 of the flipper is the grid, which opening a folder must bring forward.
                assertEquals(1, ((ViewFlipper) mode.findViewById(R.id.fragment_create_gallery_flipper)).getDisplayedChild());
                grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
                Activity player = Screens.open(shadowOf(mode).getNextStartedActivity());
                assertTrue(player instanceof FullScreenPlayer);
                assertTrue(player.findViewById(R.id.videoView) instanceof Vodview);
                assertTrue(player.findViewById(R.id.mplayer_seekbar) instanceof SeekBar);
                assertTrue(player.findViewById(R.id.popup_btn) instanceof Button);
            }
        }
    }
}
