/*
 * Adapts the shared result notification for deletion by supplying the delete error large icons and
 * the delete-complete title.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl;

import android.graphics.Bitmap;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.AbstractResultsContentGenerator;

/**
 * Provides description and pending intent for {@link android.app.Notification} with the delete
 * operation result.
 */
public class DeleteResultsContentGenerator extends AbstractResultsContentGenerator {

    public DeleteResultsContentGenerator(long startTime) {
        super(startTime);
    }

    @Override
    protected Bitmap getLargeIconPreLolipop() {
        return getBitmapByIdPreLolipop(R.drawable.ic_notify_delete_error);
    }

    @Override
    protected Bitmap getLargeIconLolipop() {
        // Must stay a layer-list drawable, because the base class casts it to LayerDrawable.
        return getBitmapByIdLolipop(R.drawable.notification_large_icon_delete_error);
    }

    @Override
    public String getContentTitle() {
        return context.getString(R.string.operation_delete_complete);
    }

    @Override
    public String getContentPositiveResultText() {
        // Null success text: when no summary is stored for the start time, the body text is null
        // as well.
        return null;
    }
}
