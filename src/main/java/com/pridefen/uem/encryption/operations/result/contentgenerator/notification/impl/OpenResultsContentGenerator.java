/*
 * Adapts the shared result notification for opening files, and it is the only generator here with
 * a non-null success text.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl;

import android.graphics.Bitmap;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.AbstractResultsContentGenerator;

/**
 * Provides description and pending intent for {@link android.app.Notification} with the open
 * operation result.
 */
public class OpenResultsContentGenerator extends AbstractResultsContentGenerator {

    public OpenResultsContentGenerator(long startTime) {
        super(startTime);
    }

    @Override
    protected Bitmap getLargeIconPreLolipop() {
        return getBitmapByIdPreLolipop(R.drawable.ic_notify_open_error);
    }

    @Override
    protected Bitmap getLargeIconLolipop() {
        // The base class casts this drawable to LayerDrawable, so it must be a layer-list
        // resource.
        return getBitmapByIdLolipop(R.drawable.notification_large_icon_open_error);
    }

    @Override
    public String getContentTitle() {
        return context.getString(R.string.operation_opening_complete);
    }

    @Override
    public String getContentPositiveResultText() {
        // When no result summary exists, the base class falls back to this string, so the body
        // shows the opening-success message.
        return context.getString(R.string.operation_opening_complete_success);
    }

}
