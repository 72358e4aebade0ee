/*
 * A HorizontalScrollView subclass whose overrides all hand straight back to the platform
 * implementation, so it scrolls, intercepts touches and handles generic motion exactly as a plain
 * HorizontalScrollView does.
 */
package com.pridefen.uem.encryption.foldertree.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ESHorizontalScrollView extends HorizontalScrollView {
    private float mEdgeSlop;
    private float mInitialMotionX;

    private float mInitialMotionY;

    public ESHorizontalScrollView(Context context) {
        super(context);
    }

    public ESHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ESHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ESHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return super.canScrollHorizontally(direction);
    }


    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);

    }

    /**
     * Returning the superclass result keeps the standard rule. Once a horizontal drag passes the
     * touch slop, the view takes over the gesture and the child views stop receiving it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }

}
