/*
 * Mutable holder for one load's storage, file and directory item lists. The setters keep the given
 * list references as they are. releaseResources nulls all three, so getters called afterwards
 * return null.
 */
package com.pridefen.uem.encryption.loader;

import com.pridefen.uem.encryption.ResourceReleaser;
import com.pridefen.uem.encryption.item.IconifiedListItem;

import java.util.List;

public class FileSystemContents implements DirectoryContents, ResourceReleaser {

  private List<IconifiedListItem> sdCards;
  private List<IconifiedListItem> files;
  private List<IconifiedListItem> directories;

  @Override
  public List<IconifiedListItem> getDirectories() {
    return directories;
  }

  @Override
  public List<IconifiedListItem> getFiles() {
    return files;
  }

  @Override
  public List<IconifiedListItem> getSdCards() {
    return sdCards;
  }

  public void setDirectories(List<IconifiedListItem> directories) {
    this.directories = directories;
  }

  public void setFiles(List<IconifiedListItem> files) {
    this.files = files;
  }

  public void setSdCards(List<IconifiedListItem> sdCards) {
    this.sdCards = sdCards;
  }

  @Override
  public void releaseResources() {
    directories = null;
    files = null;
    sdCards = null;

  }

}
