/*
 * Serializable contract that takes a login and password and reports whether authentication has
 * finished.
 */
package com.pridefen.uem.encryption.interfaces;

import java.io.Serializable;

public interface AuthenticationInputHandler extends Serializable {

    void handleAuthenticationInput(String login, String password);

    boolean isAuthenticationComplete();
}
