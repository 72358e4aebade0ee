/*
 * Removes the stored global operation result whose id arrives in the start intent, then logs the
 * removal.
 */
package com.pridefen.uem.encryption.service;

import android.app.IntentService;
import android.content.Intent;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.ProgressUtils;

public class NotificationDeleteProcessService extends IntentService {

    public final static String EXTRA_RES_DATA_ID = "id";

    public NotificationDeleteProcessService() {
        super(NotificationDeleteProcessService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing id extra yields 0, which is passed on unchanged.
        int btnResultId = intent.getIntExtra(EXTRA_RES_DATA_ID, 0);
        ProgressUtils.removeOperationGlobalResult(this, btnResultId);
        Log.w("pridefen.encryption", "Result for "+btnResultId+" is removed");
    }
}
