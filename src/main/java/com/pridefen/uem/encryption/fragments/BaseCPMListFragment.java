/*
 * Abstract base for fragments that list a folder's items in a RecyclerView and drive the list's
 * dialogs, search filter, multiselect mode and cloud updates. Its lifecycle callbacks register
 * receivers in pairs: from onAttach to onDetach, from onCreate to onDestroy, from onStart to
 * onStop and from onResume to onPause. Dialog requests arrive as broadcast intents that carry a
 * DialogRequests ordinal. They become Messages on a UITransactionsExecutor, which shows them
 * through DialogManager once the fragment is set and permitted in onResume. Subclasses load
 * content and call onDataSetupFinished, which restores action mode, checked ids, the empty view
 * and the scroll target. processItemsWithCloudUIupdates merges queued cloud-change intents into
 * each freshly loaded item list.
 */
package com.pridefen.uem.encryption.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridefen.uem.encryption.MainEncryptionActivity;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.bookmark.BookmarksManager;
import com.pridefen.uem.encryption.broadcastreceiver.SdCardReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.crypto.facade.CPMFacade;
import com.pridefen.uem.encryption.customview.ESItemDecoration;
import com.pridefen.uem.encryption.customview.EmptyView;
import com.pridefen.uem.encryption.customview.ListFragmentSwipeRefreshLayout;
import com.pridefen.uem.encryption.decrypteds.DecryptedEntriesManager;
import com.pridefen.uem.encryption.dialog.BaseBroadcastReceiverDialog;
import com.pridefen.uem.encryption.dialog.DialogManager;
import com.pridefen.uem.encryption.dialog.EncryptBeforeUploadSendDialog;
import com.pridefen.uem.encryption.enums.CloudFilesConflictStates;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.executors.TransactionsSafeExecutor;
import com.pridefen.uem.encryption.fragments.adapter.IconifiedTextRecyclerViewAdapter;
import com.pridefen.uem.encryption.fragments.updaters.CloudOperationsUIUpdater;
import com.pridefen.uem.encryption.fragments.updaters.FragmentListApiProvider;
import com.pridefen.uem.encryption.fragments.updaters.UpdateTask;
import com.pridefen.uem.encryption.interfaces.DataSetupFinishedListener;
import com.pridefen.uem.encryption.interfaces.StorageTypeProvider;
import com.pridefen.uem.encryption.interfaces.TreeStructureChangeListener;
import com.pridefen.uem.encryption.interfaces.UpdateInterfaceLite;
import com.pridefen.uem.encryption.item.IconifiedListItem;
import com.pridefen.uem.encryption.itemoptionsmenu.ItemOptionsMenu;
import com.pridefen.uem.encryption.loader.DirectoryContents;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.multiselectmenu.AbstractMultiselectMenu;
import com.pridefen.uem.encryption.multiselectmenu.MultiSelectMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.MultiselectMenuClient;
import com.pridefen.uem.encryption.multiselectmenu.impl.BaseMenuActionHandler;
import com.pridefen.uem.encryption.multiselectmenu.impl.BaseMultiselectMenu;
import com.pridefen.uem.encryption.navigationpannel.engine.NavigationScrollInfoHolder;
import com.pridefen.uem.encryption.navigationpannel.engine.ScrollCacheInfo;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;
import com.pridefen.uem.encryption.utils.CryptoUtils;
import com.pridefen.uem.encryption.utils.DisplayUtils;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.MimeTypes;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.RecyclerViewUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FilenameUtils;

/**
 * Being abstract, the class leaves the click, long-click and loader callbacks of the implemented
 * interfaces to subclasses, together with restartLoader, updateItems, updateActionButtons,
 * startUpdateDaemonTask, saveNavigationCache, getCurrentFolder and getMenuConfigArrayResId.
 * Subclasses must also set mCurrentFolder, storageType and the adapter before the scroll and
 * loading helpers below run, because those helpers use the fields without null checks.
 */
