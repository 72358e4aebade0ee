/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content;

/**
 * Settings read by the stand-in. API_URL says where the Box API is: with Box's own address (the
 * default) every request fails as a network failure would, since no network is used here; a
 * file: URI or an absolute path names a local folder that is served as the drive instead.
 */
public class BoxConfig {

    public static boolean IS_LOG_ENABLED = false;
    public static String CLIENT_ID = null;
    public static String CLIENT_SECRET = null;
    public static String API_URL = "https://api.box.com/2.0";
}
