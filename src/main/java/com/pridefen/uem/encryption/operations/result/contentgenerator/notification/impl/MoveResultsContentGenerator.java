/*
 * Adapts the shared result notification for moving files by supplying move error large icons and
 * the moving-complete title.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl;

import android.graphics.Bitmap;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.AbstractResultsContentGenerator;

/**
 * Provides description and pending intent for {@link android.app.Notification} with the move
 * operation result.
 */
public class MoveResultsContentGenerator extends AbstractResultsContentGenerator {

    public MoveResultsContentGenerator(long startTime) {
        super(startTime);
    }

    @Override
    protected Bitmap getLargeIconPreLolipop() {
        return getBitmapByIdPreLolipop(R.drawable.ic_notify_move_error);
    }

    @Override
    protected Bitmap getLargeIconLolipop() {
        // Must be a layer-list drawable, because the base class casts it to LayerDrawable.
        return getBitmapByIdLolipop(R.drawable.notification_large_icon_move_error);
    }

    @Override
    public String getContentTitle() {
        return context.getString(R.string.operation_moving_complete);
    }

    @Override
    public String getContentPositiveResultText() {
        // A null success text means a move without a stored summary produces a null body.
        return null;
    }
}
