package com.pridefen.uem.encryption.filesystem;

/**
 * Describes a change of a folder's contents, passed from an observer to its listener.
 */
public class FolderContentsChangeInfo {
}
