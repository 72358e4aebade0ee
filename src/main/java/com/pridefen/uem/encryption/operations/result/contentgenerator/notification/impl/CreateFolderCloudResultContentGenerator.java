/*
 * Adapts the shared result notification for creating a cloud folder by supplying the create-folder
 * error icons and title.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.notification.impl;

import android.graphics.Bitmap;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.operations.result.contentgenerator.notification.AbstractResultsContentGenerator;

public class CreateFolderCloudResultContentGenerator extends AbstractResultsContentGenerator {

    public CreateFolderCloudResultContentGenerator(long startTime) {
        super(startTime);
    }

    @Override
    protected Bitmap getLargeIconPreLolipop() {
        return getBitmapByIdPreLolipop(R.drawable.ic_notify_create_folder_error);
    }

    @Override
    protected Bitmap getLargeIconLolipop() {
        // Must be a layer-list drawable, because the base class casts it to LayerDrawable.
        return getBitmapByIdLolipop(R.drawable.notification_large_icon_create_folder_error);
    }

    @Override
    public String getContentTitle() {
        return context.getString(R.string.operation_create_folder_complete);
    }

    @Override
    public String getContentPositiveResultText() {
        // A null success text leaves the body null when the operation has no stored summary.
        return null;
    }

}
