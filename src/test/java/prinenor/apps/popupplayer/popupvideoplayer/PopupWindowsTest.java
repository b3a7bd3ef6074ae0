/*
 * Robolectric tests for the four popup services, each started from the popup-mode grid. A grid tap
 * only records a service intent, so start builds the named service with that intent and runs
 * create and start-command on it. It then finds the overlay window the service added by scanning
 * the window manager for overlay views that hold the video view. Three maps link each service to
 * its window, its controller and the grid cell it opened on; tests use the cell to predict where
 * Next and Previous land. A shared-preference flag chooses between the single popup, service 4,
 * and the multi-popups, services 1 to 3.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import prinenor.apps.popupplayer.popupvideoplayer.Activity.HomeActivity;
import prinenor.apps.popupplayer.popupvideoplayer.View.Vodview;
import unnamed.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The four popup services, each built from the intent that a screen started, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupWindowsTest {

    /**
     * A fresh directory per test, which Screens.indexClips fills with the clips the grid lists.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so that tests can read the display size through its window manager.
     */
    private Activity popupMode;
    private GridView grid;
    /**
     * Each open popup service with its window.
     */
    private final Map<Service, View> popups = new LinkedHashMap<Service, View>();
    /**
     * Keyed by the same services as popups, so a test can destroy one service's lifecycle on its
     * own. Insertion order means loops visit popups in the order they were opened.
     */
    private final Map<Service, ServiceController<? extends Service>> controllers = new LinkedHashMap<Service, ServiceController<? extends Service>>();
    /**
     * The cell that each popup was opened on, where its next and previous start from.
     */
    private final Map<View, Integer> cells = new LinkedHashMap<View, Integer>();

    /**
     * Static fields on PopupModeActivity and the services are read by the code under test, and
     * earlier tests change them. Setup therefore puts back the starting state: no open popups,
     * only slot 1 free, and no remembered URLs or resume states.
     */
    @Before
    public void openPopupModeOnAFolderOfThreeVideos() throws Exception {
        PopupModeActivity.activePopupCount = 0;
        PopupModeActivity.popup1Enabled = true;
        PopupModeActivity.popup2Enabled = false;
        PopupModeActivity.popup3Enabled = false;
        VideoPopupService1.videoUrl = null;
        VideoPopupService1.resumeState = 0;
        VideoPopupService2.queuedUrl = null;
        VideoPopupService2.resumeMode = 0;
        VideoPopupService3.popupUrl = null;
        VideoPopupService3.resumeMode = 0;
        VideoPopupService4.videoUrl = null;
        VideoPopupService4.startState = 0;
        Screens.indexClips(folder.getRoot());
        popupMode = Screens.fromHome(R.id.popup_mode_button);
        grid = Screens.openFolder(popupMode, 0);
    }

    /**
     * commit writes synchronously, so the very next grid tap already sees the new value.
     */
    private static void multiPopup(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppPreferences.KEY_MULTI_POPUP, on).commit();
    }

    private String url(int index) {
        return NewsMarathonHelper.videoList.get(index).url;
    }

    /**
     * Taps a grid cell; returns the service intent that the tap started, or null.
     */
    private Intent tapCell(int position) {
        // getNextStartedService takes the next recorded intent off the queue and gives null when
        // the tap started nothing; tests use that null to assert a refusal.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Creates and starts the service that the intent names, as the system does for startService.
     */
    private Service start(Intent intent) throws Exception {
        // The intent names its target only as a class name, so the class is loaded by name and
        // checked to be a Service before it is built.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, which is the order
        // the system follows for startService.
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        Service service = controller.get();
        // Both overlay window types are collected, so a popup is found whichever type it uses.
        List<View> windows = windows(WindowManager.LayoutParams.TYPE_PHONE);
        windows.addAll(windows(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        // Any matching window not yet in popups is credited to this service. Its starting cell is
        // taken from PopupModeActivity.selectedIndex as it stands right after the start.
        for (View window : windows) {
            if (!popups.containsValue(window)) {
                popups.put(service, window);
                cells.put(window, PopupModeActivity.selectedIndex);
            }
        }
        controllers.put(service, controller);
        return service;
    }

    /**
     * Views of other types, or ones without the popup's video view, are skipped, so other windows
     * are never mistaken for popups.
     */
    private static List<View> windows(int type) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> found = new ArrayList<View>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == type && view.findViewById(R.id.myvodView1) != null) {
                found.add(view);
            }
        }
        return found;
    }

    /**
     * Opens all four popups on videos 0, 0, 1 and 2: service 4 with multi-popup off, then 1 to 3.
     */
    private void openAllFour() throws Exception {
        // The preference is still unset here, so this first tap opens service 4. Once multi-popup
        // is on, cell 0 opens service 1, and cells 1 and 2 open services 2 and 3, giving the map
        // order 4, 1, 2, 3.
        start(tapCell(0));
        multiPopup(true);
        start(tapCell(0));
        start(tapCell(1));
        start(tapCell(2));
    }

    private static Vodview video(View window) {
        return (Vodview) window.findViewById(R.id.myvodView1);
    }

    private static ShadowVideoView player(View window) {
        return shadowOf(video(window));
    }

    private static void click(View window, int id) {
        window.findViewById(id).performClick();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A window counts as attached while the window manager still lists it among views of its own
     * layout type.
     */
    private static boolean attached(View window) {
        return windows(((WindowManager.LayoutParams) window.getLayoutParams()).type).contains(window);
    }

    @Test
    public void withMultiPopupOffATapPlaysTheVideoInTheSinglePopupInTheForeground() throws Exception {
        // With multi-popup unset, the tap targets service 4 in popup mode.
        Intent intent = tapCell(1);
        assertEquals(VideoPopupService4.class.getName(), intent.getComponent().getClassName());
        assertEquals("popup", intent.getStringExtra("mode"));
        Service service = start(intent);
        View window = popups.get(service);
        assertEquals(url(1), player(window).getVideoURIString());
        assertTrue(video(window).isPlaying());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("video_view Popup player", shadowOf(foreground).getContentTitle());
        // A popup that the system kills is not restarted without its intent.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
    }

    @Test
    public void withMultiPopupOnTapsOpenServicesOneToThreeAndRefuseRepeatsAndAFourth() throws Exception {
        multiPopup(true);
        String[] expected = {VideoPopupService1.class.getName(), VideoPopupService2.class.getName(), VideoPopupService3.class.getName()};
        // Each tap opens the next service, and the open count rises 1, 2, 3. After the first tap,
        // tapping cell 0 again is refused with a toast because that video is already playing.
        for (int i = 0; i < 3; i++) {
            Intent intent = tapCell(i);
            assertEquals(expected[i], intent.getComponent().getClassName());
            Service service = start(intent);
            assertEquals(url(i), player(popups.get(service)).getVideoURIString());
            assertEquals("Video Popup player", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
            assertEquals(i + 1, PopupModeActivity.activePopupCount);
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
            if (i == 0) {
                assertNull(tapCell(0));
                assertEquals("Video already Playing in Popup", ShadowToast.getTextOfLatestToast());
            }
        }
        // With all three slots taken, every enabled flag is false, and a further tap starts
        // nothing.
        assertFalse(PopupModeActivity.popup1Enabled || PopupModeActivity.popup2Enabled || PopupModeActivity.popup3Enabled);
        assertNull(tapCell(1));
        assertEquals(" Maximum 3 popup allows.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayersPopupButtonContinuesItsVideoFromItsPositionInAPopup() throws Exception {
        // The same flow runs twice. With multi-popup off the popup button must hand off to service
        // 4; with it on, to service 1. Each pass opens a new full-screen player on cell 2.
        for (boolean multi : new boolean[]{false, true}) {
            multiPopup(multi);
            Activity fullScreenMode = Screens.fromHome(R.id.full_screen_mode_button);
            GridView cells = Screens.openFolder(fullScreenMode, 0);
            cells.performItemClick(cells.getAdapter().getView(2, null, cells), 2, 2);
            Activity fullScreenPlayer = Screens.open(shadowOf(fullScreenMode).getNextStartedActivity());
            FullScreenPlayer.videoView.seekTo(42000);
            fullScreenPlayer.findViewById(R.id.popup_btn).performClick();
            assertTrue(fullScreenPlayer.isFinishing());

            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("fullscreen", intent.getStringExtra("mode"));
            assertEquals((multi ? VideoPopupService1.class : VideoPopupService4.class).getName(), intent.getComponent().getClassName());
            View window = popups.get(start(intent));
            // The popup must play the player's static currentUrl, continue from the 42000 ms seek
            // and already be playing.
            assertEquals(FullScreenPlayer.currentUrl, player(window).getVideoURIString());
            assertEquals(42000, video(window).getCurrentPosition());
            assertTrue(video(window).isPlaying());
        }
    }

    @Test
    public void playPauseNextPreviousAndTheSeekBarInEveryPopup() throws Exception {
        openAllFour();
        for (Service service : popups.keySet()) {
            View window = popups.get(service);
            click(window, R.id.play_btn);
            assertFalse(video(window).isPlaying());
            assertEquals(R.drawable.play_arrow, Screens.art(window.findViewById(R.id.play_btn)));
            click(window, R.id.play_btn);
            assertTrue(video(window).isPlaying());
            assertEquals(R.drawable.pause_1, Screens.art(window.findViewById(R.id.play_btn)));

            // From the window's starting cell: Next goes to (cell + 1) % 3, Previous comes back to
            // cell, and another Previous goes to (cell + 2) % 3. For cell 1 that is 2, 1, 0. From
            // cell 0, one more Previous, from 2, lands on 1.
            int cell = cells.get(window);
            click(window, R.id.forword_btn);
            assertEquals(url((cell + 1) % 3), player(window).getVideoURIString());
            click(window, R.id.backword_btn);
            assertEquals(url(cell), player(window).getVideoURIString());
            click(window, R.id.backword_btn);
            assertEquals(url((cell + 2) % 3), player(window).getVideoURIString());
            if (cell == 0) {
                click(window, R.id.backword_btn);
                assertEquals(url(1), player(window).getVideoURIString());
            }

            // With a 200000 ms duration, a drag to 25% should seek near 50000 ms. After one 100 ms
            // tick the bar reads 25, so this bar is kept as a percentage, not in milliseconds.
            player(window).setDuration(200000);
            SeekBar seekBar = (SeekBar) window.findViewById(R.id.mplayer_seekbar);
            Screens.drag(seekBar, 0.25f);
            assertEquals(50000, video(window).getCurrentPosition(), 2000);
            idle(100);
            assertEquals(25, seekBar.getProgress(), 1);

            // After an error has skipped a video, only the first Previous steps back past it.
            player(window).getOnErrorListener().onError(null, 0, 0);
            // Each later Previous is checked against the video actually playing: at is found by
            // linear search, and (at + 2) % 3 is one step back with wrap, so from 0 the test
            // expects 2.
            click(window, R.id.backword_btn);
            for (int step = 0; step < 2; step++) {
                int at = 0;
                while (!url(at).equals(player(window).getVideoURIString())) {
                    at++;
                }
                click(window, R.id.backword_btn);
                assertEquals(url((at + 2) % 3), player(window).getVideoURIString());
            }

            // A video failing after a 1080-line one is tried again once, then passed over.
            player(window).getOnPreparedListener().onPrepared(videoOfSize(1920, 1080));
            String failing = player(window).getVideoURIString();
            player(window).getOnErrorListener().onError(null, 0, 0);
            assertEquals(failing, player(window).getVideoURIString());
            // After the second error, either the window has gone or another video is playing; the
            // failing URL must not stay in an attached window.
            player(window).getOnErrorListener().onError(null, 0, 0);
            assertFalse(attached(window) && failing.equals(player(window).getVideoURIString()));
        }
    }

    @Test
    public void withShuffleOnCompletionMovesOnAndWithItOffItStops() throws Exception {
        openAllFour();
        // With shuffle off, completion keeps the same video and sets play art. Turned on, two
        // completions advance one cell each from the window's starting cell, and the art shows
        // pause.
        for (View window : popups.values()) {
            ShadowVideoView player = player(window);
            String playing = player.getVideoURIString();
            player.getOnCompletionListener().onCompletion(null);
            assertEquals(playing, player.getVideoURIString());
            assertEquals(R.drawable.play_arrow, Screens.art(window.findViewById(R.id.play_btn)));

            click(window, R.id.suffle_btn);
            assertEquals("Shuffle is ON", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.popup_tab_shuffle_blue, Screens.art(window.findViewById(R.id.suffle_btn)));
            int cell = cells.get(window);
            player.getOnCompletionListener().onCompletion(null);
            assertEquals(url((cell + 1) % 3), player.getVideoURIString());
            player.getOnCompletionListener().onCompletion(null);
            assertEquals(url((cell + 2) % 3), player.getVideoURIString());
            assertEquals(R.drawable.pause_1, Screens.art(window.findViewById(R.id.play_btn)));

            click(window, R.id.suffle_btn);
            assertEquals("Shuffle is OFF", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.shuffle_pop, Screens.art(window.findViewById(R.id.suffle_btn)));
        }
    }

    @Test
    public void soundMutesAndUnmutesTheReopenedPlayerAtItsPosition() throws Exception {
        openAllFour();
        // Used to turn the dp sizes the code sets into pixels, by Math.round(dp * density).
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        for (Service service : popups.keySet()) {
            View window = popups.get(service);
            String playing = player(window).getVideoURIString();
            video(window).seekTo(7000);
            // One MediaPlayer is reused across prepare callbacks, so its shadow's left volume
            // reflects the most recent prepare.
            MediaPlayer mediaPlayer = new MediaPlayer();
            for (boolean mute : new boolean[]{true, false}) {
                // Each Sound press reopens the same video at 7000 ms. The prepare that follows
                // sets the volume to 0 when muted or 100 when not, and the icon changes to match.
                click(window, R.id.sound);
                assertEquals(playing, player(window).getVideoURIString());
                assertEquals(7000, video(window).getCurrentPosition());
                player(window).getOnPreparedListener().onPrepared(mediaPlayer);
                ShadowMediaPlayer sound = shadowOf(mediaPlayer);
                assertEquals(mute ? 0f : 100f, sound.getLeftVolume(), 0f);
                assertEquals(mute ? R.drawable.mute_blue_60 : R.drawable.volume_icon, Screens.art(window.findViewById(R.id.sound)));
            }

            // Muted, then Next: the next video sizes the window and plays with sound, and the
            // sound button mutes again at the first press.
            click(window, R.id.sound);
            // The prepare applies the mute first, so the test can check that Next then clears it
            // on the new video.
            player(window).getOnPreparedListener().onPrepared(mediaPlayer);
            click(window, R.id.forword_btn);
            MediaPlayer next = videoOfSize(360, 640);
            player(window).getOnPreparedListener().onPrepared(next);
            // A portrait 360x640 video gives a window 225 dp wide.
            assertEquals(Math.round(225 * density), ((WindowManager.LayoutParams) window.getLayoutParams()).width);
            assertEquals(100f, shadowOf(next).getLeftVolume(), 0f);
            assertEquals(R.drawable.volume_icon, Screens.art(window.findViewById(R.id.sound)));
            click(window, R.id.sound);
            player(window).getOnPreparedListener().onPrepared(next);
            assertEquals(0f, shadowOf(next).getLeftVolume(), 0f);
        }
    }

    /**
     * Only the two size getters are overridden; the rest is a normal MediaPlayer. This lets a
     * prepare callback see a chosen video size.
     */
    private static MediaPlayer videoOfSize(final int width, final int height) {
        return new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return width;
            }

            @Override
            public int getVideoHeight() {
                return height;
            }
        };
    }

    @Test
    public void preparedVideosSizeTheWindowAndFullScreenFillsTheScreenWithoutTheStatusBar() throws Exception {
        openAllFour();
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        int screenWidth = popupMode.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = popupMode.getWindowManager().getDefaultDisplay().getHeight();
        for (View window : popups.values()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // A portrait 360x640 video gives a 225x330 dp window.
            player(window).getOnPreparedListener().onPrepared(videoOfSize(360, 640));
            assertEquals(Math.round(225 * density), params.width);
            assertEquals(Math.round(330 * density), params.height);

            // Every control lies in the window apart from the others, and a finger on the centre
            // of Full presses Full.
            idle(100);
            List<Rect> placed = new ArrayList<Rect>();
            for (int id : new int[]{R.id.back, R.id.sound, R.id.fullscreenbtn, R.id.minimize, R.id.cross,
                    R.id.backword_btn, R.id.play_btn, R.id.forword_btn, R.id.suffle_btn}) {
                Rect bounds = bounds(window.findViewById(id));
                // Every control must lie inside the window's rectangle and overlap none of the
                // controls checked before it.
                assertTrue(new Rect(0, 0, params.width, params.height).contains(bounds));
                for (Rect other : placed) {
                    assertFalse(Rect.intersects(bounds, other));
                }
                placed.add(bounds);
            }
            Rect full = bounds(window.findViewById(R.id.fullscreenbtn));
            // Tapped through touch events at the button's centre rather than with performClick, so
            // hit testing in the laid-out window is exercised too.
            tap(window, full.centerX(), full.centerY());
            // Full screen swaps the display axes: the width becomes the screen height and the
            // height becomes the screen width minus 20 dp. One FLAG_FULLSCREEN overlay is added at
            // the same time.
            assertEquals(screenHeight, params.width);
            assertEquals(screenWidth - Math.round(20 * density), params.height);
            assertEquals(R.drawable.screen_zoomout2, Screens.art(window.findViewById(R.id.fullscreenbtn)));
            assertEquals(1, fullScreenOverlays());

            // A landscape 640x360 video is prepared while in full screen, so leaving full screen
            // gives a 310x200 dp window and removes the overlay. After layout the video view
            // matches the window.
            player(window).getOnPreparedListener().onPrepared(videoOfSize(640, 360));
            click(window, R.id.fullscreenbtn);
            assertEquals(0, fullScreenOverlays());
            assertEquals(Math.round(310 * density), params.width);
            assertEquals(Math.round(200 * density), params.height);
            assertEquals(R.drawable.scale, Screens.art(window.findViewById(R.id.fullscreenbtn)));
            idle(100);
            assertEquals(params.width, video(window).getWidth());
            assertEquals(params.height, video(window).getHeight());
        }
    }

    /**
     * getLocationInWindow gives the top-left corner in window coordinates; width and height come
     * from the last layout, so this is only meaningful after a layout pass.
     */
    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Counts every window manager view with the FLAG_FULLSCREEN bit set, whichever service added
     * it.
     */
    private static int fullScreenOverlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        int count = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if ((((WindowManager.LayoutParams) view.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void dragMovesPinchResizesAndATapTogglesTheControlsUntil20SecondsAfterTheLast() throws Exception {
        openAllFour();
        for (View window : popups.values()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            int x = params.x;
            int y = params.y;
            long now = SystemClock.uptimeMillis();
            // A drag from (100, 100) to (130, 90) must move the window by the same +30, -10 in its
            // layout params x and y.
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 130, 90, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 130, 90, 0));
            assertEquals(x + 30, params.x);
            assertEquals(y - 10, params.y);

            int width = video(window).getWidth();
            // An inward pinch must shrink the window. Measuring with an AT_MOST 1000 spec updates
            // the video's measured width without a full layout, so it can be compared with the
            // params.
            Screens.pinch(window, 160, 235, 140, 140 * 0.8f, 5);
            window.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
            assertTrue(params.width < width);
            assertEquals(params.width, video(window).getMeasuredWidth());

            // The controls start visible and are gone after 20 s. A tap shows them; at 15 s a tap
            // hides them by toggling; a third tap shows them again and restarts the delay. They
            // are still visible at 19400 ms and gone by 20900 ms, along with the upper bar.
            idle(20000);
            View controls = window.findViewById(R.id.bottom_layout);
            assertEquals(View.GONE, controls.getVisibility());
            tap(window);
            assertEquals(View.VISIBLE, controls.getVisibility());
            idle(15000);
            tap(window);
            assertEquals(View.GONE, controls.getVisibility());
            tap(window);
            idle(19000);
            assertEquals(View.VISIBLE, controls.getVisibility());
            idle(1500);
            assertEquals(View.GONE, controls.getVisibility());
            assertEquals(View.GONE, window.findViewById(R.id.upper_layout).getVisibility());
        }
    }

    /**
     * The default point falls inside the window, away from the control edges used elsewhere.
     */
    private static void tap(View window) {
        tap(window, 150, 200);
    }

    private static void tap(View window, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(400);
    }

    @Test
    public void aShakeMovesTheLastOpenedPopupOnUntilServiceTwoReleasesTheWatcher() throws Exception {
        // A shake needs a sensor to read, and the auto-next preference is turned on.
        Screens.addAccelerometer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppPreferences.KEY_AUTO_NEXT, true).commit();
        Service second = null;
        // Cells that no popup plays once the earlier ones have moved on.
        int[] taps = {0, 2, 1, 1};
        for (int opened = 0; opened < 4; opened++) {
            // The first popup opens as service 4 with multi-popup off; the rest open as services
            // 1, 2 and 3. So the service stored at opened == 2 is service 2.
            multiPopup(opened > 0);
            Service service = start(tapCell(taps[opened]));
            second = opened == 2 ? service : second;
            Map<View, String> before = playing();
            Screens.shake(3f);
            for (View window : popups.values()) {
                // After each shake only the newest popup moves on, to (cell + 1) % 3, and every
                // other window keeps the URL it had before.
                String expected = window == popups.get(service) ? url((cells.get(window) + 1) % 3) : before.get(window);
                assertEquals(expected, player(window).getVideoURIString());
            }
        }
        // Destroying service 2 ends the shake response; the following shake must leave every
        // window's URL unchanged, even though other services are still alive.
        controllers.get(second).destroy();
        Map<View, String> before = playing();
        Screens.shake(3f);
        assertEquals(before, playing());
    }

    /**
     * Insertion order follows popups, so equals on two snapshots checks every window's URL at
     * once.
     */
    private Map<View, String> playing() {
        Map<View, String> urls = new LinkedHashMap<View, String>();
        for (View window : popups.values()) {
            urls.put(window, player(window).getVideoURIString());
        }
        return urls;
    }

    @Test
    public void closeRemovesTheWindowStopsTheServiceAndFreesItsSlot() throws Exception {
        openAllFour();
        for (Service service : popups.keySet()) {
            View window = popups.get(service);
            int open = PopupModeActivity.activePopupCount;
            // Close must detach the window, stop the service itself and lower the open count by
            // one from its value before the click.
            click(window, R.id.cross);
            assertFalse(attached(window));
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(open - 1, PopupModeActivity.activePopupCount);

            // The closed popup's progress updates end with its service.
            controllers.get(service).destroy();
            SeekBar seekBar = (SeekBar) window.findViewById(R.id.mplayer_seekbar);
            // Read before the seek, so the check shows that no progress tick has run since the
            // service was destroyed.
            int progress = seekBar.getProgress();
            player(window).setDuration(100000);
            video(window).seekTo(61000);
            idle(300);
            assertEquals(progress, seekBar.getProgress());
        }
        // Once all four are closed, all three slots are free again and every static URL is
        // cleared, so a tap on cell 0 again opens service 1.
        assertTrue(PopupModeActivity.popup1Enabled && PopupModeActivity.popup2Enabled && PopupModeActivity.popup3Enabled);
        assertNull(VideoPopupService1.videoUrl);
        assertNull(VideoPopupService2.queuedUrl);
        assertNull(VideoPopupService3.popupUrl);
        assertNull(VideoPopupService4.videoUrl);
        assertEquals(VideoPopupService1.class.getName(), tapCell(0).getComponent().getClassName());
    }

    @Test
    public void minimizePostsANotificationThatReopensThePopupWhereItWas() throws Exception {
        openAllFour();
        ShadowNotificationManager notifications = shadowOf((android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Each service posts its reopen notification under its own id, 5 to 8 for services 1 to 4.
        Map<Class<?>, Integer> reopenIds = new LinkedHashMap<Class<?>, Integer>();
        reopenIds.put(VideoPopupService1.class, 5);
        reopenIds.put(VideoPopupService2.class, 6);
        reopenIds.put(VideoPopupService3.class, 7);
        reopenIds.put(VideoPopupService4.class, 8);
        // Iterates over a copy because start inside the loop adds the reopened service to popups;
        // changing the map while iterating its own keySet would throw
        // ConcurrentModificationException.
        for (Service service : new ArrayList<Service>(popups.keySet())) {
            View window = popups.get(service);
            String playing = player(window).getVideoURIString();
            video(window).seekTo(33000);
            // Entering full screen first lets the test check that minimize also removes the
            // full-screen overlay.
            click(window, R.id.fullscreenbtn);
            click(window, R.id.minimize);
            assertFalse(attached(window));
            assertEquals(0, fullScreenOverlays());
            assertTrue(shadowOf(service).isStoppedBySelf());
            controllers.get(service).destroy();

            Notification reopen = notifications.getNotification(reopenIds.get(service.getClass()));
            assertEquals("open popup video", shadowOf(reopen).getContentText());
            // The notification's intent opens the MyServiceStart activity, which finishes right
            // away after starting the same service class again.
            Intent tapped = shadowOf(reopen.contentIntent).getSavedIntent();
            assertEquals(MyServiceStart.class.getName(), tapped.getComponent().getClassName());
            Activity restarter = Screens.open(tapped);
            assertTrue(restarter.isFinishing());
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(service.getClass().getName(), restart.getComponent().getClassName());

            // Built from that restart intent, the new window must play the same video from 33000
            // ms and already be playing.
            View reopened = popups.get(start(restart));
            assertEquals(playing, player(reopened).getVideoURIString());
            assertEquals(33000, video(reopened).getCurrentPosition());
            assertTrue(video(reopened).isPlaying());
        }
    }

    @Test
    public void homeOpensTheHomeScreenAndClosesThePopup() throws Exception {
        openAllFour();
        for (Service service : popups.keySet()) {
            View window = popups.get(service);
            int open = PopupModeActivity.activePopupCount;
            // Full screen is entered first so that Home is also seen to remove the overlay.
            click(window, R.id.fullscreenbtn);
            click(window, R.id.back);
            Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            // The flag is required because the activity is started from a service, not from
            // another activity.
            assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertFalse(attached(window));
            assertTrue(shadowOf(service).isStoppedBySelf());
            // Home frees the popup's slot and ends its full screen, as close does; the single
            // popup was never counted among the multi-popups.
            assertEquals(0, fullScreenOverlays());
            assertEquals(open - (service instanceof VideoPopupService4 ? 0 : 1), PopupModeActivity.activePopupCount);
        }
        // With all popups gone and multi-popup on, cell 0 opens service 1 again; turning
        // multi-popup off routes the same tap to service 4.
        assertEquals(VideoPopupService1.class.getName(), tapCell(0).getComponent().getClassName());
        multiPopup(false);
        assertEquals(VideoPopupService4.class.getName(), tapCell(0).getComponent().getClassName());
    }
}
