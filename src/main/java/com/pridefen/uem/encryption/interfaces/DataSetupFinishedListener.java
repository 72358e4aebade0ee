/*
 * Single callback, with no arguments, for when data setup finishes.
 */
package com.pridefen.uem.encryption.interfaces;

public interface DataSetupFinishedListener {

    void onDataSetupFinished();
}
