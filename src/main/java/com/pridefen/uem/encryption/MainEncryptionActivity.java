/*
 * Acts as the hub of the main screen. Navigation requests reach it through the interface methods,
 * ACTION_NAVIGATE_TO broadcasts, tree node picks and start intents, and all of them end in
 * postNavigation or in a MSG_NAVIGATE_TO message for the operations executor. Six broadcast
 * actions become dialog, progress and panel updates. Sign-ins finish in different places: Google
 * Drive and OneDrive in onActivityResult, Dropbox in the next onResume, and Box in the
 * AuthListener callbacks. mostRecentNavigated is the state these paths share: it is saved and
 * rebound on recreation, it drives level-up on back, and a null value makes onRestart retry the
 * storage permission flow.
 */
package com.pridefen.uem.encryption;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NavigateCommandReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.OpenFileBroadcastReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cloud.cloudmanagers.BoxManager;
import com.pridefen.uem.encryption.cloud.cloudmanagers.DropboxManager2;
import com.pridefen.uem.encryption.cloud.cloudmanagers.GoogleDriveManager;
import com.pridefen.uem.encryption.cloud.cloudmanagers.OneDriveManager;
import com.pridefen.uem.encryption.crypto.cmkey.KeyManager;
import com.pridefen.uem.encryption.dialog.CloudSignOutDialog;
import com.pridefen.uem.encryption.dialog.PrepareCloudSignOutDialog;
import com.pridefen.uem.encryption.dialog.SetEncryptionPasswordDialog;
import com.pridefen.uem.encryption.directorypicker.HandlePickedFolderTask;
import com.pridefen.uem.encryption.directorypicker.PickDirectoryActivity;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.foldertree.ui.FoldersTreeFragment;
import com.pridefen.uem.encryption.foldertree.ui.TreeManager;
import com.pridefen.uem.encryption.fragments.AboutFragment;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.fragments.CloudStoragesLisFragment;
import com.pridefen.uem.encryption.fragments.OnBackKeyListener;
import com.pridefen.uem.encryption.interfaces.CurrentFolderHolder;
import com.pridefen.uem.encryption.interfaces.NavigateToComponent;
import com.pridefen.uem.encryption.interfaces.Observable;
import com.pridefen.uem.encryption.interfaces.Observer;
import com.pridefen.uem.encryption.interfaces.TreeStructureChangeListener;
import com.pridefen.uem.encryption.interfaces.UpdateInterfaceLite;
import com.pridefen.uem.encryption.interfaces.UserInterface;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.multiselectmenu.AbstractMultiselectMenu;
import com.pridefen.uem.encryption.navigationpannel.NavigationManager;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheHolder;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigateGenericCloud;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommand;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;
import com.pridefen.uem.encryption.navigationpannel.navigationview.NavigationView;
import com.pridefen.uem.encryption.navigationpannel.navigationview.NavigationViewImpl;
import com.pridefen.uem.encryption.navigationpath.NetworkPathInfo;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.operations.ui.OperationValidnesCheckTask;
import com.pridefen.uem.encryption.operations.uimanager.OperationUserInterfaceManager;
import com.pridefen.uem.encryption.permissions.PermisisonUtils;
import com.pridefen.uem.encryption.permissions.StoragePermissionRationaleDialog;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher activity. It builds the navigation panel (drawer in one-pane layout, sliding pane in
 * two-pane layout), the toolbar, the path bar or operations tabs and the content area, and turns
 * navigation and operation UI requests into messages for the two transactions executors, which run
 * them only while the activity is resumed.
 */
