package com.pridefen.uem.encryption.multiselectmenu;

/**
 * Contract for different implementations of the Multiselect menu feature.
 * Implementations are responsible for opening, closing, expanding and
 * collapsing themselves.
 */
public interface MultiselectMenu {
    /**
     * Sentinel for init's name argument. Passing it selects an icon-only single action view
     * instead of icon with text.
     */
    public static final int NO_TEXT_ONLY_ICON = 319488;

    /**
     * Open menu, show secondary grid menu with all actions
     */
    void openMenu();

    /**
     * Close menu, hide secondary grid menu, return to single view
     */
    void closeMenu();

    /**
     * Expands secondary grid menu if it can handle more actions
     */
    void expandMenu();

    /**
     * Collapse secondary grid menu
     */
    void collapseMenu();

    /**
     * Returns menu state, true if menu is enabled
     */
    boolean isEnabled();

    /**
     * Builds the single action button from a name and icon resource. A name of NO_TEXT_ONLY_ICON
     * gives an icon-only button.
     */
    void init(int singleActionNameResId, int singleActionIconResId);

    /**
     * Initialise default action view with name
     */
    void init(int singleActionNameResId);

}
