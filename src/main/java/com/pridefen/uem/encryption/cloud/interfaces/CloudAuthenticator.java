package com.pridefen.uem.encryption.cloud.interfaces;

import com.pridefen.uem.encryption.cloud.authentication.CloudAuthenticationDataBean;

/**
 * Implemented by the authentication helpers of the cloud storages.
 * The interface defines two methods - makeAuthorizationRequest and finishAuthentication.
 *
 * <p>makeAuthorizationRequest is invoked when the application wants this cloud to perform
 * the first stage of authentication.
 * <p>finishAuthentication is invoked by outer callers to complete an authentication
 * for which makeAuthorizationRequest was invoked before.
 * @see CloudAuthenticationDataBean
 */
public interface CloudAuthenticator {

    /**
     * First authentication stage for this cloud; must run before finishAuthentication for the same
     * authentication.
     */
    public CloudAuthenticationDataBean makeAuthorizationRequest(CloudAuthenticationDataBean inputBean);

    /**
     * Completes an authentication whose first stage was started by makeAuthorizationRequest.
     */
    public void finishAuthentication(CloudAuthenticationDataBean inputBean);
}
