/*
 * Tests that each mode screen's menu opens the settings screen, and how the full-screen player
 * answers accelerometer shakes, with the app run under Robolectric. Each test indexes videos from
 * a temporary folder through Screens. Preferences are written through AppPreferences' keys in the
 * default SharedPreferences and read back through AppPreferences. Results are read from
 * FullScreenPlayer's static currentUrl and videoView and from NewsMarathonHelper.videoList. The
 * accelerometer is added before the player opens.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import prinenor.apps.popupplayer.popupvideoplayer.Activity.SettingsActivity;
import unnamed.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen and the shake that moves the full-screen player to the next video.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndShakeTest {

    /**
     * Each test gets a fresh folder, which is deleted after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SettingsActivity settingsFromTheMenuOf(int modeButton) {
        Activity mode = Screens.fromHome(modeButton);
        // The menu click starts settings from the mode screen, so its intent is that screen's next
        // started activity.
        shadowOf(mode).clickMenuItem(R.id.action_settings);
        return (SettingsActivity) Screens.open(shadowOf(mode).getNextStartedActivity());
    }

    private static boolean[] preferences() {
        AppPreferences preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // The order follows the box indexes the test ticks: 0 multi-popup, 1 auto-next, 2 logging.
        return new boolean[]{preferences.isMultiPopupEnabled(), preferences.isAutoNextEnabled(), preferences.isLoggingEnabled()};
    }

    private static void tick(SettingsActivity settings, int box) {
        ListView boxes = settings.getListView();
        // The row's view is taken from the adapter, with the row number used as both position and
        // id.
        boxes.performItemClick(boxes.getAdapter().getView(box, null, boxes), box, box);
    }

    @Test
    public void eachModeScreensMenuOpensSettingsWhoseBoxesPersistForAppPreferences() {
        // Registers the media provider, with an empty library here, before any mode screen opens.
        Screens.indexVideos(folder.getRoot());
        // A fresh app starts with all three settings off.
        assertEquals("[false, false, false]", Arrays.toString(preferences()));
        SettingsActivity settings = settingsFromTheMenuOf(R.id.full_screen_mode_button);
        for (int box = 0; box < 3; box++) {
            tick(settings, box);
            assertTrue(preferences()[box]);
        }
        settings = settingsFromTheMenuOf(R.id.popup_mode_button);
        tick(settings, 1);
        // Ticking box 1 from the popup screen turns auto-next off again, so both screens edit the
        // same stored values.
        assertEquals("[true, false, true]", Arrays.toString(preferences()));
    }

    private ActivityController<? extends Activity> openPlayer(boolean autoNext, boolean logging) throws Exception {
        Screens.indexClips(folder.getRoot());
        // commit writes synchronously, so the values are stored before the screens read them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppPreferences.KEY_AUTO_NEXT, autoNext).putBoolean(AppPreferences.KEY_LOGGING, logging).commit();
        Screens.addAccelerometer();
        Activity mode = Screens.fromHome(R.id.full_screen_mode_button);
        GridView grid = Screens.openFolder(mode, 0);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Opening folder row 0 and tapping video 0 starts the player; the controller is returned
        // resumed, so tests can drive its lifecycle.
        return Screens.controller(shadowOf(mode).getNextStartedActivity());
    }

    private static String url(int index) {
        // Expected URLs come from the app's own static list, so the checks follow its order and
        // not the file names.
        return NewsMarathonHelper.videoList.get(index).url;
    }

    @Test
    public void loggingDecidesWhetherTheShuffledUrlIsLogged() throws Exception {
        for (boolean logging : new boolean[]{false, true}) {
            // Logs are cleared on each pass, so each count covers only that pass's player.
            ShadowLog.clear();
            Activity player = openPlayer(false, logging).get();
            player.findViewById(R.id.suffle_btn).performClick();
            // Ends playback by calling the video view's completion listener directly, with no
            // player behind it.
            shadowOf(FullScreenPlayer.videoView).getOnCompletionListener().onCompletion(null);
            assertEquals(url(1), FullScreenPlayer.currentUrl);
            assertEquals(logging ? 1 : 0, ShadowLog.getLogsForTag("shuffle url=").size());
        }
    }

    @Test
    public void aShakeMovesThePlayerToTheNextVideoAndWraps() throws Exception {
        openPlayer(true, false);
        // Three shakes over three clips go 0→1→2 and then wrap back to 0; shake waits 1.1 s, so
        // each counts on its own.
        for (int next : new int[]{1, 2, 0}) {
            Screens.shake(3f);
            assertEquals(url(next), FullScreenPlayer.currentUrl);
            // Checks both the static URL and the URI the video view was actually given.
            assertEquals(url(next), shadowOf(FullScreenPlayer.videoView).getVideoURIString());
        }
    }

    @Test
    public void withTheSettingOffOrAMovementBelowAShakeNothingChanges() throws Exception {
        openPlayer(false, false);
        Screens.shake(3f);
        assertEquals(url(0), FullScreenPlayer.currentUrl);

        // With the setting now on, the second check depends only on strength: 1.2 g must not count
        // as a shake.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppPreferences.KEY_AUTO_NEXT, true).commit();
        Screens.shake(1.2f);
        assertEquals(url(0), FullScreenPlayer.currentUrl);
    }

    @Test
    public void noShakeIsHeardWhileThePlayerIsStoppedOrAfterItCloses() throws Exception {
        ActivityController<? extends Activity> player = openPlayer(true, false);
        player.pause().stop();
        Screens.shake(3f);
        assertEquals(url(0), FullScreenPlayer.currentUrl);
        // Restarting and resuming the player makes it hear shakes again.
        player.restart().start().resume();
        Screens.shake(3f);
        assertEquals(url(1), FullScreenPlayer.currentUrl);
        player.pause().stop().destroy();
        Screens.shake(3f);
        assertEquals(url(1), FullScreenPlayer.currentUrl);
        // After destroy, no sensor listener may remain registered.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).getListeners().isEmpty());
    }
}