public abstract class BaseCPMListFragment extends BaseListFragment
        implements LoaderManager.LoaderCallbacks<DirectoryContents>, View.OnClickListener, View.OnLongClickListener, DataSetupFinishedListener,
        SwipeRefreshLayout.OnRefreshListener, UpdateInterfaceLite, MultiselectMenuClient, FragmentListApiProvider, StorageTypeProvider {

    /**
     * Public action and extra names let other classes build intents that these receivers match.
     * Sender and receiver must use the same string, so editing a value here breaks any intent
     * still built with the old text.
     */
    public static final String ACTION_EXIT_ACTION_MODE = "com.pridefen.enryption.broadcast.ACTION_EXIT_ACTION_MODE";
    public static final String UPDATE_SINGLEITEM_ACTION = "com.pridefen.enryption.broadcast.UPDATE_SINGLEITEM_ACTION";
    public static final String UPDATE_BOOKMARK_ACTION = "com.pridefen.enryption.broadcast.BOOKMARK_UPDATE_ACTION";
    public static final String EXTRA_UPDATE_BOOKMARK_WITH_TOAST = "update_bookmark_with_toast";
    public static final String INSERT_SINGLEITEM_ACTION = "com.pridefen.enryption.broadcast.INSERT_SINGLEITEM_ACTION";
    public static final String UPDATE_DECRYPTEDS_LIST_ACTION = "com.pridefen.enryption.broadcast.UPDATE_DECRYPTEDS_LIST_ACTION";
    public static final String REMOVE_SINGLEITEM_ACTION = "com.pridefen.enryption.broadcast.REMOVE_SINGLEITEM_ACTION";
    public static final String EXTRA_SINGLEITEM_ID = "singleitem_id";
    public static final String EXTRA_CREATED_FOLDER_PATH = "created_folder_path";
    public static final String EXTRA_ITEM_PATH = "extra_item_path";
    public static final String EXTRA_ITEM = "extra_item";
    public static final String EXTRA_ITEM_CLOUD = "extra_item_cloud";
    public static final String ACTION_FOLDER_CREATED = "com.pridefen.enryption.broadcast.ACTION_FOLDER_CREATED";
    /**
     * Action listened for by dialogRequestsReceiver between onStart and onStop. The static show...
     * helpers below broadcast it with one of the DialogRequests ordinals stored under
     * EXTRA_DIALOG_REQUEST.
     */
    public static final String ACTION_DIALOG_REQUEST = "com.pridefen.uem.encryption.broadcasts.ACTION_DIALOG_REQUEST";
    public static final String EXTRA_DIALOG_REQUEST = "dialog_request_extra";
    /**
     * Action that updateActionbarReceiver listens for from onAttach until onDetach. On receipt it
     * closes item options, action mode and the search view.
     */
    public static final String CLOSE_CAB_ACTION = "com.PrideFenEncryption.CLOSE_CAB_ACTION";
    /**
     * Bundle keys used by onSaveInstanceState and onViewStateRestored. In this class the folder
     * stored under ISP_CURRENT_FOLDER is read back only for a log line.
     */
    public static final String ISP_UI_CLOUD_UPDATES = "ui_cloud_updates";
    public static final String ISP_CURRENT_FOLDER = "currentFolder";
    protected static final String ISP_DIALOG_ID = "dialogId";
    private static final String ISP_LIST_MULTISELECT = "listViewMultiSelectMode";
    private static final String ISP_LIST_MULTISELECT_MENU_EXPANDED = "multiSelectMenuExpanded";
    private static final String ISP_LIST_POSITION = "listViewPosition";
    private static final String ISP_LIST_SELECTED_ITEMS = "listViewSelectedItems";
    private static final String ISP_OFFSET = "offset";
    protected static final String ISP_STEPS_BACK = "stepsBack";
    /**
     * Argument and extra keys. In this class only KEY_SCROLL_TO_POSITION is read, once in
     * onCreate, from getArguments.
     */
    public static final String KEY_INDEX = "index";
    public static final String KEY_NETWORK_PATH_INFO = "network_path_info";
    public static final String KEY_OFFSET_FROM_TOP = "from_top_offset";
    public static final String KEY_ROOT_FOLDER = "root_folder";
    public static final String KEY_SCROLL_TO_POSITION = "scroll_to_position";
    public static final String KEY_SELECTED_IS_FOLDER = "selected_is_folder";
    public static final String KEY_SELECTED_NAME = "selected_name";
    public static final String KEY_SELECTED_PATH = "selected_path";
    public static final String STORAGE_LIST = "storage_list";

    protected LoaderManager loaderManager;
    /**
     * Current loaded folders content.
     */
    protected IconifiedTextRecyclerViewAdapter adapter;
    /**
     * Currently selected file.
     */
    protected File selected;
    /**
     * Current folder shown by file manager.
     */
    protected File mCurrentFolder;
    /**
     * Currently sd card path.
     */
    protected String mSdCardPath;
    protected File homeFolder;
    protected String mFileExtension;
    protected MimeTypes mMimeTypes;
    protected String mFileMimeType;
    protected NavigationCommandReceiver navigator;
    /**
     * Cloud provider this list belongs to. In the conflict branch of handleUIupdateFromIntent it
     * filters items, and openFile copies it into the upload/download buffer for encrypted files.
     */
    protected CloudStorages cloudStorage;
    protected ItemOptionsMenu itemOptions;
    /**
     * Selects the per-storage scroll cache provider in NavigationScrollInfoHolder, so each storage
     * type keeps its own remembered positions per folder path.
     */
    protected StorageType storageType;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Pixel top of the first listed row, paired with mListViewPosition (that row's adapter
     * position). Both are saved under ISP_OFFSET and ISP_LIST_POSITION and cached by
     * rememberScrollPosition.
     */
    protected int top;
    protected int mListViewPosition;

    protected View view;
    protected ListFragmentSwipeRefreshLayout swipeRefreshList;
    protected EmptyView emptyView;
    /**
     * Look that the empty view takes after a load. It starts as Loading, becomes NothingFound when
     * search expands and NoEntries when search collapses. onDataSetupFinished applies it.
     */
    protected EmptyView.Appearence emptyViewAppearence = EmptyView.Appearence.Loading;
    /**
     * Cloud-change intents that wait to be merged into the next loaded list. The queue is created
     * in onViewCreated, filled from saved state, saved as a parcelable list, and drained by
     * processItemsWithCloudUIupdates.
     */
    protected LinkedBlockingQueue<Intent> cloudItemsUIupdates;
    /**
     * When true, list content comes from the loader. Handling a rename intent sets it to false,
     * and setListUpdateContentFromLoader lets other classes reset it.
     */
    protected boolean listUpdateContentFromLoader = true;
    protected boolean loaderFinishedWork = false;
    /**
     * Set from the extra of an UpdateFragmentContent interface action just before updateItems
     * runs, so the subclass's updateItems sees the requested source.
     */
    protected boolean loadDataFromInternet = false;
    /**
     * Built in a field initializer, so its messages are handled on the thread whose Looper is
     * current when the fragment object is constructed.
     */
    UITransactionsExecutor uiTransactionsExecutor = new UITransactionsExecutor(Looper.myLooper());
    /**
     * Registered in onCreate for media mount and unmount broadcasts and unregistered in onDestroy,
     * so it stays active while the fragment is stopped.
     */
    private SdCardReceiver sdCardReceiver = new SdCardReceiver(this);
    /**
     * Receiver for DialogRequests
     * <p/>
     * Gets DialogRequest from Intent, converts it to DialogRequests enum and executes requested
     * ui action
     * <p/>
     * No other actions should not be performed
     */
    private BroadcastReceiver dialogRequestsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The request travels as an enum ordinal, so it is range-checked before indexing. With
            // eight constants, 0 maps to PrepareUploadDownload and 7 to BaseAlertDialog, while 8
            // or -1 is logged and dropped.
            if (intent.hasExtra(EXTRA_DIALOG_REQUEST)) {
                int requestValue = intent.getIntExtra(EXTRA_DIALOG_REQUEST, 0);
                DialogRequests[] requests = DialogRequests.values();
                if (requestValue < 0 || requestValue >= requests.length) {
                    Log.w("encryption.UI", getClass().getSimpleName() + ": unknown dialog request " + requestValue);
                    return;
                }
                DialogRequests request = requests[requestValue];
                // Each branch passes the whole extras Bundle to a private show method, which only
                // enqueues it. The dialog itself is built later by
                // UITransactionsExecutor.processMessage.
                switch (request) {
                    case PrepareUploadDownload:
                        showGenericPrepareDialogUploadDownload(intent.getExtras());
                        break;
                    case EncryptBeforeUpload:
                        showEncryptBeforeUploadAlertDialog(intent.getExtras());
                        break;
                    case DecryptBeforeOpen:
                        showEncryptDecryptBeforeOperationAlertDialog(intent.getExtras());
                        break;
                    case GenericProgress:
                        showGenericProgressDialog(intent.getExtras());
                        break;
                    case GenericResult:
                        showGenericResultDialog(intent.getExtras());
                        break;
                    case RenameDialog:
                        showRenameDialog(intent.getExtras());
                        break;
                    case CloudNavigationError:
                        showCloudNavigationErrorDialog(intent.getExtras());
                        break;
                    case BaseAlertDialog:
                        showAlertTextDialog(intent.getExtras());
                        break;
                }
            }
        }
    };
    /**
     * Ids of checked rows kept across pause and recreation. It is filled in onPause, in
     * onSaveInstanceState and from the restored bundle, handed to the adapter once in
     * onDataSetupFinished, and then set to null.
     */
    private HashSet<Long> checkedItems;

    /**
     * Changed only through setActionModeRunning. It is saved under ISP_LIST_MULTISELECT and
     * decides whether adapter changes refresh the action buttons.
     */
    private boolean actionModeRunning = false;

    /**
     * Set when restored state shows multiselect mode was active. onDataSetupFinished reopens
     * action mode after the data has loaded and then clears the flag.
     */
    private boolean restoreActionModeAfterRoteate = false;
    /**
     * Resets interactive UI when CLOSE_CAB_ACTION arrives: the options popup closes, action mode
     * ends if running, and the search view collapses. Collapsing also clears the filter through
     * the text-change handler.
     */
    private final BroadcastReceiver updateActionbarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // if options menu is open - close it
            if (itemOptions != null && itemOptions.isShown()) {
                itemOptions.hideOptions();
            }
            if (actionModeRunning) {
                exitActionMode();
            }
            collapseSearchView();
        }
    };
    // changes on encrypt/decrypt
    private BroadcastReceiver cryptUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null && isAdded()) {
                adapter.examineCryptStates();
            }
        }
    };
    /**
     * Registered on every adapter created by initNewAdapter and unregistered in onDestroy. It
     * keeps the multiselect action buttons in step with adapter changes while action mode runs.
     */
    protected final RecyclerView.AdapterDataObserver dataChangeListener = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            if (isActionModeRunning()) {
                updateActionButtons();
            }
            Log.i("pridefen.encryption", getClass().getSimpleName() + " onChanged ");
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            super.onItemRangeChanged(positionStart, itemCount, payload);

            // Range-change payloads on this adapter are cast to Boolean. Only a TRUE payload
            // refreshes the action buttons, while a null payload, which a plain
            // notifyItemRangeChanged sends, is ignored.
            Boolean flag = (Boolean) payload;
            if (flag != null && flag) {
                if (isActionModeRunning()) {
                    updateActionButtons();
                }
                Log.i("pridefen.encryption", getClass().getSimpleName() + " onItemRangeChanged from " + positionStart + " " + itemCount
                        + " items, payload exists");
            }
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);

            // Only a single-row move scrolls, so a row that moves (for example after a rename
            // re-sorts it) stays on screen. Moves of several rows leave the scroll position alone.
            if (itemCount == 1) {
                recyclerView.scrollToPosition(toPosition);
            }
            Log.i("pridefen.encryption",
                    getClass().getSimpleName() + " onItemMoved from " + fromPosition + ", to " + toPosition + ", count " + itemCount);
        }
    };
    /**
     * Background update task that subclasses start through startUpdateDaemonTask.
     * stopUpdateDaemonTask cancels it with interruption allowed and clears the reference.
     */
    protected UpdateTask updateTask = null;
    /**
     * Pixel offset used with selected in restoreScrollPosition, reset to 0 after it has been used
     * once.
     */
    protected int offset = 0;
    /**
     * Initial scroll target read from the arguments. onDataSetupFinished applies it once when it
     * is above 0 and then zeroes it, so later reloads keep the user's position.
     */
    protected int scrollToPosition = 0;
    /**
     * Triggers a full updateItems. The broadcast action is chosen by whoever calls
     * registerInterfaceDirectUpdateListener, not fixed here.
     */
    private BroadcastReceiver genericUpdateIntefaceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("encryption.UI", getClass().getSimpleName() + " call updateItems");
            updateItems();
        }
    };
    private BroadcastReceiver singleItemUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Id -1 is used when the extra is missing. The adapter's position lookup decides which
            // row, if any, notifyItemChanged rebinds.
            long _id = intent.getLongExtra(EXTRA_SINGLEITEM_ID, -1);
            if (getAdapter() != null) {
                int position = getAdapter().getItemPositionById(_id);
                getAdapter().notifyItemChanged(position);
            }

        }
    };
    /**
     * This class does not register this receiver. It is protected so subclasses can register it to
     * refresh mark states without reloading.
     */
    protected BroadcastReceiver refreshItemMarkedStatesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getAdapter() != null) {
                getAdapter().updateMarkStates();
            }
        }
    };
    /**
     * Local-broadcast counterpart of dialogRequestsReceiver, active from onStart to onStop.
     * requestInterfaceAction sends the InterfaceAction ordinal under "interface_action", and the
     * receiver range-checks it the same way before switching.
     */
    private BroadcastReceiver interfaceActionsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("interface_action")) {
                int actionValue = intent.getIntExtra("interface_action", 0);
                InterfaceAction[] interfaceActions = InterfaceAction.values();
                if (actionValue < 0 || actionValue >= interfaceActions.length) {
                    Log.w("encryption.UI", getClass().getSimpleName() + ": unknown interface action " + actionValue);
                    return;
                }
                InterfaceAction interfaceAction = interfaceActions[actionValue];

                switch (interfaceAction) {
                    case HideKeyboard:
                        hideKeyboard();
                        break;
                    case HideItemOptions:
                        hideItemOptions();
                        break;
                    case ExitActionMode:
                        exitActionMode();
                        break;
                    case UpdateFragmentContent:
                        loadDataFromInternet = intent.getBooleanExtra("com.pridefen.uem.encryption.broadcast.UPDATE_UI_EXTRA_INTERNET", false);
                        updateItems();
                        break;
                    case UpdateFragmentContentLight:
                        updateItemsLite();
                        break;
                    case UpdateFragmentMenu:
                        updateMenuItems();
                        break;
                    // The empty view, menu items and multiselect enablement all depend on the item
                    // count, so all three are re-evaluated together.
                    case InvalidateNoEntriesVisibility:
                        updateEmptyViewVisibility();
                        updateMenuItems();
                        updateActionsMenuState();
                        break;
                }
            }
        }
    };
    /**
     * Read by setupMultiselectMenu during onCreateView, so it must be set before the view is
     * created to take effect for that view.
     */
    private boolean hasMenuPanel;
    /**
     * Saved expanded state of the multiselect menu. onDataSetupFinished re-expands the menu when
     * restoring action mode and then resets this flag.
     */
    private boolean multiselectMenuWasExpanded;

    /**
     * The host must be a MainEncryptionActivity that also implements NavigationCommandReceiver, or
     * the casts throw ClassCastException. The CLOSE_CAB_ACTION receiver registered here is removed
     * in onDetach.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (MainEncryptionActivity) activity;
        this.activity.registerReceiver(updateActionbarReceiver, new IntentFilter(CLOSE_CAB_ACTION));
        this.navigator = (NavigationCommandReceiver) activity;
        Log.i("encryption.UI", getClass().getSimpleName() + " onAttach " + this.hashCode());
    }

    /**
     * Resource id of the config array that buildMultiselectMenu passes to the menu's init.
     */
    public abstract int getMenuConfigArrayResId();

    @Override
    public int getMenuSingleActionNameResId() {
        return 0;
    }

    @Override
    public int getMenuSingleActionIconResId() {
        return 0;
    }

    /**
     * Requires arguments: getArguments() is dereferenced directly, so a fragment created without a
     * Bundle fails here with NullPointerException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        scrollToPosition = getArguments().getInt(KEY_SCROLL_TO_POSITION, 0);
        Log.i("encryption.UI", getClass().getSimpleName() + " onCreate " + this.hashCode());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media mount and eject broadcasts carry file: data URIs, and an IntentFilter without a
        // matching data scheme does not match intents that have data. Without this scheme the SD
        // card receiver would get none of these actions.
        intentFilter.addDataScheme("file");
        activity.registerReceiver(sdCardReceiver, intentFilter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("encryption.UI", getClass().getSimpleName() + " onActivity created " + this.hashCode());
    }

    /**
     * Uses a view cache size of 0, so rows scrolled back into view are rebound rather than reused
     * from the cache. The multiselect menu is built here, so hasMenuPanel has to be decided before
     * this call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.base_fragment_layout_onepane, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.addOnScrollListener(RecyclerViewUtils.getInstance().getScrollListener());
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(0);

        swipeRefreshList = (ListFragmentSwipeRefreshLayout) rootView.findViewById(R.id.swiperefreshlayout);
        swipeRefreshList.setScrollableView(recyclerView);
        emptyView = (EmptyView) rootView.findViewById(R.id.no_entries_view);

        setupMultiselectMenu();
        Log.i("pridefen.encryption", getClass().getSimpleName() + " onCreateView " + this.hashCode());
        return rootView;
    }

    /**
     * Keeps the first fully visible position when the layout manager is replaced, so a rebuilt
     * view stays roughly where it was. On the first call there is no old manager and the list
     * starts at 0.
     */
    private void setRecyclerViewLayoutManager() {
        int scrollPosition = 0;
        if (layoutManager != null) {
            scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        }
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * The layout manager is attached first, because the scroll listener and restore code below use
     * layoutManager directly. The cloud queue is created here because onViewStateRestored, which
     * runs after this method, clears it and refills it from saved state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setRecyclerViewLayoutManager();
        // init actions queue for the cloud changes when fragemnt was hided

        cloudItemsUIupdates = new LinkedBlockingQueue<>();

        if (emptyView != null) {
            emptyView.setAppearence(EmptyView.Appearence.Loading);
        }
        // Set OnRefreshListener on SwipeRefreshLayout
        swipeRefreshList.setOnRefreshListener(this);
        // Places the pull-to-refresh spinner's end position 75 dp from the top, converted to
        // pixels for the current display.
        swipeRefreshList.setProgressViewEndTarget(false, DisplayUtils.dpToPx(view.getContext(), 75));
        swipeRefreshList.setColorSchemeResources(R.color.primary);

        // Works together with isItemViewPositionCorrected. A partly visible row that needs item
        // options is smooth-scrolled into view and its position is stored in the RecyclerView tag.
        // When the scroll settles to idle, this listener opens the options anchored to that row.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);

                // if item options menu is open (on scroll) - close it
                if (itemOptions != null && itemOptions.isShown()) {
                    // Any scroll state change closes an open options popup, because its anchor row
                    // may move away.
                    itemOptions.hideOptions();
                }

                // a position stored in the tag means options are to be shown once the scroll settles
                if (newState == RecyclerView.SCROLL_STATE_IDLE && view.getTag() != null) {
                    Integer position = (Integer) view.getTag();
                    IconifiedListItem item = (IconifiedListItem) adapter.getItem(position);
                    View anchorView = layoutManager.findViewByPosition(position);
                    if (anchorView != null && item != null) {
                        ItemOptionsMenu.ESItemOptionsClickHandler clickHandler = new ItemOptionsMenu.ESItemOptionsClickHandler(activity, item,
                                getChildFragmentManager());
                        itemOptions = new ItemOptionsMenu(anchorView, item.getItemOptionsList(), clickHandler);
                        itemOptions.showOptions();
                        // The tag is cleared in both branches, so a pending options request is
                        // tried once only, even if the row or item was no longer available.
                        view.setTag(null);
                    } else {
                        view.setTag(null);
                    }
                }
            }
        });

        recyclerView.addItemDecoration(new ESItemDecoration());

        mMimeTypes = MimeTypes.getInstance();

        // load sd card path;
        getSdCardPath();

        // set loading background
        setLoadingBackground();

        Log.i("encryption.UI", getClass().getSimpleName() + " onViewCreated " + this.hashCode());
    }

    /**
     * Restores the scroll fields, the pending cloud updates and, when multiselect was active, the
     * restore flag, menu expansion and checked ids. The multiselect state is only noted here;
     * onDataSetupFinished acts on it once data is available.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String folder = savedInstanceState.getString(ISP_CURRENT_FOLDER);
            // restore cloud actions queue
            if (savedInstanceState.containsKey(ISP_UI_CLOUD_UPDATES)) {
                ArrayList<Intent> cloudUIupdates = savedInstanceState.getParcelableArrayList(ISP_UI_CLOUD_UPDATES);
                // The restored list replaces the queue's contents rather than adding to it, so
                // updates from the saved state are not applied twice.
                cloudItemsUIupdates.clear();
                cloudItemsUIupdates.addAll(cloudUIupdates);
            }
            Log.i("encryption.UI", getClass().getSimpleName() + " onViewStateRestored() FOLDER: " + folder);
            mListViewPosition = savedInstanceState.getInt(ISP_LIST_POSITION);

            top = savedInstanceState.getInt(ISP_OFFSET);

            if (savedInstanceState.getBoolean(ISP_LIST_MULTISELECT)) {
                restoreActionModeAfterRoteate = true;
                multiselectMenuWasExpanded = savedInstanceState.getBoolean(ISP_LIST_MULTISELECT_MENU_EXPANDED);
                Log.d("encryption.UI", getClass().getSimpleName()
                        + " OnViewStateResored restoreActionModeAfterRoteate = " + restoreActionModeAfterRoteate);
                // Cast from Serializable, because onSaveInstanceState stores the HashSet of ids
                // under this key.
                checkedItems = (HashSet<Long>) savedInstanceState.getSerializable(ISP_LIST_SELECTED_ITEMS);
            }
        }
        Log.i("encryption.UI", getClass().getSimpleName() + " onViewStateRestored " + this.hashCode());
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both receivers registered here are removed in onStop, so interface actions and dialog
        // requests reach only started fragments.
        LocalBroadcastManager.getInstance(activity).registerReceiver(interfaceActionsReceiver,
                new IntentFilter("com.pridefen.enryption.broadcast.ACTION_INTERFACE_ACTION"));
        // From API 33 a context-registered receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED stops other apps' broadcasts from reaching the dialog receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(dialogRequestsReceiver, new IntentFilter(ACTION_DIALOG_REQUEST), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(dialogRequestsReceiver, new IntentFilter(ACTION_DIALOG_REQUEST));
        }

        Log.i("encryption.UI", getClass().getSimpleName() + " onStart " + this.hashCode());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The daemon starts on resume only when there is content. After a load,
        // onDataSetupFinished starts it too.
        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            startUpdateDaemonTask();
        }

        // register receiver to update crypt state
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(cryptUpdateReceiver,
                new IntentFilter("com.pridefen.uem.encryption.broadcast.UPDATE_CRYPT_STATUS"));
        // register receiver to update single item
        getContext().registerReceiver(singleItemUpdateReceiver, new IntentFilter(UPDATE_SINGLEITEM_ACTION));
        updateMenuItems();

        // The fragment is handed to the executor before transactions are permitted, because
        // processMessage dereferences it to get fragment managers.
        uiTransactionsExecutor.setFragment(this);
        uiTransactionsExecutor.permitTransactions();
        Log.i("encryption.UI", getClass().getSimpleName() + " onResume " + this.hashCode());
    }

    @Override
    public void onPause() {
        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            // Snapshot of checked ids, so selections survive a pause that may end in recreation.
            checkedItems = new HashSet<Long>(getAdapter().getCheckedItemsIds());
        }

        // unregister receiver for crypt status update
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cryptUpdateReceiver);
            getContext().unregisterReceiver(singleItemUpdateReceiver);
        } catch (IllegalArgumentException e) {
            // nothing to do here, because error means that receivers was not registered yet
        }

        // Denied before super.onPause, so queued dialogs are not handled through fragment managers
        // after this fragment has paused.
        uiTransactionsExecutor.denyTransactions();

        super.onPause();
        Log.i("encryption.UI", getClass().getSimpleName() + " onPause " + this.hashCode());
    }

    @Override
    public void onStop() {

        super.onStop();
        // Undoes the two registrations made in onStart. Any open options popup is also hidden,
        // because its anchor may not survive.
        activity.unregisterReceiver(dialogRequestsReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(interfaceActionsReceiver);
        hideItemOptions();

        Log.i("encryption.UI", getClass().getSimpleName() + " onStop " + this.hashCode());
    }

    /**
     * Detaches the adapter from the RecyclerView, releases it and removes dataChangeListener.
     * Unregistering an observer that is not registered throws IllegalStateException, which is
     * caught and printed. The executor loses its fragment, the subclass saves its navigation
     * cache, and the update daemon is cancelled.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        activity.unregisterReceiver(sdCardReceiver);

        recyclerView.setAdapter(null);
        if (adapter != null) {
            adapter.releaseResources();

            try {
                adapter.unregisterAdapterDataObserver(dataChangeListener);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        adapter = null;
        recyclerView = null;
        if (itemOptions != null) {
            itemOptions.hideOptions();
            itemOptions.releaseResources();
        }

        uiTransactionsExecutor.setFragment(null);

        saveNavigationCache();

        stopUpdateDaemonTask();

        Log.i("encryption.UI", getClass().getSimpleName() + ": onDestroy " + this.hashCode());
    }

    @Override
    public void onDetach() {
        // Removes the CLOSE_CAB_ACTION receiver added in onAttach and drops the activity and
        // navigator references. After this, getMultiselectMenu returns null.
        activity.unregisterReceiver(updateActionbarReceiver);
        activity = null;
        navigator = null;
        super.onDetach();
        Log.i("encryption.UI", getClass().getSimpleName() + " onDetach " + this.hashCode());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulled here, so every later use of emptyView must be null-checked, as
        // onDataSetupFinished's delayed runnable does.
        emptyView = null;
        Log.i("encryption.UI", getClass().getSimpleName() + " onDestroyView " + this.hashCode());
    }

    /**
     * Saves action-mode state, pending cloud updates, checked ids and scroll position for
     * onViewStateRestored. An empty list stores position 0 and no offset, and the offset then
     * reads back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        Log.d("encryption.UI", getClass().getSimpleName() + " onSaveInstanceState " + this.hashCode());
        bundle.putBoolean(ISP_LIST_MULTISELECT, isActionModeRunning());
        if (isActionModeRunning()) {
            bundle.putBoolean(ISP_LIST_MULTISELECT_MENU_EXPANDED, getMultiselectMenu().isExpanded());
        }
        if (cloudItemsUIupdates != null && !cloudItemsUIupdates.isEmpty()) {
            // Queued Intents are Parcelable, so copying the queue into an ArrayList lets the whole
            // queue go into the Bundle.
            bundle.putParcelableArrayList(ISP_UI_CLOUD_UPDATES, new ArrayList<>(cloudItemsUIupdates));
        }
        // save selected items
        if (getAdapter() != null && getAdapter().getItemCount() > 0) {
            checkedItems = new HashSet<Long>(getAdapter().getCheckedItemsIds());
        }
        bundle.putSerializable(ISP_LIST_SELECTED_ITEMS, checkedItems);
        // save scroll position

        if (getAdapter() != null && getAdapter().getItemCount() > 0) {

            int firstVisibleViewPosition = 0;
            // Saves the first fully visible row and its top. For example, row 12 with its top 8 px
            // below the list edge saves 12 and 8, and top falls back to 0 when no view is found.
            firstVisibleViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            mListViewPosition = firstVisibleViewPosition;
            View v = layoutManager.findViewByPosition(firstVisibleViewPosition);
            if (v != null) {
                top = v.getTop();
            } else {
                top = 0;
            }

            bundle.putInt(ISP_LIST_POSITION, mListViewPosition);
            bundle.putInt(ISP_OFFSET, top);
        } else {
            bundle.putInt(ISP_LIST_POSITION, 0);
        }

        super.onSaveInstanceState(bundle);
    }

    /**
     * Pull-to-refresh reports the current folder path to the host, which must implement
     * TreeStructureChangeListener. Nothing is reported when no folder is set.
     */
    @Override
    public void onRefresh() {
        if (mCurrentFolder != null) {
            ((TreeStructureChangeListener) getActivity()).onFolderContentsChanged(mCurrentFolder.getPath());
        }
    }

    /**
     * Inflates the action bar menu and keeps references to the search, key and overflow items.
     * updateMenuItems and initSearchView read these references later.
     */
    @Override
    public void initMenuItems(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar, menu);
        this.menu = menu;
        search = menu.findItem(R.id.cpm_device_search);

        createKey = menu.findItem(R.id.create_key);
        deleteKey = menu.findItem(R.id.delete_key);

        overflow = menu.findItem(R.id.overflow);
    }

    private void handleSearchViewSubmit(String newText) {
        mFilterPattern = newText;
        if (getAdapter() != null) {
            getAdapter().performFilter(mFilterPattern);
        }
        Log.i("encryption.UI", getClass().getSimpleName() + ".onQueryTextSubmit(), query is: " + newText);
    }

    /**
     * Search text handler. For performance reason update is made only if filter text changed (not the same as before)
     */
    private void setupSearchTextChangeHandler() {
        if (searchView != null) {

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    mFilterPattern = newText;
                    Log.i("pridefen.encryption", getClass().getSimpleName() + "onQueryTextSubmit() for " + newText);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning true marks the change as handled, without filtering, while the
                    // fragment has no manager or is removed or detached.
                    if (getFragmentManager() == null) {
                        // return true because we could not check if everything is OK
                        // so that lets search view to catch updates without this fragment (which isn't ready yet)
                        return true;
                    }
                    // Pending transactions run first, so isRemoving and isAdded reflect any
                    // fragment change already queued.
                    getFragmentManager().executePendingTransactions();
                    if (isRemoving() || !isAdded()) {
                        return true;
                    }
                    return handleSearchViewTextChange(newText);
                }
            });
        }

    }

    /**
     * True only for an empty text while afterStateRestore is set. That case re-applies the stored
     * pattern instead of treating the empty text as a cleared search.
     */
    private boolean isAfterStateRestoreCase(String newText) {
        return afterStateRestore && newText.isEmpty();
    }

    /**
     * Clears the flag first, so only the first empty change after a state restore takes this path.
     */
    private void handleAfterStateRestoreCase() {
        afterStateRestore = false;
        if (getAdapter() != null) {

            if (itemOptions != null && itemOptions.isShown()) {
                itemOptions.hideOptions();
            }

            getAdapter().performFilter(mFilterPattern);
            Log.i("encryption.UI", getClass().getSimpleName() + ".onQueryTextChange(), filter applied: " + mFilterPattern);
        }
    }

    /**
     * Steps are checked in order. For example, with pattern "doc": text "doc" matches the pattern
     * and returns false with no filtering; text "docs" updates the pattern and filters. With no
     * pattern and empty text it returns true without work.
     */
    private boolean handleSearchViewTextChange(String newText) {
        if (isAfterStateRestoreCase(newText)) {
            handleAfterStateRestoreCase();
            Log.i("pridefen.encryption", getClass().getSimpleName() + ": applying filter " + newText + ", handling after state restore, exit");
            return false;
        }

        if (isSearchTextEmptyCase(newText)) {
            Log.i("pridefen.encryption", getClass().getSimpleName() + ": applying filter " + newText + ", filter empty, exit");
            return true;
        }

        if (!isSearchTextDiffFromPattern(newText)) {
            Log.i("pridefen.encryption", getClass().getSimpleName() + ": applying filter " + newText + ", filter the same, exit");
            return false;
        }

        updateFilterPattern(newText);
        performFilter(newText);
        return false;
    }

    private boolean isSearchTextEmptyCase(String newText) {
        return TextUtils.isEmpty(mFilterPattern) && TextUtils.isEmpty(newText);
    }

    /**
     * Must run after the both-empty case is excluded. The first two checks then cover every case
     * where one side is empty, so the final equals only runs when mFilterPattern is non-empty and
     * therefore non-null.
     */
    private boolean isSearchTextDiffFromPattern(String newText) {
        if (TextUtils.isEmpty(mFilterPattern) && !TextUtils.isEmpty(newText)) {
            return true;
        }
        if (!TextUtils.isEmpty(mFilterPattern) && TextUtils.isEmpty(newText)) {
            return true;
        }
        return !mFilterPattern.equals(newText);
    }

    private void updateFilterPattern(String newText) {
        mFilterPattern = newText;

    }

    /**
     * Caches the first visible row, which may be partly scrolled off, and its child's top. For
     * example, row 5 with top -40 is stored as (5, -40) under the folder path, and restoring
     * scrolls row 5 to -40. If no child exists, top keeps its previous value.
     */
    protected void rememberScrollPosition() {
        mListViewPosition = layoutManager.findFirstVisibleItemPosition();
        View firstListChild = recyclerView.getChildAt(0);
        if (firstListChild != null) {
            top = firstListChild.getTop();
        }
        ScrollCacheInfo cacheInfo = new ScrollCacheInfo(mListViewPosition, top);
        NavigationScrollInfoHolder.getInstance().getLocalScrollInfoProvider(storageType)
                .rememberScrollPosition(mCurrentFolder.getPath(), cacheInfo);
    }

    /**
     * Restoring scroll positions: 1) to the selected file if one remains after navigation 2) otherwise to the position
     * cached for the current folder, if any.
     */
    protected void restoreScrollPosition() {

        if (selected != null && adapter.getItemCount() > 0) {
            int position = adapter.getItemPosition(selected);
            if (position <= 0) {
                position = 0;
            }
            layoutManager.scrollToPositionWithOffset(position, offset);
            selected = null;
            offset = 0;
        } else if (adapter.getItemCount() > 0) {
            // something might have been cached for this folder, so restore it
            ScrollCacheInfo cache = NavigationScrollInfoHolder.getInstance().getLocalScrollInfoProvider(storageType)
                    .getScrollCacheInfo(mCurrentFolder.getPath());
            if (cache != null) {
                int fromTop = cache.getFirstVIssible();
                int offset = cache.getOffset();
                layoutManager.scrollToPositionWithOffset(fromTop, offset);
                NavigationScrollInfoHolder.getInstance().getLocalScrollInfoProvider(storageType).removeScrollCacheInfo(mCurrentFolder.getPath());
            }
        }
    }

    /**
     * Filters with mFilterPattern, which the caller has just set to newText; newText itself
     * appears only in the log line.
     */
    private void performFilter(String newText) {
        if (getAdapter() != null) {

            if (itemOptions != null && itemOptions.isShown()) {
                itemOptions.hideOptions();
            }

            getAdapter().performFilter(mFilterPattern);
            Log.i("encryption.UI", getClass().getSimpleName() + ".onQueryTextChange(), filter applied: " + newText);
        }
    }

    /**
     * Re-expands search after the menu is rebuilt and resubmits a non-empty previous filter.
     * searchHasFocus then decides whether the input regains focus with the keyboard or loses focus
     * with the keyboard hidden.
     */
    private void handleSearchExpandedState() {
        EditText searchPlate = getSearchViewInputView();
        search.expandActionView();
        if (mFilterPattern != null && !mFilterPattern.isEmpty()) {
            searchView.setQuery(mFilterPattern, true);
            Log.i("pridefen.encryption", "onCOM, search expanded = true, expand was made, previos filter " + mFilterPattern
                    + " was submited");
        }
        if (!searchHasFocus) {
            searchView.clearFocus();
            hideKeyboard();
            Log.i("pridefen.encryption",
                    "onCOM, search expanded = true, expand was made, hasFocus = false, focus cleared, keyboard was hidden");
        } else {
            searchPlate.requestFocus();
            showKeyboard(searchView.findFocus());
            Log.i("pridefen.encryption", "onCOM, search expanded = true, expand was made, hasFocus = true, keyboard was shown");
        }
    }

    /**
     * Runs after the expanded-state handling on every initSearchView. A non-empty stored filter
     * alone is enough to expand the view, set the query and show the keyboard.
     */
    private void handleSearchWasActiveBeforeRecreation() {
        EditText searchPlate = getSearchViewInputView();
        if (mFilterPattern != null && !mFilterPattern.isEmpty()) {
            search.expandActionView();
            searchView.setQuery(mFilterPattern, true);
            showKeyboard(searchPlate);
            Log.d("encryption.UI", getClass().getSimpleName() + ".onCreateOptionsMenu() searchView setQuery = " + searchView.getQuery());
        }
    }

    private void setupSearchViewButtonsColor() {
        if (searchView != null) { // Logic to change search buttons color
            ((ImageView) searchView.findViewById(R.id.search_go_btn)).setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            ((ImageView) searchView.findViewById(R.id.search_close_btn)).setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            ((ImageView) searchView.findViewById(R.id.search_mag_icon)).setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            searchView.findViewById(R.id.search_plate).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        }
    }

    /**
     * Uses reflection to set TextView's private cursor drawable resource field on the search input
     * to 0. Any failure, such as the field not existing on a platform version, is logged and the
     * default cursor stays.
     */
    private void setupSearchViewCursorColor() {
        EditText searchInputView = getSearchViewInputView();
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchInputView, 0);

        } catch (Exception e) {
            Log.w("encryption.UI", "Error while setting serachView cursor color: " + e.getLocalizedMessage());
        }
    }

    /**
     * Returning true lets the menu item expand or collapse, while returning false cancels the
     * change when the fragment is detached. Each change also picks the empty-view look:
     * NothingFound while searching, NoEntries otherwise.
     */
    private void setupSearchViewExpandHandler() {
        MenuItem.OnActionExpandListener listener = new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (!isAdded()) {
                    return false;
                }
                emptyViewAppearence = EmptyView.Appearence.NothingFound;
                handleSearchViewExpand();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (!isAdded()) {
                    return false;
                }
                emptyViewAppearence = EmptyView.Appearence.NoEntries;
                handleSearchViewCollapse();
                return true;
            }
        };
        search.setOnActionExpandListener(listener);
    }

    private void handleSearchViewExpand() {
        searchView.setQueryHint(getResources().getString(R.string.what_to_search));
        isSearchExpanded = true;
    }

    /**
     * Setting an empty query fires onQueryTextChange with "". With a non-empty pattern, that
     * differs from the pattern, so the pattern becomes empty and the adapter is refiltered to show
     * all items.
     */
    private void handleSearchViewCollapse() {
        searchView.setQuery("", true);
        Log.i("encryption.UI", getClass().getSimpleName() + " Search collapsed");

        isSearchExpanded = false;
    }

    /**
     * Order matters. The action view must be fetched before the helpers that dereference
     * searchView, and the listeners are installed before any query is set, so restored queries
     * reach the filter.
     */
    @Override
    public void initSearchView() {

        searchView = (SearchView) search.getActionView();

        setupSearchViewCursorColor();

        setupSearchTextChangeHandler();

        setupSearchViewExpandHandler();

        if (isSearchExpanded) {
            handleSearchExpandedState();
        }

        handleSearchWasActiveBeforeRecreation();

    }

    /**
     * The support SearchView's input has this app's resource id, while the framework SearchView's
     * id is resolved by name at runtime through getIdentifier.
     */
    private EditText getSearchViewInputView() {
        int searchPlateId = 0;
        if (searchView.getClass().getName().equals(android.support.v7.widget.SearchView.class.getName())) {
            searchPlateId = R.id.search_src_text;
        } else if (searchView.getClass().getName().equals(android.widget.SearchView.class.getName())) {
            searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        }
        return (EditText) searchView.findViewById(searchPlateId);

    }

    public void collapseSearchView() {
        if (search != null && search.isActionViewExpanded()) {
            search.collapseActionView();
        }
    }

    /**
     * The ordinal of each constant is what travels in EXTRA_DIALOG_REQUEST. Reordering or
     * inserting constants changes which dialog an already built intent selects.
     */
    public enum DialogRequests {
        PrepareUploadDownload, EncryptBeforeUpload, DecryptBeforeOpen, GenericProgress, GenericResult, RenameDialog, CloudNavigationError, BaseAlertDialog
    }

    /**
     * Global broadcast, so every fragment of this type that is started at that moment receives it
     * and enqueues its own dialog request.
     */
    public static void showGenericPrepareDialogUploadDownload(Context context, ProgressUtils.OperationType operType) {
        Bundle bundle = new Bundle();
        bundle.putString("oper_type", operType.name());
        // serialize data and send by Intent
        Intent request = new Intent(ACTION_DIALOG_REQUEST);
        request.putExtra(EXTRA_DIALOG_REQUEST, DialogRequests.PrepareUploadDownload.ordinal());
        request.putExtras(bundle);
        context.sendBroadcast(request);
    }

    /**
     * Instance form that skips the broadcast and enqueues straight on this fragment's executor, so
     * only this fragment handles the request.
     */
    void showGenericPrepareDialogUploadDownload(ProgressUtils.OperationType operType) {
        Bundle bundle = new Bundle();
        bundle.putString("oper_type", operType.name());
        showGenericPrepareDialogUploadDownload(bundle);
    }

    /**
     *
     * @param bundle
     *        bundle required to contain the operation type
     */
    private void showGenericPrepareDialogUploadDownload(Bundle bundle) {
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_PREPARE_UPLOAD, bundle);
    }

    /**
     * A single-file title is added only when exactly one file is unencrypted. For example, 3
     * unencrypted of 5 sends counts 3 and 5 with no title, while 1 of 5 also sends the file's
     * name.
     */
    public static void showEncryptBeforeUploadAlertDialog(Context context, ProgressUtils.OperationType operType, int filesCount,
            String singleFileName, int ofTotal) {
        Bundle bundle = new Bundle();
        // 1. operation type.
        bundle.putString(EncryptBeforeUploadSendDialog.OPERATION_TYPE, operType.name());
        // 2. files count
        bundle.putInt(EncryptBeforeUploadSendDialog.NOT_ENCRYPTED_FILES_COUNT, filesCount);
        bundle.putInt(EncryptBeforeUploadSendDialog.TOTAL_FILES_COUNT, ofTotal);
        if (filesCount == 1) {
            bundle.putString(EncryptBeforeUploadSendDialog.SINGLE_FILE_TITLE, singleFileName);
        }
        // serialize data and send by Intent
        Intent request = new Intent(ACTION_DIALOG_REQUEST);
        request.putExtra(EXTRA_DIALOG_REQUEST, DialogRequests.EncryptBeforeUpload.ordinal());
        request.putExtras(bundle);
        context.sendBroadcast(request);
    }

    /**
     *
     * @param bundle
     *        bundle required to contain the following extras: 1. operation type 2. files count 3. single file title
     *        when there is only one file
     */
    private void showEncryptBeforeUploadAlertDialog(Bundle bundle) {
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_ENCRYPT_BEFORE_UPLOAD, bundle);
    }

    /**
     * Wraps the one file in a single-element list with a not-encrypted count of 1. The Bundle goes
     * to the executor directly, without a broadcast.
     */
    void showEncryptDecryptBeforeOperationAlertDialog(Context context, File file, ProgressUtils.OperationType type) {
        final ArrayList<File> encryptedFile = new ArrayList<>();
        encryptedFile.add(file);
        final Bundle bundle = new Bundle();
        bundle.putSerializable("files", encryptedFile);
        bundle.putString("operation_type", type.name());
        bundle.putInt("not_encrypted_count", 1);
        showEncryptDecryptBeforeOperationAlertDialog(bundle);
    }

    /**
     * Stores "files" as a Serializable list, while the UploadDownloadBuffer overload stores a
     * Parcelable under the same key and adds "is_cloud_operation". The dialog code that reads the
     * Bundle must handle both forms.
     */
    public static void showEncryptDecryptBeforeOperationAlertDialog(Context context, ArrayList<File> encryptedFiles,
            ProgressUtils.OperationType type, int notDecryptedFilesCount) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("files", encryptedFiles);
        bundle.putString("operation_type", type.name());
        bundle.putInt("not_encrypted_count", notDecryptedFilesCount);
        // serialize and send intent
        Intent request = new Intent(ACTION_DIALOG_REQUEST);
        request.putExtra(EXTRA_DIALOG_REQUEST, DialogRequests.DecryptBeforeOpen.ordinal());
        request.putExtras(bundle);
        context.sendBroadcast(request);
    }

    public static void showEncryptDecryptBeforeOperationAlertDialog(Context context, UploadDownloadBuffer encryptedFiles,
            ProgressUtils.OperationType type, boolean isCloudItems, int notDecryptedFilesCount) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("files", encryptedFiles);
        bundle.putString("operation_type", type.name());
        bundle.putInt("not_encrypted_count", notDecryptedFilesCount);
        bundle.putBoolean("is_cloud_operation", isCloudItems);
        // serialize and send intent
        Intent request = new Intent(ACTION_DIALOG_REQUEST);
        request.putExtra(EXTRA_DIALOG_REQUEST, DialogRequests.DecryptBeforeOpen.ordinal());
        request.putExtras(bundle);
        context.sendBroadcast(request);
    }

    void showEncryptDecryptBeforeOperationAlertDialog(UploadDownloadBuffer buffer, ProgressUtils.OperationType type, boolean isCloudItems,
            int notDecryptedFilesCount) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("files", buffer);
        bundle.putString("operation_type", type.name());
        bundle.putInt("not_encrypted_count", notDecryptedFilesCount);
        bundle.putBoolean("is_cloud_operation", isCloudItems);
        showEncryptDecryptBeforeOperationAlertDialog(bundle);
    }

    /**
     * resulted bundle is required to contain the following extras: 1. encrypted files as "files" 2. operation type
     */
    private void showEncryptDecryptBeforeOperationAlertDialog(Bundle bundle) {
        // Every decrypt-before-operation variant ends here, whether it arrives through a broadcast
        // or a direct call.
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_DECRYPT_BEFORE, bundle);
    }

    public static void showGenericProgressDialog(Context context, ProgressUtils.OperationType type) {
        final Bundle bundle = new Bundle();
        bundle.putString("operation_type", type.name());

        Intent request = new Intent(ACTION_DIALOG_REQUEST);
        request.putExtra(EXTRA_DIALOG_REQUEST, DialogRequests.GenericProgress.ordinal());
        request.putExtras(bundle);
        context.sendBroadcast(request);
    }

    /**
     *
     * @param bundle
     *        bundle required to contain the operation type
     */
    private void showGenericProgressDialog(Bundle bundle) {
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_GENERIC_PROGRESS, bundle);
    }

    /**
     * No static sender exists in this class for this request. It is reached through a
     * GenericResult dialog broadcast.
     */
    private void showGenericResultDialog(Bundle bundle) {
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_GENERIC_RESULT, bundle);
    }

    private void showRenameDialog(Bundle bundle) {
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_RENAME_DIALOG, bundle);
    }

    /**
     * No DialogRequests constant maps to this message, so only direct calls on a fragment instance
     * reach it.
     */
    void showKeyIssueNoKeyDialog(Bundle bundle) {
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_KEYISSUE_NOKEY, bundle);
    }

    void showAlertTextDialog(Bundle bundle) {
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_ALERT_DIALOG, bundle);
    }

    void showCloudNavigationErrorDialog(Bundle bundle) {
        uiTransactionsExecutor.enqueueTransaction(UITransactionsExecutor.MSG_SHOW_CLOUD_NAVIGATION_ERR, bundle);
    }

    /**
     * Search is shown only when the adapter has items. Key actions are disabled while a key is
     * being generated or an operation is encrypting. For example, with an active key and no work
     * running, createKey reads "change key" and deleteKey is enabled.
     */
    @Override
    public void updateMenuItems() {
        if (!isAdded())
            return;

        if (adapter != null && search != null) {
            search.setVisible(adapter.getItemCount() > 0);
        }

        // The isAdded check above ensures getActivity() is non-null here.
        final EncryptionApplication app = (EncryptionApplication) getActivity().getApplication();
        final boolean generalAllow = !(KeyManager.getInstance().isGenerating() || app.getOperationManager().isCrypting());
        // create key menu item handling.
        if (createKey != null && deleteKey != null) {
            createKey.setEnabled(generalAllow);
            if (generalAllow) {
                createKey.setIcon(R.drawable.create_password);
            }
            // Icons are reset only for enabled items, and the drawable is invalidated so a state
            // change shows at once.
            createKey.getIcon().invalidateSelf();

            if (KeyManager.getInstance().hasActiveKey()) {
                createKey.setTitle(getString(R.string.change_key));
            } else {
                createKey.setTitle(getString(R.string.create_key));
            }
            deleteKey.setEnabled((KeyManager.getInstance().hasActiveKey()) && generalAllow);
            if (deleteKey.isEnabled()) {
                deleteKey.setIcon(R.drawable.delete_key);
            }
        }

    }

    /**
     * Opens the file; encrypted files go through the prepare dialog, others are opened directly.
     */
    protected void openFile(File file) {
        if (PridefenFileUtils.isOnDeviceAnyAppCanOpenFile(file, getContext())) {
            if (CryptoUtils.isFileEncrypted(file)) {
                if (EncryptionApplication.getApplication().getOperationManager().isOpening()) {
                    showToast(getContext(), R.string.operation_open_already_running);
                    return;
                }
                final UploadDownloadBuffer buffer = new UploadDownloadBuffer(cloudStorage, file.getPath(), file.length());
                buffer.setIsFolder(false);
                buffer.setDownloaded(true);
                buffer.setFileTitle(file.getName());
                EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setCloudOpenItem(buffer);
                this.showGenericPrepareDialogUploadDownload(ProgressUtils.OperationType.OPEN);

            } else {
                PridefenFileUtils.openFile(getContext(), file);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_application_was_found_to_handle_open_request, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Environment.getExternalStorageDirectory returns the primary shared storage path, which is
     * not necessarily a removable card.
     */
    protected void getSdCardPath() {
        // load sd card path;
        mSdCardPath = Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Shows an empty list while loading. It requires mCurrentFolder when an adapter exists,
     * because the folder path is passed along with the items.
     */
    protected void setLoadingBackground() {
        // initialize adapter with empty list. When data is loaded - this list is update.
        if (getAdapter() != null) {
            getAdapter().setItems(new ArrayList<IconifiedListItem>(), true, mCurrentFolder.getPath());
        }
    }

    protected boolean isActionModeRunning() {
        return actionModeRunning;
    }

    private void setActionModeRunning(boolean mode) {
        actionModeRunning = mode;
        Log.d("encryption.UI", getClass().getSimpleName() + " setActionModeRunning = " + actionModeRunning);
    }

    void cancelUpdateItemStates() {}

    /**
     * Rebinds every row from the adapter's current data without reloading the folder.
     */
    protected void updateItemsLite() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    protected void updateItemsLiteWithEncryptState() {
        if (getAdapter() != null) {
            getAdapter().examineCryptStates();
        }
    }

    abstract public void updateActionButtons();

    /**
     * The flag is set before the rebind, so the onChanged callback fired by notifyDataSetChanged
     * already sees action mode and refreshes the action buttons.
     */
    public void enterActionMode() {
        setActionModeRunning(true);
        hideItemOptions();
        if (getAdapter() != null) {
            getAdapter().setActionMode(true);
            Log.d("encryption.UI", getClass().getSimpleName() + " adapter entered in ActionMode");
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Collapsing search here also clears the filter. getMultiselectMenu returns null once the
     * fragment has detached, so this must run while it is attached.
     */
    public void exitActionMode() {
        Log.d("encryption.UI", getClass().getSimpleName() + ".exitActionMode()");
        setActionModeRunning(false);
        collapseSearchView();
        if (getAdapter() != null) {
            getAdapter().setActionMode(false);
            getAdapter().clearSelection();
        }
        getMultiselectMenu().closeMenu();
    }

    /**
     * With gotoDecrypts true, the adapter stays in selection mode and keeps its checked items;
     * only the flag, the search view and the menu are reset.
     */
    public void exitActionMode(boolean gotoDecrypts) {
        Log.d("encryption.UI", getClass().getSimpleName() + ".exitActionMode()");
        setActionModeRunning(false);
        collapseSearchView();
        if (getAdapter() != null && !gotoDecrypts) {
            getAdapter().setActionMode(false);
            getAdapter().clearSelection();
        }
        getMultiselectMenu().closeMenu();
    }

    @Override
    public abstract void updateItems();

    protected void readDirectoryContents() {
        restartLoader();
    }

    abstract void restartLoader();

    @Override
    public void hideItemOptions() {
        if (itemOptions != null && itemOptions.isShown()) {
            itemOptions.hideOptions();
        }
    }

    @Override
    public IconifiedTextRecyclerViewAdapter getAdapter() {
        return adapter;
    }

    /**
     * Each new adapter gets the click listeners and dataChangeListener and inherits the current
     * filter pattern. It is attached to the RecyclerView only when the view exists.
     */
    protected void initNewAdapter() {
        adapter = new IconifiedTextRecyclerViewAdapter(this);
        adapter.setClickListener(this);
        adapter.setLongClicklistener(this);
        adapter.registerAdapterDataObserver(dataChangeListener);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }

        // apply filter from previous sessions or navigate backs
        adapter.setmLastFilterPattern(mFilterPattern);
        Log.i("encryption.UI", getClass().getSimpleName() + " set mAdapter");
    }

    @Override
    public void updateInterfaceLite() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With no adapter the empty view is shown; otherwise it is hidden exactly when there is at
     * least one item.
     */
    public void updateEmptyViewVisibility() {
        if (adapter == null) {

            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void updateStorageList() {}

    /**
     * Called after a load completes, and expects the adapter, swipe layout, layout manager and
     * host activity to be present. It restores multiselect state, applies the empty-view look,
     * restores checked ids and the initial scroll target once, updates the menus and starts the
     * update daemon.
     */
    @Override
    public void onDataSetupFinished() {

        // Covers both a running action mode and one flagged in restored state. The menu is opened
        // and expanded before enterActionMode rebinds the rows.
        if (actionModeRunning || restoreActionModeAfterRoteate) {
            Log.d("encryption.UI", getClass().getSimpleName() + ".OnDataSetupFinished() entering ActionMode");
            // enter previous statte mode, to restore state after rotate
            getMultiselectMenu().openMenu();
            if (multiselectMenuWasExpanded) {
                getMultiselectMenu().expandMenu();
            }
            this.enterActionMode();
            // reset restore flag, cause action mode is restored
            restoreActionModeAfterRoteate = false;
            multiselectMenuWasExpanded = false;
        }

        getMultiselectMenu().setEnabled(adapter.getItemCount() > 0);

        updateEmptyViewVisibility();

        // While a refresh spinner is showing, it stays visible another 1500 ms before it stops and
        // the empty-view look is applied. Otherwise the look is applied at once.
        if (swipeRefreshList.isRefreshing()) {
            swipeRefreshList.postDelayed(new Runnable() {

                @Override
                public void run() {
                    swipeRefreshList.setRefreshing(false);
                    if (emptyView != null) {
                        emptyView.setAppearence(emptyViewAppearence);
                    }
                }
            }, 1500L);

        } else if (emptyView != null) {
            emptyView.setAppearence(emptyViewAppearence);
        }
        // restore all required adapter info (checked items)
        if (checkedItems != null) {
            adapter.setCheckedIndexes(checkedItems);
            checkedItems = null;
        }

        updateMenuItems();

        // reset scroll to position param
        if (scrollToPosition > 0) {
            layoutManager.scrollToPosition(scrollToPosition);
            scrollToPosition = 0;
        }

        updateActionButtons();

        startUpdateDaemonTask();
    }

    /**
     * The queue is replaced by the one kept by the cloud UI updater for navigateDirection, when
     * such an updater exists, and is then drained with poll. Items are sorted once, by their
     * natural order, only if some intent reported a change. For example, a matched rename followed
     * by an unmatched replace still sorts once.
     */
    protected void processItemsWithCloudUIupdates(List<IconifiedListItem> loadedItems) {
        Log.d("encryption.UI", getClass().getSimpleName() + " processItemsWithCloudUIupdates");
        if (loadedItems == null) {
            // nothing to process, leave
            return;
        }
        boolean isContentChanged = false;

        // get new fetched items and setup state for items that has temporary states and might be already unregistered
        CloudOperationsUIUpdater updater = EncryptionApplication.getApplication().getCloudUIUpdatersCashHolder()
                .getCloudUIUpdater(navigateDirection);
        if (updater != null) {
            cloudItemsUIupdates = updater.getCloudItemsUIupdates();
        }
        // handle cloudItemsUIupdates queue: get elements and assign their states to loadedItems
        while (cloudItemsUIupdates != null && !cloudItemsUIupdates.isEmpty()) {
            Log.d("encryption.UI", getClass().getSimpleName() + " processItemsWithCloudUIupdates.size ="
                    + cloudItemsUIupdates.size());
            Intent uiUpdateIntent = cloudItemsUIupdates.poll();
            boolean isNewInsert = handleUIupdateFromIntent(uiUpdateIntent, loadedItems);
            // Once any intent reports a change, the flag stays true for the rest of the drain.
            if (!isContentChanged) {
                isContentChanged = isNewInsert;
            }
        }

        if (isContentChanged) {
            Collections.sort(loadedItems);
        }

    }

    /**
     * A single intent can carry several markers. They are applied in a fixed order: conflict, add,
     * rename, replace, remove, encrypt/decrypt. Add and a matched rename set the result to true;
     * the remove branches assign it the removal result, replacing any earlier value; conflict,
     * replace and encrypt/decrypt leave it as it is.
     */
    protected boolean handleUIupdateFromIntent(Intent intent, List<IconifiedListItem> items) {
        if (items == null) {
            // nothing to handle, just return
            return false;
        }
        boolean isNewInsertionTaken = false;
        // Adds the conflict state to the first item that equals the temporary item and belongs to
        // this fragment's cloud storage.
        if (intent.hasExtra("cloud_ui_update_add_conflict_state")) {
            IconifiedListItem temporaryState = intent.getParcelableExtra("cloud_ui_update_intent_content_item");
            for (IconifiedListItem item : items) {
                if (cloudStorage != null && cloudStorage.equals(item.getCloudStorageType()) && item.equals(temporaryState)) {

                    item.addConflictState((CloudFilesConflictStates) intent.getSerializableExtra("common_ui_update_intent_content_new_conflict"));
                    // break right there cause all needed work is done
                    break;
                }
            }
        }
        if (intent.hasExtra("cloud_ui_update_add")) {
            ArrayList<IconifiedListItem> newItems = intent.getParcelableArrayListExtra("cloud_ui_update_intent_content_items");
            // Force insert removes equal items and appends the new versions, moving them to the
            // end: [A,B,C] with [B] becomes [A,C,B]. Without it, only items not already present
            // are appended: [A,B,C] with [B,D] becomes [A,B,C,D].
            if (intent.getBooleanExtra("cloud_ui_update_add_force_insert", false)) {
                // remove all items from listed and add them at the end. this ALWAYS leads to reorder
                items.removeAll(newItems);
                items.addAll(newItems);
            } else {
                List<IconifiedListItem> copied = new ArrayList<>(newItems);
                copied.removeAll(items);
                items.addAll(copied);
            }

            isNewInsertionTaken = true;
        }

        if (intent.hasExtra("common_ui_update_rename")) {
            Log.d("encryption.UI", getClass().getSimpleName() + " COMMON_UI_UPDATE_RENAME");
            // Marks the content as changed outside the loader once a rename intent arrives.
            listUpdateContentFromLoader = false;
            // rename item case: find proper item in the list and update its paths and title
            String old_cloud_path = intent.getStringExtra("common_ui_update_intent_content_old_path_on_cloud");

            final boolean is_downloaded = intent.getBooleanExtra("common_ui_update_intent_content_is_downloaded", false);
            final Boolean is_directory = intent.getBooleanExtra("common_ui_update_intent_content_is_directory", false);

            final long last_modified_date = intent.getLongExtra("cloud_ui_update_intent_content_new_date", 0);
            final String new_title = intent.getStringExtra("common_ui_update_intent_content_new_title");

            CloudStorages storages = (CloudStorages) intent
                    .getSerializableExtra("cloud_ui_update_intent_content_cloud_storage");
            for (IconifiedListItem item : items) {

                // With a storage extra, the match needs the same storage, the old cloud path
                // (compared case-insensitively) and the same folder flag. Without it, the old path
                // is compared with the item's device path. Downloaded state and date change only
                // when their extras are present.
                if (storages != null) {
                    if (item.getCloudStorageType() != null && item.getCloudStorageType().equals(storages)
                            && old_cloud_path.equalsIgnoreCase(item.getPath_on_cloud()) && item.isFolder() == is_directory) {
                        item.setPath_on_cloud(item.get_path_on_cloud_for_rename(new_title));
                        item.setPath_on_device(item.get_path_on_device_for_rename(new_title));
                        item.setUser_visible_path(item.get_user_vissible_path_for_rename(new_title));
                        item.setTitle(item.get_name_for_rename(new_title));

                        if (intent.hasExtra("common_ui_update_intent_content_is_downloaded")) {
                            item.setIsDownloaded(is_downloaded);
                        }
                        if (intent.hasExtra("cloud_ui_update_intent_content_new_date")) {
                            item.setDate(PridefenFileUtils.formatDate(activity, last_modified_date));
                        }
                        isNewInsertionTaken = true;
                        break;
                    }
                } else {
                    if (old_cloud_path.equalsIgnoreCase(item.getPath_on_device())) {
                        item.setPath_on_cloud(item.get_path_on_cloud_for_rename(new_title));
                        item.setPath_on_device(item.get_path_on_device_for_rename(new_title));
                        item.setUser_visible_path(item.get_user_vissible_path_for_rename(new_title));
                        item.setTitle(item.get_name_for_rename(new_title));
                        if (intent.hasExtra("common_ui_update_intent_content_is_downloaded")) {
                            item.setIsDownloaded(is_downloaded);
                        }
                        if (intent.hasExtra("cloud_ui_update_intent_content_new_date")) {
                            item.setDate(PridefenFileUtils.formatDate(activity, last_modified_date));
                        }
                        isNewInsertionTaken = true;
                        break;
                    }

                }
            }
        }

        // Replaces the first item with the same storage and old cloud path in place, so its list
        // position is kept. The old path comes from the extra when present, else from the new
        // item's own cloud path, and an item with no match changes nothing.
        if (intent.hasExtra("cloud_ui_update_replace")) {
            if (intent.hasExtra("cloud_ui_update_intent_content_item")) {
                IconifiedListItem newItem = intent.getParcelableExtra("cloud_ui_update_intent_content_item");
                CloudStorages cloudStorageType = newItem.getCloudStorageType();

                String oldCloudPath;
                if (intent.hasExtra("common_ui_update_intent_content_old_path_on_cloud")) {
                    oldCloudPath = intent.getStringExtra("common_ui_update_intent_content_old_path_on_cloud");
                } else {
                    oldCloudPath = newItem.getPath_on_cloud();
                }

                int replaceIndex = -1;
                for (IconifiedListItem item : items) {
                    if (cloudStorageType != null && cloudStorageType.equals(item.getCloudStorageType())
                            && oldCloudPath.equalsIgnoreCase(item.getPath_on_cloud())) {
                        replaceIndex = items.indexOf(item);
                        break;
                    }
                }

                if (replaceIndex > -1) {
                    items.set(replaceIndex, newItem);
                }
            }

            // For a list of items, a single old-path extra is used for every item; without it,
            // each item is matched by its own cloud path.
            if (intent.hasExtra("cloud_ui_update_intent_content_items")) {
                ArrayList<IconifiedListItem> newItems = intent
                        .getParcelableArrayListExtra("cloud_ui_update_intent_content_items");
                for (IconifiedListItem newItem : newItems) {
                    CloudStorages cloudStorageType = newItem.getCloudStorageType();
                    String oldCloudPath;
                    if (intent.hasExtra("common_ui_update_intent_content_old_path_on_cloud")) {
                        oldCloudPath = intent.getStringExtra("common_ui_update_intent_content_old_path_on_cloud");
                    } else {
                        oldCloudPath = newItem.getPath_on_cloud();
                    }

                    int replaceIndex = -1;
                    for (IconifiedListItem item : items) {
                        if (cloudStorageType != null && cloudStorageType.equals(item.getCloudStorageType())
                                && oldCloudPath.equalsIgnoreCase(item.getPath_on_cloud())) {
                            replaceIndex = items.indexOf(item);
                            break;
                        }
                    }

                    if (replaceIndex > -1) {
                        items.set(replaceIndex, newItem);
                    }
                }
            }
        }

        // Removal needs the storage extra, since equals is called on it. The single-path form
        // removes the first match; the list form removes the first match for each path.
        if (intent.hasExtra("cloud_ui_update_remove")) {
            if (intent.hasExtra("common_ui_update_intent_content_old_path_on_cloud")) {
                // we got an item, so we need to fetch paths it and compare and remove
                String oldCloudPath = intent.getStringExtra("common_ui_update_intent_content_old_path_on_cloud");
                CloudStorages cloudStorage = (CloudStorages) intent
                        .getSerializableExtra("cloud_ui_update_intent_content_cloud_storage");
                Log.d("encryption.UI", getClass().getSimpleName() + " CLOUD_UI_UPDATE_REMOVE received, item cloud path = " + oldCloudPath);
                IconifiedListItem deletion = null;
                for (IconifiedListItem item : items) {
                    if (cloudStorage.equals(item.getCloudStorageType()) && oldCloudPath.equalsIgnoreCase(item.getPath_on_cloud())) {
                        deletion = item;
                        break;
                    }
                }
                if (deletion != null) {
                    isNewInsertionTaken = items.remove(deletion);
                }
            }
            if (intent.hasExtra("common_ui_update_intent_content_old_paths_on_cloud")) {
                // we got a list of items, so we need to fetch paths of all of them and compare and remove them

                ArrayList<String> oldCloudPaths = intent.getStringArrayListExtra("common_ui_update_intent_content_old_paths_on_cloud");

                CloudStorages cloudStorage = (CloudStorages) intent
                        .getSerializableExtra("cloud_ui_update_intent_content_cloud_storage");

                List<IconifiedListItem> deletions = new ArrayList<>();
                for (String oldCloudPath : oldCloudPaths) {
                    for (IconifiedListItem item : items) {
                        if (item.getPath_on_cloud().equalsIgnoreCase(oldCloudPath) && cloudStorage.equals(item.getCloudStorageType())) {
                            deletions.add(item);
                            break;
                        }
                    }
                }
                isNewInsertionTaken = items.removeAll(deletions);
            }
        }

        // Matches an item by cloud path and moves it to its new local file. The title becomes the
        // new path's file name, for example "a.txt" from "/sdcard/docs/a.txt", and the encryption
        // mode is re-read from the new device path.
        if (intent.hasExtra("cloud_ui_update_encrypt_decrypt")) {
            String item_old_path = intent.getStringExtra("cloud_ui_update_intent_content_new_path");
            String item_new_path = intent.getStringExtra("cloud_ui_update_intent_content_new_local_file_path");
            final long last_modified_date = intent.getLongExtra("cloud_ui_update_intent_content_new_date", 0);
            final long size = intent.getLongExtra("cloud_ui_update_intent_content_new_size", 0);
            final boolean is_encrypted = intent.getBooleanExtra("common_ui_update_intent_content_is_encrypted", false);

            for (IconifiedListItem item : items) {
                if (item.getPath_on_device() != null && item_old_path.equalsIgnoreCase(item.getPath_on_cloud())) {
                    item.setTitle(FilenameUtils.getName(item_new_path));
                    item.setPath_on_device(item_new_path);
                    item.setEncrypted(is_encrypted);

                    item.setEncryptionMode(CPMFacade.getFileEncryptionMode(item.getPath_on_device()));

                    item.setSize(size);
                    item.setDate(PridefenFileUtils.formatDate(activity, last_modified_date));
                    break;
                }
            }
        }

        return isNewInsertionTaken;
    }

    public void closeMenu() {
        if (menu != null) {
            menu.close();
        }
    }

    public boolean isHasMenuPanel() {
        return hasMenuPanel;
    }

    public void setHasMenuPanel(boolean val) {
        hasMenuPanel = val;
    }

    /**
     * Returns a new handler bound to this fragment on every call; buildMultiselectMenu passes it
     * to each menu it creates.
     */
    @Override
    public MultiSelectMenuActionHandler getMenuActionsHandler() {
        return new BaseMenuActionHandler(this);
    }

    @Override
    public AbstractMultiselectMenu buildMultiselectMenu() {
        AbstractMultiselectMenu menu = new BaseMultiselectMenu(getContext(), getMenuActionsHandler());
        menu.init(getMenuConfigArrayResId());
        return menu;
    }

    /**
     * Without a menu panel, null is passed so the host clears any multiselect menu left by another
     * fragment.
     */
    @Override
    public void setupMultiselectMenu() {
        if (isHasMenuPanel()) {
            activity.setupMultiselectMenu(buildMultiselectMenu());
        } else {
            activity.setupMultiselectMenu(null);
        }

    }

    @Override
    public void initMultiselectMenuActionStates() {

    }

    public AbstractMultiselectMenu getMultiselectMenu() {
        if (activity == null) {
            return null;
        } else {
            return activity.getMultiselectMenu();
        }
    }

    public void updateItemStates(ArrayList<Parcelable> parcelables, ProgressUtils.OperationType to) {}

    public abstract void saveNavigationCache();

    /**
     * Returns true when the row needs or got a scroll before options open. For example, with a 100
     * px row: if it sits at or after the last visible row, it is scrolled into view and true is
     * returned. If it sits at or before the first visible row, 60 px visible (under 70) scrolls,
     * while 80 px visible returns false. A fully visible row returns false.
     */
    protected boolean isItemViewPositionCorrected(int position, View v) {
        boolean corrected = false;
        Rect globalRect = new Rect();
        v.getGlobalVisibleRect(globalRect);
        int visibleHeight = globalRect.height();
        if (visibleHeight < v.getHeight()) {
            if (position >= layoutManager.findLastVisibleItemPosition()) {
                recyclerView.smoothScrollToPosition(position);
                recyclerView.setTag(position);
            } else if (position <= layoutManager.findFirstVisibleItemPosition()) {
                if (globalRect.height() < v.getHeight() * 0.7f) {
                    recyclerView.smoothScrollToPosition(position);
                    recyclerView.setTag(position);
                } else {
                    return corrected;
                }
            }
            // Also reached by a partly visible row between the first and last visible positions,
            // which returns true without scrolling or setting the tag.
            corrected = true;
        }

        return corrected;
    }

    public void setCloudStorage(CloudStorages cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public CloudStorages getCloudStorage() {
        return cloudStorage;
    }

    @Override
    public StorageType getStorageType() {
        return storageType;
    }

    /**
     * Returns 0 before a layout manager exists. Otherwise the first fully visible position is
     * returned unchanged.
     */
    public int getFirstVisibleItemPosition() {
        if (layoutManager != null) {
            return layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            return 0;
        }
    }

    public abstract File getCurrentFolder();

    /**
     * Uses one receiver object for every action. LocalBroadcastManager adds another filter each
     * time the receiver is registered, and unregisterInterfaceDirectUpdateListener removes all of
     * them at once.
     */
    public void registerInterfaceDirectUpdateListener(String action) {
        if (getContext() == null) {
            // nothing to do here without a context
            return;
        }

        IntentFilter filter = new IntentFilter(action);
        try {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(genericUpdateIntefaceReceiver, filter);
        } catch (Exception e) {
            Log.e("pridefen.encryption", e.getLocalizedMessage());
        }
    }

    public void unregisterInterfaceDirectUpdateListener() {
        if (getContext() == null) {
            // nothing to do here without a context
            return;
        }
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(genericUpdateIntefaceReceiver);
        } catch (Exception e) {
            Log.e("pridefen.encryption", e.getLocalizedMessage());
        }
    }

    /**
     * The multiselect menu is enabled only while the list has items, and nothing happens when the
     * host activity or the adapter is missing.
     */
    protected void updateActionsMenuState() {
        if (getMultiselectMenu() != null && adapter != null) {
            getMultiselectMenu().setEnabled(adapter.getItemCount() > 0);
        }

    }

    /**
     * Null context or action throws NullPointerException with the class name. Caller extras are
     * merged into the request, and it goes out as a local broadcast that reaches started
     * fragments' interfaceActionsReceiver.
     */
    public static void requestInterfaceAction(Context context, InterfaceAction action, Bundle extras) {
        if (context == null || action == null) {
            throw new NullPointerException(BaseCPMListFragment.class.getSimpleName());
        }
        Intent request = new Intent("com.pridefen.enryption.broadcast.ACTION_INTERFACE_ACTION");
        request.putExtra("interface_action", action.ordinal());
        if (extras != null) {
            request.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(request);
    }

    protected abstract void startUpdateDaemonTask();

    /**
     * Cancels with interruption allowed and clears the reference, so a later startUpdateDaemonTask
     * begins from no task.
     */
    protected void stopUpdateDaemonTask() {
        if (updateTask != null) {
            updateTask.cancel(true);
        }
        updateTask = null;
    }

    @Override
    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    @Override
    public MainEncryptionActivity getMainActivity() {
        return activity;
    }

    @Override
    public boolean isLoaderFinishedWork() {
        return loaderFinishedWork;
    }

    @Override
    public void setListUpdateContentFromLoader(boolean listUpdateContentFromLoader) {
        this.listUpdateContentFromLoader = listUpdateContentFromLoader;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, leaving back handling to the caller.
        return false;
    }

    /**
     * Static, so it reaches a fragment only through the fragment field, which is set in onResume
     * and cleared in onDestroy. Messages carry the dialog kind in what and the request Bundle in
     * their data.
     */
    private static class UITransactionsExecutor extends TransactionsSafeExecutor {

        /**
         * Each code selects one branch in processMessage. The values must stay distinct, since
         * duplicate case labels do not compile.
         */
        static final int MSG_PREPARE_UPLOAD = 4325376;
        static final int MSG_ENCRYPT_BEFORE_UPLOAD = 8650752;
        static final int MSG_DECRYPT_BEFORE = android.R.drawable.alert_dark_frame;
        static final int MSG_GENERIC_PROGRESS = 34603008;
        static final int MSG_GENERIC_RESULT = 69206016;
        static final int MSG_RENAME_DIALOG = 138412032;
        static final int MSG_KEYISSUE_NOKEY = 276824064;
        static final int MSG_ALERT_DIALOG = 553648128;
        static final int MSG_SHOW_CLOUD_NAVIGATION_ERR = 1107296256;
        protected Fragment fragment;

        public UITransactionsExecutor() {
            super();
        }

        public UITransactionsExecutor(Handler.Callback callback) {
            super(callback);
        }

        public UITransactionsExecutor(Looper looper) {
            super(looper);
        }

        public UITransactionsExecutor(Looper looper, Handler.Callback callback) {
            super(looper, callback);
        }

        final void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected boolean storeMessage(Message msg) {
            return true;
        }

        /**
         * Most dialogs are shown in the fragment's child fragment manager. The prepare dialog for
         * upload and download uses the activity's support fragment manager instead. Unknown codes
         * are logged and ignored.
         */
        @Override
        protected void processMessage(Message msg) {
            FragmentManager fragmentManager = fragment.getChildFragmentManager();
            DialogManager dialogWrapper = new DialogManager(fragmentManager);

            final Bundle fromIntent = msg.getData();

            switch (msg.what) {
                case MSG_PREPARE_UPLOAD:
                    DialogManager surrogateDialogManager = new DialogManager(fragment.getActivity().getSupportFragmentManager());
                    surrogateDialogManager.showGenericPrepareDialogUploadDownload(fromIntent);
                    break;
                case MSG_ENCRYPT_BEFORE_UPLOAD:
                    dialogWrapper.showEncryptBeforeUploadAlertDialog(fromIntent);
                    break;
                case MSG_DECRYPT_BEFORE:
                    dialogWrapper.showEncryptDecryptBeforeOperationAlertDialog(fromIntent);
                    break;
                case MSG_GENERIC_PROGRESS:
                    dialogWrapper.showGenericProgressDialog(fromIntent);
                    break;
                case MSG_GENERIC_RESULT:
                    dialogWrapper.showGenericResultDialog(fromIntent);
                    break;
                case MSG_RENAME_DIALOG:
                    dialogWrapper.showRenameDialog(fromIntent);
                    break;
                case MSG_KEYISSUE_NOKEY:
                    dialogWrapper.showKeyIssueNoKeyDialog(fromIntent);
                    break;
                case MSG_ALERT_DIALOG:
                    dialogWrapper.showGenericAlertDialog(fromIntent);
                    break;
                case MSG_SHOW_CLOUD_NAVIGATION_ERR:
                    dialogWrapper.showCloudNavigationErrorDialog(fromIntent);
                    break;
                default:
                    Log.w("encryption.UI", getClass().getSimpleName() + ": processing message, unknown msg code");
                    break;
            }
        }

        /**
         * Message.getData returns an empty Bundle when the data is null, so processMessage still
         * gets a Bundle for a null argument.
         */
        public void enqueueTransaction(int msgOperation, Bundle bundle) {
            final Message msg = obtainMessage(msgOperation);
            msg.setData(bundle);
            sendMessage(msg);
        }
    }

    /**
     * Helper class that holds a list position together with its top offset.
     */
    protected static class PositionsCache {

        private int position = -1;
        private int top = -1;

        PositionsCache(int top, int position) {
            this.position = position;
            this.top = top;
        }

        /**
         * @return the position
         */
        public int getPosition() {
            return position;
        }

        /**
         * @return the top
         */
        public int getTop() {
            return top;
        }

    }

    /**
     * Reads the path from KEY_PATH in the arguments, so it must be created with that argument.
     * File.isDirectory() is false for a path that does not exist, and that choice picks the
     * message.
     */
    public static class FileNotExistsDialog extends BaseBroadcastReceiverDialog {

        static final String KEY_PATH = "path_on_device";
        private File file;
        private BookmarksManager bWrap;
        private DecryptedEntriesManager dWrap;

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            super.onCreateDialog(bundle);
            file = new File(getArguments().getString(KEY_PATH));
            bWrap = new BookmarksManager(getActivity());
            dWrap = new DecryptedEntriesManager(getActivity());

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_title_file_folder_non_exists);
            builder.setMessage(file.isDirectory() ? R.string.bookmark_folder_not_exist : R.string.bookmark_file_not_exist);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK removes the path from bookmarks and from decrypted entries and then
                    // requests an interface update. Cancel only closes the dialog, and back or an
                    // outside touch does not dismiss it.
                    bWrap.removeBookmark(file);
                    dWrap.removeDecrypted(file);
                    UserInterfaceUpdateReceiver.updateInterface(getContext());
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setCancelable(false);

            return builder.create();
        }

    }

}
