/*
 * A SlidingPaneLayout that avoids grabbing a horizontal drag while the pane is closed and a child
 * view under the finger can scroll horizontally. It stores the ACTION_DOWN position, and on each
 * ACTION_MOVE it checks that position against the edge slop and asks canScroll about the drag
 * distance. When both checks pass, the parent receives a cancelled copy of the event, so the slide
 * gesture is dropped. Drags starting within the edge slop still open the pane as usual.
 */
package com.pridefen.uem.encryption.customview;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ESSlidingPaneLayout extends SlidingPaneLayout {

    private float mInitialMotionX;
    private float mInitialMotionY;
    /**
     * The system's scaled edge slop in pixels, read from ViewConfiguration when the view is
     * constructed.
     */
    private float mEdgeSlop;

    public ESSlidingPaneLayout(Context context) {
        super(context);
        mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    public ESSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    public ESSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mEdgeSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_MOVE) {
                final float x = ev.getX();
                final float y = ev.getY();

                // The start x is compared with the edge slop; for example, with a slop of 24 px, a
                // touch that began at x = 10 skips this check and can still open the pane.
                if (mInitialMotionX > mEdgeSlop && !isOpen() &&
                        canScroll(this, false, Math.round(x - mInitialMotionX),
                                Math.round(x), Math.round(y))) {
                    // The copy keeps the original coordinates; only its action is changed to
                    // cancel before it reaches the parent.
                    final MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    return super.onInterceptTouchEvent(cancelEvent);
                }
            }

        } else {
            // The down position must be recorded before any move events arrive, because the move
            // branch measures the drag distance from it.
            mInitialMotionX = ev.getX();
            mInitialMotionY = ev.getY();
        }

        return super.onInterceptTouchEvent(ev);
    }
}
