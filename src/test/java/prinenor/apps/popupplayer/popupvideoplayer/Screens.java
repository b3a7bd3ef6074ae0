/*
 * Helpers that drive the app under Robolectric: they create empty video files, index them through
 * MediaLibraryProvider, launch screens and follow the intents they start, and feed views taps,
 * seek-bar touches, two-finger pinches and accelerometer events, and can render a screen to a PNG.
 * The helpers feed one another. fromHome and open return resumed activities that openFolder and
 * the tests act on. controller keeps the lifecycle handle that open drops. addAccelerometer must
 * run before shake, which looks the sensor up by type.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import medialibrary.MediaLibraryProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the media library stand-in over a folder, and a screen drawn to a PNG.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Makes a video file under the folder, with the given modification time (0 leaves it as is).
     */
    public static File video(File folder, String path, long modified) throws IOException {
        File file = new File(folder, path);
        // The parents are made so that nested paths such as "Clips/a.mp4" work; the results of
        // mkdirs and createNewFile are ignored, so an existing file is kept and reused.
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Only a positive time is applied; scan stores lastModified as the video's date taken, so
        // this sets the date that gets indexed.
        if (modified > 0) {
            file.setLastModified(modified);
        }
        return file;
    }

    /**
     * Indexes a folder "Clips" of three videos.
     */
    public static void indexClips(File folder) throws IOException {
        // All three files share one folder, so scan gives them one bucket; scan sorts the listing,
        // so they are inserted in the order a, b, c.
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            video(folder, "Clips/" + name, 0);
        }
        // Indexing comes after the files exist, because scan reads only what is on disk at that
        // moment.
        indexVideos(folder);
    }

    /**
     * Registers a new provider under AUTHORITY (its onCreate builds an in-memory table), then
     * scans the folder and its sub-folders; the files must already exist, and each call sets up a
     * fresh provider.
     */
    public static MediaLibraryProvider indexVideos(File folder) {
        MediaLibraryProvider provider = Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaLibraryProvider.AUTHORITY);
        provider.scan(folder);
        return provider;
    }

    /**
     * Starts the app from its launcher intent and taps a button of its home screen; returns the
     * screen that the tap opens.
     */
    public static Activity fromHome(int buttonId) {
        Context app = RuntimeEnvironment.getApplication();
        // The home screen is found through the package's own launcher intent, so it is whatever
        // activity the manifest marks as the launcher.
        Activity home = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        home.findViewById(buttonId).performClick();
        // The shadow records the intent the click started; if the button starts nothing, this
        // intent is null and controller fails on getComponent.
        return open(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Builds, starts and resumes the activity that the intent names.
     */
    public static Activity open(Intent intent) {
        // The controller is dropped here, so the activity cannot be paused, stopped or destroyed
        // afterwards; use controller when a test needs those steps.
        return controller(intent).get();
    }

    /**
     * The class comes from the intent's explicit component, so the intent must name one. setup
     * runs create, start, post-create, resume and visible. A missing class is rethrown as an
     * AssertionError so that the test fails.
     */
    public static ActivityController<? extends Activity> controller(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The drawable resource that a view's background was last set from.
     */
    public static int art(View view) {
        // Reads the id that Robolectric's drawable shadow noted when the background was created.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Taps a folder row of a mode screen and waits until its videos fill the grid.
     */
    public static GridView openFolder(Activity mode, int row) {
        ListView folders = (ListView) mode.findViewById(R.id.fragment_create_gallery_listview);
        // The row's view is built from the adapter, and the row number is passed both as the
        // position and as the id.
        folders.performItemClick(folders.getAdapter().getView(row, null, folders), row, row);
        GridView grid = (GridView) mode.findViewById(R.id.gridview);
        // The grid's adapter is set later, so the loop keeps running main-looper tasks and
        // yielding to other threads for up to 10 s; after the deadline the grid is returned
        // anyway, with a null adapter.
        long deadline = System.currentTimeMillis() + 10000;
        while (grid.getAdapter() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return grid;
    }

    /**
     * Touches the seek bar at the given fraction of its track and lifts the finger.
     */
    public static void drag(SeekBar seekBar, float fraction) {
        // The touch lands inside the padding. Example: width 200, padding 10 on each side,
        // fraction 0.5 gives 10 + (180 × 0.5) = 100; y is the vertical centre.
        int x = seekBar.getPaddingLeft() + (int) ((seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * fraction);
        int y = seekBar.getHeight() / 2;
        long now = SystemClock.uptimeMillis();
        // Both events share a down time, and the up follows 50 ms later at the same point with no
        // move in between.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Two fingers on a horizontal line through (x, y), each half apart from it at first, move in
     * even steps until each is toHalf apart, then lift.
     */
    public static void pinch(View view, float x, float y, float half, float toHalf, int steps) {
        // A new PointerProperties has id 0, so only the second finger needs its id set to 1.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        long now = SystemClock.uptimeMillis();
        // Marks pointer index 1 in the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_DOWN, 1, ids, x, y, half));
        view.dispatchTouchEvent(fingers(now, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, x, y, half));
        // Each step moves both fingers 20 ms later. Example: half 100, toHalf 200, steps 4 gives
        // offsets 125, 150, 175, 200; with steps 0 no move is sent.
        for (int step = 1; step <= steps; step++) {
            view.dispatchTouchEvent(fingers(now + step * 20, MotionEvent.ACTION_MOVE, 2, ids, x, y, half + (toHalf - half) * step / steps));
        }
        long end = now + (steps + 1) * 20;
        // The second finger lifts first with both pointers reported, then the final UP reports one
        // pointer, so only the first set of coordinates is read.
        view.dispatchTouchEvent(fingers(end, MotionEvent.ACTION_POINTER_UP | second, 2, ids, x, y, toHalf));
        view.dispatchTouchEvent(fingers(end + 20, MotionEvent.ACTION_UP, 1, ids, x, y, toHalf));
    }

    private static MotionEvent fingers(long time, int action, int count, MotionEvent.PointerProperties[] ids, float x, float y, float half) {
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The fingers sit on either side of x, each half away from it, so they are 2 × half apart.
        at[0].x = x - half;
        at[0].y = y;
        at[1].x = x + half;
        at[1].y = y;
        // The trailing arguments are meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags, all zero.
        return MotionEvent.obtain(time, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Gives the device an accelerometer.
     */
    public static void addAccelerometer() {
        // shake gets the sensor by type from this manager, so it must be added first.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Moves the device with the given acceleration, in multiples of gravity, then lets a second
     * pass, so that the next movement is a movement of its own.
     */
    public static void shake(float g) {
        SensorManager sensors = sensors();
        // The acceleration lies along x only: g = 3 gives 3 × 9.80665 ≈ 29.4 m/s², with y and z at
        // 0.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{g * SensorManager.GRAVITY_EARTH, 0, 0})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // Moving the looper clock on also runs every task posted to the main thread in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Measures the window's decor view with EXACTLY specs at the display size, so the display's
     * size is used whatever the window holds, lays it out, and draws it into an ARGB bitmap. It
     * then writes the bitmap as a PNG to the given file, creating its folders, and returns that
     * file.
     */
    public static File save(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The absolute form makes a bare name such as "x.png" still have a parent folder to
        // create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // For the lossless PNG format the quality value is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
