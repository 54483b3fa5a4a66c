package com.raltavel.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A venue panel the user drags; its listener hears when the drag starts and ends.
 */
public class VenueSlidingLayout extends RelativeLayout {

    public interface VenueSlidingLayoutListener {
        void onActionDown(RelativeLayout.LayoutParams params);
        void onActionUp(RelativeLayout.LayoutParams params);
    }

    public VenueSlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
