/*
 * Holds the Intent action and extra keys for navigation requests. Implementers get the whole
 * Intent through navigateToImpl and read these keys from it, so senders and receivers must share
 * these constants.
 */
package com.pridefen.uem.encryption.interfaces;

import android.content.Intent;

public interface NavigateToComponent {

    // commands
    public static final String ACTION_NAVIGATE_TO = "com.PrideFenEncryption.ACTION_NAVIGATE_TO";

    /**
     * This key and NAVIGATE_TO_DIRECTION hold different strings, so they address two separate
     * extras despite their similar names.
     */
    public static final String EXTRA_NAVIGATE_TO_DIRECTION_PARAMS = "navigate_to_direction";

    public static final String NAVIGATION_TYPE = "navigation_type";

    public static final String NAVIGATION_TO_CHILD = "navigation_to_child";

    public static final String NAVIGATE_WITH_HISTORY = "navigate_with_history";

    public static final String NAVIGATE_TO_DIRECTION = "navigation_direction";

    public static final String NAVIGATE_TO_STORAGE = "storage_type";

    public static final String NAVIGATE_TO_PATH = "path_on_device";

    public static final String NAVIGATE_CLOUD_STORAGE_TYPE = "cloud_type";

    public static final String NAVIGATE_TO_SELECTED_IS_FOLDER = "selected_is_folder";

    public static final String NAVIGATE_SCROLL_TO_POSITION = "scroll_to_position";

    void navigateToImpl(Intent args);

}
