/*
 * Stand-in for the coverflow pager library, which no registry here serves: the layout that holds
 * the stations ViewPager.
 */
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PagerContainer extends FrameLayout {

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With overlap on, children are not clipped, so the pages beside the centred one show.
     */
    public void setOverlapEnabled(boolean enabled) {
        setClipChildren(!enabled);
    }
}
