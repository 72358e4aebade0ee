/*
 * Builds the ordered rows of the navigation drawer as NavigationItemData values, and defines that
 * value type. init lays out title rows, each followed by its items, for favorites, storages,
 * clouds and operations. It takes each comment from the bookmark, decrypted-file, storage and
 * operation counters at call time, so the comments are a snapshot that the adapter later
 * refreshes. Each item row carries a NavigationCommand bound to the same receiver plus a
 * UISection, and cloud rows also carry a cloud type; NavigationAdapter uses that pair to find and
 * re-select rows.
 */
package com.pridefen.uem.encryption.navigationpannel;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateAddCloudStorage;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateBookmarks;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateDecrypted;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateGenericCloud;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateInternalStorage;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateOperations;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateSDCard;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommand;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.util.ArrayList;

public class NavigationData extends ArrayList<NavigationData.NavigationItemData> {

    /**
     * Row order is: favorites title, favorites, decrypted, storages title, internal storage, SD
     * card, clouds title, one row per linked cloud, add-cloud, operations title, operations. The
     * SD card and add-cloud rows are conditional. Without an SD card the first cloud row sits at
     * 6; with one, it sits at 7.
     */
    public static ArrayList<NavigationItemData> init(NavigationCommandReceiver receiver) {
        ArrayList<NavigationItemData> data = new ArrayList<>();

        // Title rows pass 0 for the icon and option name and get no command, direction or cloud
        // type; only nameResId is used when they are bound.
        data.add(new NavigationItemData(NavigationAdapter.TYPE_TITLE, 0, R.string.left_panel_subtitle_favorites, 0, false));

        NavigationItemData favoritesItem = new NavigationItemData(NavigationAdapter.TYPE_ITEM, R.drawable.ic_navigate_bookmarks, R.string.left_panel_title_favorites, 0, false);
        favoritesItem.setCommand(new NavigateBookmarks(receiver));
        favoritesItem.setDirection(UISection.Favorites);
        // The comment is the bookmarked files and folders count text, as it stands when the list
        // is built.
        favoritesItem.setComment(BookmarksManager.getFilesFoldersCountString());
        data.add(favoritesItem);

        NavigationItemData decryptedItem = new NavigationItemData(NavigationAdapter.TYPE_ITEM, R.drawable.ic_navigate_decrypted, R.string.left_panel_title_decrypted, 0, false);
        decryptedItem.setCommand(new NavigateDecrypted(receiver));
        decryptedItem.setDirection(UISection.Decrypted);
        decryptedItem.setComment(DecryptedEntriesManager.getFilesCountString());
        data.add(decryptedItem);


        data.add(new NavigationItemData(NavigationAdapter.TYPE_TITLE, 0, R.string.left_panel_subtitle_storages, 0, false));

        NavigationItemData localStorageItem = new NavigationItemData(NavigationAdapter.TYPE_ITEM, R.drawable.ic_navigate_device, R.string.device_storage_name, 0, false);
        localStorageItem.setCommand(new NavigateInternalStorage(receiver));
        localStorageItem.setDirection(UISection.InternalStorage);
        // The null cloud argument goes with the Internal storage type; the result is the free and
        // total space text.
        localStorageItem.setComment(StorageUtils.getStorageFreeAndTotalSpace(StorageType.Internal, null));
        data.add(localStorageItem);

        boolean hasSD = StorageUtils.hasSecondaryExternalStorage();
        // The SD card row exists only when a secondary external storage is present, and it shifts
        // every later position by one.
        if (hasSD) {
            NavigationItemData sdCardItem = new NavigationItemData(NavigationAdapter.TYPE_ITEM, R.drawable.ic_navigate_sdcard, R.string.external_storage_name, 0, false);
            sdCardItem.setComment(StorageUtils.getStorageFreeAndTotalSpace(StorageType.External, null));
            sdCardItem.setCommand(new NavigateSDCard(receiver));
            sdCardItem.setDirection(UISection.ExternalStorage);
            data.add(sdCardItem);
        }

        data.add(new NavigationItemData(NavigationAdapter.TYPE_TITLE, 0, R.string.left_panel_subtitle_cloud_storages, 0, false));
        // Goes through every CloudStorages value in declaration order, and only those reported
        // linked by the local check get a row. Both the attempt and the success for Dropbox are
        // debug-logged.
        for (CloudStorages cloudStorage : CloudStorages.values()) {
            if (cloudStorage.equals(CloudStorages.DROPBOX)) {
                Log.d("encryption.UI", NavigationData.class.getSimpleName() + " PanUpdate try to add panel add " + cloudStorage);
            }

            if (CloudUtils.isLinkedToCloudLoclaCheck(cloudStorage)) {
                data.add(makeCloudItemData(cloudStorage, receiver));
                if (cloudStorage.equals(CloudStorages.DROPBOX)) {
                    Log.d("encryption.UI", NavigationData.class.getSimpleName() + " PanUpdate success to add to panel " + cloudStorage);
                }
            }
        }
        // The add-cloud row appears only while at least one cloud is not linked.
        if (!CloudUtils.isAllCloudsLinkedLocalCheck()) {
            NavigationItemData addCloudStorageItem = new NavigationItemData(NavigationAdapter.TYPE_ITEM, R.drawable.ic_navigate_add_cloud, R.string.left_panel_title_addcloud, 0, false);
            addCloudStorageItem.setCommand(new NavigateAddCloudStorage(receiver));
            addCloudStorageItem.setDirection(UISection.CloudManager);
            data.add(addCloudStorageItem);
        }

        data.add(new NavigationItemData(NavigationAdapter.TYPE_TITLE, 0, R.string.left_panel_subtitle_operations, 0, false));

        data.add(makeOperationsItemData(receiver));


        return data;
    }

