/*
 * Hosts the directory picker for a copy or move. onCreate reads the operation type from the
 * launching intent and titles the screen to match. It also takes the list fragment from the
 * layout, creates a path manager for the breadcrumb container and registers a local receiver for
 * the navigate-to action, which onDestroy unregisters. Navigation commands, whether from that
 * receiver or from the NavigationCommandReceiver methods, end in browseTo on the fragment, and
 * back and home presses are handed to the fragment as well. The activity also launches the system
 * document-tree picker for SD card write access and passes the granted URI to StorageUtils.
 */
package com.pridefen.uem.encryption.directorypicker;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.SDPermishionHandler;
import com.pridefen.uem.encryption.broadcastreceiver.NavigateCommandReceiver;
import com.pridefen.uem.encryption.enums.StorageType;
import com.pridefen.uem.encryption.fragments.OnBackKeyListener;
import com.pridefen.uem.encryption.interfaces.NavigateToComponent;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.NavigationType;
import com.pridefen.uem.encryption.navigationpannel.navigationcommands.NavigationCommandReceiver;
import com.pridefen.uem.encryption.navigationpath.NavigationPathFragment;
import com.pridefen.uem.encryption.navigationpath.NavigationPathManager;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.StorageUtils;

import java.io.File;

/**
 * REQUEST_DIRECTORY and the key constants below are the contract for the intents that start this
 * picker and carry its result.
 */
public class PickDirectoryActivity extends AppCompatActivity implements SDPermishionHandler, NavigateToComponent, NavigationCommandReceiver {
    // definitions

    public final static int REQUEST_DIRECTORY = 101;
    /**
     * Key of the picked folder path; HandlePickedFolderTask reads it for the destination.
     */
    public static final String FILE_EXTRA_DATA_PATH = "fileExtraPath";

    public static final String REQUEST_CODE = "requestCode";

    /**
     * Key of the OperationType index, read both here in onCreate and by HandlePickedFolderTask.
     */
    public static String OPERATION_TYPE = "operation_type";
    /**
     * Key of the StorageType that HandlePickedFolderTask forwards to OperationsManager.
     */
    public static final String EXTRA_STARTED_FROM_STORAGE = "started_from_storage";

    // properties
    private BasePickerListFragment mFragment;

    private TextView activityTitle;
    /**
     * Set by BasePickerListFragment.onAttach.
     */
    private OnBackKeyListener onBackKeyListener;
    private ProgressUtils.OperationType operationType;
    private Uri treeUri;

    private NavigationPathManager pathManager;

