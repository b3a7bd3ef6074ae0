/*
 * Turns accelerometer shakes into calls to a listener's onPlaybackFinished. One watcher at a time
 * lives in the static current: register replaces it, stop and resume take it off and put it back
 * on the sensor service, and release drops it. A reading counts when its total acceleration
 * reaches SHAKE_THRESHOLD_G and at least SHAKE_GAP_MS has passed since the last counted one.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Watches the accelerometer for a shake of the device and tells the one listener registered last,
 * which moves its player on to the next video.
 */
public class PlayerEventWatcher implements SensorEventListener {

    public interface Listener {
        void onPlaybackFinished();
    }

    /**
     * Acceleration, in multiples of gravity, above which a movement counts as a shake.
     */
    static final float SHAKE_THRESHOLD_G = 2.5f;
    /**
     * The readings of one shake that come within this time of its first are the same shake.
     */
    static final long SHAKE_GAP_MS = 1000;

    private static PlayerEventWatcher current;

    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Listener listener;
    /**
     * Starting one gap in the past lets the very first shake count, even right after boot: at a
     * time of 500, 500 + 1000 = 1500, which is not below 1000.
     */
    private long lastShakeTime = -SHAKE_GAP_MS;

    private PlayerEventWatcher(Context context, Listener listener) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.listener = listener;
    }

    /**
     * Starts listening for this listener, in place of any earlier one.
     */
    public static void register(Context context, Listener listener) {
        // Unregisters the earlier watcher first, so its listener gets no further calls.
        release();
        current = new PlayerEventWatcher(context, listener);
        resume();
    }

    public static void resume() {
        // On a device with no accelerometer the field is null, nothing is registered, and no shake
        // is ever reported.
        if (current != null && current.accelerometer != null) {
            current.sensorManager.registerListener(current, current.accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public static void stop() {
        if (current != null) {
            current.sensorManager.unregisterListener(current);
        }
    }

    public static void release() {
        stop();
        current = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Example: a reading of 20, 15 and 9.81 m/s² is about 2.04, 1.53 and 1.0 g, a magnitude
        // near 2.74, so it counts. A device at rest reads about 1 g and is ignored.
        if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD_G) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastShakeTime < SHAKE_GAP_MS) {
            return;
        }
        lastShakeTime = now;
        listener.onPlaybackFinished();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
