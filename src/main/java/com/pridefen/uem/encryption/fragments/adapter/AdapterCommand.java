/*
 * Command contract of four no-argument steps: prepare, doWork, publishResult and release.
 */
package com.pridefen.uem.encryption.fragments.adapter;

public interface AdapterCommand {

    void prepare();

    void doWork();

    void publishResult();

    void release();

}
