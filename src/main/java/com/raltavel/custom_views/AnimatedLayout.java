package com.raltavel.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A panel that animates to the top or the bottom of the screen; its listener hears when it gets
 * there.
 */
public class AnimatedLayout extends RelativeLayout {

    public interface AnimatedLayoutListener {
        void didAnimateToTop();
        void didAnimateToBottom();
    }

    public AnimatedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
