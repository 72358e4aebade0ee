/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.requests.LocalFolderDrive;

import java.util.UUID;

/**
 * The signed-in state that requests are made with. The access token is kept in shared
 * preferences, so a session built after a restart is still signed in. Requests of a session with
 * no token fail with 401 unauthorized.
 */
public class BoxSession {

    private static final String PREFS_NAME = "box_session";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final Context context;
    private BoxAuthentication.AuthListener authListener;

    public BoxSession(Context context) {
        this.context = context;
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener authListener) {
        this.authListener = authListener;
    }

    /**
     * Box's sign-in screen is not part of the stand-in, so the given context is not used: when the
     * drive can be reached the session gets a new token and the listener is told onAuthCreated,
     * otherwise onAuthFailure. The listener is called before this method returns.
     */
    public void authenticate(Context context) {
        try {
            LocalFolderDrive.reach();
        } catch (BoxException e) {
            if (authListener != null) {
                authListener.onAuthFailure(getAuthInfo(), e);
            }
            return;
        }
        prefs().edit().putString(KEY_ACCESS_TOKEN, UUID.randomUUID().toString()).apply();
        if (authListener != null) {
            authListener.onAuthCreated(getAuthInfo());
        }
    }

    /**
     * Clears the token and tells the listener onLoggedOut before returning.
     */
    public void logout() {
        BoxAuthentication.BoxAuthenticationInfo info = getAuthInfo();
        prefs().edit().remove(KEY_ACCESS_TOKEN).apply();
        if (authListener != null) {
            authListener.onLoggedOut(info, null);
        }
    }

    public BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        return new BoxAuthentication.BoxAuthenticationInfo(prefs().getString(KEY_ACCESS_TOKEN, null));
    }

    /**
     * Asks the drive for the user's login and space; null when the request fails.
     */
    public BoxUser getUser() {
        try {
            return LocalFolderDrive.open(this).user();
        } catch (BoxException e) {
            return null;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