public class MainEncryptionActivity extends AppCompatActivity implements NavigationCommandReceiver,
        NavigateToComponent, TreeStructureChangeListener, Observable, FoldersTreeFragment.Callbacks,
        SDPermishionHandler, UserInterface, UpdateInterfaceLite, CurrentFolderHolder, BoxAuthentication.AuthListener {

    /**
     * Saved-state keys hold the last navigation command as a Parcelable and whether the tabs were
     * visible. TAG_ABOUT is the tag that both onCreate and hideAbout use to find the about
     * fragment again.
     */
    private static final String KEY_MOST_RECENT_NAVIGATED = "most_recent_navigated";
    private static final String KEY_TABS_SHOWN = "tabs_shown";
    private static final String TAG_ABOUT = "about_fragment";

    /**
     * The first two actions and the SD card action arrive on the global channel, and the other
     * three arrive only through LocalBroadcastManager. A sender that uses the other channel is not
     * heard.
     */
    private static final String ACTION_SHOW_GENERIC_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_GENERIC_DIALOG";
    private static final String ACTION_PASSWORD_GENERATED = "com.pridefen.uem.encryption.broadcast.PASSWORD_GENERATED_EVENT";
    private static final String ACTION_CLOUD_AUTHORISATION_ERROR = "com.pridefen.uem.encryption.broadcast.ACTION_CLOUD_AUTHORISATION_ERROR";
    private static final String ACTION_CLOUD_LINKED_SUCCESS = "com.pridefen.uem.encryption.broadcast.ACTION_CLOUD_LINKED_SUCCESS";
    private static final String ACTION_SHOW_UNEXPECTED_TERMINATION_DIALOG = "com.pridefen.uem.encryption.broadcast.ACTION_SHOW_UNEXPECTED_TERMINATION_DIALOG";
    private static final String ACTION_ASK_SDCARD_WRITE_PERMISSION = "com.pridefen.uem.encryption.broadcast.ACTION_ASK_SDCARD_WRITE_PERMISSION";

    /**
     * Request code of the MSAL interactive sign-in (its package-private BROWSER_FLOW).
     */
    private static final int ONEDRIVE_SIGN_IN_REQUEST_CODE = 1001;
    /**
     * These codes share the onActivityResult switch with WRITE_REQUEST_CODE, the continue-task
     * codes, the send codes and REQUEST_DIRECTORY. A repeated constant among the case labels would
     * not compile, so each new code must differ from all the others.
     */
    private static final int GOOGLE_ACCOUNT_PICKED_REQUEST_CODE = 1;
    private static final int GOOGLE_CONSENT_REQUEST_CODE = 3;

    /**
     * Read and increased by CloudCPMListFragment, which keeps it across its own re-creation.
     */
    public int mBackStepsCount;

    /**
     * Set once in onCreate from the inflated layout. It chooses drawer or sliding-pane behaviour,
     * whether the tree container may show, and whether navigation waits for the drawer to close.
     */
    private boolean isTwoPane;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private View pathBar;
    private View contentFaiderView;
    private View keyGenerationProgress;
    private ViewGroup multiselectMenuContainer;
    private View aboutContainer;
    private AbstractMultiselectMenu multiselectMenu;
    private TreeManager treeManager;
    private NavigationView navigationView;

    /**
     * Both executors receive this activity before any message is posted. Their permission to run
     * is switched only by onResume and onPause.
     */
    private NavigationTransactionsExecutor navigationExecutor;
    private OperationsTransactionsExecutor operationsExecutor;

    /**
     * The last navigation command, recorded by others through setMostRecentnavigated.
     * onBackPressed asks it to go up a level, and onSaveInstanceState keeps it. While it is still
     * null, no section has been recorded, and onRestart uses that to retry the permission flow.
     */
    private NavigationCommand mostRecentNavigated;
    /**
     * A fragment's hook that onBackPressed consults after the panel and about screen, but before
     * the level-up.
     */
    private OnBackKeyListener onBackKeyListener;
    /**
     * The folder tree observers. registerObserver keeps the list free of duplicates, and
     * notifyObservers iterates over a copy.
     */
    private final List<Observer> observers = new ArrayList<>();

    /**
     * These fields are plain holders: other components set and read them, and this class only
     * stores them. currentFolder is served through CurrentFolderHolder, and mCurrentFolder through
     * its own getter and setter.
     */
    private File currentFolder;
    private File mCurrentFolder;
    private CloudStorages currentCloudStorage;

    /**
     * Each receiver is created with this activity. It is registered in onCreate and unregistered
     * in onDestroy, so it stays active while the activity is paused.
     */
    private NavigateCommandReceiver navigateCommandReceiver = new NavigateCommandReceiver(this);
    private UserInterfaceUpdateReceiver userInterfaceUpdateReceiver = new UserInterfaceUpdateReceiver(this);
    private OpenFileBroadcastReceiver openFileReceiver = new OpenFileBroadcastReceiver(this);

    /**
     * Turns the operation UI requests, which no other component receives, into
     * OperationsTransactionsExecutor messages. Registered both globally (generic dialog requests,
     * key generation end, the SD card grant asked for by a conflict dialog) and locally (cloud
     * sign-in results, unexpected termination).
     */
    private BroadcastReceiver uiRequestsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole extras bundle becomes the message data. MSG_CLOSE_PREPARE is the one
            // message that carries none.
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // The extras are tested in a fixed order, and only the first key found is acted on.
            // For example, an intent holding both "prepare_to_show" and "no_items_to_show" yields
            // only MSG_SHOW_PREPARE. An intent holding none of the keys is ignored.
            if (ACTION_SHOW_GENERIC_DIALOG.equals(action)) {
                if (intent.hasExtra("prepare_to_show")) {
                    postOperationsMessage(OperationsTransactionsExecutor.MSG_SHOW_PREPARE, extras);
                } else if (intent.hasExtra("hide_prepare")) {
                    postOperationsMessage(OperationsTransactionsExecutor.MSG_CLOSE_PREPARE, null);
                } else if (intent.hasExtra("permit_request_to_show")) {
                    postOperationsMessage(OperationsTransactionsExecutor.MSG_SHOW_PERMISSION_REQUEST, extras);
                } else if (intent.hasExtra("operation_information_to_show")) {
                    postOperationsMessage(OperationsTransactionsExecutor.MSG_SHOW_CLOUD_ALERT, extras);
                } else if (intent.hasExtra("no_items_to_show")) {
                    postOperationsMessage(OperationsTransactionsExecutor.MSG_SHOW_NO_ITEMS, extras);
                }
            } else if (ACTION_PASSWORD_GENERATED.equals(action)) {
                // This hides the indicator that showProgress or onResume made visible.
                keyGenerationProgress.setVisibility(View.GONE);
                // the key menu items were disabled while the key was generated
                BaseCPMListFragment.requestInterfaceAction(context, BaseListFragment.InterfaceAction.UpdateFragmentMenu, null);
            } else if (ACTION_CLOUD_AUTHORISATION_ERROR.equals(action)) {
                // The error dialog is posted only when the flag extra is present, but the
                // navigation panel is refreshed in either case.
                if (intent.hasExtra("show_cloud_navig_error_dialog")) {
                    postOperationsMessage(OperationsTransactionsExecutor.MSG_SHOW_CLOUD_NAVIGATION_ERR, extras);
                }
                NavigationManager.updateNavigationPanel(context);
            } else if (ACTION_CLOUD_LINKED_SUCCESS.equals(action)) {
                // The cloud comes as its ordinal; a fresh sign-in opens the cloud's last state.
                CloudStorages cloudStorage = CloudStorages.values()[intent.getIntExtra("cloud", 0)];
                // An intent without "cloud" reads as ordinal 0 and so names the first
                // CloudStorages constant. An ordinal past the last constant makes the array index
                // throw. The panel is refreshed before NavigateGenericCloud starts the navigation.
                NavigationManager.updateNavigationPanel(context);
                new NavigateGenericCloud(MainEncryptionActivity.this, cloudStorage).navigate();
            } else if (ACTION_SHOW_UNEXPECTED_TERMINATION_DIALOG.equals(action)) {
                postOperationsMessage(OperationsTransactionsExecutor.MSG_SHOW_UNEXP_TERM_DIALOG, extras);
            } else if (ACTION_ASK_SDCARD_WRITE_PERMISSION.equals(action)) {
                // This opens the document tree picker. Its answer arrives in onActivityResult
                // under WRITE_REQUEST_CODE.
                throwGrandSDPgermishionIntent();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout-w840dp holds the two-pane variant, whose root is the sliding pane.
        setContentView(R.layout.activity_main);
        // The check relies on R.id.pane_layout existing only in the two-pane layout.
        isTwoPane = findViewById(R.id.pane_layout) != null;

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // Set before setSupportActionBar, so the action bar keeps it as its navigation button. Its
        // clicks open the panel (NavigationViewImpl).
        toolbar.setNavigationIcon(new DrawerArrowDrawable(toolbar.getContext()));
        setSupportActionBar(toolbar);
        tabLayout = (TabLayout) findViewById(R.id.main_tabs);
        pathBar = findViewById(R.id.path_bar);
        contentFaiderView = findViewById(R.id.content_faider);
        keyGenerationProgress = findViewById(R.id.key_generation_progress);
        multiselectMenuContainer = (ViewGroup) findViewById(R.id.multiselect_menu_container);
        aboutContainer = findViewById(R.id.about_container);
        // TreeManager takes the tree container found here. getTreeContainer looks the view up
        // again on every call.
        treeManager = new TreeManager(getSupportFragmentManager(), getTreeContainer());

        navigationView = new NavigationViewImpl();
        // init needs the AppCompat delegate and the pane mode before the activity registers itself
        // as an open/close listener.
        navigationView.init(isTwoPane, getDelegate());
        navigationView.addGenericOpenCloseListener(this);

        // The executors are created before registerReceivers and handleStartIntent because both of
        // those can post messages to them right away. handleStartIntent calls operationsExecutor
        // directly.
        navigationExecutor = new NavigationTransactionsExecutor();
        navigationExecutor.setActivity(this);
        operationsExecutor = new OperationsTransactionsExecutor();
        operationsExecutor.setActivity(this);
        // The singleton takes this activity's fragment manager. onResume and onPause forward to
        // it, and onDestroy flushes it.
        OperationUserInterfaceManager.getInstance().init(getSupportFragmentManager(), this);

        registerReceivers();

        // A non-null bundle means the activity is being recreated. The permission flow, the start
        // intent and the validity check run only on a fresh start, so a rotation does not repeat
        // them.
        if (savedInstanceState != null) {
            mostRecentNavigated = savedInstanceState.getParcelable(KEY_MOST_RECENT_NAVIGATED);
            if (mostRecentNavigated != null) {
                // This rebinds the restored command to the new activity instance, so its later
                // level-up and navigation calls reach the live activity.
                mostRecentNavigated.setCommandReceiver(this);
            }
            // The fragments come back by themselves, the visibility of their containers does not.
            if (savedInstanceState.getBoolean(KEY_TABS_SHOWN)) {
                switchPathPanelToTabs();
            }
            // The tree container is shown only in the two-pane layout when the tree manager
            // reports the tree as showing. In every other case the tree is hidden.
            if (isTwoPane && treeManager.isTreeShowing()) {
                getTreeContainer().setVisibility(View.VISIBLE);
            } else {
                treeManager.hideTree();
            }
            // The about fragment comes back with the fragment manager. setAboutVisible also
            // relocks or unlocks the panel to match it.
            setAboutVisible(getSupportFragmentManager().findFragmentByTag(TAG_ABOUT) != null);
        } else {
            requestStoragePermissionOrStart();
            // The extras of the launching intent, such as a notification's navigate request, are
            // handled once here. Later intents come through onNewIntent.
            handleStartIntent(getIntent());
            // Operations still registered as running were cut off by a power-off or a crash.
            new OperationValidnesCheckTask(this).execute();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent);
        handleStartIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the app settings screen after a "don't ask again" refusal.
        if (mostRecentNavigated == null) {
            // onRestart runs whenever the stopped activity comes back. Once any navigation has
            // been recorded, the permission flow is not run again.
            requestStoragePermissionOrStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permission is given before any other resume work, so queued navigation and operation
        // messages can run as soon as this method returns.
        navigationExecutor.permitTransactions();
        operationsExecutor.permitTransactions();
        OperationUserInterfaceManager.getInstance().onResume();
        // The indicator is resynced from KeyManager on each resume. A recreated activity therefore
        // shows the progress of a generation that is still running.
        keyGenerationProgress.setVisibility(KeyManager.getInstance().isGenerating() ? View.VISIBLE : View.GONE);

        // Dropbox returns from its OAuth activity without a result, so the sign-in ends here.
        DropboxManager2 dropboxManager = DropboxManager2.getInstance();
        // The sign-in is finished only when Dropbox reports a successful authentication and the
        // manager is not yet linked. Once linked, later resumes skip this step.
        if (!dropboxManager.isLinkedToCloud() && dropboxManager.isAuthenticationSuccessful()) {
            dropboxManager.finishAuthentication();
        }
    }

    @Override
    protected void onPause() {
        // Transactions are denied before super.onPause, so no message starts a fragment
        // transaction once the activity is pausing.
        navigationExecutor.denyTransactions();
        operationsExecutor.denyTransactions();
        OperationUserInterfaceManager.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null command is stored as is, and onCreate checks for null before rebinding it.
        outState.putParcelable(KEY_MOST_RECENT_NAVIGATED, mostRecentNavigated);
        // Tab visibility stands for being in the operations section. onCreate restores the tabs
        // with switchPathPanelToTabs.
        outState.putBoolean(KEY_TABS_SHOWN, tabLayout.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed before the singleton is flushed, so no broadcast can post work for
        // a destroyed activity.
        unregisterReceivers();
        OperationUserInterfaceManager.getInstance().flush();
        super.onDestroy();
    }

    private void registerReceivers() {
        // The local channel is LocalBroadcastManager's in-process bus. The global channel uses
        // Context.registerReceiver.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This carries the ACTION_NAVIGATE_TO requests that NavigateCommandReceiver hands to
        // navigateToImpl.
        localBroadcastManager.registerReceiver(navigateCommandReceiver, new IntentFilter(ACTION_NAVIGATE_TO));
        localBroadcastManager.registerReceiver(openFileReceiver, new IntentFilter("action_open_file"));
        IntentFilter localFilter = new IntentFilter(ACTION_CLOUD_AUTHORISATION_ERROR);
        localFilter.addAction(ACTION_CLOUD_LINKED_SUCCESS);
        localFilter.addAction(ACTION_SHOW_UNEXPECTED_TERMINATION_DIALOG);
        localBroadcastManager.registerReceiver(uiRequestsReceiver, localFilter);

        // UserInterfaceUpdateReceiver calls updateInterface, updateInterface(Bundle) or
        // updateInterfaceLite on this activity.
        registerReceiver(userInterfaceUpdateReceiver, new IntentFilter(UserInterfaceUpdateReceiver.UPDATE_ACTION));
        IntentFilter globalFilter = new IntentFilter(ACTION_SHOW_GENERIC_DIALOG);
        globalFilter.addAction(ACTION_PASSWORD_GENERATED);
        globalFilter.addAction(ACTION_ASK_SDCARD_WRITE_PERMISSION);
        // From API 33 the RECEIVER_NOT_EXPORTED flag limits the receiver to broadcasts from this
        // app. Earlier releases take no such flag, so the two-argument call is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uiRequestsReceiver, globalFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uiRequestsReceiver, globalFilter);
        }
    }

    /**
     * uiRequestsReceiver is unregistered from both channels because registerReceivers added it to
     * both.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(navigateCommandReceiver);
        localBroadcastManager.unregisterReceiver(openFileReceiver);
        localBroadcastManager.unregisterReceiver(uiRequestsReceiver);
        unregisterReceiver(userInterfaceUpdateReceiver);
        unregisterReceiver(uiRequestsReceiver);
    }

    /**
     * Notification intents: "extra_navigate_to" holds a navigate request (the operation results),
     * "open_file" the path of a file whose opening has finished.
     */
    private void handleStartIntent(Intent intent) {
        // The extra is itself an Intent, passed as the message's obj. It goes to the operations
        // executor, so it waits there until the activity is resumed.
        Intent navigateTo = intent.getParcelableExtra("extra_navigate_to");
        if (navigateTo != null) {
            Message message = operationsExecutor.obtainMessage(OperationsTransactionsExecutor.MSG_NAVIGATE_TO, navigateTo);
            operationsExecutor.sendMessage(message);
        }
        // The path is read again here and handed to PridefenFileUtils.openFile, which opens it
        // with this activity as context.
        if (intent.hasExtra("open_file")) {
            PridefenFileUtils.openFile(this, intent.getStringExtra("open_file"));
        }
    }

    /**
     * Storage access comes first; once granted, the last visited storage section is opened
     * (device storage on a first start).
     */
    private void requestStoragePermissionOrStart() {
        // The checks run in this order: granted, then denied with the don't-ask flag (dialog
        // without the retry option), then rationale wanted (dialog with retry), then the system
        // request. onRequestPermissionsResult calls this method again, so the cycle ends once the
        // permission is granted or a dialog is shown.
        PermisisonUtils permisisonUtils = PermisisonUtils.getInstance();
        if (permisisonUtils.hasWriteExternalStoragePemrmission(this)) {
            StoragePermissionRationaleDialog.hide(getSupportFragmentManager());
            // The rationale dialog is hidden here because a grant made from the settings screen
            // reaches this point with the dialog still open.
            navigateLastVisitedSection();
        } else if (permisisonUtils.isStorageDeniedWithDontAsk(this)) {
            StoragePermissionRationaleDialog.show(getSupportFragmentManager(), false);
        } else if (permisisonUtils.isShowStoragePermissionRequestRationale(this)) {
            StoragePermissionRationaleDialog.show(getSupportFragmentManager(), true);
        } else {
            permisisonUtils.requestExternalStorageWritePermission(this);
        }
    }

    private void navigateLastVisitedSection() {
        // The cache is held by the application, so it outlives this activity. The state bundle
        // belongs to the section recorded as last visited.
        NavigationCacheHolder cacheHolder = EncryptionApplication.getApplication().getNavigationCacheHolder();
        NavigationCacheKey key = cacheHolder.getLastVisitedSection();
        Bundle state = cacheHolder.getStorageState(key);
        // The default branch covers every other section. For example, a last visit to bookmarks or
        // operations reopens internal storage. withHistory is false in all three branches.
        switch (key.getUiSection()) {
            case ExternalStorage:
                navigateExternalStorage(state, false);
                break;
            case Cloud:
                navigateGenericCloud(state, false);
                break;
            default:
                navigateInternalStorage(state, false);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is examined. An empty array, as returned for an interrupted
        // request, counts as a refusal.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        PermisisonUtils permisisonUtils = PermisisonUtils.getInstance();
        switch (requestCode) {
            case PermisisonUtils.PERMISSION_REQUEST_READ_WRITE_EXTERNAL_STORAGE:
                // No rationale after a refusal means "don't ask again": only the settings can help.
                if (!granted && !permisisonUtils.isShowStoragePermissionRequestRationale(this)) {
                    // Once this flag is set, the next pass of requestStoragePermissionOrStart
                    // shows the dialog that points to the settings screen.
                    permisisonUtils.setStorageDeniedWithDontAskFlag(this, true);
                }
                requestStoragePermissionOrStart();
                break;
            // The flag is recomputed on every answer: true only for a refusal that came without a
            // rationale. A grant or an ordinary refusal clears it.
            case PermisisonUtils.PERMISSION_REQUEST_GET_ACCOUNTS:
                // CloudStoragesLisFragment finishes the waiting Google Drive link on its resume.
                permisisonUtils.setAccountsDeniedWithDontAskFlag(this,
                        !granted && !permisisonUtils.isShowAccountsPermissionRequestRationale(this));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("pridefen.encryption", getClass().getSimpleName() + " onActivityResult, request " + requestCode + ", result " + resultCode);
        switch (requestCode) {
            case WRITE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // data.getData() is the tree Uri the user picked. It is read only on
                    // RESULT_OK, because a cancelled picker may return no data.
                    StorageUtils.askForSDcardpermission(this, data.getData());
                }
                break;
            case CONTINUE_COPY_TASK_CODE:
            case CONTINUE_MOVE_TASK_CODE:
                // The paused task's items are still queued; with the SD card granted it goes on.
                if (resultCode == Activity.RESULT_OK) {
                    StorageUtils.askForSDcardpermission(this, data.getData());
                    if (requestCode == CONTINUE_COPY_TASK_CODE) {
                        // The operation manager resumes the task that was paused. A cancelled
                        // picker leaves that task paused.
                        EncryptionApplication.getApplication().getOperationManager().startCopying();
                    } else {
                        EncryptionApplication.getApplication().getOperationManager().startMoving();
                    }
                }
                break;
            case PickDirectoryActivity.REQUEST_DIRECTORY:
                if (resultCode == Activity.RESULT_OK) {
                    // The copy or move was started from the list shown in main_content.
                    Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content);
                    if (content instanceof BaseCPMListFragment) {
                        // HandlePickedFolderTask learns from this extra which storage the
                        // operation started from. The extra is added only when the content is a
                        // BaseCPMListFragment.
                        data.putExtra(PickDirectoryActivity.EXTRA_STARTED_FROM_STORAGE, ((BaseCPMListFragment) content).getStorageType());
                    }
                    new HandlePickedFolderTask(this, data).execute();
                }
                break;
            case SEND_FILE_REQUEST_CODE:
            case SEND_FILES_REQUEST_CODE:
                // The share chooser returns nothing to act on.
                break;
            case GOOGLE_ACCOUNT_PICKED_REQUEST_CODE:
                // A RESULT_OK answer without an account name does nothing further. Only a
                // cancelled or failed chooser resets the pending link.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The account name is stored before the request is made, because the
                        // request runs later on another thread.
                        GoogleDriveManager.getInstance().prepareTempDataBeforeAuthorizationRequest(accountName);
                        requestGoogleDriveAuthorization();
                    }
                } else {
                    googleDriveLinkNotGiven();
                }
                break;
            case GOOGLE_CONSENT_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // After consent the same request is made again, now expected to succeed
                    // without a consent screen.
                    requestGoogleDriveAuthorization();
                } else {
                    googleDriveLinkNotGiven();
                }
                break;
            case ONEDRIVE_SIGN_IN_REQUEST_CODE:
                // All three values go to the client app whatever the result, so that it can settle
                // its own pending interactive request.
                OneDriveManager.getInstance().getAuthenticationAdapterImpl().getClientApp()
                        .handleInteractiveRequestRedirect(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The request goes to the network, so it runs off the main thread. It may start the consent
     * screen, whose answer comes back with GOOGLE_CONSENT_REQUEST_CODE.
     */
    private void requestGoogleDriveAuthorization() {
        // The serial executor runs tasks one at a time, in order, so two quick consents cannot
        // make overlapping requests.
        EncryptionApplication.getApplication().getEsSerialExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure is only logged. googleDriveLinkNotGiven is not called from here,
                    // so the cloud list keeps its pending request.
                    GoogleDriveManager.getInstance().makeAuthorizationRequest(MainEncryptionActivity.this);
                } catch (ESCloudOperationException e) {
                    Log.w("encryption.connect", "Google Drive authorization failed", e);
                }
            }
        });
    }

    /** The chooser or consent was cancelled: the cloud list takes a new click on Google Drive. */
    private void googleDriveLinkNotGiven() {
        // The pending request is cleared only when the cloud list is the current content. Any
        // other content is left untouched.
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (content instanceof CloudStoragesLisFragment) {
            ((CloudStoragesLisFragment) content).setCloudLinkageRequested(null);
        }
    }

    @Override
    public void onBackPressed() {
        // The steps below each consume the key in turn: panel, about screen, the fragment's
        // listener, then the command's level-up. The application closes only when none of them
        // handles it.
        if (navigationView.isOpened()) {
            navigationView.close();
            return;
        }
        if (aboutContainer.getVisibility() == View.VISIBLE) {
            hideAbout();
            return;
        }
        if (onBackKeyListener != null && onBackKeyListener.onBackPressed()) {
            return;
        }
        // navigateLevelUp returns false at the top of the current section, so back then falls
        // through to closing the application.
        if (mostRecentNavigated != null && mostRecentNavigated.navigateLevelUp()) {
            return;
        }
        // Leaving through back passes false, so the cached navigation state survives for the next
        // start.
        handleExitApplicationRequest(false);
    }

    /**
     * Closes the application. An explicit exit (the panel's exit item, the refused storage
     * permission) also drops the application's cached navigation and list state; leaving with back
     * keeps it for the next start.
     */
    public void handleExitApplicationRequest(boolean releaseResources) {
        if (releaseResources) {
            // Resources are released before finish, while the application object is still
            // reachable.
            EncryptionApplication.getApplication().releaseResources();
        }
        finish();
    }

    public void exitApplication() {
        handleExitApplicationRequest(true);
    }

    // navigation

    /**
     * Every navigation is a message for NavigationTransactionsExecutor: obj holds withHistory and
     * data the section state. An open panel is closed first; an open drawer is given time to slide
     * away (a sliding pane reports itself open until laid out, so it gets no delay).
     */
    private void postNavigation(int what, Bundle bundle, boolean withHistory) {
        // obj carries withHistory, autoboxed to a Boolean. The section bundle goes into the
        // message data, and it may be null.
        Message message = navigationExecutor.obtainMessage(what, withHistory);
        message.setData(bundle);
        // The delay is read before close() changes the open state. For example, an open one-pane
        // drawer gives NAVIGATION_DELEAY_MS, while a closed drawer or any two-pane layout gives 0.
        long delay = !isTwoPane && navigationView.isOpened() ? NavigationTransactionsExecutor.NAVIGATION_DELEAY_MS : 0;
        navigationView.close();
        // The delayed message still passes through the executor's resume gate, so a delay that
        // ends while the activity is paused does not run it at once.
        navigationExecutor.sendMessageDelayed(message, delay);
    }

    @Override
    public void navigateBookmarks(Bundle bundle, boolean withHistory) {
        // The section methods differ only in their message code. The executor turns each code into
        // its fragment transaction.
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_BOOKMARKS, bundle, withHistory);
    }

    @Override
    public void navigateInternalStorage(Bundle bundle, boolean withHistory) {
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_INTERNAL_ST, bundle, withHistory);
    }

    @Override
    public void navigateExternalStorage(Bundle bundle, boolean withHistory) {
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_EXTERNAL_ST, bundle, withHistory);
    }

    @Override
    public void navigateDecrypted(Bundle bundle, boolean withHistory) {
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_DECRYPTEDS, bundle, withHistory);
    }

    @Override
    public void navigateFailurelogs(Bundle bundle, boolean withHistory) {
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_FAILURE_LOGS, bundle, withHistory);
    }

    @Override
    public void navigateOperations(Bundle bundle, boolean withHistory) {
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_OPERATIONS, bundle, withHistory);
    }

    @Override
    public void navigateRunningOperations(Bundle bundle, boolean withHistory) {
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_RUNNING_OPERATIONS, bundle, withHistory);
    }

    @Override
    public void navigateAddCloud(Bundle bundle, boolean withHistory) {
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_CLOUD_MANAGER, bundle, withHistory);
    }

    @Override
    public void navigateGenericCloud(Bundle bundle, boolean withHistory) {
        postNavigation(NavigationTransactionsExecutor.MSG_NAVIGATE_CLOUD_ST, bundle, withHistory);
    }

    /**
     * No history of sections is kept, so there is nothing to go back to.
     */
    @Override
    public boolean navigatePrevious() {
        return false;
    }

    @Override
    public boolean navigateLevelUp() {
        // This always reports success, because the executor performs the real level-up later and
        // its outcome is not known here.
        navigationExecutor.sendEmptyMessage(NavigationTransactionsExecutor.MSG_NAVIGATE_LEVELUP);
        return true;
    }

    /**
     * Handles ACTION_NAVIGATE_TO requests: either a section ("navigation_direction", with its
     * arguments in "navigate_to_direction") or a place in a storage, described by the extras.
     */
    @Override
    public void navigateToImpl(Intent args) {
        // A request without NAVIGATE_WITH_HISTORY is recorded in history.
        boolean withHistory = args.getBooleanExtra(NAVIGATE_WITH_HISTORY, true);
        UISection direction = (UISection) args.getSerializableExtra(NAVIGATE_TO_DIRECTION);
        if (direction != null) {
            Bundle directionParams = args.getBundleExtra(EXTRA_NAVIGATE_TO_DIRECTION_PARAMS);
            // Only the Operations and CloudManager directions are handled here. Any other
            // direction falls through to the storage check below.
            switch (direction) {
                case Operations:
                    navigateOperations(directionParams, withHistory);
                    return;
                case CloudManager:
                    navigateAddCloud(directionParams, withHistory);
                    return;
            }
        }
        StorageType storageType = (StorageType) args.getSerializableExtra(NAVIGATE_TO_STORAGE);
        // A request with neither a handled direction nor a storage type is logged and dropped.
        if (storageType == null) {
            Log.w("encryption.navigation", getClass().getSimpleName() + " navigate request without a destination: " + args);
            return;
        }
        switch (storageType) {
            case Internal:
                // The whole extras bundle becomes the section state, so the path and navigation
                // type keys set by the sender reach the list unchanged.
                navigateInternalStorage(args.getExtras(), withHistory);
                break;
            case External:
                navigateExternalStorage(args.getExtras(), withHistory);
                break;
            case Cloud:
                navigateGenericCloud(args.getExtras(), withHistory);
                break;
        }
    }

    /**
     * A tree node was picked: params are its StorageType, CloudStorages and either its path or,
     * for network clouds, its NetworkPathInfo.
     */
    @Override
    public void onNodeSelected(Object... params) {
        // params[1] is read only for clouds, and params[2] must be either a NetworkPathInfo or a
        // String. Any other type makes the String cast throw.
        StorageType storageType = (StorageType) params[0];
        Bundle bundle = new Bundle();
        // BrowseInto tells the target list to enter the picked folder rather than restore its
        // cached position.
        bundle.putSerializable(NAVIGATION_TYPE, NavigationType.BrowseInto);
        if (params[2] instanceof NetworkPathInfo) {
            bundle.putParcelable("network_path", (NetworkPathInfo) params[2]);
        } else {
            bundle.putString(NAVIGATE_TO_PATH, (String) params[2]);
        }
        switch (storageType) {
            case Internal:
                navigateInternalStorage(bundle, true);
                break;
            case External:
                navigateExternalStorage(bundle, true);
                break;
            case Cloud:
                // Only clouds need the provider as well, because one navigation message serves all
                // of them.
                bundle.putSerializable(NAVIGATE_CLOUD_STORAGE_TYPE, (CloudStorages) params[1]);
                navigateGenericCloud(bundle, true);
                break;
        }
    }

    public NavigationCommand getMostRecentnavigated() {
        return mostRecentNavigated;
    }

    public void setMostRecentnavigated(NavigationCommand mostRecentNavigated) {
        this.mostRecentNavigated = mostRecentNavigated;
    }

    // tree structure changes reach the folder tree as observer events

    @Override
    public void onTreeStructureChanged() {
        // The folder tree observers receive the Events constant first, followed by the path for
        // the two folder events.
        notifyObservers(Events.TreeStructureChanged);
    }

    @Override
    public void onFolderContentsChanged(String path) {
        notifyObservers(Events.FolderContentsChanged, path);
    }

    @Override
    public void onFolderInsideWasCreated(String path) {
        notifyObservers(Events.FolderInsideWasCreated, path);
    }

    @Override
    public void registerObserver(Observer observer) {
        // A repeated registration is ignored, so an observer is notified once per event.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(Observer observer) {
        observers.remove(observer);
    }

    @Override
    public void notifyObservers(Object... params) {
        // A copy, since an observer may unregister while being notified.
        for (Observer observer : new ArrayList<>(observers)) {
            // This activity is passed as the source, followed by the raw params array.
            observer.onChanges(this, params);
        }
    }

    // user interface updates (UserInterfaceUpdateReceiver)

    @Override
    public void updateInterface(Bundle b) {
        // A full update refreshes the list content with the given bundle and rebuilds the
        // navigation panel. The no-argument form passes null.
        BaseCPMListFragment.requestInterfaceAction(this, BaseListFragment.InterfaceAction.UpdateFragmentContent, b);
        NavigationManager.updateNavigationPanel(this);
    }

    @Override
    public void updateInterface() {
        updateInterface(null);
    }

    @Override
    public void updateInterfaceLite() {
        // The lite form refreshes only the list, and the panel is left as it is.
        BaseCPMListFragment.requestInterfaceAction(this, BaseListFragment.InterfaceAction.UpdateFragmentContentLight, null);
    }

    // layout

    public boolean isTwoPane() {
        return isTwoPane;
    }

    public View getTreeContainer() {
        // The view is looked up on each call instead of being cached in a field.
        return findViewById(R.id.tree_content);
    }

    public TreeManager getTreeManger() {
        return treeManager;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    public View getContentFaiderView() {
        return contentFaiderView;
    }

    /**
     * The operations section shows its tabs where the path bar is.
     */
    public void switchPathPanelToTabs() {
        // The path bar is hidden first. Tab visibility is what onSaveInstanceState saves, so these
        // two methods keep the saved flag in step.
        pathBar.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    public void switchFromTabsToPathPanel() {
        tabLayout.setVisibility(View.GONE);
        pathBar.setVisibility(View.VISIBLE);
    }

    public boolean isScreenRotationPerforming() {
        // isChangingConfigurations is true for any configuration change that recreates the
        // activity, not only for rotation.
        return isChangingConfigurations();
    }

    public void hideKeyboard(View view) {
        // A null view is ignored, because its window token is needed to hide the keyboard.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public OnBackKeyListener getOnBackKeyListener() {
        return onBackKeyListener;
    }

    public void setOnBackKeyListener(OnBackKeyListener onBackKeyListener) {
        this.onBackKeyListener = onBackKeyListener;
    }

    /**
     * The bar is one row high; expanding it multiplies that height by its row count.
     */
    public void setupMultiselectMenu(AbstractMultiselectMenu menu) {
        // The previous menu is removed and released first. Passing null therefore just clears the
        // bar.
        removeMultiSelectMenu();
        multiselectMenu = menu;
        if (menu != null) {
            // The menu is given the full width and the height of one row of buttons.
            multiselectMenuContainer.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.multiselect_menu_buttons_max_height)));
        }
    }

    public AbstractMultiselectMenu getMultiselectMenu() {
        return multiselectMenu;
    }

    public void removeMultiSelectMenu() {
        if (multiselectMenu != null) {
            multiselectMenuContainer.removeView(multiselectMenu);
            // releaseRecources runs after removeView. The field is cleared so that a second call
            // does nothing.
            multiselectMenu.releaseRecources();
            multiselectMenu = null;
        }
    }

    // about

    public void showAbout() {
        // replace keeps a single AboutFragment in the container even if the method is called
        // twice. commitAllowingStateLoss lets it run after the state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.about_container, new AboutFragment(), TAG_ABOUT).commitAllowingStateLoss();
        setAboutVisible(true);
    }

    public void hideAbout() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The lookup uses the same tag that showAbout and onCreate use. A missing fragment still
        // hides the container and unlocks the panel.
        Fragment about = fragmentManager.findFragmentByTag(TAG_ABOUT);
        if (about != null) {
            fragmentManager.beginTransaction().remove(about).commitAllowingStateLoss();
        }
        setAboutVisible(false);
    }

    /**
     * About covers the whole content, toolbar included, and the panel stays shut meanwhile.
     */
    private void setAboutVisible(boolean visible) {
        // The panel is locked while the about screen is visible and unlocked when it is hidden.
        aboutContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            navigationView.lock();
        } else {
            navigationView.unlock();
        }
    }

    // dialogs

    public void showSetPasswordDialog() {
        // The dialog is shown under its own TAG through the support fragment manager.
        new SetEncryptionPasswordDialog().show(getSupportFragmentManager(), SetEncryptionPasswordDialog.TAG);
    }

    /**
     * Shown while a new key is generated; PASSWORD_GENERATED_EVENT hides it.
     */
    public void showProgress() {
        // The indicator stays visible until PASSWORD_GENERATED_EVENT hides it or onResume finds
        // that KeyManager is no longer generating.
        keyGenerationProgress.setVisibility(View.VISIBLE);
    }

    public void showPrepareCloudSignOutDialog(CloudStorages cloudStorage) {
        PrepareCloudSignOutDialog dialog = new PrepareCloudSignOutDialog();
        Bundle args = new Bundle();
        args.putSerializable(PrepareCloudSignOutDialog.CLOUD_STORAGE, cloudStorage);
        dialog.setArguments(args);
        // The dialog is added by tag without a container. commitAllowingStateLoss lets the call
        // come after the state has been saved.
        getSupportFragmentManager().beginTransaction().add(dialog, PrepareCloudSignOutDialog.TAG).commitAllowingStateLoss();
    }

    /**
     * Called when the preparing dialog has built the sign-out message; args hold it as
     * "exit_message".
     */
    public void showCloudSignOutDialog(CloudStorages cloudStorage, Bundle args) {
        CloudSignOutDialog dialog = new CloudSignOutDialog();
        // The caller's bundle is changed in place and becomes the dialog's arguments.
        args.putSerializable(CloudSignOutDialog.CLOUD_STORAGE, cloudStorage);
        dialog.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(dialog, CloudSignOutDialog.TAG).commitAllowingStateLoss();
    }

    private void postOperationsMessage(int what, Bundle data) {
        // data may be null. setData then leaves the message without a bundle.
        Message message = operationsExecutor.obtainMessage(what);
        message.setData(data);
        operationsExecutor.sendMessage(message);
    }

    // copy, move and SD card access

    public void throwPickDirectoryIntent(ProgressUtils.OperationType operationType) {
        Intent intent = new Intent(this, PickDirectoryActivity.class);
        // The operation type travels as its ordinal, which the picker turns back into the enum.
        intent.putExtra(PickDirectoryActivity.OPERATION_TYPE, operationType.ordinal());
        // The request code also travels as an extra, so the picker can return it. The result
        // arrives under REQUEST_DIRECTORY.
        intent.putExtra(PickDirectoryActivity.REQUEST_CODE, PickDirectoryActivity.REQUEST_DIRECTORY);
        startActivityForResult(intent, PickDirectoryActivity.REQUEST_DIRECTORY);
    }

    @Override
    public void throwGrandSDPgermishionIntent() {
        // The SD card root is chosen in the document tree picker; the answer comes back with
        // WRITE_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable grant flag lets StorageUtils.askForSDcardpermission keep access to the
        // tree after this activity is gone.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    // current folders of the device and cloud lists

    @Override
    public File getCurrentFolder() {
        return currentFolder;
    }

    @Override
    public void setCurrentFolder(File folder) {
        this.currentFolder = folder;
    }

    public File getmCurrentFolder() {
        return mCurrentFolder;
    }

    public void setmCurrentFolder(File mCurrentFolder) {
        this.mCurrentFolder = mCurrentFolder;
    }

    /**
     * This only stores the value; no method in this activity reads it.
     */
    public void setCurrentCloudStorage(CloudStorages cloudStorage) {
        this.currentCloudStorage = cloudStorage;
    }

    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo info) {
        // Box calls this once a sign-in has produced credentials, and the manager then completes
        // the link.
        BoxManager.getInstance().finishAuthentication();
    }

    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        // A failed Box sign-in is only logged; no dialog is posted.
        Log.w("encryption.connect", "Box sign-in failed", ex);
    }

    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo info, Exception ex) {
        Log.i("encryption.connect", "Box signed out");
    }
}
