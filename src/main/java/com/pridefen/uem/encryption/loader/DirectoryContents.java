/*
 * Read access to a load result's storage, file and directory item lists.
 */
package com.pridefen.uem.encryption.loader;

import com.pridefen.uem.encryption.item.IconifiedListItem;

import java.util.List;

public interface DirectoryContents {

  List<IconifiedListItem> getSdCards();

  List<IconifiedListItem> getFiles();

  List<IconifiedListItem> getDirectories();

}
