/*
 * Handles the app's last termination on a worker thread. It uses a power-off analyzer when
 * preferences record a power loss during operations, and an unexpected-termination analyzer
 * otherwise.
 */
package com.pridefen.uem.encryption.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.pridefen.uem.encryption.operations.ui.AppTerminatoinAnalyzer;
import com.pridefen.uem.encryption.operations.ui.PowerOffTerminationAnalyzer;
import com.pridefen.uem.encryption.operations.ui.UnexpectedTerminationAnalyzer;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class TerminationReasonAnalyzeService extends IntentService {


    public TerminationReasonAnalyzeService() {
        super(TerminationReasonAnalyzeService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppTerminatoinAnalyzer analyzer;

        if (PreferenceUtils.wasPowerOffDuringOperations(this)) {
            analyzer = new PowerOffTerminationAnalyzer(this);
        } else {
            analyzer = new UnexpectedTerminationAnalyzer(this);
        }

        // analyze runs before applyMeasures. The static analyze helper only starts the service,
        // and this work happens later.
        analyzer.analyze();
        analyzer.applyMeasures();
    }

    public static void analyze(Context context) {
        Intent intent = new Intent(context, TerminationReasonAnalyzeService.class);
        context.startService(intent);
    }
}
