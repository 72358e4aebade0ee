package com.pridefen.uem.encryption.bookmark;

import android.content.Context;

import java.io.File;

/**
 * Class is responsible for cleaning needed bookmark and his childs
 * Not clean if it cannot find bookmark by remembering particular file or folder
 */
public class BookmarksCleaner {

    private BMark rememberedForDeletion = null;
    private BookmarksManager manager;
    private boolean cleanedAny;

    public BookmarksCleaner(Context context) {
        manager = new BookmarksManager(context);
    }

    /**
     * Method looks up the bookmark of the given file or folder and saves it for future deletion
     */
    public void rememberBookmarkToDelete(File file){
       rememberedForDeletion = manager.getBookmarkByLocalPath(file.getPath(), file.isDirectory());
    }

    /**
     * Method deletes cached bookmark and his child bookmarks
     * Does nothing if remembered bookmark is null
     */
    public void deleteRememberedBookmarkWithChilds(){
        if (rememberedForDeletion != null){
            manager.deleteBookmarkAndChilds(rememberedForDeletion);
            cleanedAny = true;
        }
    }

    public void cleanBookmarkWithChilds(File file){
        BMark mark = manager.getBookmarkByLocalPath(file.getPath(), file.isDirectory());
        if (mark != null) {
            manager.deleteBookmarkAndChilds(mark);
            cleanedAny = true;
        }
    }

    public void reInit(){
        rememberedForDeletion = null;
    }

    public boolean isCleanedAny() {
        return cleanedAny;
    }
}
