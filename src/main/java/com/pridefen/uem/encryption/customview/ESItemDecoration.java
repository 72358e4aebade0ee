/*
 * Draws a horizontal divider along the bottom edge of each visible RecyclerView child after the
 * items have been drawn. The color is transparent when the adapter holds no items. When the
 * hosting activity's tree is showing, each line is indented from the left. No item offsets are
 * reserved, so the lines sit over the items' bottom edges rather than in gaps between them.
 */
package com.pridefen.uem.encryption.customview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;

public class ESItemDecoration extends RecyclerView.ItemDecoration {

    private Paint dividerPaint = new Paint();

    public ESItemDecoration() {

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (parent != null && parent.getAdapter() != null) {
            // The color is chosen again on every draw, so the dividers follow changes in the item
            // count without any other update.
            int resColor = (parent.getAdapter().getItemCount() == 0) ? R.color.transparent : R.color.list_divider_color;
            int color = ContextCompat.getColor(parent.getContext(), resColor);
            dividerPaint.setColor(color);

            int height = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_divider_height);
            dividerPaint.setStrokeWidth(height);

            final int left;
            // The RecyclerView's context must be a MainEncryptionActivity; any other context makes
            // this cast throw ClassCastException.
            MainEncryptionActivity mainActivity = (MainEncryptionActivity)parent.getContext();
            if (mainActivity.getTreeManger().isTreeShowing()){
                left =  parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_decorator_width);
            } else {
                left = 0;
            }

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                float y = child.getBottom();
                // The line runs from the child's left edge plus the inset to its right edge; with
                // an inset of 48 px and a child spanning 0 to 720, it runs from 48 to 720 at the
                // child's bottom.
                c.drawLine(child.getLeft() + left, y, child.getRight(), y, dividerPaint);
            }
        }

        super.onDrawOver(c, parent, state);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int height = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_divider_height);
        // All offsets are zeroed, so the items get no extra spacing and the dividers overlap the
        // bottom of each child.
        outRect.set(0, 0, 0, 0);
    }
}
