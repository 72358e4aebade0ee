package com.pridefen.uem.encryption.shadows;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.UserRecoverableAuthException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's Google Play services app, as far as GoogleAuthUtil asks it for tokens: the real
 * GoogleAuthUtil binds to that app, which Robolectric has not. This hands out the token the test
 * registered for an account; while consent is still owed, it asks for it the way Play services does
 * (a UserRecoverableAuthException with the consent screen's intent).
 */
@Implements(className = "com.google.android.gms.auth.GoogleAuthUtil", isInAndroidSdk = false)
public class PlayServicesTokenShadow {

    public static final String CONSENT_ACTION = "com.google.android.gms.auth.CONSENT";

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> consentOwed = new ConcurrentHashMap<>();

    public static void reset() {
        tokens.clear();
        consentOwed.clear();
    }

    public static void setToken(String accountName, String token, boolean askConsentFirst) {
        tokens.put(accountName, token);
        consentOwed.put(accountName, askConsentFirst);
    }

    /** What the consent screen does when the user allows the app. */
    public static void consent(String accountName) {
        consentOwed.put(accountName, false);
    }

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws Exception {
        if (Boolean.TRUE.equals(consentOwed.get(accountName))) {
            throw new UserRecoverableAuthException("NeedPermission", new Intent(CONSENT_ACTION));
        }
        String token = tokens.get(accountName);
        if (token == null) {
            throw new com.google.android.gms.auth.GoogleAuthException("BadUsername");
        }
        return token;
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
    }

    @Implementation
    protected static void invalidateToken(Context context, String token) {
    }
}
