/*
 * Reads three check-box settings from the default SharedPreferences through one shared instance.
 * Each getter reads the stored value anew, so a change made in the settings screen shows on the
 * very next call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The settings screen's check boxes, read from the default SharedPreferences. All are off until
 * ticked.
 */
public class AppPreferences {

    /**
     * These keys must match the preference keys in the settings resource, since both sides use the
     * same default preferences.
     */
    public static final String KEY_MULTI_POPUP = "multi_popup";
    public static final String KEY_AUTO_NEXT = "auto_next";
    public static final String KEY_LOGGING = "log_shuffle_urls";

    private static AppPreferences instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        // Keeping the application context, not the caller's own, means the shared instance keeps
        // no activity alive.
        appContext = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * One instance for the application.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        // Rebuilt when the caller's application object is not the stored one, so an instance bound
        // to an earlier application is never reused.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * On: taps open popup services 1 to 3, up to three at once; off: the single popup service 4.
     */
    public boolean isMultiPopupEnabled() {
        return preferences.getBoolean(KEY_MULTI_POPUP, false);
    }

    /**
     * On: a shake of the device moves the player or popup to the next video.
     */
    public boolean isAutoNextEnabled() {
        return preferences.getBoolean(KEY_AUTO_NEXT, false);
    }

    /**
     * On: the full-screen player logs each URL that shuffle moves to.
     */
    public boolean isLoggingEnabled() {
        return preferences.getBoolean(KEY_LOGGING, false);
    }
}
