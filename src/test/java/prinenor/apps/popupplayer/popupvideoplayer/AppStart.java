/*
 * A single Robolectric run with native rendering, so the saved image shows real drawing. The
 * launcher activity is looked up at run time rather than named in code, so it follows whatever the
 * manifest declares.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start (see README): indexes the folder given as -Dvideos, opens the launcher activity
 * named by the manifest and saves what it shows as a PNG (-Dscreenshot, target/start/home.png by
 * default). Its name keeps it out of the test run; `mvn test -Dtest=AppStart -Dvideos=DIR` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Screens.indexVideos(new File(System.getProperty("videos", ".")));
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, and the next line then fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, as a real start
        // would.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        File png = Screens.save(activity, new File(System.getProperty("screenshot", "target/start/home.png")));
        System.out.println("Started " + launcher.getName() + "; its screen is saved in " + png.getAbsolutePath());
    }
}
