/*
 * Draws a thin horizontal divider over the bottom edge of each visible list item. The colour and
 * thickness are read from resources on every draw pass, and a single Paint is reused for all
 * lines.
 */
package com.pridefen.uem.encryption.operations.result.report.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pridefen.uem.encryption.R;

/**
 * Responsible for bottom lines between logs entries
 */

public class LogsListDecorator extends RecyclerView.ItemDecoration {
    private Paint dividerPaint = new Paint();
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int color = ContextCompat.getColor(parent.getContext(),R.color.list_divider_color);
        dividerPaint.setColor(color);
        int dividerHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.list_divider_height);
        dividerPaint.setStrokeWidth(dividerHeight);

        int childCount = parent.getChildCount();
        for(int i = 0; i < childCount; ++i){
            View child = parent.getChildAt(i);
            // The line's centre sits dividerHeight/1.5 above the row's bottom, so the stroke stays
            // mostly inside the row; e.g. bottom 120 and height 3 give y = 118, covering 116.5 to
            // 119.5.
            float height = child.getBottom() - dividerHeight / 1.5f;
            c.drawLine(child.getLeft(), height, child.getRight(), height, dividerPaint);
        }
        super.onDrawOver(c, parent, state);
    }
}
