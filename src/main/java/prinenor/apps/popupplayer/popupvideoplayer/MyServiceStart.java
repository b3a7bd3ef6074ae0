/*
 * Starts at most one popup video service, chosen by checking static state flags in a fixed order,
 * then closes without showing a layout. The first flag found with its trigger value is changed to
 * its next value, and its service is started.
 */
package prinenor.apps.popupplayer.popupvideoplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MyServiceStart extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(VideoPopupService1.resumeState == 100)
        {
            VideoPopupService1.resumeState = 200;
            startService(new Intent(MyServiceStart.this, VideoPopupService1.class));

        } else if(VideoPopupService2.resumeMode == 300)
        {
            VideoPopupService2.resumeMode = 400;
            startService(new Intent(MyServiceStart.this, VideoPopupService2.class));
        }
        else if (VideoPopupService3.resumeMode == 500) {
            VideoPopupService3.resumeMode = 600;
            startService(new Intent(MyServiceStart.this, VideoPopupService3.class));
        }  else if(VideoPopupService4.startState == 1000)
        {
            VideoPopupService4.startState = 2000;
            startService(new Intent(MyServiceStart.this, VideoPopupService4.class));
        }
        // Finishes even when no flag matched and no service started.
        finish();
    }
}
