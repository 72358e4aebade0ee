/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * Facet of a deleted item. Items of a local folder are never in a deleted state, so it stays null.
 */
package com.microsoft.graph.extensions;

public class Deleted {
}
