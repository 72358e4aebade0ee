/*
 * Runs on a background thread to insert or delete bookmark rows through the content resolver at
 * BookMarksContract.CONTENT_URI, draining one of two shared singleton queues chosen by the
 * bookmark flag. doInBackground snapshots and empties BookmarkQueue when adding or UnbookmarkQueue
 * when removing, then batches inserts or issues one delete per entry. When the run finishes or is
 * cancelled, local broadcasts tell listeners to refresh bookmarks and the panel.
 */
package com.pridefen.uem.encryption.bookmark;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.enums.CloudPathType;
import com.pridefen.uem.encryption.loader.BookmarksLoader;
import com.pridefen.uem.encryption.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BookmarkTask extends AsyncTask<Void, Void, Void> {

    /**
     * true if task should add bookmarks, false if it should delete them
     */
    private boolean bookmark = true;
    private Context context = null;

    public BookmarkTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (bookmark){
            // Copying before clearing gives this run its own list, which the add path then
            // consumes by removing items from its head.
            List<BMark> queue = new ArrayList<BMark>(BookmarkQueue.getInstance().getQueue());
            BookmarkQueue.getInstance().getQueue().clear();
            if (queue.size() == 0)
                return null;
            addManyBookmarksFromPath(queue);
        } else { // unbookmark / delete bookmark
            List<BMark> queue = new ArrayList<BMark>(UnbookmarkQueue.getInstance().getQueue());
            UnbookmarkQueue.getInstance().getQueue().clear();
            if (queue.size() == 0)
                return null;
            removeManyBookmarksByPaths(queue);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        // Unlike onPostExecute, this broadcast carries no toast extra, and BookmarksLoader is
        // notified directly; full batches inserted before the cancel stay in the table.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION"));
        BookmarksLoader.notifyContentChanged(context);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Intent bookmarkUpdateIntent = new Intent("com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION");
        bookmarkUpdateIntent.putExtra("update_bookmark_with_toast", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(bookmarkUpdateIntent);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL"));
        super.onPostExecute(aVoid);
    }

    /**
     * Read once in doInBackground, so it has to be set before the task executes; false switches
     * the run to the removal path.
     */
    public void setBookmark(boolean bookmark) {
        this.bookmark = bookmark;
    }

    public boolean isBookmark() {
        return bookmark;
    }

    private void addManyBookmarksFromPath(List<BMark> bookmarksPathes) {
        ContentResolver resolver = context.getContentResolver();
        // Batch size is the smaller of 1500 and the entries left: for 3200 new bookmarks the
        // arrays hold 1500, 1500, then 200, and each fills exactly before it is inserted.
        int maximumBulkSize = bookmarksPathes.size() > 1500 ? 1500 : bookmarksPathes.size();
        ContentValues[] bulkData = new ContentValues[maximumBulkSize];
        int i = 0;
        while (!bookmarksPathes.isEmpty()) {
            if (isCancelled()) break;
            BMark mark = bookmarksPathes.remove(0);

            // Entries that already have a row are skipped without taking a slot, so an array sized
            // from the remaining count may not fill; the tail insert below handles that.
            if (mark.isExists(this.context))
                continue;

            ContentValues values = new ContentValues();

            values.put("file_name", mark.getName());
            values.put("full_path", mark.getPath_on_device());
            values.put("is_folder", mark.isFolder());
            values.put("storage_type", mark.getStorageType().name());
            // A null cloud type and null optional paths are written as empty strings.
            values.put("cloud_type", mark.getCloudType() != null ? mark.getCloudType().name() : "");

            // for network neighborhood
            values.put("path_of_ids", mark.getPath_of_IDs() != null ? mark.getPath_of_IDs() : "");

            //for cloud
            values.put("user_vissible_path", mark.getUser_visible_path() != null ? mark.getUser_visible_path() : "");

            values.put("path_on_cloud", mark.getPath_on_cloud() != null ? mark.getPath_on_cloud() : "");
            values.put("is_downloaded", mark.isDownloaded());

            bulkData[i] = values;
            i++;

            // A full array is inserted, then a new one is sized from what is left; once the list
            // is empty that size is zero, the loop ends and i is zero.
            if (i == maximumBulkSize) {
                long t = System.nanoTime();
                resolver.bulkInsert(BookMarksContract.CONTENT_URI, bulkData);
                Log.i("encryption.DATABASE", "ControlledWrapper insert bulk of 500 time is " + (System.nanoTime() - t) / 1000000d + " milliseconds");
                i = 0;
                maximumBulkSize = bookmarksPathes.size() > 1500 ? 1500 : bookmarksPathes.size();
                bulkData = new ContentValues[maximumBulkSize];
            }
        }

        // A cancelled run drops the partly filled array; earlier full batches are not rolled back.
        if (isCancelled()) {
            return;
        }
        // Arrays.copyOf trims the trailing null slots left when skipped entries kept the array
        // from filling.
        if (i > 0)
            resolver.bulkInsert(BookMarksContract.CONTENT_URI, Arrays.copyOf(bulkData, i));
    }

    private void removeManyBookmarksByPaths(List<BMark> bookmarksPathes) {
        ContentResolver resolver = context.getContentResolver();

        int deletedCounter = 0;
        for (BMark mark : bookmarksPathes) {
            // The columns that identify the row depend on the entry: no cloud type matches
            // full_path, a Network path type matches cloud_type with path_of_ids, and any other
            // cloud type matches cloud_type with user_vissible_path. The last else belongs to the
            // outer if.
            if (mark.getCloudType() != null)
                if (mark.getCloudType().getPathType().equals(CloudPathType.Network)) {
                    String[] selectionArgsLan = {mark.getCloudType().name(), mark.getPath_of_IDs()};
                    deletedCounter += resolver.delete(BookMarksContract.CONTENT_URI, "cloud_type=? AND path_of_ids=?", selectionArgsLan);
                } else {
                    String[] selectionArgs = {mark.getCloudType().name(), mark.getUser_visible_path()};
                    deletedCounter += resolver.delete(BookMarksContract.CONTENT_URI, "cloud_type=? AND user_vissible_path=?", selectionArgs);
                }
            else {
                String[] selectionArgs = {mark.getPath_on_device()};
                deletedCounter += resolver.delete(BookMarksContract.CONTENT_URI, "full_path=?", selectionArgs);
            }
        }

        // The count sums the rows each delete reports, so it can exceed the number of entries when
        // several rows match one entry.
        Log.i("encryption.DATABASE", "ControlledWrapper deleted bookmark  " + deletedCounter);
    }
}
