/*
 * Runs a termination analyzer as an AsyncTask. The constructor picks the power-off analyzer when
 * PreferenceUtils.wasPowerOffDuringOperations is true, and the unexpected-termination analyzer
 * otherwise. doInBackground then calls analyze on a worker thread, and onPostExecute calls
 * applyMeasures back on the UI thread. With a null activity no analyzer exists, so both steps do
 * nothing.
 */
package com.pridefen.uem.encryption.operations.ui;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.pridefen.uem.encryption.utils.PreferenceUtils;

public class OperationValidnesCheckTask extends AsyncTask<Void, Void, Boolean> {
    private AppTerminatoinAnalyzer analyzer;

    public OperationValidnesCheckTask(AppCompatActivity activity) {
        if (activity == null) return;
        if (PreferenceUtils.wasPowerOffDuringOperations(activity)) {
            analyzer = new PowerOffTerminationAnalyzer(activity);
        } else {
            analyzer = new UnexpectedTerminationAnalyzer(activity);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (analyzer != null) {
            analyzer.analyze();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (analyzer != null) {
            analyzer.applyMeasures();
        }
    }
}
