/*
 * Wraps another AuthenticationInputHandler and passes both calls to it unchanged, adding only
 * Serializable. Serializing this object also serializes the wrapped handler, so that handler must
 * be serializable too or writing fails.
 */
package com.pridefen.uem.encryption.cloud;

import com.pridefen.uem.encryption.interfaces.AuthenticationInputHandler;

import java.io.Serializable;

public class AbstractAuthenticationInputHandler implements AuthenticationInputHandler, Serializable {

    private static final long serialVersionUID = -8486138086175541279L;

    private AuthenticationInputHandler inputHandler;

    /**
     * The handler must not be null, since each call dereferences it.
     */
    public AbstractAuthenticationInputHandler(AuthenticationInputHandler inputHandler) {
        this.inputHandler = inputHandler;
    }

    @Override
    public void handleAuthenticationInput(String inputName, String inputValue) {
        inputHandler.handleAuthenticationInput(inputName, inputValue);
    }

    @Override
    public boolean isAuthenticationComplete() {
        return inputHandler.isAuthenticationComplete();
    }
}
