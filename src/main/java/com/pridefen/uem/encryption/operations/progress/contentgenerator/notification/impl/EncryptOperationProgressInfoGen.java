/*
 * Supplies the encryption operation's title and large icons to
 * AbstractOperationProgressInfoGenerator, which, given the start time, provides the rest of the
 * notification content. The constructor sets operation to ENCRYPTION after super(startTime)
 * returns. The title is read from a string resource through the inherited context on each call,
 * and each large-icon variant loads its own drawable through the matching base-class helper.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl;

import android.graphics.Bitmap;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.AbstractOperationProgressInfoGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Implementation of generator for encrypt operation with appropriate values for
 * * notification progress bar
 */

public class EncryptOperationProgressInfoGen extends AbstractOperationProgressInfoGenerator {

    public EncryptOperationProgressInfoGen(long startTime) {
        super(startTime);
        operation = ProgressUtils.OperationType.ENCRYPTION;
    }

    @Override
    public String getContentTitle() {
        return context.getString(R.string.operation_encryption);
    }

    @Override
    protected Bitmap getLargeIconPreLolipop() {
        return getBitmapByIdPreLolipop(R.drawable.ic_notify_encryption);
    }

    @Override
    protected Bitmap getLargeIconLolipop() {
        return getBitmapByIdLolipop(R.drawable.notification_large_icon_encrypt);
    }
}
