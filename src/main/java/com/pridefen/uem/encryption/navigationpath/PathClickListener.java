package com.pridefen.uem.encryption.navigationpath;

/**
 * NavigationPathFragment implements this and routes its view clicks through it.
 */
public interface PathClickListener {
    /**
     * Communicates the tag of clicked segment
     *
     * @param tag tag of segment will be a path on internal storage for internal storage path
     *            elements and a {@link NetworkPathInfo} object for network path elements
     */
    void onPathSegmentClicked(Object tag);
}
