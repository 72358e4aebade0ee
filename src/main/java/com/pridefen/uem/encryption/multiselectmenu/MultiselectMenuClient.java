package com.pridefen.uem.encryption.multiselectmenu;

/**
 * MultiselectMenuClient Interface, to be used by objects which need to provide
 * multi-select menu facility.
 */
public interface MultiselectMenuClient {
    /*
     * Broadcast action sent when a multiselect menu client is initialised.
     */
	public static final java.lang.String ACTION_INIT_MULTISELECT_MENU = "com.pridefen.uem.encryption.broadcasts.ACTION_INIT_MULTISELECT_MENU";

    /**
     *
     * @return MultiSelectMenuActionHandler object implementing clients
     *         multiselect actions
     */
    MultiSelectMenuActionHandler getMenuActionsHandler();

    /**
     * Initialise menu action states. Called by observers for
     * ACTION_INIT_MULTISELECT_MENU
     */
    void initMultiselectMenuActionStates();

    /**
     * Creates menu object and sets it up
     */
    void setupMultiselectMenu();

    /**
     * Returns the concrete menu view, which extends AbstractMultiselectMenu.
     */
    AbstractMultiselectMenu buildMultiselectMenu();

	int getMenuConfigArrayResId();
	
	int getMenuSingleActionIconResId();
	
	/**
	 * Name resource for the single action. NO_TEXT_ONLY_ICON as init's name argument selects an
	 * icon-only button.
	 */
	int getMenuSingleActionNameResId();

}
