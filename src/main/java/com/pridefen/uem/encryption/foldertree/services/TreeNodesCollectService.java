/*
 * Handles each request on the IntentService worker thread. It reads the folder to expand from the
 * intent extras and collects its child nodes, including expanded descendants, through
 * SubTreeCollectorImpl. It then reports them in an ordered broadcast limited to this app's
 * package. The broadcast carries the nodes, the position to insert them at, and an optional path
 * to select, under keys defined by NodeSubTreeAdapter.
 */
package com.pridefen.uem.encryption.foldertree.services;

import android.app.IntentService;
import android.content.Intent;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.foldertree.TreeNodeInfoImpl;
import com.pridefen.uem.encryption.foldertree.ui.NodeSubTreeAdapter;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class TreeNodesCollectService extends IntentService {
    public static final String KEY_FROM_INTERNET = "from_internet";
    public static final String KEY_STORAGE_TYPE = "storage_type";
    public static final String KEY_POSITION_TO_INSERT = "position";
    public static final String KEY_NEXT_DEPTH_LEVEL = "level";
    public static final String KEY_FOLDER_PATH = "folder_path";
    public static final String KEY_PATH_TO_SELECT = "path_to_select";
    public static final String KEY_NETWORK_PATH_DATA = "network_path_data";
    public static final String KEY_CLOUD_TYPE = "cloud_type";
    private boolean showHiddenFolders;
    private boolean fromIntenet;

    public TreeNodesCollectService() {
        super(TreeNodesCollectService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Long timeStart = System.nanoTime();

        showHiddenFolders = PreferenceUtils.isShowAndProcessHiden(this);
        // Defaults to false, so cached cloud metadata is used unless the caller asks for a live
        // refresh.
        fromIntenet = intent.getBooleanExtra(KEY_FROM_INTERNET, false);

        StorageType storageType = (StorageType) intent.getSerializableExtra(KEY_STORAGE_TYPE);
        // A missing position or level defaults to 0. A missing storage type, path, network data or
        // cloud type comes back as null.
        int position = intent.getIntExtra(KEY_POSITION_TO_INSERT, 0);
        int nextLevel = intent.getIntExtra(KEY_NEXT_DEPTH_LEVEL, 0);
        String folderPath = intent.getStringExtra(KEY_FOLDER_PATH);
        String pathToSelect = intent.getStringExtra(KEY_PATH_TO_SELECT);
        NetworkPathInfo networkPathInfo = intent.getParcelableExtra(KEY_NETWORK_PATH_DATA);
        CloudStorages type = (CloudStorages) intent.getSerializableExtra(KEY_CLOUD_TYPE);

        SubTreeCollector subTreeCollector = new SubTreeCollectorImpl(this, fromIntenet);
        List<TreeNodeInfoImpl> nodeChilds = subTreeCollector.getNodeChildsWithExpandeds(storageType,
                folderPath, nextLevel, type, networkPathInfo);

        Intent broadcastIntent = new Intent(NodeSubTreeAdapter.ACTION_EXPAND_NODE);
        broadcastIntent.setPackage(getPackageName());
        // Copies the list into an ArrayList because putParcelableArrayListExtra requires one,
        // while the collector returns a List.
        broadcastIntent.putParcelableArrayListExtra(NodeSubTreeAdapter.EXTRA_NODES, new ArrayList<TreeNodeInfoImpl>(nodeChilds));
        broadcastIntent.putExtra(NodeSubTreeAdapter.EXTRA_ROOT_POSITION, position);
        // The extra is left out when there is no path to select, so receivers find it absent
        // rather than null.
        if(pathToSelect != null) {
            broadcastIntent.putExtra(NodeSubTreeAdapter.EXTRA_PATH_TO_SELECT, pathToSelect);
        }

        Log.i("pridefen.UI.TREE", this.getClass().getSimpleName() + " expanded nodes collection for storage " +
                storageType + " and path " + folderPath + " has taken " + (System.nanoTime() - timeStart)/1000000 + "ms");

        // Sent as an ordered broadcast with no required permission, so receivers get it one at a
        // time in priority order.
        sendOrderedBroadcast(broadcastIntent, null);
    }
}
