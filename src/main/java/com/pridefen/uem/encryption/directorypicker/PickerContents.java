/*
 * Marks folder contents that report whether all pending items share the current folder.
 */
package com.pridefen.uem.encryption.directorypicker;

public interface PickerContents {
    boolean isAllInCurrentFolder();
}
