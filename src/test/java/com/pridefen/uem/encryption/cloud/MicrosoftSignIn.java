package com.pridefen.uem.encryption.cloud;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import com.microsoft.identity.client.AuthenticationActivity;
import com.microsoft.identity.client.BrowserTabActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test double for the parts of a Microsoft sign-in that are not on this machine: Chrome with its
 * Custom Tabs service (the device), the browser that shows the sign-in page, and the identity
 * platform's endpoints that MSAL 0.1.3 calls. MSAL's own code does the rest: its
 * AuthenticationActivity and BrowserTabActivity run, the result reaches the app's activity through
 * onActivityResult, and MSAL exchanges the code for tokens and caches them. Its HTTP requests are
 * answered through MSAL's own connection queue (HttpUrlConnectionFactory.addMockedConnection).
 */
final class MicrosoftSignIn {

    static final String CHROME = "com.android.chrome";
    static final String ACCOUNT = "someone@example.com";

    private MicrosoftSignIn() {
    }

    /**
     * Chrome with Custom Tabs, which the app and MSAL look for before an interactive sign-in. Its
     * Custom Tabs service does not let itself be bound, so MSAL skips the warm-up it would do.
     */
    static void installChrome(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = CHROME;
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = CHROME;
        chrome.applicationInfo.enabled = true;
        pm.installPackage(chrome);
        ComponentName tabs = new ComponentName(CHROME, "org.chromium.chrome.browser.customtabs.CustomTabsConnectionService");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    /** Lets the identity platform answer the next requests MSAL makes. */
    static void answerRequests(int count) {
        try {
            Class<?> factory = Class.forName("com.microsoft.identity.client.HttpUrlConnectionFactory");
            Method add = factory.getDeclaredMethod("addMockedConnection", HttpURLConnection.class);
            add.setAccessible(true);
            for (int i = 0; i < count; i++) {
                add.invoke(null, new IdentityPlatformConnection());
            }
        } catch (ReflectiveOperationException | IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The user signs in in the browser: MSAL's AuthenticationActivity, started by the app for a
     * result, opens the sign-in page in a Custom Tab; the page redirects to the app's redirect URI,
     * which reaches MSAL's BrowserTabActivity and then AuthenticationActivity again; its result is
     * handed back to the activity that started it.
     */
    static void signInInBrowser(Activity host, ShadowActivity.IntentForResult started) {
        ActivityController<AuthenticationActivity> auth =
                Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup();
        Intent page = shadowOf(auth.get()).getNextStartedActivity();
        Uri authorize = page.getData();
        String redirect = Uri.parse(authorize.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("code", "code-" + UUID.randomUUID())
                .appendQueryParameter("state", authorize.getQueryParameter("state"))
                .build().toString();
        ActivityController<BrowserTabActivity> tab = Robolectric.buildActivity(BrowserTabActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).create();
        auth.newIntent(shadowOf(tab.get()).getNextStartedActivity());
        shadowOf(host).callOnActivityResult(started.requestCode, shadowOf(auth.get()).getResultCode(),
                shadowOf(auth.get()).getResultIntent());
    }

    /**
     * The user closes the sign-in page without signing in: MSAL's AuthenticationActivity comes
     * back to the front without a redirect and hands a cancel back to the activity that started it.
     */
    static void closeBrowser(Activity host, ShadowActivity.IntentForResult started) {
        ActivityController<AuthenticationActivity> auth =
                Robolectric.buildActivity(AuthenticationActivity.class, started.intent).setup();
        auth.pause().resume();
        shadowOf(host).callOnActivityResult(started.requestCode, shadowOf(auth.get()).getResultCode(),
                shadowOf(auth.get()).getResultIntent());
    }

    private static String base64Url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * One HTTP exchange with login.microsoftonline.com: a GET is the tenant's OpenID configuration,
     * a POST to the token endpoint gets new tokens for an authorization code or a refresh token.
     */
    private static final class IdentityPlatformConnection extends HttpURLConnection {

        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        IdentityPlatformConnection() throws IOException {
            super(new URL("https://login.microsoftonline.com/"));
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() {
            return HTTP_OK;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            String answer = "POST".equals(method) ? tokens() : configuration();
            return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InputStream getErrorStream() {
            return null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return new HashMap<>();
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        private String configuration() {
            Map<String, Object> config = new HashMap<>();
            config.put("authorization_endpoint", "https://login.microsoftonline.com/common/oauth2/v2.0/authorize");
            config.put("token_endpoint", "https://login.microsoftonline.com/common/oauth2/v2.0/token");
            config.put("issuer", "https://login.microsoftonline.com/{tenantid}/v2.0");
            return new JSONObject(config).toString();
        }

        private String tokens() throws IOException {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.toString("UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            Map<String, Object> claims = new HashMap<>();
            claims.put("iss", "https://login.microsoftonline.com/tenant-1/v2.0");
            claims.put("oid", "user-1");
            claims.put("sub", "subject-1");
            claims.put("tid", "tenant-1");
            claims.put("ver", "2.0");
            claims.put("preferred_username", ACCOUNT);
            claims.put("name", "Someone");
            Map<String, Object> clientInfo = new HashMap<>();
            clientInfo.put("uid", "user-1");
            clientInfo.put("utid", "tenant-1");
            Map<String, Object> tokens = new HashMap<>();
            tokens.put("token_type", "Bearer");
            tokens.put("access_token", "access-" + UUID.randomUUID());
            tokens.put("refresh_token", "refresh-" + UUID.randomUUID());
            tokens.put("scope", form.get("scope"));
            tokens.put("expires_in", "3600");
            tokens.put("id_token", base64Url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "."
                    + base64Url(new JSONObject(claims).toString()) + ".signature");
            tokens.put("client_info", base64Url(new JSONObject(clientInfo).toString()));
            return new JSONObject(tokens).toString();
        }
    }
}
