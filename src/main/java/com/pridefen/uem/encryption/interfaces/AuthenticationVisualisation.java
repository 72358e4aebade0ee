/*
 * Contract for a view that switches among input, progress and error modes, shows or hides itself
 * and its error, enables or disables controls, and takes a cloud operation error.
 */
package com.pridefen.uem.encryption.interfaces;

import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;

public interface AuthenticationVisualisation {

    void enableInputMode();

    void enableProgressMode();

    void enableErrorMode();

    void hideUI();

    void showError();

    void hideError();

    void disableControls();

    void enableControls();

    void setError(ESCloudOperationException error);

    void showProgress();

    void showInput();
}
