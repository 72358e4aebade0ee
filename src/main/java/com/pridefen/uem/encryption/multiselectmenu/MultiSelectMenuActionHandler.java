package com.pridefen.uem.encryption.multiselectmenu;

/**
 * Interface declaring contracts for every action in Multiselect menu.
 */
public interface MultiSelectMenuActionHandler {
	/**
	 * Performs Encrypt action.
	 */
	boolean performActionEncrypt();

	/**
	 * Performs EncryptWith action.
	 */
	boolean performActionEncryptWith();

	/**
	 * Performs Decrypt action.
	 */
	boolean performActionDecrypt();

	/**
	 * Performs Send action.
	 */
	boolean performActionSend();

	/**
	 * Performs Delete action.
	 */
	boolean performActionDelete();

	/**
	 * Performs Select All action.
	 */
	boolean performActionSelectAll();

	/**
	 * Performs Deselect All action.
	 */
	boolean performActionDeselectAll();

	/**
	 * Performs Bookmark action.
	 */
	boolean performActionBookmark();

	/**
	 * Performs Unbookmark action.
	 */
	boolean performActionUnbookmark();

	/**
	 * Performs Clear action.
	 */
	boolean performActionClear();

	/**
	 * Performs Copy action.
	 */
	boolean performActionCopy();

	/**
	 * Performs Move action.
	 */
	boolean performActionMove();


    /**
     * Performs the single action.
     */
    boolean performActionSingleAction();

	/**
	 * Performs Overflow action.
	 */
	boolean performActionOverFlow();
    /**
     * Performs Upload action.
     */
    boolean performActionUpload();

	/**
	 * Performs Download action.
     */
	boolean performActionDownload();

// Cloud Sync Actions
	/**
	 * Performs Encrypt action in the cloud sync storage
	 */
	boolean performCloudActionEncrypt();

	/**
	 * Performs Decrypt action in the cloud sync storage
	 */
	boolean performCloudActionDecrypt();

	/**
	 * Performs Send action in the cloud sync storage
	 */
	boolean performCloudActionSend();

	/**
	 * Performs Delete action in the cloud sync storage
     */
	boolean performCloudActionDelete();
}
