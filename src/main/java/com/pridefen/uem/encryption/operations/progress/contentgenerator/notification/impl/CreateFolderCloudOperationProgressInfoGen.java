/*
 * Supplies the cloud create-folder operation's title and large icons to
 * AbstractOperationProgressInfoGenerator, which, given the start time, provides the rest of the
 * notification content. The constructor sets operation to CLOUD_CREATE_FOLDER after
 * super(startTime) returns. The title is read from a string resource through the inherited context
 * on each call, and each large-icon variant loads its own drawable through the matching base-class
 * helper.
 */
package com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.impl;

import android.graphics.Bitmap;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.progress.contentgenerator.notification.AbstractOperationProgressInfoGenerator;
import com.pridefen.uem.encryption.utils.ProgressUtils;

/**
 * Implementation of generator for cloud creating folder operation with appropriate values for
 * * notification progress bar
 */

public class CreateFolderCloudOperationProgressInfoGen extends AbstractOperationProgressInfoGenerator {

    public CreateFolderCloudOperationProgressInfoGen(long startTime) {
        super(startTime);
        operation = ProgressUtils.OperationType.CLOUD_CREATE_FOLDER;
    }

    @Override
    public String getContentTitle() {
        return context.getString(R.string.operation_create_folder);
    }

    @Override
    protected Bitmap getLargeIconPreLolipop() {
        return getBitmapByIdPreLolipop(R.drawable.ic_notify_create_folder);
    }

    @Override
    protected Bitmap getLargeIconLolipop() {
        return getBitmapByIdLolipop(R.drawable.notification_large_icon_create_folder_error);
    }
}
