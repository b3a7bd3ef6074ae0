/*
 * Adds and removes a single overlay window whose flags hide the status bar. Calls must alternate
 * enter then exit, because the same view is added and removed each time.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the status bar while a popup window fills the screen: a service has no window of its own
 * to make full screen, so it shows an empty, untouchable full-screen overlay meanwhile.
 */
public class FullscreenHelper {

    private final WindowManager windowManager;
    private final View overlay;

    public FullscreenHelper(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        overlay = new View(context);
    }

    public void enterFullscreen() {
        // The window is zero by zero pixels and is neither focusable nor touchable, so it draws
        // nothing and keys and touches reach the windows beneath it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        // Asks for the system bars to hide while this view shows, in addition to the window's own
        // full-screen flag.
        overlay.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        windowManager.addView(overlay, params);
    }

    public void exitFullscreen() {
        windowManager.removeView(overlay);
    }
}
