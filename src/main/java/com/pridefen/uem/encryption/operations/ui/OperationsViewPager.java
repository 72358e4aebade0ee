/*
 * Pager that gives way to a horizontally scrollable child, including a nested ViewPager, when the
 * child can still move in the drag direction. Otherwise it falls back to the normal ViewPager
 * check.
 */
package com.pridefen.uem.encryption.operations.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class OperationsViewPager extends ViewPager {
    public OperationsViewPager(Context context) {
        super(context);
    }

    public OperationsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (checkV) {
            if (ViewCompat.canScrollHorizontally(v, -dx) ||
                    (v instanceof ViewPager && canViewPagerScrollHorizontally((ViewPager) v, -dx))) {
                return true;
            }
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * Example: when called with -dx equal to -5, the nested pager must be past item 0. With a
     * positive value, it needs a page after the current one.
     */
    boolean canViewPagerScrollHorizontally(ViewPager viewPager, int dx) {
        return (dx >= 0 || viewPager.getCurrentItem() > 0) &&
                (dx <= 0 || viewPager.getAdapter().getCount() - 1 > viewPager.getCurrentItem());
    }
}
