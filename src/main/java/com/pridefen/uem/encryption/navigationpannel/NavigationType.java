/*
 * Enumerates two navigation kinds, BrowseInto and Goto.
 */
package com.pridefen.uem.encryption.navigationpannel;

public enum NavigationType {
    BrowseInto, Goto
}
