/*
 * Shows the folder tree for one storage type and cloud type in a RecyclerView backed by
 * NodeSubTreeAdapter. The types are read in onCreate from arguments built by getInitArgs. onAttach
 * needs a host activity that is both an Observable and a Callbacks, and registers this fragment as
 * its observer. onViewCreated builds and wires the adapter, and events the host delivers to
 * onChanges are then routed to it. An EmptyView shows a loading state until the adapter reports
 * through onTreeLoaded, and onDetach unregisters and falls back to no-op callbacks.
 */
package com.pridefen.uem.encryption.foldertree.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.customview.EmptyView;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.interfaces.Observable;
import com.pridefen.uem.encryption.interfaces.Observer;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.RecyclerViewUtils;

public class FoldersTreeFragment extends Fragment implements Observer, View.OnClickListener, Handler.Callback,
        NodeSubTreeAdapter.TreeLoadingComplete {
    /**
     * Bundle keys: the storage and cloud keys carry the creation arguments, while the checked-item
     * key keeps the adapter's checked row across recreation.
     */
    public static String KEY_CHECKED_ITEM = "checked_item";
    public static String KEY_CLOUD_TYPE = "cloud_type";
    public static String KEY_STORAGE_TYPE = "storage_type";
    /**
     * Handed to the adapter in onViewCreated, so it only takes effect if set before the view is
     * created, as TreeManager does before committing.
     */
    private String nodeToGoOnStart;
    /**
     * No-op callbacks used whenever no activity is attached, so the fragment and the adapter can
     * always invoke callBacks without a null check.
     */
    private static Callbacks stubCallBacks = new Callbacks() {

        @Override
        public void onNodeSelected(Object... params) {

        }
    };
    public interface TreeChangesListener {
        void onTreeChange();
    }


    public interface Callbacks {
        public void onNodeSelected(Object... params);
    }

    private RecyclerView recyclerView;
    private StorageType storageType;
    private Callbacks callBacks;
    private CloudStorages cloudType;
    private Observable subject;
    private NodeSubTreeAdapter adapter;
    private EmptyView treeEmptyView;
    private View treeView;
    private Handler uiHandler;
    private LinearLayoutManager layoutManager;
    private ESHorizontalScrollView horizontalScrollView;

    public FoldersTreeFragment() {
        this.callBacks = stubCallBacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        uiHandler = new Handler(this);
        // getArguments() must not be null here, so the fragment has to be created with
        // setArguments; a missing key leaves the type null.
        storageType = (StorageType) getArguments().getSerializable(KEY_STORAGE_TYPE);
        cloudType = (CloudStorages) getArguments().getSerializable(KEY_CLOUD_TYPE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // These casts throw ClassCastException unless the host activity implements both Observable
        // and Callbacks.
        subject = (Observable) activity;
        subject.registerObserver(this);
        this.callBacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        // Pushing the stub into the adapter as well stops node selections from reaching the
        // detached activity.
        callBacks = stubCallBacks;
        if (adapter != null) {
            adapter.setCallbacks(callBacks);
        }
        subject.unregisterObserver(this);
        subject = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        treeView = inflater.inflate(R.layout.tree_layout, container, false);
        recyclerView = (RecyclerView) treeView.findViewById(R.id.tree_root_list);
        recyclerView.addOnScrollListener(RecyclerViewUtils.getInstance().getScrollListener());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.scrollToPosition(0);
        }
        treeEmptyView = (EmptyView) treeView.findViewById(R.id.tree_no_entries_view);
        return treeView;
    }

    /**
     * The first call creates the manager and starts at row 0. Later calls create a fresh one and
     * return to the first completely visible row of the previous one.
     */
    private void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;

        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            layoutManager = new LinearLayoutManager(getContext());
        } else {
            layoutManager = new LinearLayoutManager(getContext());
        }

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(scrollPosition);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a storage type no adapter is built, which is why later methods check adapter for
        // null.
        if (storageType == null) {
            return;
        }
        setRecyclerViewLayoutManager();
        recyclerView.addItemDecoration(new TreeItemDecorator());
        // Stays in the loading look until onTreeLoaded switches it.
        treeEmptyView.setAppearence(EmptyView.Appearence.Loading);
        // create adapter which holds tree data
        adapter = new NodeSubTreeAdapter(storageType, cloudType);
        adapter.setNodeToGoToPath(nodeToGoOnStart);
        adapter.setCallbacks(callBacks);
        adapter.setClickListener(this);
        adapter.setTreeLoadingCompleteListener(this);
        recyclerView.setAdapter(adapter);
        // With no item animator, rows added or removed by expanding and collapsing appear at once.
        recyclerView.setItemAnimator(null);
        // pass the laid-out width to the adapter once, then stop listening
        treeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before API 16 the listener can only be removed through the deprecated method
                // name.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    //noinspection deprecation
                    treeView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    treeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // The tree's width is only known after the first layout pass, so it is handed to
                // the adapter from here.
                adapter.setNormalWidth(treeView.getWidth());
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void updateTree() {
        if (adapter == null) {
            return;
        }
        adapter.updateNodeTreeWorkThread();
    }

    @Override
    public void onClick(View v) {
        // Times the click; for example, 2,700,000 ns divided by 1,000,000 logs 2 ms, because
        // integer division truncates.
        long startTime = System.nanoTime();
        // Maps the clicked row view back to its adapter position.
        int clickedItemPos = recyclerView.getChildAdapterPosition(v);
        adapter.handleClick(clickedItemPos);
        long totalTime = System.nanoTime() - startTime;
        Log.i("pridefen.UI.TREE", this.getClass().getSimpleName() + ": onClick handle has taken "
                + (totalTime / 1000000) + "ms");
    }

    @Override
    public void onTreeLoaded() {
        treeEmptyView.setAppearence(EmptyView.Appearence.NoFolders);
        // The empty view is shown only when the loaded tree has zero rows.
        treeEmptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            outState.putInt(KEY_CHECKED_ITEM, adapter.getCheckedIndex());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on a first creation, when there is nothing to restore.
        if (savedInstanceState == null) {
            return;
        }
        int checkedIndex = savedInstanceState.getInt(KEY_CHECKED_ITEM);
        // This callback runs after onViewCreated, so the adapter already exists whenever a storage
        // type was given.
        if (adapter != null) {
            adapter.setCheckedIndex(checkedIndex);

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onChanges(Observable subj, Object... params) {
        // params[0] is the event; for the folder events params[1] is the folder path as a String.
        if(params == null) {
            return;
        }
        final Observable.Events eventId = (Observable.Events) params[0];
        switch(eventId) {
            case TreeStructureChanged:
            Log.i("pridefen.UI.TREE", "OnChanges tree update is initiated");
            // Rows already on screen stay visible while the reload runs; the loading view is shown
            // only when the tree is empty.
            treeEmptyView.setAppearence(EmptyView.Appearence.Loading);
            treeEmptyView.setVisibility(adapter != null && adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            updateTree();
            break;
            case FolderContentsChanged:
                if(adapter == null) {
                    return;
                }
                // Reloads just the subtree under the given path rather than the whole tree.
                adapter.updateNodeSubtree((String) params[1]);
                break;
            case FolderInsideWasCreated:
                if(adapter == null) {
                    return;
                }
                adapter.expandNodeIfNotExpanded((String) params[1]);

            default:
                break;
        }
    }

    public void gotoFolder(String aPathInNode) {
        // Null or empty paths are ignored.
        if(TextUtils.isEmpty(aPathInNode)) {
            return;
        }
        adapter.handleGoToNode(aPathInNode);
    }
    public void refreshFolder(String aPathInNode) {

    }
    public StorageType getStorageType() {
        return storageType;
    }
    public CloudStorages getCloudType() {
        return cloudType;
    }


    /**
     * Builds the bundle that onCreate reads back.
     */
    public static Bundle getInitArgs(StorageType storageType, CloudStorages cloudType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_STORAGE_TYPE, storageType);
        bundle.putSerializable(KEY_CLOUD_TYPE, cloudType);
        return bundle;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must be called before the view is created, because onViewCreated reads it once.
     */
    public void setNodeTogoOnStart(String nodePath) {
        this.nodeToGoOnStart = nodePath;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
}
