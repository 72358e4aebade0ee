/*
 * Draws a horizontal divider along the bottom edge of each visible RecyclerView child, on top of
 * the item views. Paint color and stroke width are resolved from resources on every pass, and the
 * color is transparent when the adapter has no items.
 */
package com.pridefen.uem.encryption.directorypicker;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pridefen.uem.encryption.R;

public class PickerItemDecorator extends RecyclerView.ItemDecoration {

    private Paint dividerPaint = new Paint();

    /**
     * Only defers to super; the dividers are drawn in onDrawOver so they appear above the item
     * views.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent != null && parent.getAdapter() != null) {
            // With zero adapter items the transparent color is used, so nothing visible is drawn.
            int color = parent.getAdapter().getItemCount() == 0 ? R.color.transparent : R.color.list_divider_color;
            dividerPaint.setColor(ContextCompat.getColor(parent.getContext(), color));

            // The dimension in pixels becomes the stroke width; the stroke is centred on the
            // child's bottom edge, so half of it overlaps the next row.
            int dividerHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_divider_height);
            dividerPaint.setStrokeWidth(dividerHeight);
            final int childCount = parent.getChildCount();
            // Only attached children are iterated, so dividers follow the rows currently laid out
            // on screen.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final float y1 = child.getBottom();
                c.drawLine(child.getLeft(), y1, child.getRight(), y1, dividerPaint);
            }
        }

        super.onDrawOver(c, parent, state);
    }
}
