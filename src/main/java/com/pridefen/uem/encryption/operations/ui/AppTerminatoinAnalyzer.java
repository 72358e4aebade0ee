/*
 * Two-step contract: analyze gathers findings, then applyMeasures acts on them.
 */
package com.pridefen.uem.encryption.operations.ui;

public interface AppTerminatoinAnalyzer {
    void analyze();

    void applyMeasures();
}
