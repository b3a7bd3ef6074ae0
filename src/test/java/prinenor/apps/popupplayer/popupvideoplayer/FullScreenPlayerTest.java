/*
 * Robolectric tests that open the full-screen player the way a user would and drive each of its
 * controls. Setup indexes clips into a temporary folder, opens full-screen mode from home and taps
 * grid cell 0. It then turns the recorded start intent into a live activity through a controller,
 * which later tests reuse for configuration changes and the lifecycle. Playback state is read from
 * the player's static videoView and currentUrl and from the shadow of that view. The main looper
 * only runs when a test idles it, so timed progress updates and auto-hide delays fire at points
 * the test chooses.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen player, opened from the first cell of a folder of three videos in full-screen
 * mode, with each of its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenPlayerTest {

    /**
     * Each test gets a fresh root directory, which setup fills through Screens.indexClips; JUnit
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so that tests can push configuration changes and run pause, stop and destroy on the
     * same activity instance that the grid tap started.
     */
    private ActivityController<? extends Activity> controller;
    private FullScreenPlayer player;
    /**
     * Taken once in setup, so it shadows the video view that existed right after launch; later
     * assertions assume the player keeps that view.
     */
    private ShadowVideoView video;

    @Before
    public void openThePlayerFromTheGrid() throws Exception {
        // Clips must be indexed before the folder grid is built, or the grid has no cells to tap.
        Screens.indexClips(folder.getRoot());
        Activity mode = Screens.fromHome(R.id.full_screen_mode_button);
        GridView grid = Screens.openFolder(mode, 0);
        // The click only records a start intent; nothing runs until Screens.controller builds the
        // activity from it on the next line.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        controller = Screens.controller(shadowOf(mode).getNextStartedActivity());
        player = (FullScreenPlayer) controller.get();
        // videoView is a static field, so its shadow can only be taken after the activity has been
        // created and has assigned it.
        video = shadowOf(FullScreenPlayer.videoView);
    }

    private String url(int index) {
        // Reads the list that setup indexed, so valid indexes are 0 to 2 for the three-video
        // folder.
        return NewsMarathonHelper.videoList.get(index).url;
    }

    private void click(int id) {
        player.findViewById(id).performClick();
    }

    /**
     * idleFor runs only the main-looper tasks due within the given time, which is how tests step
     * through delayed, handler-driven updates.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Three sources must agree: the player's static currentUrl, the URI handed to the video view,
     * and a shadow state of START, meaning playback was started.
     */
    private void assertPlaying(int index) {
        assertEquals(url(index), FullScreenPlayer.currentUrl);
        assertEquals(url(index), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void openingPlaysTheChosenVideoAndUpdatesProgressEvery100ms() {
        assertPlaying(0);
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, which is shown as "1:02:05". The 61000 ms
        // position becomes "1:01". A 100 ms idle lets one progress tick copy both values into the
        // bar and the labels.
        video.setDuration(3725000);
        FullScreenPlayer.videoView.seekTo(61000);
        idle(100);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.mplayer_seekbar);
        assertEquals(3725000, seekBar.getMax());
        assertEquals(61000, seekBar.getProgress());
        assertEquals("1:01", ((TextView) player.findViewById(R.id.mplayer_curpos)).getText().toString());
        assertEquals("1:02:05", ((TextView) player.findViewById(R.id.mplayer_maxpos)).getText().toString());
    }

    @Test
    public void playPauseTogglesPlaybackAndItsArt() {
        // Playback starts on open, so the first click pauses and the second resumes; the button
        // art flips with each click.
        click(R.id.play_btn);
        assertFalse(FullScreenPlayer.videoView.isPlaying());
        assertEquals(R.drawable.tab_play, Screens.art(player.findViewById(R.id.play_btn)));
        click(R.id.play_btn);
        assertTrue(FullScreenPlayer.videoView.isPlaying());
        assertEquals(R.drawable.tab_pos_blue, Screens.art(player.findViewById(R.id.play_btn)));
    }

    @Test
    public void nextAndPreviousStepThroughTheListAndWrap() {
        click(R.id.play_btn);
        // Previous from index 0 wraps to 2, the last of three; Next from 2 wraps back to 0.
        // Changing videos while paused also resets the play button art.
        click(R.id.backword_btn);
        assertPlaying(2);
        assertEquals(R.drawable.tab_pause, Screens.art(player.findViewById(R.id.play_btn)));
        click(R.id.forword_btn);
        assertPlaying(0);
        click(R.id.forword_btn);
        assertPlaying(1);
        click(R.id.backword_btn);
        assertPlaying(0);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        video.setDuration(100000);
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.mplayer_seekbar);
        // No idle has run, so the bar's max has not been copied from the duration yet and is set
        // by hand. A drag to 25% of 100000 should seek near 25000, with 1000 ms allowed for
        // rounding in the drag.
        seekBar.setMax(100000);
        Screens.drag(seekBar, 0.25f);
        assertEquals(25000, FullScreenPlayer.videoView.getCurrentPosition(), 1000);
    }

    @Test
    public void shuffleOnMovesOnAfterCompletionAndError() {
        // With shuffle on, completion and error both advance one step: 0 to 1, then 1 to 2, then 2
        // wraps to 0. The activity stays open throughout.
        click(R.id.suffle_btn);
        assertEquals("Shuffle is ON", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.tab_suffle_blue1, Screens.art(player.findViewById(R.id.suffle_btn)));
        video.getOnCompletionListener().onCompletion(null);
        assertPlaying(1);
        assertEquals(R.drawable.new_pos, Screens.art(player.findViewById(R.id.play_btn)));
        video.getOnErrorListener().onError(null, 1, 0);
        assertPlaying(2);
        video.getOnCompletionListener().onCompletion(null);
        assertPlaying(0);
        assertFalse(player.isFinishing());
    }

    @Test
    public void shuffleOffOnlyChangesTheArtOnCompletionAndAnErrorCloses() {
        // Two clicks leave shuffle off. Completion then keeps index 0 and only changes the play
        // art, while an error finishes the activity.
        click(R.id.suffle_btn);
        click(R.id.suffle_btn);
        assertEquals("Shuffle is OFF", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.suffle_white, Screens.art(player.findViewById(R.id.suffle_btn)));
        video.getOnCompletionListener().onCompletion(null);
        assertPlaying(0);
        assertEquals(R.drawable.new_ply, Screens.art(player.findViewById(R.id.play_btn)));
        video.getOnErrorListener().onError(null, 1, 0);
        assertTrue(player.isFinishing());
    }

    @Test
    public void rotateSwitchesOrientationAndTheNewOrientationResizesTheVideo() {
        View topBar = player.findViewById(R.id.topbar);
        FrameLayout.LayoutParams size = (FrameLayout.LayoutParams) player.findViewById(R.id.root_view).getLayoutParams();
        // Captured before rotating so that, after the return to portrait, the restored width can
        // be compared with it.
        int portraitWidth = player.getWindowManager().getDefaultDisplay().getWidth();

        // The click only requests an orientation. The test applies the landscape qualifiers itself
        // and feeds the resulting configuration through the controller, which runs the activity's
        // configuration-change handling.
        click(R.id.fullscreenbtn);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = player.getResources().getConfiguration();
        controller.configurationChange(landscape);
        assertEquals(View.GONE, topBar.getVisibility());
        // size is the LayoutParams object read before rotation, so this checks that the same
        // object was changed in place to the landscape display width.
        assertEquals(player.getWindowManager().getDefaultDisplay().getWidth(), size.width);

        click(R.id.fullscreenbtn);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(player.getResources().getConfiguration());
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertEquals(portraitWidth, size.width);
    }

    /**
     * Sends DOWN, then four MOVE events 20 ms apart at even steps along a vertical line, and no
     * UP, so the gesture stays open. Going from 0.9h to 0.4h, the moves land at 0.775h, 0.65h,
     * 0.525h and 0.4h.
     */
    private void swipe(float x, float fromY, float toY) {
        View root = player.findViewById(R.id.root_view);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * step / 4, 0));
        }
    }

    /**
     * An UP event alone, which ends whatever swipe is in progress; its coordinates are not used by
     * the assertions.
     */
    private void lift() {
        long now = SystemClock.uptimeMillis();
        player.findViewById(R.id.root_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void swipesOnTheRightSetVolumeAndOnTheLeftBrightnessUntilTheFingerLifts() {
        AudioManager audio = (AudioManager) player.getSystemService(AudioManager.class);
        // Volume starts at 0, so the result depends only on the swipe's travel.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int width = player.getWindowManager().getDefaultDisplay().getWidth();
        int height = player.getWindowManager().getDefaultDisplay().getHeight();
        View overlay = player.findViewById(R.id.operation_volume_brightness);

        // On the right side, an upward swipe across half the height should raise music volume to
        // about half of max, with 1 step allowed for rounding.
        swipe(width * 0.9f, height * 0.9f, height * 0.4f);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((int) (max * 0.5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
        lift();
        assertEquals(View.GONE, overlay.getVisibility());

        // On the left side, an upward swipe across 0.2 of the height sets brightness near 0.7. The
        // next swipe begins at mid-width, and brightness stays unchanged.
        swipe(width * 0.1f, height * 0.5f, height * 0.3f);
        assertEquals(0.7f, player.getWindow().getAttributes().screenBrightness, 0.02f);
        swipe(width * 0.5f, height * 0.9f, height * 0.1f);
        assertEquals(0.7f, player.getWindow().getAttributes().screenBrightness, 0.02f);
        lift();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /**
     * Runs at xhdpi density, so dp-based sizes in the pinch differ from the default density.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void aPinchOutWidensTheVideoInLandscapeUpToThePortraitHeightAndPortraitRestoresIt() {
        click(R.id.fullscreenbtn);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(player.getResources().getConfiguration());
        // Lets a layout pass run, so getWidth and getHeight report the landscape size rather than
        // stale values.
        idle(100);
        View videoView = FullScreenPlayer.videoView;
        int width = videoView.getWidth();
        // A pinch outward centred on the video; the layout params should grow in width while the
        // height stays below the landscape width.
        Screens.pinch(player.findViewById(R.id.root_view), width / 2f, videoView.getHeight() / 2f, 100, 200, 10);
        assertTrue(videoView.getLayoutParams().width > width);
        // The landscape width is the portrait height, the limit that the zoom keeps below.
        assertTrue(videoView.getLayoutParams().height < width);

        click(R.id.fullscreenbtn);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(player.getResources().getConfiguration());
        idle(100);
        // Back in portrait, after a layout pass, the video fills the whole display, undoing the
        // landscape zoom.
        assertEquals(player.getWindowManager().getDefaultDisplay().getWidth(), videoView.getWidth());
        assertEquals(player.getWindowManager().getDefaultDisplay().getHeight(), videoView.getHeight());
    }

    @Test
    public void aTapTogglesTheControlsWhichHide20SecondsAfterTheLastTap() {
        View controls = player.findViewById(R.id.myplayer);
        View root = player.findViewById(R.id.root_view);
        // The first tap hides the controls that are shown on open; the second shows them and
        // restarts the delay. Counting tap's own 400 ms idle, they are still visible at 19400 ms
        // and hidden by 20900 ms, along with the top bar.
        tap(root);
        assertEquals(View.GONE, controls.getVisibility());
        tap(root);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(19000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(1500);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.topbar).getVisibility());
    }

    /**
     * DOWN and UP at one point 50 ms apart, then a 400 ms idle so that any delayed tap handling
     * posted to the looper runs before the test checks visibility.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 200, 0));
        idle(400);
    }

    @Test
    public void backClosesThePlayerAndEndsItsProgressUpdates() {
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // After the activity is destroyed, a seek followed by 300 ms of idling (three update
        // periods) must leave the bar at 0, which shows that no progress task is still posting.
        controller.pause().stop().destroy();
        video.setDuration(100000);
        FullScreenPlayer.videoView.seekTo(61000);
        idle(300);
        assertEquals(0, ((SeekBar) player.findViewById(R.id.mplayer_seekbar)).getProgress());
    }

    @Test
    public void thePopupButtonHandsTheVideoToThePopupAndCloses() {
        // The start is read from the application shadow, since the popup runs as a service, not as
        // an activity.
        click(R.id.popup_btn);
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(VideoPopupService4.class.getName(), popup.getComponent().getClassName());
        assertEquals("fullscreen", popup.getStringExtra("mode"));
        assertTrue(player.isFinishing());
    }
}
