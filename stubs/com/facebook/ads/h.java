// Stand-in for the Audience Network SDK's interstitial ad (ad services are not rebuilt here): there
// is no ad network, so a load never fills and the listener hears the failure.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h implements a {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private j listener;

    public h(Context context, String placementId) {
    }

    public void a(j listener) {
        this.listener = listener;
    }

    /**
     * Loads an ad.
     */
    public void a() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a(h.this, new c(c.NO_FILL, "No fill"));
                }
            }
        });
    }

    /**
     * Shows the loaded ad; none ever loads.
     */
    public boolean b() {
        return false;
    }
}
