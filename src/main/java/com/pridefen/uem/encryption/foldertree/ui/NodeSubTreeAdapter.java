/*
 * Drives a RecyclerView that shows a folder tree as a flat list, where each expanded node's
 * descendants sit in the rows right after it and are indented by level. Clicks and navigation
 * requests are posted to a main-thread handler. That handler either collapses rows in place or
 * asks a worker handler on a background HandlerThread to collect a node's subtree. The worker
 * sends the filled node back as an expand or update result, and the main thread splices it into
 * the shared list, widens the rows to fit the longest name and restores the selection. The adapter
 * must be attached before requests run, since attaching creates the root and starts its first
 * load.
 */
package com.pridefen.uem.encryption.foldertree.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.foldertree.NodeChangeListener;
import com.pridefen.uem.encryption.foldertree.TreeNodeInfoImpl;
import com.pridefen.uem.encryption.foldertree.services.SubTreeCollectorImpl;
import com.pridefen.uem.encryption.item.ItemHeader;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.OperationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * The adapter is its own main-thread Handler.Callback, so every message sent to uiHandler lands in
 * handleMessage below. The list edits in collapseNodeIntern and in the result cases therefore run
 * on the main thread.
 */
public class NodeSubTreeAdapter extends RecyclerView.Adapter<NodeSubTreeAdapter.TreeViewHolder> implements NodeChangeListener, Handler.Callback {

    /**
     * Name given to the background HandlerThread, both at construction and each time it is
     * recreated on detach.
     */
    public static String HANDLER_THREAD_TAG = "clicks_handler";

    /**
     * Distinct codes shared by uiHandler (results, collapse, select, click, expand-to-node) and
     * workerHandler (expand and update requests). Keep them unique.
     */
    public static final int MSG_HANDLE_EXPAND_RESULT = 0x48000;
    public static final int MSG_HANDLE_EXPAND_REQUEST = 0x90000;
    public static final int MSG_HANDLE_UPDATE_SUBTREE_RESULT = 0x4800000;
    public static final int MSG_HANDLE_UPDATE_SUBTREE_REQUEST = 0x2400000;
    public static final int MSG_HANDLE_COLLAPSE_NODE_BY_INDEX = 0x1200000;
    public static final int MSG_HANDLE_SELECT_NODE_BY_INDEX = 0x900000;
    public static final int MSG_HANDLE_SELECT_NODE_BY_PATH = 0x480000;
    public static final int MSG_HANDLE_EXPAND_TO_NODE = 0x240000;
    public static final int MSG_HANDLE_ITEM_CLICK = 0x120000;

    public static String EXTRA_NODES = "nodes";
    public static String EXTRA_ROOT_POSITION = "root_position";
    public static String EXTRA_PATH_TO_SELECT = "path_to_select";
    public static String ACTION_EXPAND_NODE = "com.pridefen.uem.encryption.broadcast.ACTION_EXPAND_NODE";

    /**
     * Indent per tree level in dp. The constructor turns it into pixels as SUBTREE_PADDING, so 16
     * dp at density 2.0 gives 32 px.
     */
    public static int SUBTREE_PADDING_STEP_DP = 16;

    private static final int ROOT_LEVEL = 0;

    /**
     * Width in pixels given to every row's layout params. It starts at 0, is raised to
     * NORMATL_WIDTH on bind, and is recomputed from the longest name whenever rows are added or
     * removed, so long names can make rows wider than the list.
     */
    public int WIDTH = 0;
    /**
     * Visible width of the list, taken once from the first parent that creates a view holder or
     * from setNormalWidth. A value of 0 means it is not yet known, and calculateNodeMaxWidth then
     * starts from 0.
     */
    public int NORMATL_WIDTH = 0;
    public int SUBTREE_PADDING = 0;
    /**
     * Row height in pixels, read once from the list_item_height dimension when the adapter is
     * first attached.
     */
    public int ITEM_HEIGHT = 0;

    private RecyclerView parent;
    /**
     * Rows shown by the list, in display order. A node's expanded descendants follow it directly,
     * which lets collapse and update treat a subtree as one contiguous run. Root loads replace
     * this list with the root's own expand list.
     */
    private List<TreeNodeInfoImpl> data;
    /**
     * The level 0 node. It is never a row itself, only the source of the top-level list.
     */
    private TreeNodeInfoImpl root;
    private View.OnClickListener clickListener;
    private FoldersTreeFragment.Callbacks callbacks = null;
    private SubTreeReqHandler workerHandler;
    private Handler uiHandler;
    private StorageType storageType;
    private CloudStorages cloud;
    private TreeLoadingComplete treeLoadingCompleteListener;
    /**
     * Path to reveal once the root finishes loading. The root result consumes it and clears it, so
     * later root reloads don't navigate again.
     */
    private String nodeToGoToPath;

    /**
     * Row position of the selected node, or -1 when none is selected. onBindViewHolder compares
     * each position against it to set the selected state.
     */
    private int lastCheckedIndex = -1;

    /**
     * Started in the constructor and quit in onDetachedFromRecyclerView, which replaces it with a
     * fresh thread that the next attach starts.
     */
    private ClicksHandlerThread clicksHandlerThread = new ClicksHandlerThread(HANDLER_THREAD_TAG, Process.THREAD_PRIORITY_BACKGROUND);

    /**
     * Starts the worker thread first, because HandlerThread.getLooper returns null for a thread
     * that isn't started. The worker handler then runs on that looper while uiHandler runs on the
     * main looper. For the padding, density 3.0 times 16 dp gives 48 px per level.
     */
    public NodeSubTreeAdapter(StorageType storageType, CloudStorages cloudProviders) {
        clicksHandlerThread.start();
        uiHandler = new Handler(Looper.getMainLooper(), this);
        workerHandler = new SubTreeReqHandler(clicksHandlerThread.getLooper());
        workerHandler.setUIHandler(uiHandler);

        this.storageType = storageType;
        this.cloud = cloudProviders;
        data = new ArrayList<>();

        SUBTREE_PADDING = (int) ((EncryptionApplication.getAppContext().getResources().getDisplayMetrics().density) * SUBTREE_PADDING_STEP_DP);
    }