    /**
     * Created with this activity at construction; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private NavigateCommandReceiver navigationCommandReceiver = new NavigateCommandReceiver(this);

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.pick_toolbar);
        getSupportActionBar().setElevation(0);

        // The custom view sits inside the Toolbar. A zero inset removes the gap between the up
        // arrow and the custom title.
        Toolbar parent = (Toolbar)getSupportActionBar().getCustomView().getParent();
        parent.setContentInsetStartWithNavigation(0);


        setContentView(R.layout.pick_directory_activity_layout);
        // Same index lookup as HandlePickedFolderTask: a missing extra gives -1 and throws. Any
        // type other than COPY or MOVE keeps the layout's title text.
        operationType = ProgressUtils.OperationType.values()[getIntent().getIntExtra(OPERATION_TYPE, -1)];
        TextView titleTV = (TextView) findViewById(R.id.pick_directory_title);
        if (operationType == ProgressUtils.OperationType.COPY) {
            titleTV.setText(R.string.pick_directory_activity_title_copy);
        } else if (operationType == ProgressUtils.OperationType.MOVE) {
            titleTV.setText(R.string.pick_directory_activity_title_move);
        }


        // The fragment is declared in the layout, so it exists right after setContentView. The
        // cast requires it to extend BasePickerListFragment.
        mFragment = (BasePickerListFragment) getSupportFragmentManager().findFragmentById(R.id.pick_directory_list_fragment);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Breadcrumb fragments go into picker_path_container; updateNavigationPath feeds this
        // manager.
        pathManager = new NavigationPathManager(getSupportFragmentManager(), R.id.picker_path_container);
        // Registered with LocalBroadcastManager, so only in-process local broadcasts arrive, such
        // as the one from HandlePickedFolderTask.onPreExecute.
        LocalBroadcastManager.getInstance(this).registerReceiver(navigationCommandReceiver, new IntentFilter("com.PrideFenEncryption.ACTION_NAVIGATE_TO"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        // WRITE_REQUEST_CODE is the request code used by throwGrandSDPgermishionIntent. Only a
        // successful result passes the chosen tree URI on to the SD card permission handling.
        if (resultCode == Activity.RESULT_OK &&
                requestCode == WRITE_REQUEST_CODE) {


            // Kept in a field and handed to StorageUtils to finish the SD card permission request.
            treeUri = resultData.getData();

            StorageUtils.askForSDcardpermission(this, treeUri);

            Log.i("pridefen.encryption", "PickDirectoryActivity onActivityResult MAIN ACTIVITY REQUEST CODE"
                    + requestCode);
        }

        // super runs for every result, including cancelled ones, so other handlers such as
        // fragments still receive their results.
        super.onActivityResult(requestCode, resultCode, resultData);
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    public void setOnBackKeyListener(OnBackKeyListener onBackKeyListener) {
        this.onBackKeyListener = onBackKeyListener;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        mFragment.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navigationCommandReceiver);
    }

    @Override
    public void throwGrandSDPgermishionIntent() {
        // Asks the user for a document tree with persistable read and write access. The result
        // arrives in onActivityResult with WRITE_REQUEST_CODE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }

    public ProgressUtils.OperationType getOperationType() {
        return this.operationType;
    }

    @Override
    public void navigateToImpl(Intent navigationCommand) {
        // Commands without a "storage_type" extra are ignored. A null type or an empty path is
        // logged and dropped.
        if (navigationCommand.hasExtra("storage_type")) {
            StorageType storageType = (StorageType) navigationCommand.getSerializableExtra("storage_type");
            if (storageType == null) {
                Log.e("pridefen.encryption", getClass().getSimpleName() + " Error in navigationCommand, storageType = " + storageType);
                return;
            }

            String navigatePath = navigationCommand.getStringExtra("path_on_device");
            if (TextUtils.isEmpty(navigatePath)) {
                Log.e("pridefen.encryption", getClass().getSimpleName() + " Error in navigationCommand, navigatePath = " + navigatePath);
                return;
            }

            NavigationType navigationType = (NavigationType) navigationCommand.getSerializableExtra("navigation_type");
            // Internal and External both browse the fragment to the given path; any other storage
            // type is ignored.
            switch (storageType) {
                case Internal: {
                    Log.i("encryption.navigation", getClass().getSimpleName() + " navigate internal storage is selected ");

                    if (mFragment != null) {
                        mFragment.browseTo(new File(navigatePath));
                    }
                    break;
                }
                case External: {
                    if (mFragment != null) {
                        mFragment.browseTo(new File(navigatePath));
                    }
                    Log.i("encryption.navigation", getClass().getSimpleName() + " navigate external storage is selected ");
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Cloud, bookmark, operations, decrypted and failure-log destinations have no meaning in the
     * picker, so these commands do nothing.
     */
    @Override
    public void navigateAddCloud(Bundle navigationCommandParams, boolean animated) {

    }

    @Override
    public void navigateBookmarks(Bundle navigationCommandParams, boolean animated) {

    }

    @Override
    public void navigateGenericCloud(Bundle navigationCommandParams, boolean animated) {

    }

    @Override
    public void navigateInternalStorage(Bundle navigationCommandParams, boolean animated) {
        // A null or empty path is ignored; otherwise the fragment browses there.
        // navigateExternalStorage below follows the same steps.
        String navigatePath = navigationCommandParams.getString("path_on_device");
        if (navigatePath != null && !navigatePath.isEmpty()) {
            File file = new File(navigatePath);
            mFragment.browseTo(file);
        }
    }

    @Override
    public void navigateExternalStorage(Bundle navigationCommandParams, boolean animated) {
        String navigatePath = navigationCommandParams.getString("path_on_device");
        if (navigatePath != null && !navigatePath.isEmpty()) {
            File file = new File(navigatePath);
            mFragment.browseTo(file);
        }
    }

    @Override
    public void navigateRunningOperations(Bundle navigationCommandParams, boolean animated) {

    }

    @Override
    public void navigateOperations(Bundle navigationCommandParams, boolean animated) {

    }

    @Override
    public void navigateDecrypted(Bundle navigationCommandParams, boolean animated) {

    }

    @Override
    public void navigateFailurelogs(Bundle navigationCommandParams, boolean animated) {

    }

    /**
     * Level-up and previous are not handled by the activity; false reports that to the caller.
     */
    @Override
    public boolean navigateLevelUp() {
        return false;
    }

    @Override
    public boolean navigatePrevious() {
        return false;
    }

    /**
     * Builds the standard breadcrumb arguments with the picker's own path layout and shows them
     * through pathManager.
     */
    public void updateNavigationPath(int id, String path, String parentPath, UISection section) {
        Bundle pathArgs = NavigationPathFragment.getStandardPathArgs(0, id, parentPath, path, null, section, R.layout.pick_directory_navigation_path);
        pathManager.displayPath(pathArgs);
    }
}
