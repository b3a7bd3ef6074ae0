// Stand-in for the Google Mobile Ads SDK's banner view (ad services are not rebuilt here): there
// is no ad network, so a load never fills and the banner stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty in this stub, unlike the SDK's AdView, which requests and shows a banner.
     */
    public void loadAd(AdRequest request) {
    }

    /**
     * Takes no height while it has no ad, which is always.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }
}
