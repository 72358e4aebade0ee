/*
 * Process-wide set of cloud paths, held in one lazily created instance. Callers add, query, remove
 * or clear paths by exact string.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import java.util.HashSet;

public class CloudDeleteSkipList {


    /**
     * Because this is a set, adding a path twice keeps one entry, and a single remove drops it.
     */
    private HashSet<String> skipList;
    private static volatile CloudDeleteSkipList instance = null;


    private CloudDeleteSkipList() {
        skipList = new HashSet<>();
    }


    public static CloudDeleteSkipList getInstance() {
        if (instance == null) {
            instance = new CloudDeleteSkipList();
        }
        return instance;
    }

    /**
     * Null is rejected here, while contains and remove accept null and simply find nothing.
     */
    public void addToSkipList(String filePath) {
        if (filePath == null) {
            throw new IllegalArgumentException(" filePath can not be null");
        }
        skipList.add(filePath);
    }

    public boolean isInSkipList(String filePath) {
        return skipList.contains(filePath);
    }

    public void removeFromSkipList(String filePath) {
        skipList.remove(filePath);
    }

    public void clearSkipList() {
        skipList.clear();
    }
}
