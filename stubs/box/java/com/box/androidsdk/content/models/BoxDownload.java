/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.models;

/**
 * What a finished download request returns. The app reads nothing from it: the bytes went to the
 * request's output stream and the listener saw their count.
 */
public class BoxDownload {
}