    @Override
    public TreeViewHolder onCreateViewHolder(ViewGroup parentGroup, int typeView) {
        // Captures the list width once, the first time a view holder is made; later calls keep the
        // stored value.
        updateNormalWidth(parentGroup);
        NodeView inflate = new NodeView(parentGroup.getContext());
        TreeViewHolder treeViewHolder = new TreeViewHolder(inflate);
        Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": new view is created");
        return treeViewHolder;
    }

    @Override
    public void onBindViewHolder(TreeViewHolder viewHolder, int position) {
        // Raises WIDTH to the list width when no wider value has been computed, so rows are never
        // narrower than the visible list.
        updateTreeWidthVars(parent);
        TreeNodeInfoImpl currentNode = data.get(position);

        NodeView itemView = viewHolder.getItemView();

        if ( clickListener != null )
            itemView.setOnClickListener(clickListener);

        // A row is clickable only when no operation is running on its path and no subtree load is
        // pending for it.
        boolean enabledState = OperationUtils.isBusy(currentNode.getNodeFullPath())
                ? false : !currentNode.isWaitingForSubtree();
        itemView.setEnabled(enabledState);

        // The progress indicator shows exactly while the node waits for its subtree, the same flag
        // that disables the row.
        int vis = currentNode.isWaitingForSubtree() ? View.VISIBLE : View.GONE;
        itemView.setExpandingProgressVisibility(vis);

        boolean selectState = getCheckedIndex() == position;
        itemView.setSelected(selectState);

        setupNodeName(itemView, currentNode);
        setupNodeComment(itemView, currentNode);

        updateTreeWidth(itemView, currentNode, parent);

        setNodeTag(itemView, currentNode);

        Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": onBind position " + position + " {selected, enabled, waitsSubtree} are { " +
                itemView.isSelected() + ", " + itemView.isEnabled() + ", " + currentNode.isWaitingForSubtree() + " }");
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Stored so the result handlers can reach a Context and the layout manager. It becomes
        // null on detach, which makes expand results and selections be ignored.
        parent = recyclerView;
        updateItemDefaultHeight(parent.getContext());

        // After a detach the thread is a fresh, unstarted one, so it is started here and a new
        // worker handler is built on its looper to restore background loading. On the first attach
        // the constructor has already started the thread, so this block is skipped.
        if ( clicksHandlerThread.getState() == Thread.State.NEW ) {
            clicksHandlerThread.start();
            workerHandler = new SubTreeReqHandler(clicksHandlerThread.getLooper());
        }


        workerHandler.setContext(parent.getContext());
        workerHandler.setUIHandler(uiHandler);
        workerHandler.setAdapter(this);

        // Each attach builds a new root and requests its subtree. The level 0 result then replaces
        // data, WIDTH and root as a whole.
        root = new TreeNodeInfoImpl(storageType, cloud);
        requestNodeExpand(root, null, false);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        parent = null;
        // Quitting ends the looper and drops requests still queued on it. A new unstarted thread
        // is left for the next attach, and the worker loses its Context, UI handler and adapter
        // references.
        clicksHandlerThread.quit();
        clicksHandlerThread = new ClicksHandlerThread(HANDLER_THREAD_TAG, Process.THREAD_PRIORITY_BACKGROUND);

        workerHandler.setContext(null);
        workerHandler.setUIHandler(null);
        workerHandler.setAdapter(null);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void updateNormalWidth(View parent) {
        // Only the first non-zero width sticks; while NORMATL_WIDTH is 0, each call measures the
        // parent's visible rectangle again.
        if ( NORMATL_WIDTH == 0 ) {
            Rect rect = new Rect();
            parent.getGlobalVisibleRect(rect);
            NORMATL_WIDTH = rect.width();
        }
    }

    public void setNormalWidth(int width) {
        // Accepts only the first positive width, then rebinds every row so each one picks it up
        // through updateTreeWidthVars.
        if ( NORMATL_WIDTH == 0 && width > 0) {
            NORMATL_WIDTH = width;
            notifyDataSetChanged();
        }
    }

    public void updateTreeWidth(NodeView itemView, TreeNodeInfoImpl node, View parent) {
        // Level 1 rows get no indent, and each deeper level adds SUBTREE_PADDING. With 32 px per
        // level, a level 3 node is indented 64 px.
        int padding = (node.getLevel() - 1) * SUBTREE_PADDING;
        ViewGroup.LayoutParams lp = new RecyclerView.LayoutParams(WIDTH, ITEM_HEIGHT);

        itemView.setPadding(padding, 0, 0, 0);
        itemView.setLayoutParams(lp);
    }

    public void setNodeTag(NodeView itemView, TreeNodeInfoImpl node) {
        // The row's tag is the node's full path, the same key that getIndexForNodeByPath matches
        // on.
        itemView.setTag(node.getNodeFullPath());
    }

    @Override
    public void onNodeChange() {
        // Rebinds every row, so the enabled, progress and selection state of each one is
        // recomputed.
        notifyDataSetChanged();
    }

    @Override
    public void onNodeChange(ItemHeader file) {
        file.getName();
    }

    /**
     * invokes the internal node click handler
     * work as middle part of the click processing
     * @param position - position of the node view in the list
     */
    public void handleClick(int position) {
        // A position of -1 means there is no valid row, so nothing is posted.
        if (position == -1) return;

        // Posting instead of handling the click directly queues it behind messages already waiting
        // on the main looper, such as pending expand results, so it sees the list they leave
        // behind.
        Message message = uiHandler.obtainMessage(MSG_HANDLE_ITEM_CLICK, position, 0);
        uiHandler.sendMessageDelayed(message, 0);
    }

    /**
     * re-requests the sub-tree of the root node, loading it from the internet
     * ASYNCHRONOUS UI OPERATION
     */
    public void updateNodeTreeWorkThread() {
        // The result of this reload takes the level 0 branch in handleMessage and replaces the
        // whole list.
        requestNodeExpand(root, null, true);
    }

    public void setCallbacks(FoldersTreeFragment.Callbacks callbacks) {
        this.callbacks = callbacks;
    }


    /**
     * sets check state for custom node item view
     * @param checkedIndex - index of the node in the list
     */
    public void setCheckedIndex(int checkedIndex) {
        // Both the new row and the previous row are refreshed, so onBindViewHolder moves the
        // highlight. Moving from row 2 to row 5 rebinds 5 and then 2.
        notifyItemChanged(checkedIndex);
        int prevIdx = lastCheckedIndex;
        lastCheckedIndex = checkedIndex;
        notifyItemChanged(prevIdx);

        Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": node with index " + checkedIndex + " was checked, with " + prevIdx + " updated");
    }

    /**
     * gets the index of currently checked node
     * @return checked node index or -1 if node not checked
     */
    public int getCheckedIndex() {
        return lastCheckedIndex;
    }

    public void handleGoToNode(String pathToNode) {
        int toSelectIndex = getIndexForNodeByPath(pathToNode);
        int prevIndex = getCheckedIndex();
        // Nothing happens if the path is already the selected row. This also covers a path that
        // isn't listed while nothing is selected, since both indexes are then -1.
        if ( toSelectIndex == prevIndex ) return;

        // Handled on the main thread by expandToCurrentNode, which either selects the node now or
        // first loads its nearest listed ancestor.
        Message msg = uiHandler.obtainMessage(MSG_HANDLE_EXPAND_TO_NODE, pathToNode);
        msg.sendToTarget();
    }

    public void updateNodeSubtree(String name) {
        // name must not be null. The root has no row, so its path is matched against root
        // directly. Other paths are refreshed only when they are listed and expanded, since an
        // update replaces the rows shown under the node.
        if ( name.equals(root.getNodeFullPath()) ){
            // we are in the ROOT, request for root updates
            requestNodeUpdate(root);
        } else {
            int idx = getIndexForNodeByPath(name);
            if ( idx == -1 ) return;

            TreeNodeInfoImpl nodeEntry = data.get(idx);
            if ( !nodeEntry.isExpanded() ) return;

            requestNodeUpdate(nodeEntry);
            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": subtree update for " + name + " is initiated");
        }
    }

    public void setClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    public void setTreeLoadingCompleteListener(TreeLoadingComplete listener) {
        this.treeLoadingCompleteListener = listener;
    }

    /**
     * Only read when a root result arrives, so it takes effect on the next root load.
     */
    public void setNodeToGoToPath(String nodeToGoToPath) {
        this.nodeToGoToPath = nodeToGoToPath;
    }

    private void updateTreeWidthVars(View parent) {
        if ( WIDTH == 0 || WIDTH < NORMATL_WIDTH ) {
            WIDTH = NORMATL_WIDTH;
            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": NW = " + NORMATL_WIDTH + ", W = " + WIDTH + ", PADD = " + SUBTREE_PADDING);
        }
    }

    private void updateItemDefaultHeight(Context context) {
        if ( ITEM_HEIGHT == 0 ) {
            // Read once per adapter; later attaches keep the first value.
            ITEM_HEIGHT = context.getResources().getDimensionPixelSize(R.dimen.list_item_height);
        }
    }

    private void setupNodeName(NodeView itemView, TreeNodeInfoImpl nodeInfo) {
        // Nodes without a literal name fall back to a string resource id.
        if (nodeInfo.getNodeName() != null) {
            itemView.setNodeName(nodeInfo.getNodeName());
        } else {
            itemView.setNodeName(nodeInfo.getNodeNameResId());
        }
    }

    private void setupNodeComment(NodeView itemView, TreeNodeInfoImpl data) {
        // An empty node gets the empty-folder image. Otherwise a node with nested folders gets the
        // expandable image, and any other node gets the plain folder image.
        itemView.setNodeImage(data.isEmpty() ? R.drawable.ic_folder_empty : (data.hasNestedFolders() ? R.drawable.ic_folder_exp :
                R.drawable.ic_folder));
    }


    /**
     * Must run before the clicked row becomes checked, because it compares index with
     * lastCheckedIndex to tell a click on the selected row from a click on another one. An
     * unexpanded node is always sent for expansion, and callbacks fire only if it isn't the
     * selected row. An expanded node collapses when clicked while selected; otherwise it is just
     * reported. The return value is true when the outcome is settled at once and false when it
     * waits for a subtree.
     */
    private boolean handleClickWithResultInFuture(int index) {
        long before = System.nanoTime();
        final TreeNodeInfoImpl node = data.get(index);

        if ( !node.isExpanded() ) {

            // collect the node childs in order to expand it
            requestNodeExpand(node, node.getNodeFullPath(), false);

            // notify callback about node
            if ( index != lastCheckedIndex )
                notifyCallbacks(index, callbacks);

            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": onClick handle has taken " + (System.nanoTime() - before) / 1000000L + "ms");

            return false;

        } else {
            // node is selected so we are going to collapse it
            if ( index == lastCheckedIndex ) {
                collapseNode(index);
            } else {
                notifyCallbacks(index, callbacks);
            }
            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": onClick handle has taken " + (System.nanoTime() - before) / 1000000L + "ms");

            return true;
        }
    }

    public void expandNodeIfNotExpanded(String item) {
        TreeNodeInfoImpl getNode = null;

        // The root isn't in data, so it is matched by path first, and an unknown path does
        // nothing. An already expanded node is refreshed through updateNodeSubtree instead.
        if ( root.getNodeFullPath().equals(item) ){
            getNode = this.root;
        } else {
            int idx = getIndexForNodeByPath(item);
            if ( idx == -1 ) return;
            getNode = data.get(idx);
        }

        if ( getNode == null ) return;

        if ( !getNode.isExpanded() ){
            requestNodeExpand(getNode, getNode.getNodeFullPath(), false);
        } else {
            updateNodeSubtree(item);
        }
    }

    /*
    Removes the collapse list of the node at the given index from data
    and refreshes the tree width.
    */
    private void collapseNodeIntern(int index, Context context2beused) {
        // Bad indexes and a null Context are ignored. The node's collapse list is removed by
        // equality from anywhere in data, then WIDTH is recomputed for the remaining rows.
        if ( index == -1 ) return;
        if ( index >= data.size() ) return;
        if ( context2beused == null ) return;

        TreeNodeInfoImpl eachNode = data.get(index);
        List<TreeNodeInfoImpl> nodeChildsList = eachNode.getNodeCollapseList();

        data.removeAll(nodeChildsList);

        int adapterWidth = calculateNodeMaxWidth(context2beused, data);

        eachNode.setExpanded(false);

        // A width change rebinds everything so every row gets the new WIDTH. Otherwise only the
        // removed run right after the node is reported; a node at 4 with 3 descendants removes
        // rows 5 to 7.
        if ( WIDTH != adapterWidth ) {
            WIDTH = adapterWidth;
            notifyDataSetChanged();
        } else {
            notifyItemRangeRemoved(index + 1, nodeChildsList.size());
        }
    }

    private void notifyCallbacks(int index, FoldersTreeFragment.Callbacks l) {
        final TreeNodeInfoImpl node = data.get(index);
        if ( l != null ) {
            // Cloud nodes report a network path info object when the cloud's path type is Network
            // and a full path when it is Standard; any other path type reports nothing. Nodes of
            // every other storage type report their full path.
            switch ( node.getStorageType() ) {
                case Cloud:
                    switch ( node.getCloudStorage().getPathType() ) {
                        case Network:
                            l.onNodeSelected(node.getStorageType(), node.getCloudStorage(), node.getNetworkPathInfo());
                            break;
                        case Standard:
                            l.onNodeSelected(node.getStorageType(), node.getCloudStorage(), node.getNodeFullPath());
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    l.onNodeSelected(node.getStorageType(), node.getCloudStorage(), node.getNodeFullPath());
                    break;
            }
        }
    }

    /**
     * Posts a collapse request for the node to the UI thread
     * @param index - index of the node in the list
     */
    private void collapseNode(int index) {
        // Posted rather than run inline, so the collapse happens after the click handler has set
        // the checked index.
        Message msg = uiHandler.obtainMessage(MSG_HANDLE_COLLAPSE_NODE_BY_INDEX, index, 0);
        msg.sendToTarget();
    }

    private int calculateNodeMaxWidth(Context context, List<TreeNodeInfoImpl> nodeData) {
        long before = System.nanoTime();
        // The result is at least NORMATL_WIDTH. The node with the most characters is measured in a
        // throwaway NodeView, and if that width plus its level indent exceeds the current width,
        // the right margin dimension is added. For example, a 720 px list, a 600 px name and level
        // 3 at 48 px per level give 744, so the result is 744 plus the margin.
        int maxWidth = NORMATL_WIDTH;
        TreeNodeInfoImpl node = currentMaxNodeName(context, nodeData);
        if ( node == null ) return maxWidth;

        NodeView itemView = new NodeView(context);
        itemView.setNodeName(node.getNodeName());
        // measure(0, 0) passes an UNSPECIFIED spec, so the view reports the width it wants with no
        // limit.
        itemView.measure(0, 0);

        if ( itemView.getMeasuredWidth() + (node.getLevel() * SUBTREE_PADDING) > maxWidth ) {
            int screenMargin = context.getResources().getDimensionPixelSize(R.dimen.list_item_screen_margin_right);
            maxWidth = itemView.getMeasuredWidth() + (node.getLevel() * SUBTREE_PADDING) + screenMargin;
        }

        Log.i("pridefen.UI.TREE", "Calculate max width has taken " + ((System.nanoTime() - before) / 1000000L) +
                "ms, value is " + maxWidth + ", normal = " + NORMATL_WIDTH);
        return maxWidth;
    }

    private TreeNodeInfoImpl currentMaxNodeName(Context context, List<TreeNodeInfoImpl> nodeData) {
        long before = System.nanoTime();
        // Returns null for a null or empty list, which makes the width fall back to NORMATL_WIDTH.
        // Names are compared by character count, not pixels, and ties keep the earlier node
        // because the test is strict.
        if ( nodeData == null || nodeData.size() == 0) return null;

        int nodeNameMaxWidth = nodeNameLength(context, nodeData.get(0));
        TreeNodeInfoImpl maxNameLenNode = nodeData.get(0);

        for ( TreeNodeInfoImpl eachNode : nodeData ) {
            int eachNodeWidth = nodeNameLength(context, eachNode);
            if ( eachNodeWidth > nodeNameMaxWidth ) {
                nodeNameMaxWidth = eachNodeWidth;
                maxNameLenNode = eachNode;
            }
        }

        Log.i("pridefen.UI.TREE", getClass().getSimpleName() + " search of largest name node has taken " + (System.nanoTime() - before) / 1000000L + "ms");
        return maxNameLenNode;
    }

    private int nodeNameLength(Context context, TreeNodeInfoImpl node) {
        String name = node.getNodeName();
        // Uses the resolved resource string when the node has no literal name, so nodes named by a
        // resource also compete for the widest row.
        return name != null ? name.length() : context.getString(node.getNodeNameResId()).length();
    }

    /**
     * Search over adapter data in order to find element index
     * @param key
     * @return if element not found in data, return -1
     */
    private int getIndexForNodeByPath(String key) {
        return getIndexForNodeByPath(key, data);
    }

    /**
     * Search over adapter data in order to find element index
     * @param key
     * @return if element not found in data, return -1
     */
    private int getIndexForNodeByPath(String key, List<TreeNodeInfoImpl> in) {
        // Empty or null keys never match. Otherwise a linear scan returns the first node whose
        // full path equals key.
        if ( TextUtils.isEmpty(key) ) return -1;

        for (int ind = 0; ind < in.size(); ind++) {
            if (in.get(ind).getNodeFullPath().equals(key)) {
                return ind;
            }
        }

        return -1;
    }

    /**
     * Determine if adapter has reach the last level (up) according to it data
     * @param nodePath - full path of the node
     * @return true if current node is root child
     * level 0 is root node level
     * level 1 is root child (subtree root) - end of the data
     */
    private boolean isLastLevel(String nodePath) {
        boolean _isLastLevel = false;

        int ind = getIndexForNodeByPath(nodePath, data);
        if (ind == -1) return _isLastLevel;

        TreeNodeInfoImpl currentSearching = data.get(ind);
        // Paths that aren't listed are never reported as the last level.
        _isLastLevel = currentSearching.getLevel() == 1;

        return _isLastLevel;
    }

    /**
     * Collect the nodes keys that are parents of current node and should be expanded
     * @param key
     * @return
     */
    private Collection<String> getPathesToExpandToSeeCurrentPath(String key) {
        // Walks up the parent directories of key with java.io.File, pushing each path until one is
        // a listed row, so the top of the stack is the nearest listed ancestor. For key /a/b/c
        // with only /a listed, it pushes /a/b and then /a. If the walk reaches the filesystem root
        // without finding a listed ancestor, the stack is cleared. A key that is listed and
        // already expanded needs nothing and gets an empty stack.
        int ind = getIndexForNodeByPath(key);
        Stack<String> nodeHashes = new Stack<>();

        File dropBox = new File(key);

        if ( ind != -1 ) {
            TreeNodeInfoImpl node = data.get(ind);
            if ( node.isExpanded() ) return nodeHashes;
        }

        do {
            dropBox = dropBox.getParentFile();
            if ( dropBox == null )  break;

            nodeHashes.push(dropBox.getPath());
            ind = getIndexForNodeByPath(dropBox.getPath());
            if ( ind >= 0 ) break;
            if ( isLastLevel(dropBox.getPath()) ) break;
        } while (ind < 0);

        if ( ind < 0 ) nodeHashes.clear();
        return nodeHashes;
    }

    /**
     * Find parent node of current path, than try to locate it in adapter
     * if not, find and expand parent node which is placed in current tree
     * @param key - node path
     * @return true if current node is in tree, and we don't need in additional tree loading
     */
    private boolean expandToCurrentNode(String key) {
        // Runs on the main thread and reads data there. It pops the nearest listed ancestor
        // first, and marks the shared node object expanded before its children arrive. It returns
        // true when no listed ancestor needed expanding, so the caller can select key straight
        // away. Otherwise it requests an expand that carries key as the path to select.
        long start = System.nanoTime();

        Collection<String> requireToExpandList = getPathesToExpandToSeeCurrentPath(key);
        List<TreeNodeInfoImpl> tempList = new ArrayList<>(data);

        Stack<String> pathedToExpand = new Stack<>();
        pathedToExpand.addAll(requireToExpandList);

        int nodeIndex = -1;
        // Pops the nearest ancestor first, and the last listed, unexpanded node popped becomes the
        // one to load. In the /a/b/c example, /a is popped first and, if collapsed, is marked and
        // recorded. /a/b isn't a row, so it gets only a temporary node object.
        while (!pathedToExpand.empty()) {
            String eachKeyHash = pathedToExpand.pop();
            int nodePosition = getIndexForNodeByPath(eachKeyHash, tempList);
            if ( nodePosition == -1
                    || nodePosition > tempList.size() - 1 ){

                TreeNodeInfoImpl eachNextExpanded = new TreeNodeInfoImpl(eachKeyHash, false, -1);
                eachNextExpanded.setStorageType(storageType);
                eachNextExpanded.setCloudStorage(cloud);
                eachNextExpanded.setExpanded(true);

            } else {
                TreeNodeInfoImpl eachNextExpanded = tempList.get(nodePosition);
                if ( !eachNextExpanded.isExpanded() ) {
                    eachNextExpanded.setExpanded(true);
                    nodeIndex = nodePosition;
                }
            }
        }


        if ( nodeIndex != -1 ) {
            TreeNodeInfoImpl nodeForExpand = tempList.get(nodeIndex);
            requestNodeExpand(nodeForExpand, key, false);
            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": expand to current node has taken " + (System.nanoTime() - start) / 1000000L + "ms, expand list requested");
            return false;
        } else {
            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": expand to current node has taken " + (System.nanoTime() - start) / 1000000L + "ms");
            return true;
        }
    }

    private void requestNodeExpand(TreeNodeInfoImpl nodeInfo, String nodeToSelect, boolean updateFromInternet) {
        // The waiting flag is set before posting, so any rebind shows the spinner and disables the
        // row until the result clears it; no rebind is requested here.
        nodeInfo.setWaitingForSubtree(true);
        Message msg = workerHandler.obtainMessage(MSG_HANDLE_EXPAND_REQUEST);
        Bundle data = new Bundle();
        // The node travels in the message Bundle, and the worker fills its subtree and sends it
        // back. The result handler finds the node's row with contains and indexOf, so the match
        // relies on TreeNodeInfoImpl equality.
        data.putParcelable(SubTreeReqHandler.KEY_EXPANDABLE_NODE, nodeInfo);
        data.putString(SubTreeReqHandler.KEY_PATH_TO_SELECT, nodeToSelect);
        data.putBoolean(SubTreeReqHandler.KEY_FROM_INTERNET, updateFromInternet);
        msg.setData(data);
        workerHandler.sendMessageDelayed(msg, 0);
    }

    private void requestNodeUpdate(TreeNodeInfoImpl nodeInfo) {
        nodeInfo.setWaitingForSubtree(true);

        // Unlike an expand request, the row is refreshed now so the spinner shows during the
        // update.
        notifyItemChanged(data.indexOf(nodeInfo)); // turn on spinner

        Message msg = workerHandler.obtainMessage(MSG_HANDLE_UPDATE_SUBTREE_REQUEST);
        Bundle data = new Bundle();
        data.putParcelable(SubTreeReqHandler.KEY_EXPANDABLE_NODE, nodeInfo);
        data.putBoolean(SubTreeReqHandler.KEY_FROM_INTERNET, false);
        msg.setData(data);
        workerHandler.sendMessageDelayed(msg, 0);
    }

    // UI HANDLER EVENTS
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HANDLE_EXPAND_RESULT:
            {
                // Results that arrive without data, or after the adapter was detached, are
                // dropped.
                if ( msg.peekData() == null ) return true;

                if ( parent == null ) return true;

                Bundle data = msg.peekData();
                final TreeNodeInfoImpl nodeInfo = data.getParcelable(SubTreeReqHandler.KEY_EXPANDABLE_NODE);
                String pathToSelect = data.getString(SubTreeReqHandler.KEY_PATH_TO_SELECT);

                Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": subtree keyHash handling, parent is " + parent);

                // Level 0 means the root finished loading. Its expand list becomes the whole row
                // list, WIDTH is recomputed from it, and every row rebinds.
                if ( nodeInfo.getLevel() == 0 ) { // setup root
                    root = nodeInfo;
                    this.data = root.getNodeExpandList();
                    int newWidth = calculateNodeMaxWidth(parent.getContext(), this.data);
                    if ( WIDTH != newWidth ) {
                        WIDTH = newWidth;
                    }
                    notifyDataSetChanged();

                    if ( treeLoadingCompleteListener != null ) treeLoadingCompleteListener.onTreeLoaded();

                    // A path requested before the root loaded is navigated to now. The field is
                    // cleared before sending, so only this load uses it.
                    if ( nodeToGoToPath != null ) {
                        Message m = uiHandler.obtainMessage(MSG_HANDLE_EXPAND_TO_NODE, nodeToGoToPath);
                        nodeToGoToPath = null;
                        m.sendToTarget();
                    }
                } else {

                    int nodeIndex0 = -1;
                    // If the node's row is gone, for example removed by a collapse of its parent
                    // while it loaded, the result is dropped with no change.
                    if ( this.data.contains(nodeInfo) ) {
                        nodeIndex0 = this.data.indexOf(nodeInfo);
                        this.data.set(nodeIndex0, nodeInfo);
                        // Clearing the flag and rebinding this row hides its spinner and
                        // re-enables it.
                        nodeInfo.setWaitingForSubtree(false);
                        notifyItemChanged(nodeIndex0);
                    } else {
                        return true;
                    }

                    List<TreeNodeInfoImpl> expandedList = nodeInfo.getNodeExpandList();

                    // An empty result leaves the node unexpanded, so a later click requests its
                    // children again. Otherwise the children are inserted right after the node and
                    // the node is marked expanded.
                    if ( expandedList.size() > 0 ) {

                        nodeInfo.setExpanded(true);
                        this.data.addAll(nodeIndex0 + 1, expandedList);

                        int newWidth = calculateNodeMaxWidth(parent.getContext(), this.data);

                        // When WIDTH changes, every row must rebind. Otherwise only the inserted
                        // run is reported; a node at 2 with 4 children inserts rows 3 to 6.
                        if ( WIDTH != newWidth ) {
                            WIDTH = newWidth;
                            notifyDataSetChanged();

                        } else {
                            notifyItemRangeInserted(nodeIndex0 + 1, expandedList.size());
                        }
                    }

                    if ( !TextUtils.isEmpty(pathToSelect) ) {
                        // A select path equal to the expanded node is skipped because a click
                        // already checked that row. Other paths are selected now that the children
                        // are listed.
                        if ( !pathToSelect.equals(nodeInfo.getNodeFullPath()) ) {
                            selectNode(pathToSelect);
                            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": after subtree load new node was selected");
                        }
                    }
                }
                break;
            }

            case MSG_HANDLE_UPDATE_SUBTREE_RESULT:
            {
                if ( msg.peekData() == null ) return true;

                Bundle data = msg.peekData();

                final TreeNodeInfoImpl nodeInfo = data.getParcelable(SubTreeReqHandler.KEY_EXPANDABLE_NODE);
                String pathToSelect = null;

                // Same root handling as an expand result, except that no pending navigation is
                // consumed.
                if ( nodeInfo.getLevel() == 0 ){
                    root = nodeInfo;
                    this.data = root.getNodeExpandList();
                    int newWidth = calculateNodeMaxWidth(parent.getContext(), this.data);
                    if ( WIDTH != newWidth ) {
                        WIDTH = newWidth;
                    }
                    notifyDataSetChanged();

                    if ( treeLoadingCompleteListener != null ) treeLoadingCompleteListener.onTreeLoaded();
                } else {
                    if ( !this.data.contains(nodeInfo) ) return true;
                    int nodeIndex = this.data.indexOf(nodeInfo);

                    List<TreeNodeInfoImpl> updateList = nodeInfo.getNodeExpandList();

                    // what is current expand list?
                    int currentSubTreeStart = nodeIndex + 1;
                    // The current subtree is the run of rows after the node with a deeper level.
                    // For a level 1 node at 2 followed by rows 3 (level 2), 4 (level 3) and 5
                    // (level 1), the run is rows 3 and 4.
                    List<TreeNodeInfoImpl> currentSubTree = new ArrayList<>();
                    for ( int ind = currentSubTreeStart; ind < this.data.size(); ind++ ) {
                        TreeNodeInfoImpl currentNode = this.data.get(ind);
                        int childLevel = currentNode.getLevel();
                        int parentNodeLevel = nodeInfo.getLevel();
                        if ( childLevel > parentNodeLevel ) {
                            currentSubTree.add(currentNode);
                        } else {
                            break;
                        }
                    }

                    // compare it with new list
                    if ( currentSubTree.equals(updateList) ) { // is there modifications?

                        nodeInfo.setWaitingForSubtree(false);
                        notifyItemChanged(nodeIndex);   // turn off spinner
                        Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": update list is equals current collapse list");
                        return true;

                    } else {

                        // If the selected row lies inside the old run, its path is kept so the
                        // selection can be restored by path after the rows shift. With the node at
                        // 2 and a run of 2, a checked index of 3 or 4 qualifies.
                        if ( getCheckedIndex() > nodeIndex && getCheckedIndex() <= nodeIndex + currentSubTree.size() ) {
                            pathToSelect = this.data.get(getCheckedIndex()).getNodeFullPath();
                        }

                        this.data.removeAll(currentSubTree);    // update list
                        nodeInfo.setWaitingForSubtree(false);
                        notifyItemChanged(nodeIndex);   // turn off spinner

                        // An empty new list collapses the node; otherwise the new rows go where
                        // the old run began and WIDTH is recomputed. Either way, all rows rebind.
                        if ( updateList.size() > 0 ) {
                            this.data.addAll(currentSubTreeStart, updateList);
                            int newWidth = calculateNodeMaxWidth(parent.getContext(), this.data);
                            WIDTH = newWidth;
                        } else {
                            nodeInfo.setExpanded(false);
                        }

                        notifyDataSetChanged();

                        if ( !TextUtils.isEmpty(pathToSelect) ) {
                            // If the kept path no longer exists, selectNode gets -1, which scrolls
                            // to the top and clears the selection.
                            selectNode(pathToSelect);
                        }
                    }
                }
                break;
            }

            case MSG_HANDLE_EXPAND_TO_NODE:
                // Selects at once when no listed ancestor needed expanding; otherwise the expand
                // result selects the path later.
                if ( expandToCurrentNode((String) msg.obj) ) {
                    selectNode((String) msg.obj);
                }
                break;

            case MSG_HANDLE_COLLAPSE_NODE_BY_INDEX:
                collapseNodeIntern(msg.arg1, parent.getContext());
                break;

            case MSG_HANDLE_SELECT_NODE_BY_INDEX:
                setSelection(msg.arg1);
                break;

            case MSG_HANDLE_SELECT_NODE_BY_PATH:
                selectNode((String) msg.obj);
                break;

            case MSG_HANDLE_ITEM_CLICK:
            {
                int wIndex = msg.arg1;
                handleClickWithResultInFuture(wIndex);
                setCheckedIndex(wIndex);
                break;
            }
        }

        return false;
    }

    private void selectNode(String nodePath) {
        int index = getIndexForNodeByPath(nodePath);
        setSelection(index);
    }

    private void setSelection(int nodeIndex) {
        // Needs an attached list, and the layout manager must be a LinearLayoutManager or the cast
        // fails.
        if ( parent == null ) return;

        // An index of -1 scrolls to the top and, through setCheckedIndex, leaves nothing checked.
        int scrollIndex = nodeIndex == -1 ? 0 : nodeIndex;

        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();

        int firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition();
        int lastComplete = layoutManager.findLastCompletelyVisibleItemPosition();

        // Scrolls only when the row isn't fully visible, placing it at the top edge.
        if ( nodeIndex < firstComplete
                || nodeIndex > lastComplete ) {
            layoutManager.scrollToPositionWithOffset(scrollIndex, 0);
        }

        setCheckedIndex(nodeIndex);
    }

    /**
     * views have no stable ids, so -1 is returned each time
     * @param position
     */
    @Override
    public long getItemId(int position) {
        return -1;
    }

    /**
     * Called once the root's subtree has been placed in the list, by both expand and update
     * results.
     */
    public interface TreeLoadingComplete {
        void onTreeLoaded();
    }

    /**
     * Runs on the background looper, does the slow subtree collection there and reports each
     * outcome to uiHandler. Its three references are set on attach and cleared on detach, and a
     * null Context makes it ignore every message.
     */
    private static class SubTreeReqHandler extends Handler {

        static final String KEY_EXPANDABLE_NODE = "node";
        static final String KEY_FROM_INTERNET = "from_internet";
        static final String KEY_PATH_TO_SELECT = "path_to_select";

        private Context context;
        private Handler uiHandler;
        private NodeSubTreeAdapter adapter;

        private Vector<Message> queue = new Vector<>();

        public SubTreeReqHandler() {
            super();
        }

        public SubTreeReqHandler(Looper looper) {
            super(looper);
        }

        public SubTreeReqHandler(Callback callback) {
            super(callback);
        }

        public SubTreeReqHandler(Looper looper, Callback callback) {
            super(looper, callback);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public void setUIHandler(Handler uiHandler) {
            this.uiHandler = uiHandler;
        }

        public void setAdapter(NodeSubTreeAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if ( context == null ) return;

            switch ( msg.what ) {
                case MSG_HANDLE_EXPAND_TO_NODE:
                {
                    String nodePath = (String) msg.obj;
                    if ( adapter.expandToCurrentNode(nodePath) ) {
                        Message toUI = uiHandler.obtainMessage(MSG_HANDLE_SELECT_NODE_BY_PATH, nodePath);
                        uiHandler.sendMessage(toUI);
                    }
                    break;
                }

                case MSG_HANDLE_EXPAND_REQUEST: {
                    long before = System.nanoTime();
                    Bundle data = msg.peekData();

                    if ( data == null ) return;

                    TreeNodeInfoImpl nodeInfo = data.getParcelable(KEY_EXPANDABLE_NODE);
                    boolean updateInternet = data.getBoolean(KEY_FROM_INTERNET);
                    String nodeToSelect = data.getString(KEY_PATH_TO_SELECT);

                    // A skipped request is still answered, so the main thread clears the node's
                    // waiting flag. No path to select is sent, so nothing gets selected.
                    if ( hasMessages(MSG_HANDLE_EXPAND_REQUEST) ) {
                        // a newer request is pending, skip collecting for this one
                        sendExpandResultToInitiator(nodeInfo, null);
                        Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": subtree request was terminated");

                        return;
                    }

                    // Only nodes with a cloud storage are checked. For an unlinked cloud the node
                    // goes back uncollected, which clears its spinner on the main thread.
                    if ( nodeInfo.getCloudStorage() != null ) {
                        if ( !CloudUtils.isLinkedToCloudLoclaCheck(nodeInfo.getCloudStorage())  ) {
                            sendExpandResultToInitiator(nodeInfo, null);
                            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": subtree request was terminated due to cloud unlinked state");

                            return;
                        }
                    }

                    // The collector is given the node and the from-internet flag, and its list
                    // becomes the node's subtree before the node is sent back with the path to
                    // select.
                    SubTreeCollectorImpl collectorImpl = new SubTreeCollectorImpl(context);
                    List<TreeNodeInfoImpl> expandedChildsWithNodes = collectorImpl.getNodeChildsWithExpandeds(nodeInfo, updateInternet);
                    nodeInfo.setNodeSubTree(expandedChildsWithNodes);
                    sendExpandResultToInitiator(nodeInfo, nodeToSelect);

                    Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": expand request handle time is " + ((System.nanoTime() - before) / 1000000L) + "ms");
                    break;
                }

                // Follows the same skipping and cloud rules as the expand request, but answers
                // with an update result, which carries no path to select.
                case MSG_HANDLE_UPDATE_SUBTREE_REQUEST: {
                    Bundle data = msg.peekData();

                    if ( data == null ) return;

                    TreeNodeInfoImpl nodeInfo = data.getParcelable(KEY_EXPANDABLE_NODE);
                    boolean updateInternet = data.getBoolean(KEY_FROM_INTERNET);

                    if ( hasMessages(MSG_HANDLE_UPDATE_SUBTREE_REQUEST) ) {
                        // a newer request is pending, skip collecting for this one
                        sendUpdateResultToInitiator(nodeInfo);
                        Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": subtree request was terminated");

                        return;
                    }

                    if ( nodeInfo.getCloudStorage() != null ) {
                        if ( !CloudUtils.isLinkedToCloudLoclaCheck(nodeInfo.getCloudStorage()) ) {
                            sendUpdateResultToInitiator(nodeInfo);
                            Log.i("pridefen.UI.TREE", getClass().getSimpleName() + ": subtree request was terminated due to cloud unlinked state");

                            return;
                        }
                    }

                    SubTreeCollectorImpl collectorImpl = new SubTreeCollectorImpl(context);
                    List<TreeNodeInfoImpl> expandedChildsWithNodes = collectorImpl.getNodeChildsWithExpandeds(nodeInfo, updateInternet);

                    nodeInfo.setNodeSubTree(expandedChildsWithNodes);

                    sendUpdateResultToInitiator(nodeInfo);
                    break;
                }
            }
        }

        /**
         * @param node - node whose clicked or otherwise initiated the subtree request
         *             node Childs always contain in it {@link TreeNodeInfoImpl#getNodeExpandList()}
         */
        private void sendExpandResultToInitiator(TreeNodeInfoImpl node, String nodeToSelect) {
            // The select path travels with the node so the main thread can select it once the
            // children are listed.
            Message toUI = uiHandler.obtainMessage(MSG_HANDLE_EXPAND_RESULT);
            Bundle data = new Bundle();
            data.putParcelable(KEY_EXPANDABLE_NODE, node);
            data.putString(KEY_PATH_TO_SELECT, nodeToSelect);
            toUI.setData(data);
            uiHandler.sendMessage(toUI);
        }

        /**
         * @param node - node whose clicked or otherwise initiated the subtree request
         *             node Childs always contain in it {@link TreeNodeInfoImpl#getNodeExpandList()}
         */
        private void sendUpdateResultToInitiator(TreeNodeInfoImpl node) {
            Message toUI = uiHandler.obtainMessage(MSG_HANDLE_UPDATE_SUBTREE_RESULT);
            Bundle data = new Bundle();
            data.putParcelable(KEY_EXPANDABLE_NODE, node);
            toUI.setData(data);
            uiHandler.sendMessage(toUI);
        }
    }

    public static class TreeViewHolder extends RecyclerView.ViewHolder {

        private View view;

        public TreeViewHolder(NodeView view) {
            super(view);
            this.view = view;
        }

        public void setOnClickListener(View.OnClickListener l) {
            view.setOnClickListener(l);
        }

        /**
         * The cast holds because the constructor accepts only a NodeView.
         */
        public NodeView getItemView() {
            return (NodeView) view;
        }

    }

    /**
     * Background looper thread for SubTreeReqHandler, created with background priority.
     */
    private static class ClicksHandlerThread extends HandlerThread {

        static final int MSG_PREPARE_EXECUTION = 0x5000;
        static final int MSG_COLLECT_SUBTREE_INFO = 0x4300;

        public ClicksHandlerThread(String name) {
            super(name);
        }

        public ClicksHandlerThread(String name, int priority) {
            super(name, priority);
        }
    }
}
