/*
 * Base analyzer that keeps a Context for subclasses; a null argument leaves context null.
 */
package com.pridefen.uem.encryption.operations.ui;

import android.content.Context;

public abstract class AbstractTerminationAnalyser implements AppTerminatoinAnalyzer {
    protected Context context;

    public AbstractTerminationAnalyser(Context ctx) {
        if (ctx != null) {
            this.context = ctx;
        }
    }
}
