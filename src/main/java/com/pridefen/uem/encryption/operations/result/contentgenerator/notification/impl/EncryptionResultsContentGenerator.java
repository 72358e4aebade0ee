/*
 * Adapts the shared result notification for encryption, and the factory also uses it for uploads
 * that follow encryption.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl;

import android.graphics.Bitmap;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.AbstractResultsContentGenerator;

/**
 * Provides description and pending intent for {@link android.app.Notification} with the
 * encryption operation result.
 */

public class EncryptionResultsContentGenerator extends AbstractResultsContentGenerator {

    public EncryptionResultsContentGenerator(long startTime) {
        super(startTime);
    }

    @Override
    public String getContentTitle() {
        return context.getString(R.string.operation_encryption_complete);
    }

    @Override
    protected Bitmap getLargeIconPreLolipop() {
        return getBitmapByIdPreLolipop(R.drawable.ic_notify_encryption_error);
    }

    @Override
    protected Bitmap getLargeIconLolipop() {
        // The base class casts this drawable to LayerDrawable, so the resource must be a
        // layer-list.
        return getBitmapByIdLolipop(R.drawable.notification_large_icon_encrypt_error);
    }

    @Override
    public String getContentPositiveResultText() {
        // Null here gives a null body text when no summary was stored for the operation.
        return null;
    }

}
