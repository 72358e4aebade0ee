/*
 * Draws a divider line along the bottom edge of every attached row, on top of the row content,
 * using a colour and thickness taken from resources.
 */
package com.pridefen.uem.encryption.foldertree.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pridefen.uem.encryption.R;

public class TreeItemDecorator extends RecyclerView.ItemDecoration {
    private Paint dividerPaint;

    public TreeItemDecorator() {
        this.dividerPaint = new Paint();
    }

    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state){
        // Colour and height are looked up again on every draw pass, from the RecyclerView's
        // context.
        dividerPaint.setColor(ContextCompat.getColor(parent.getContext(), R.color.list_divider_color));
        int dividerHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_divider_height);
        dividerPaint.setStrokeWidth(dividerHeight);
        int childCount = parent.getChildCount();
        // Drawing of list item divider
        for (int i = 0; i < childCount; i++) {

            View child = parent.getChildAt(i);
            // The stroke is centred on the child's bottom edge, so half of its thickness overlaps
            // the row above.
            float y = (child.getBottom() );
            c.drawLine(child.getLeft(), y, child.getRight(), y, dividerPaint);
        }
        super.onDrawOver(c, parent, state);
    }
}
