/*
 * Callback that receives the notifying Observable and its variadic parameters.
 */
package com.pridefen.uem.encryption.interfaces;

public interface Observer {
    public void onChanges(Observable sender, Object... params);
}
