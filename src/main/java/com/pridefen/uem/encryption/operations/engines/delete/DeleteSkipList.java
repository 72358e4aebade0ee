/*
 * Process-wide set of paths, held in one lazily created instance, that both precondition checkers
 * consult. A busy file raises FILE_IS_BUSY only when its path is listed here.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

import java.util.HashSet;

public class DeleteSkipList {


    private HashSet<String> skipList;
    private static volatile DeleteSkipList instance = null;

    private DeleteSkipList(){
        skipList = new HashSet<>();
    }


    public static DeleteSkipList getInstance(){
        if (instance == null){
            instance = new DeleteSkipList();
        }
        return instance;
    }

    /**
     * Null is rejected, and duplicate paths collapse into one entry.
     */
    public void addToSkipList(String filePath) {
        if (filePath == null){
            throw new IllegalArgumentException(" filePath can not be null");
        }
        skipList.add(filePath);
    }

    /**
     * Lookups are exact string matches, so the same file written as a different path string is not
     * found.
     */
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
