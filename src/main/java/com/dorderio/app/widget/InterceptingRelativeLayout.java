/*
 * Behaves like RelativeLayout for layout and drawing; only the routing of touches differs.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A [RelativeLayout] that intercepts every touch event, so its children never receive them.
 */
public final class InterceptingRelativeLayout extends RelativeLayout
{
    /**
     * Provides the three standard View constructors; the two-argument one is used when the layout
     * is inflated from XML.
     */
    public InterceptingRelativeLayout(Context context)
    {
        super(context);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning true even for ACTION_DOWN sends each gesture to this layout's own onTouchEvent
        // from its start.
        return true;
    }
}
