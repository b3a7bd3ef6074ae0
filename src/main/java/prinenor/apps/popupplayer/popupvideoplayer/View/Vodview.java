/*
 * Lets a caller force the size this VideoView measures to. setDimensions stores the size and marks
 * it new. The next onMeasure snapshots the layout-param sizes of the view and its ancestors. Later
 * passes measure the forced size only while a fresh snapshot still equals that one.
 */
package prinenor.apps.popupplayer.popupvideoplayer.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * A VideoView that can be given the size it shows the video at, for pinch zoom and full screen.
 * That size holds while the layout sizes that its caller sets with it stay; once one of them
 * changes without a new size (a restore), the video shows at the size its layout gives it.
 */
public class Vodview extends VideoView {

    private int forcedWidth;
    private int forcedHeight;
    /**
     * True from setDimensions until the next onMeasure, which takes the snapshot and clears it.
     */
    private boolean dimensionsNew;
    private List<Integer> layoutSizes;

    public Vodview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimensions(int width, int height) {
        forcedWidth = width;
        forcedHeight = height;
        dimensionsNew = true;
        getHolder().setFixedSize(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dimensionsNew) {
            dimensionsNew = false;
            // The snapshot is taken at the first pass after setDimensions, not in setDimensions
            // itself, so layout-param changes meant to go with the new size must come before that
            // pass. Example: params (MATCH_PARENT, 300) store -1 and 300. If the height later
            // becomes 600, the lists differ and the forced size is cleared.
            layoutSizes = layoutSizes();
        } else if (forcedWidth > 0 && !layoutSizes().equals(layoutSizes)) {
            forcedWidth = 0;
            forcedHeight = 0;
        }
        if (forcedWidth > 0 && forcedHeight > 0) {
            setMeasuredDimension(forcedWidth, forcedHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The width and height that the layout params of this view and of each view above it, up to
     * the window, ask for.
     */
    private List<Integer> layoutSizes() {
        List<Integer> sizes = new ArrayList<Integer>();
        View view = this;
        while (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            sizes.add(params.width);
            sizes.add(params.height);
            // Stops at the first parent that is not a View, which is the window's root.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return sizes;
    }
}
