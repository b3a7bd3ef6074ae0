package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import prinenor.apps.popupplayer.popupvideoplayer.Activity.HomeActivity;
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
        video("Holiday/beach.mp4");
        video("Camera/cat.mp4");
        video("Camera/dog.mp4");
        Screens.indexVideos(folder.getRoot());
    }

    private void video(String path) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    @Test
    public void everyScreenOpensFromTheLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        HomeActivity home = (HomeActivity) Screens.open(launch);

        for (int button : new int[]{R.id.full_screen_mode_button, R.id.popup_mode_button}) {
            home.findViewById(button).performClick();
            Activity mode = Screens.open(shadowOf(home).getNextStartedActivity());
            ListView folders = (ListView) mode.findViewById(R.id.fragment_create_gallery_listview);
            assertEquals(2, folders.getAdapter().getCount());
            assertNotNull(mode.findViewById(R.id.adView));

            shadowOf(mode).clickMenuItem(R.id.action_settings);
            Activity settings = Screens.open(shadowOf(mode).getNextStartedActivity());
            assertTrue(settings instanceof SettingsActivity);
            assertEquals(3, ((SettingsActivity) settings).getListView().getAdapter().getCount());

            if (mode instanceof FullScreenModeActivity) {
                GridView grid = Screens.openFolder(mode, 1);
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
