/*
 * Shows, hides and queries the single FoldersTreeFragment held in R.id.tree_content under one tag,
 * switching the tree container's visibility along with it. Every lookup goes through that tag, so
 * only the fragment added by showTree is ever found.
 */
package com.pridefen.uem.encryption.foldertree.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;

public class TreeManager {
    public static final String TAG_TREE_FRAGMENT = "tree_fragment";
    private FragmentManager fragmentManager;
    private View treeContainer;

    public TreeManager(FragmentManager fragmentManager, View treeContainer) {
        this.fragmentManager = fragmentManager;
        this.treeContainer = treeContainer;
    }

    /**
     * replace swaps out whatever is in tree_content, so at most one tree fragment exists.
     * commitAllowingStateLoss lets this run even after the activity has saved its state.
     */
    public void showTree(Bundle initialArguments, String nodePath) {
        treeContainer.setVisibility(View.VISIBLE);
        FoldersTreeFragment treeFragment = new FoldersTreeFragment();
        treeFragment.setArguments(initialArguments);
        treeFragment.setNodeTogoOnStart(nodePath);
        fragmentManager.beginTransaction().replace(R.id.tree_content, treeFragment, TAG_TREE_FRAGMENT)
                .commitAllowingStateLoss();
    }

    /**
     * Navigates the current tree to the given path; it does nothing when no tree fragment is
     * present.
     */
    public void updateTree(String aTreePath) {
        FoldersTreeFragment fragmentByTag = (FoldersTreeFragment) fragmentManager.findFragmentByTag(TAG_TREE_FRAGMENT);
        if (fragmentByTag == null) {
            return;
        }
        fragmentByTag.gotoFolder(aTreePath);
    }

    public void updateRefreshTreeFolder(String aTreePath) {

    }

    /**
     * The container is hidden even when no fragment is found.
     */
    public void hideTree() {
        treeContainer.setVisibility(View.GONE);
        FoldersTreeFragment treeFragment = (FoldersTreeFragment) fragmentManager.findFragmentByTag(TAG_TREE_FRAGMENT);
        if (treeFragment == null) {
            return;
        }
        fragmentManager.beginTransaction().remove(treeFragment).commitAllowingStateLoss();
    }

    public boolean isTreeShowing(StorageType storageType, CloudStorages cloudType) {
        FoldersTreeFragment treeFragment = (FoldersTreeFragment) fragmentManager.findFragmentByTag(TAG_TREE_FRAGMENT);
        if (treeFragment == null) {
            return false;
        }
        // Matches only when the storage type is equal and the cloud type is the same enum
        // constant; a null cloud type matches only null.
        if (treeFragment.getStorageType().equals(storageType) && treeFragment.getCloudType() == cloudType) {
            return true;
        }
        return false;
    }

    /**
     * True for any tree fragment, whatever its storage or cloud type.
     */
    public boolean isTreeShowing() {
        FoldersTreeFragment treeFragment = (FoldersTreeFragment) fragmentManager.findFragmentByTag(TAG_TREE_FRAGMENT);
        return treeFragment != null;
    }
}
