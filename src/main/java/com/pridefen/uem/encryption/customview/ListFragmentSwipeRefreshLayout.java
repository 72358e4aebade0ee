/*
 * A SwipeRefreshLayout that decides whether pull-to-refresh may start by looking at an attached
 * RecyclerView, not at its own child. setScrollableView must supply a RecyclerView that uses a
 * LinearLayoutManager; until then canChildScrollUp always returns true and the refresh gesture
 * never starts.
 */
package com.pridefen.uem.encryption.customview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

    private RecyclerView mScrollableView;
    private boolean isAdditionalMoveRequired = false;

    public ListFragmentSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ListFragmentSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false, allowing refresh, only while the first visible position is 0 or less and the
     * top child is at or below the top edge; a top of 0 allows refresh and -12 blocks it. An empty
     * list counts as position 0.
     */
    @Override
    public boolean canChildScrollUp() {
        if (mScrollableView != null
                && ((LinearLayoutManager) mScrollableView.getLayoutManager()).findFirstVisibleItemPosition() <= 0) {
            View v = mScrollableView.getChildAt(0);
            int pos = v == null ? 0 : v.getTop();
            if (isAdditionalMoveRequired && pos == 0) {
                isAdditionalMoveRequired = true;
            }
            if (!isAdditionalMoveRequired && pos >= 0) {
                return false;
            }
            isAdditionalMoveRequired = false;
        }
        return true;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    public void setScrollableView(RecyclerView mScrollableView) {
        this.mScrollableView = mScrollableView;
    }

}
