/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.auth;

/**
 * Holds the sign-in listener type and the session's token. Box's sign-in screens are not part of
 * the stand-in; BoxSession hands out the token itself.
 */
public final class BoxAuthentication {

    private BoxAuthentication() {
    }

    /**
     * Told by BoxSession when authenticate gives it a token, when authenticate fails (the drive
     * cannot be reached) and when logout clears the token.
     */
    public interface AuthListener {

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public static class BoxAuthenticationInfo {

        private final String accessToken;

        public BoxAuthenticationInfo(String accessToken) {
            this.accessToken = accessToken;
        }

        /**
         * Null while the session is not signed in.
         */
        public String accessToken() {
            return accessToken;
        }
    }
}