    /**
     * Also used by NavigationAdapter.updateOperationsSection to rebuild the row with fresh counts.
     * The comment fills operations_summary with two plural phrases: one for running non-canceled
     * operations and one for stored failure summaries. Each count is passed twice, once to pick
     * the plural form and once as the format argument; for example, 1 running and 3 failures pick
     * the singular and the plural form.
     */
    public static NavigationItemData makeOperationsItemData(NavigationCommandReceiver receiver) {
        NavigationItemData operationsItem = new NavigationItemData(NavigationAdapter.TYPE_ITEM, R.drawable.ic_running_operations, R.string.left_panel_title_operations, 0, false);
        operationsItem.setCommand(new NavigateOperations(receiver));
        operationsItem.setDirection(UISection.Operations);
        int failures = OperationResultSummary.getSummaries(EncryptionApplication.getAppContext()).size();
        String failuresComment = EncryptionApplication.getAppContext().getResources().getQuantityString(R.plurals.left_panel_comment_operation_failures, failures, failures);
        int running = EncryptionApplication.getApplication().getOperationManager().getRunningNonCanceledOperations().size();
        String runningComment = EncryptionApplication.getAppContext().getResources().getQuantityString(R.plurals.left_panel_comment_running_operations, running, running);
        operationsItem.setComment(EncryptionApplication.getAppContext().getString(R.string.operations_summary, runningComment, failuresComment));
        return operationsItem;
    }

    public static NavigationItemData makeCloudItemData(CloudStorages cloudStorage, NavigationCommandReceiver receiver) {

        // Cloud rows are the only ones built here with an option, a sign-out label, which the
        // adapter shows in the option view.
        NavigationItemData cloudItem = new NavigationItemData(NavigationAdapter.TYPE_ITEM, CloudUtils.getStorageIconResId(cloudStorage), cloudStorage.getStorageNameResId(), R.string.panel_action_sign_out, true);
        cloudItem.setCommand(new NavigateGenericCloud(receiver, cloudStorage));
        // All cloud rows share UISection.Cloud, so only the cloud type lets findItemPosition and
        // getItemData(CloudStorages) tell them apart.
        cloudItem.setCloudType(cloudStorage);
        cloudItem.setDirection(UISection.Cloud);
        cloudItem.setComment(StorageUtils.getStorageFreeAndTotalSpace(StorageType.Cloud, cloudStorage));

        return cloudItem;
    }

    /**
     * Holds one drawer row. Type, icon, name, option label and hasOption are fixed at
     * construction; command, comment, cloud type and direction are set afterwards and stay null
     * until then.
     */
    public static class NavigationItemData {
        private int type;
        private int iconResId;
        private int nameResId;
        /**
         * Mutable so the adapter can change it in place, as it does with the cloud space text.
         */
        private String comment;
        private int optionNameResId;
        private boolean hasOption;
        private NavigationCommand command;
        private CloudStorages cloudType;
        private UISection direction;

        public NavigationItemData(int type, int iconResId, int nameResId, int optionNameResId, boolean hasOption) {
            this.type = type;
            this.iconResId = iconResId;
            this.nameResId = nameResId;
            this.optionNameResId = optionNameResId;
            this.hasOption = hasOption;
        }

        public int getType() {
            return type;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getNameResId() {
            return nameResId;
        }

        public int getOptionNameResId() {
            return optionNameResId;
        }

        public boolean isHasOption() {
            return hasOption;
        }

        public NavigationCommand getCommand() {
            return command;
        }

        public void setCommand(NavigationCommand command) {
            this.command = command;
        }

        public void setCloudType(CloudStorages cloudType) {
            this.cloudType = cloudType;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public CloudStorages getCloudType() {
            return cloudType;
        }

        public UISection getDirection() {
            return direction;
        }

        public void setDirection(UISection direction) {
            this.direction = direction;
        }

        @Override
        public String toString() {
            // Gives the type code, a space, then the localized name, such as 100 followed by the
            // row's name.
            String superStr = type + " ";
            superStr = superStr + EncryptionApplication.getAppContext().getString(nameResId);
            return superStr;
        }
    }

}
