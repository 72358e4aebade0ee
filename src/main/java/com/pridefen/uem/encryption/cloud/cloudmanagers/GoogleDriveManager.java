/*
 * Connects the app to one Google Drive account and runs its remote file operations through the
 * Drive v3 client. A single shared instance holds the Drive service, the OAuth credential and
 * rootPath, while the account name lives in preferences as the cloud auth token. Linking runs
 * signInToCloud, prepareTempDataBeforeAuthorizationRequest, makeAuthorizationRequest and
 * finishAuthentication in that order; UpdateCloudInfoTask then fetches quota and email in the
 * background. GoogleDriveUnit does paged listing, retried chunked downloads, uploads through
 * FileUploader and batched trash or delete, and Drive or network failures become
 * ESCloudOperationException through getConvertedCloudExceptionToEsException.
 */
package com.pridefen.uem.encryption.cloud.cloudmanagers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.interfaces.DownloaderUploader;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;
import com.pridefen.uem.encryption.dialog.CloudNavigationErrorDialog;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.item.ConflictItem.CloudError;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.CloudParentIDsORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.OutputStreamManager;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Lazily created singleton: the constructor is private and getInstance is the only way to obtain
 * it, so the Drive service, credential and rootPath are shared by every caller and by every
 * GoogleDriveUnit created from it.
 */
public class GoogleDriveManager extends CloudManager {

    /**
     * Written only inside the synchronized getInstance; volatile makes the assigned reference
     * visible to threads that read the field directly.
     */
    private static volatile GoogleDriveManager instance;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. The same value sets the download and upload chunk size
     * and is the threshold that picks the transfer mode: files up to this size go in a single
     * request, larger ones get a progress listener and a resumable transfer.
     */
    private static final int CHUNK_SIZE = 1024 * 1024 * 5; //5MB

    /**
     * Application name.
     */
    private static String APP_NAME_FOR_CONSOLE = "Android encryption work";

    /**
     * Holds the account name that was stored before prepareTempDataBeforeAuthorizationRequest
     * overwrote it; finishAuthentication hands it to cleanPreviousAccountData to decide whether
     * local data belongs to another account.
     */
    private String previousPickedAccountName;

    //constants for SDK
    public static String FILE_ID = "id";
    /**
     * These names are joined by makeFieldsParameters into the partial-response fields selector, so
     * Drive replies carry just the metadata that createCloudFilePropertiesFromMeta and the unit
     * read.
     */
    public static String FILE_NAME = "name";
    public static String FILE_SIZE = "size";
    public static String FILE_MODIFIED_TIME = "modifiedTime";
    public static String FILE_MIME_TYPE = "mimeType";
    /**
     * Drive's numeric version counter, logged after transfers and turned into a string revision by
     * the all-level and downloaded-only listings, whereas createCloudFilePropertiesFromMeta uses
     * headRevisionId instead.
     */
    public static String FILE_REVISION = "version";
    public static String HEAD_REVISION_ID = "headRevisionId";
    public static String FILE_PARENTS = "parents";
    public static String FILE_TRASHED = "trashed";

    //constants for SDK
    public static String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Drive accepts "root" as an alias for the root folder id. rootPath starts with this alias and
     * is replaced by the real id once makeAuthorizationRequest or UpdateCloudInfoTask resolves it;
     * doLoadFileMeta maps the alias back to rootPath before comparing parent ids.
     */
    public static String ROOT_PATH = "root";

    //constants for Exclusive
    private static String GOOGLE_AUDIO = "application/vnd.google-apps.audio";
    /**
     * Drive-native document types, which have no binary content of their own; together they form
     * MIME_TYPES_FOR_EXCLUDE for building exclusion clauses with addMIMETypesToQueryForExclude.
     */
    private static String GOOGLE_DOC = "application/vnd.google-apps.document";
    private static String GOOGLE_DRAWING = "application/vnd.google-apps.drawing";
    private static String GOOGLE_FORM = "application/vnd.google-apps.form";
    private static String GOOGLE_FUSIONTABLE = "application/vnd.google-apps.fusiontable";
    private static String GOOGLE_PHOTO = "application/vnd.google-apps.photo";
    private static String GOOGLE_PRESENTATION = "application/vnd.google-apps.presentation";
    private static String GOOGLE_SCRIPT = "application/vnd.google-apps.script";
    private static String GOOGLE_SITES = "application/vnd.google-apps.sites";
    private static String GOOGLE_MAP = "application/vnd.google-apps.map";
    private static String GOOGLE_SPREADSHEET = "application/vnd.google-apps.spreadsheet";
    private static String GOOGLE_VIDEO = "application/vnd.google-apps.video";
    private static String GOOGLE_UNKNOWN = "application/vnd.google-apps.unknown";

    //constants for Standard Fields set...
    public static String[] STANDARD_FIELDS_SET = {FILE_ID, FILE_NAME, FILE_SIZE, FILE_MODIFIED_TIME, FILE_MIME_TYPE,
            FILE_REVISION, HEAD_REVISION_ID, FILE_PARENTS, FILE_TRASHED};

    //constants for quotes
    public static String ABOUT_USER = "user";
    /**
     * Fields requested from the About resource by UpdateCloudInfoTask: the user block supplies the
     * email and storageQuota supplies limit and usage.
     */
    public static String ABOUT_STORAGE_QUOTA = "storageQuota";

    //constants for Excluded MIME types for Cloud File request
    public static String[] MIME_TYPES_FOR_EXCLUDE = {GOOGLE_AUDIO, GOOGLE_DOC, GOOGLE_DRAWING,
            GOOGLE_FORM, GOOGLE_FUSIONTABLE, GOOGLE_PHOTO, GOOGLE_PRESENTATION,
            GOOGLE_SCRIPT, GOOGLE_SITES, GOOGLE_MAP, GOOGLE_SPREADSHEET, GOOGLE_VIDEO, GOOGLE_UNKNOWN};

    /**
     * Returns whatever credential getGoogleAccountCredential created last, since that method
     * replaces the field on every call.
     */
    protected GoogleAccountCredential getmCredential() {
        return mCredential;
    }

    /**
     * Reassigned by each getGoogleAccountCredential call, so it always reflects the account name
     * stored in preferences at the time of that call.
     */
    private GoogleAccountCredential mCredential;
    /**
     * Built in the constructor and rebuilt in makeAuthorizationRequest; every listing, transfer,
     * batch and About request goes through it.
     */
    private Drive mDrive;

    /**
     * Synchronized on the class so two threads cannot both see null and create two managers with
     * separate Drive clients.
     */
    public static synchronized GoogleDriveManager getInstance() {
        if (instance == null) {
            instance = new GoogleDriveManager();
        }
        return instance;
    }

    /**
     * Restores state on app start: it rebuilds the Drive client from the stored account name and
     * either refreshes cloud info or clears a stale link.
     */
    private GoogleDriveManager() {
        this.mContext = EncryptionApplication.getAppContext();
        this.cloudStorage = CloudStorages.GOOGLE_DRIVE;
        this.rootPath = ROOT_PATH;

        // The local variable and the mCredential field end up pointing at the same object, because
        // getGoogleAccountCredential assigns the field before returning it.
        GoogleAccountCredential mCredential = getGoogleAccountCredential();
        //need to reset drive for selected account. And check whether the account was selected
        if (mCredential != null) {
            mDrive = getDriveService(mCredential);
            // Drive.Builder installs the credential as the request initializer, so this reads back
            // the selected account; it is null when no device account matches the stored name.
            if (((GoogleAccountCredential) mDrive.getRequestFactory().getInitializer()).getSelectedAccount() == null) {
                // Signs out only while preferences still claim a link, clearing a link whose
                // account has disappeared from the device.
                if (PreferenceUtils.isCloudLinked(mContext, cloudStorage)) {
                    signOutFromCloud();
                }
            } else {
                //account was selected
                // update account info and cloud info
                generateCloudInfo();
            }
        } else {
            // Without a credential the stored link data is cleared.
            signOutFromCloud();
        }

    }


    /**
     * Requires cloudActivity to be set by the caller; the account chooser result comes back to
     * that activity with request code 1.
     */
    @Override
    public void signInToCloud() {
        if (cloudActivity != null) {
            mCredential = getGoogleAccountCredential();
            try {
                // The chooser intent is built from a freshly created credential so it reflects the
                // current stored account name.
                cloudActivity.startActivityForResult(
                        mCredential.newChooseAccountIntent(), 1);
            } catch (ActivityNotFoundException e) {
                // No activity can handle the chooser, which handleAuthorizationException reports
                // as missing Google Play services.
                handleAuthorizationException(e);
            }
        } else {
            // Without an activity the chooser cannot be shown, so an authorization error intent is
            // sent instead.
            throwCloudAuthorisationErrorIntent();
        }
    }

    /**
     * Must run before makeAuthorizationRequest: the old name is captured first, then the new one
     * is stored so getGoogleAccountCredential picks it up.
     */
    public void prepareTempDataBeforeAuthorizationRequest(String newPickedAccountName) {
        previousPickedAccountName = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
        PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, newPickedAccountName);
    }

    /**
     * Executes a blocking Drive request for the root folder; success links the account, a
     * recoverable auth error launches the consent screen, and other failures are rethrown as
     * ESCloudOperationException after the finally block runs.
     */
    public void makeAuthorizationRequest(Activity activityToReturn) throws ESCloudOperationException {
        boolean finishAuthorisationOnFinally = false;
        // Rebuilt so requests carry the account name just stored by
        // prepareTempDataBeforeAuthorizationRequest.
        mDrive = getDriveService(getGoogleAccountCredential());

        try {
            // Resolves the "root" alias to the real folder id; for example a reply id replaces
            // "root" in rootPath and is persisted for later sessions.
            rootPath = mDrive.files().get(ROOT_PATH).setFields(makeFieldsParameters(STANDARD_FIELDS_SET)).execute().getId();
            PreferenceUtils.setCloudStorageRootFolderID(mContext, cloudStorage, rootPath);
            // Set only after the root lookup succeeds, so finishAuthentication never runs for a
            // failed request.
            finishAuthorisationOnFinally = true;
            String currentAccountName = "";
            if (mCredential != null) {
                currentAccountName = mCredential.getSelectedAccountName();
            }
            Log.i("encryption.cloudfiles", cloudStorage + " " + currentAccountName + " rootPath = " + rootPath);
        } catch (UserRecoverableAuthIOException recoverableException) {
            PreferenceUtils.setCloudStorageIsLinked(mContext, cloudStorage, false);
            if (activityToReturn != null) {
                activityToReturn.startActivityForResult(recoverableException.getIntent(), 3);
            }
        } catch (IOException e) {
            // convertCloudExceptionToEsException always throws, so the finally block runs and the
            // mapped exception then propagates.
            convertCloudExceptionToEsException(e, false, null);
        } catch (Exception e) {
            convertCloudExceptionToEsException(e, false, null);
        } finally {
            // finishAuthentication is what sets the linked flag, so it runs before the
            // isLinkedToCloud check below.
            if (finishAuthorisationOnFinally) {
                finishAuthentication();
            }
            // Broadcasts the linked state even when an exception is propagating, as long as
            // preferences say the account is linked.
            if (isLinkedToCloud()) {
                throwCloudLinkedIntent();
            }
        }
    }

    /**
     * Order matters: the linked flag must be set before generateCloudInfo, which returns
     * immediately when unlinked, and cleanup compares against previousPickedAccountName before the
     * email is copied from the auth token.
     */
    @Override
    public void finishAuthentication() {
        PreferenceUtils.setCloudStorageIsLinked(mContext, CloudStorages.GOOGLE_DRIVE, true);
        // Compares the stored new name with the remembered previous one; a different account wipes
        // local files and cached navigation state.
        cleanPreviousAccountData(previousPickedAccountName);
        String mCloudEmail = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
        PreferenceUtils.setCloudAccountEmail(mContext, CloudStorages.GOOGLE_DRIVE, mCloudEmail);
        // Starts an asynchronous quota and email refresh; its result arrives later in
        // onPostExecute.
        generateCloudInfo();
        // Dropped so the activity is not retained after linking completes.
        cloudActivity = null;
    }

    @Override
    protected void cleanPreviousAccountData(String oldAccountName) {
        String previousPickedAccountName = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
        if (previousPickedAccountName != null && !previousPickedAccountName.equalsIgnoreCase(oldAccountName)) {
            deleteAllLocalFilesAndMetadata();

            NavigationCacheKey navigationCacheKey = NavigationCacheKey.getinstance(UISection.Cloud, cloudStorage);
            // Putting null for the cloud section's key drops cached navigation state for this
            // storage.
            EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(navigationCacheKey, null);
        }
    }

    @Override
    public void signOutFromCloud() {
        PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, null);
        PreferenceUtils.setCloudStorageRootFolderID(mContext, cloudStorage, null);
        // Resets to the alias so later listings still address the root folder after the resolved
        // id is discarded.
        rootPath = ROOT_PATH;
        super.signOutFromCloud();
    }

    @Override
    protected String getRootPathConstant() {
        return ROOT_PATH;
    }

    /**
     * Link state comes only from preferences, not from the live credential or Drive client.
     */
    @Override
    public boolean isLinkedToCloud() {
        return PreferenceUtils.isCloudLinked(mContext, cloudStorage);
    }

    /**
     * Generates cloud info based on account info
     */
    @Override
    protected void generateCloudInfo() {

        if (!PreferenceUtils.isCloudLinked(mContext, cloudStorage)) return;
        if (mCloudInfo == null) mCloudInfo = new CloudInfo();
        // A new task instance is needed for each run, since an AsyncTask executes only once.
        new UpdateCloudInfoTask().execute();
    }

    /**
     * Wraps one file in a list so both overloads share the conflict-recording path.
     */
    protected void putUnprocessedInConflictList(CloudFileProperties toDeleteFile, Exception e, CopyMoveUpdater operation) {
        ArrayList<CloudFileProperties> unreadyFile = new ArrayList<>();
        unreadyFile.add(toDeleteFile);
        putUnprocessedInConflictList(unreadyFile, e, operation);
    }

    /**
     * Converts the exception once and gives every file the same CloudError and message, then
     * stores the conflicts in history and posts a DELETION progress update stamped with the
     * operation's start time.
     */
    protected void putUnprocessedInConflictList(Collection<CloudFileProperties> files, Exception e, CopyMoveUpdater operation) {
        ArrayList<CloudFileProperties> unreadyFiles = new ArrayList<>(files);
        // Mapped without throwing, so the caller decides whether to continue or rethrow.
        ESCloudOperationException orig = getConvertedCloudExceptionToEsException(e, operation);
        List<ConflictItem> conflictItemList = new ArrayList<>();
        for (CloudFileProperties item : unreadyFiles) {
            conflictItemList.add(new ConflictItem(item.getPath(), item.getTitle(), item.isDirectory(), cloudStorage,
                    operation.getOperation(), orig.getCloudError(), orig.getMessage()));
        }
        ProgressUtils.addConflictsToHistory(mContext, conflictItemList, operation.getOperation());
        ProgressUpdateMessagesReceiver.sendUpdate(mContext, ProgressUtils.OperationType.DELETION, operation.getStartTime());
        files.size();
        operation.getMadeUpProgress();
    }

    @Override
    public CloudFileProperties createCloudFilePropertiesFromMeta(Object objectFile) {
        File file = (File) objectFile;
        ArrayList<String> parentsIDsList = new ArrayList<>();
        if (file.getParents() != null) {
            parentsIDsList.addAll(file.getParents());
        }
        DateTime dateTimeModified = file.getModifiedTime();
        long directoryLastModify = 0;
        if (dateTimeModified != null) {
            directoryLastModify = dateTimeModified.getValue();
        }
        // The directory flag passed here is false and is replaced below from the MIME type.
        CloudFileProperties properties = new CloudFileProperties(file.getId(),
                file.getName(),
                file.getHeadRevisionId(),
                file.getSize() != null ? file.getSize().longValue() : -1, false, directoryLastModify, file.getMimeType()
        );

        properties.setParent_ids(parentsIDsList);
        // When Drive omits trashed, the deleted flag keeps its constructor default.
        if (file.getTrashed() != null) {
            properties.setDeleted(file.getTrashed());
        }
        // Only the Drive folder MIME type counts as a directory; Drive-native documents are
        // treated as files.
        if (file.getMimeType().equals(FOLDER_MIME_TYPE)) {
            properties.setDirectory(true);
        } else {
            properties.setDirectory(false);
        }
        Log.d("encryption.cloudfiles", "Name: " + properties.getTitle() + "ID: " + properties.getFile_id() + "Path: " + properties.getPath());
        return properties;
    }

    @Override
    public AbstractCloudManagerUnit getCloudUnit() {
        // A new unit per call, each bound to this manager and sharing its Drive client.
        GoogleDriveUnit unit = new GoogleDriveUnit(this);
        return unit;
    }

    @Override
    public CloudFileMetadataORM constructCloudORMItemFromMeta(Object objectFile, boolean isDownloaded, boolean isDeleted, java.io.File localFile) {
        File file = (File) objectFile;
        CloudFileMetadataORM modelItem = new CloudFileMetadataORM(isDownloaded, cloudStorage,
                createCloudFilePropertiesFromMeta(file), isDeleted, localFile);
        return modelItem;
    }

    /**
     * Each service gets a new HTTP transport and JSON factory. The root URL comes from the
     * settings; batch and upload URLs are built on it.
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        // The credential is registered as the request initializer, which is what lets the
        // constructor read the selected account back from the request factory.
        return new Drive.Builder(new NetHttpTransport(),
                new GsonFactory(), credential).setApplicationName(APP_NAME_FOR_CONSOLE)
                .setRootUrl(PreferenceUtils.getGoogleDriveRootUrl(mContext)).build();
    }

    /**
     * Creates the OAuth2 credential for the account name stored in the preferences.
     */
    private GoogleAccountCredential getGoogleAccountCredential() {
        // Requests the full Drive scope. Passing a null stored name leaves the credential without
        // a selected account.
        List<String> scopes = Arrays.asList(DriveScopes.DRIVE);
        mCredential = GoogleAccountCredential.usingOAuth2(
                mContext, scopes);
        mCredential.setSelectedAccountName(PreferenceUtils.getCloudAuthToken(mContext, cloudStorage));
        return mCredential;
    }

    /**
     * Picks a reaction by exception type: a missing chooser activity shows the no-Play-services
     * dialog through an intent, missing Play services shows it through the activity, a recoverable
     * auth error is only logged, and any other exception is logged and signs the account out.
     */
    private void handleAuthorizationException(Exception e) {
        if (e instanceof ActivityNotFoundException) {
            throwCloudAuthorisationErrorIntentWithDialog(CloudNavigationErrorDialog.getArgumentsToShowDialog(CloudError.NO_GOOGLE_PLAY_SERVICES, null, false, false, false));
            Log.e("encryption.connect", this.getClass().getSimpleName() + ": " + ActivityNotFoundException.class.getSimpleName() + ". " + e.getMessage());
        } else if (e instanceof GooglePlayServicesAvailabilityIOException) {
            CloudNavigationErrorDialog.showCloudAuthorizationErrorDialogByActivity(cloudStorage, CloudError.NO_GOOGLE_PLAY_SERVICES, null, false, false, false);
            Log.e("encryption.connect", this.getClass().getSimpleName() + ": Error. Google Play services not found " + e.getMessage());
        } else if (e instanceof UserRecoverableAuthIOException || e == null) {
            Log.e("encryption.connect", cloudStorage.name() + " authorisation error. " + e.getMessage());
        } else {
            Log.e("encryption.connect", this.getClass().getSimpleName() + ": Error. " + e.getMessage());
            // Example: an IllegalArgumentException from a listing request lands here and unlinks
            // the account.
            signOutFromCloud();
        }
    }


    @Override
    public void convertCloudExceptionToEsException(Exception e, boolean useExpBack, CopyMoveUpdater operationUpdater) throws ESCloudOperationException {
        ProgressUtils.OperationType currentOperation = null;
        if (operationUpdater != null) {
            currentOperation = operationUpdater.getOperation();
        }
        Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in  " + currentOperation + " " + e.getClass().getName() + " message: " + e.getMessage());
        ESCloudOperationException orig = getConvertedCloudExceptionToEsException(e, operationUpdater);
        orig.setUseExpBackOff(useExpBack);
        throw orig;
    }


    /* @see {@link #convertCloudExceptionToEsException(Exception, boolean, CopyMoveUpdater)}
     */
    public ESCloudOperationException getConvertedCloudExceptionToEsException(Exception e, CopyMoveUpdater operationUpdater) {
        ProgressUtils.OperationType currentOperation = null;
        if (operationUpdater != null) {
            currentOperation = operationUpdater.getOperation();
        }

        // Uses the code from the parsed JSON error body, which also exposes the reason used for
        // 403 responses.
        if (e instanceof GoogleJsonResponseException) {
            int code = ((GoogleJsonResponseException) e).getDetails().getCode();
            return makeExceptionFromErrorCode(e, code);
        } else if (e instanceof UserRecoverableAuthIOException) {
            return new ESCloudOperationException(CloudError.ACCOUNT_UNLINKED, e.getMessage(), false);
        } else if (e instanceof GooglePlayServicesAvailabilityIOException) {
            return new ESCloudOperationException(CloudError.NO_GOOGLE_PLAY_SERVICES, e.getMessage(), false);
        } else if (e instanceof HttpResponseException) {
            Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in  " + currentOperation + " " + "HTTP Status code: " + ((HttpResponseException) e).getStatusCode() + " " + ((HttpResponseException) e).getStatusMessage());
            // Plain HTTP errors without a JSON body are mapped from their status line; example 503
            // becomes NO_CONNECT_TO_CLOUD.
            return makeExceptionFromErrorCode(e, ((HttpResponseException) e).getStatusCode());
        } else if (e instanceof UnknownHostException) {
            // Host lookup failure means no network; the extra true flags are passed only for
            // connectivity-type errors.
            return new ESCloudOperationException(CloudError.NO_INTERNET_CONNECTION, e.getMessage(), true, true);
        } else if (e instanceof SocketTimeoutException) {
            // Checked before InterruptedIOException, its superclass, so timeouts count as a
            // connection problem rather than an internal error.
            return new ESCloudOperationException(CloudError.NO_CONNECT_TO_CLOUD, e.getMessage(), false, true);
        } else if (e instanceof InterruptedIOException) {
            return new ESCloudOperationException(CloudError.INTERNAL_APPLICATION_ERROR, e.getMessage(), false);
        } else if (e instanceof IOException) {
            // A handshake failure whose cause chain is CertificateException then
            // CertPathValidatorException is reported as a certificate validation problem; any
            // other IOException counts as no connection.
            if (e instanceof SSLHandshakeException && e.getCause() instanceof CertificateException
                    && e.getCause().getCause() instanceof CertPathValidatorException) {
                return new ESCloudOperationException(CloudError.CERTIFICATE_VALIDATION_EXCEPTION, e.getMessage(), false);
            } else {
                return new ESCloudOperationException(CloudError.NO_CONNECT_TO_CLOUD, e.getMessage(), false);
            }
        } else if (e instanceof IllegalArgumentException) {
            return new ESCloudOperationException(CloudError.INTERNAL_APPLICATION_ERROR, e.getMessage(), false);
        } else {
            return new ESCloudOperationException(CloudError.UNKNOWN, e.getMessage(), false);
        }
    }

    /**
     * Casts e to HttpResponseException in every branch; both callers pass only that type or its
     * JSON subclass. Codes 500 and 502–504 carry the extra true flag; any unlisted code, for
     * example 501, goes to HTTP_ERROR with the status code kept.
     */
    private ESCloudOperationException makeExceptionFromErrorCode(Exception e, int code) {
        switch (code) {
            case 400:
                return new ESCloudOperationException(CloudError.BAD_REQUEST, ((HttpResponseException) e).getStatusMessage(), false);
            case 401:
                return new ESCloudOperationException(CloudError.ACCOUNT_UNLINKED, ((HttpResponseException) e).getStatusMessage(), false);
            case 403:
                // The first error entry's reason refines a 403 into permission, rate, quota,
                // blacklist, configuration or abuse errors; the first matching branch wins.
                if (e instanceof GoogleJsonResponseException) {
                    GoogleJsonResponseException exception = (GoogleJsonResponseException) e;
                    if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("fieldNotWritable")) {
                        return new ESCloudOperationException(CloudError.INSUFFICIENT_PERMISSIONS, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("insufficientFilePermissions")) {
                        return new ESCloudOperationException(CloudError.INSUFFICIENT_PERMISSIONS, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("rateLimitExceeded")) {
                        return new ESCloudOperationException(CloudError.RATE_LIMIT_EXCEEDED, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("userRateLimitExceeded")) {
                        return new ESCloudOperationException(CloudError.USER_RATE_LIMIT_EXCEEDED, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("quotaExceeded")) {
                        return new ESCloudOperationException(CloudError.QUOTA_EXCEEDED, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("downloadQuotaExceeded")) {
                        return new ESCloudOperationException(CloudError.DOWNLOAD_QUOTA_EXCEEDED, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("userRateLimitExceeded")) {
                        return new ESCloudOperationException(CloudError.RATE_LIMIT_EXCEEDED, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("appBlacklisted")) {
                        return new ESCloudOperationException(CloudError.APP_BLACKLISTED_BY_CLOUD, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("appNotConfigured")) {
                        return new ESCloudOperationException(CloudError.APP_NOT_CONFIGURED_IN_CONSOLE, exception.getStatusMessage(), false);
                    } else if (exception.getDetails().getErrors().get(0).getReason().equalsIgnoreCase("abuse")) {
                        return new ESCloudOperationException(CloudError.MALWARE, exception.getStatusMessage(), false);
                    }
                }

                // Reached when the 403 has no JSON body or an unlisted reason; every path of this
                // case returns, so there is no fall-through into 404.
                HttpResponseException exception = (HttpResponseException) e;
                // The status message text decides: "forbidden" in any case means the cloud
                // rejected the operation, any other message is a generic HTTP error carrying the
                // code.
                if (exception.getStatusMessage().equalsIgnoreCase("forbidden")) {
                    return new ESCloudOperationException(CloudError.OPERATION_REJECTED_BY_CLOUD, exception.getStatusMessage(), exception.getStatusCode(), false);
                } else {
                    return new ESCloudOperationException(CloudError.HTTP_ERROR, exception.getStatusMessage(), exception.getStatusCode(), false);
                }
            case 404:
                return new ESCloudOperationException(CloudError.PATH_NOT_FOUND, ((HttpResponseException) e).getStatusMessage(), false);
            case 409:
                return new ESCloudOperationException(CloudError.ALREADY_EXISTS, ((HttpResponseException) e).getStatusMessage(), false);
            // Server-side failures; 500 keeps its own error while 502, 503 and 504 all report no
            // connection to the cloud.
            case 500:
                return new ESCloudOperationException(CloudError.CLOUD_SERVER_DOWN, ((HttpResponseException) e).getStatusMessage(), false, true);
            case 502:
                return new ESCloudOperationException(CloudError.NO_CONNECT_TO_CLOUD, ((HttpResponseException) e).getStatusMessage(), false, true);
            case 503:
                return new ESCloudOperationException(CloudError.NO_CONNECT_TO_CLOUD, ((HttpResponseException) e).getStatusMessage(), false, true);
            case 504:
                return new ESCloudOperationException(CloudError.NO_CONNECT_TO_CLOUD, ((HttpResponseException) e).getStatusMessage(), false, true);
            default: {
                HttpResponseException httpException = (HttpResponseException) e;
                return new ESCloudOperationException(CloudError.HTTP_ERROR, httpException.getStatusMessage(), httpException.getStatusCode(), false);
            }
        }
    }

    /**
     * Joins names with commas and strips the trailing one: {"id","name"} gives "id,name". An empty
     * array throws StringIndexOutOfBoundsException at charAt(-1).
     */
    private String makeFieldsParameters(String[] arr) {
        String result = "";
        for (String str : arr) {
            result += str + ",";
        }
        if (result.charAt(result.length() - 1) == ',') {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Builds clauses meant to be appended to an existing query, since each starts with " and"; one
     * type gives " and mimeType != 'application/vnd.google-apps.map'". An empty array gives an
     * empty string.
     */
    private String addMIMETypesToQueryForExclude(String[] arr) {
        String result = "";
        for (String str : arr) {
            result += " and mimeType != '" + str + "'";
        }
        return result;
    }

    /**
     * Raw AsyncTask: doInBackground makes blocking About and root-folder requests and returns a
     * CloudInfo; onPostExecute publishes it on the UI thread.
     */
    private class UpdateCloudInfoTask extends AsyncTask {

        /**
         * Stays null when the About request fails, which selects the error branch below; a failure
         * in the later root lookup leaves a fetched About in place.
         */
        About about;

        @Override
        protected Object doInBackground(Object... voids) {
            CloudInfo cloudInfo = new CloudInfo();
            try {
                // Guards the About call on the client having an application name.
                if (GoogleDriveManager.this.mDrive.getApplicationName() != null) {
                    //получаем информацию об аккаунте
                    about = GoogleDriveManager.this.mDrive.about().get()
                            .setFields(ABOUT_USER + "," + ABOUT_STORAGE_QUOTA)
                            .execute();
                    // Resolves the root folder id through a unit so rootPath holds the real id; it
                    // is persisted so onPostExecute can read it back.
                    rootPath = getCloudUnit().loadItemMeta(ROOT_PATH, true).getFile_id();
                    PreferenceUtils.setCloudStorageRootFolderID(mContext, cloudStorage, rootPath);
                }
            } catch (IOException e) {
                Log.w("encryption.connect", this.getClass().getSimpleName() + " Error in getAccountInfo : " + e.getMessage());
            } catch (IllegalArgumentException e) {
                Log.w("encryption.connect", this.getClass().getSimpleName() + " Error in getAccountInfo : " + e.getMessage());
            } catch (ESCloudOperationException e) {
                Log.w("encryption.connect", this.getClass().getSimpleName() + " Error in getAccountInfo : " + e.getMessage());
            }
            // Each failure above is only logged, so the task always returns a CloudInfo object
            // rather than throwing.
            if (about != null) {
                cloudInfo.setEmail(about.getUser().getEmailAddress());
                // A null limit means the account has unlimited storage.
                if (about.getStorageQuota().getLimit() != null) {
                    totalCloudStorageSpace = about.getStorageQuota().getLimit();
                    // Free space is limit minus usage, clamped at zero: a 15 GB limit with 16 GB
                    // used gives -1 GB, stored as 0.
                    freeCloudStorageSpace = about.getStorageQuota().getLimit() - about.getStorageQuota().getUsage();
                    freeCloudStorageSpace = (freeCloudStorageSpace >= 0) ? freeCloudStorageSpace : 0;
                    cloudInfo.setFreeSpace(freeCloudStorageSpace);
                    cloudInfo.setTotalSpace(totalCloudStorageSpace);
                    cloudInfo.setUsedSpace(about.getStorageQuota().getUsage());
                    cloudInfo.setInfoValid(true);
                } else {
                    // Without a storage limit, total and free space are both set to SPACE_UNLIM.
                    cloudInfo.setTotalSpace(CloudInfo.SPACE_UNLIM);
                    cloudInfo.setFreeSpace(CloudInfo.SPACE_UNLIM);
                    cloudInfo.setInfoValid(false);
                }
            } else {
                // SPACE_ERROR is written only when both values still hold SPACE_UNKNOWN.
                if (cloudInfo.getTotalSpace() == CloudInfo.SPACE_UNKNOWN && cloudInfo.getFreeSpace() == CloudInfo.SPACE_UNKNOWN) {
                    // A fresh CloudInfo is used here, so these markers tell listeners the quota
                    // request failed.
                    cloudInfo.setFreeSpace(CloudInfo.SPACE_ERROR);
                    cloudInfo.setTotalSpace(CloudInfo.SPACE_ERROR);
                    cloudInfo.setInfoValid(false);
                }
            }
            return cloudInfo;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (o != null) {
                //если информация отличается от имеющейся, обновляется
                if (!mCloudInfo.equals((CloudInfo) o)) {
                    // The stored email is filled from the About reply only when preferences have
                    // none, so an existing value is never overwritten.
                    mCloudInfo = (CloudInfo) o;
                    if (TextUtils.isEmpty(PreferenceUtils.getCloudStorageAccountEmail(mContext, cloudStorage))) {
                        if (!TextUtils.isEmpty(mCloudInfo.getEmail())) {
                            PreferenceUtils.setCloudAccountEmail(mContext, cloudStorage, mCloudInfo.getEmail());
                        }
                    } // store email in preferences.
                    // Listeners are notified only when the info changed, which avoids redundant UI
                    // refreshes.
                    sendCloudInfoBroadcast();
                }
            }
            // Runs whether or not the info changed: rootPath is reloaded from preferences, and an
            // empty value falls back to the "root" alias so listings still work.
            rootPath = PreferenceUtils.getCloudStorageRootFolderID(mContext, cloudStorage);
            rootPath = TextUtils.isEmpty(rootPath) ? ROOT_PATH : rootPath;
        }
    }

    /**
     * Cloud manager unit to perform file operation in separate thread.
     *
     * @See {@link AbstractCloudManagerUnit}
     */
    private class GoogleDriveUnit extends AbstractCloudManagerUnit {

        /**
         * Set by FileUploader's create branch to the id of the file being replaced; after the new
         * file is created it selects the metadata row to delete and the records to remap.
         */
        private String deletedFileOldID = "";

        public GoogleDriveUnit(CloudManager cloudManager) {
            super(cloudManager);
        }

        @Override
        protected DownloadUploadResultBean doDownloadFile(String fileCloudID) {
            DownloadUploadResultBean resultBean;
            File file = doLoadFileMeta(fileCloudID, null);
            // Drive-native documents have no head revision because they hold no downloadable
            // binary content.
            if (file.getHeadRevisionId() == null) {
                throw new ESCloudOperationException(CloudError.FILE_SPECIFIC_CLOUD_FORMAT, " file headRevisionID == null", false, false);
            }
            if (file.getSize() == null) {
                throw new ESCloudOperationException(CloudError.FILE_NOT_DOWNLOADABLE, " file has size == null", false, false);
            }
            if (!PridefenFileUtils.isFileNameValid(file.getName())) {
                throw new ESCloudOperationException(CloudError.FILE_NAME_INCORRECT, " file name contains restricted symbols " + file.getName(), false, false);
            }
            // The local path is derived from the file id and name, so files with equal names in
            // different folders do not collide.
            String destFilePath = makeLocalFilePathFromCloudPathOrID(file.getId(), file.getName());

            boolean isDownloadComplete = false;
            // A temp path already set on the unit is reused rather than generated again.
            if (TextUtils.isEmpty(operationTempFilePath)) {
                operationTempFilePath = getDestDownloadTempFilePath(destFilePath);
            }
            java.io.File tempDownloadedFile = new java.io.File(operationTempFilePath);
            // Creates the temp directory; the temp file itself is created when the stream is
            // opened.
            tempDownloadedFile.getParentFile().mkdirs();

            Random random = new Random();

            // One manager owns the temp stream for the whole call; handleOperationFinish receives
            // it so it can release the stream's descriptors.
            OutputStreamManager osm = new OutputStreamManager(mContext, false);
            OutputStream oStream = null;
            try {
                oStream = osm.getWritableStreamFromPathOverwrite(operationTempFilePath);
            } catch (IOException | NullPointerException e) {
                throw new ESCloudOperationException(CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
            }
            longOperationUpdater.getRetryCount();
            MediaHttpDownloader downloader = null;
            long currentByteCount = 0;
            // The count lives on the shared updater, and the progress listener resets it to 0 on
            // every progress callback, so a large download that keeps advancing gets a fresh
            // budget of three attempts after each chunk.
            while (longOperationUpdater.getRetryCount() <= 2) {
                // Checked before each attempt so a cancel during back-off stops before another
                // request.
                if (longOperationUpdater.isCanceled()) {
                    handleOperationFinish(false, osm, operationTempFilePath);
                    return null;
                }
                boolean retryDownload = false;
                try {
                    // A new request and downloader for each attempt; the metadata loaded earlier
                    // is still used for size checks.
                    Drive.Files.Get request = mDrive.files().get(fileCloudID).setFields(makeFieldsParameters(STANDARD_FIELDS_SET));
                    downloader = request.getMediaHttpDownloader();
                    downloader.setChunkSize(CHUNK_SIZE);
                    // Only files larger than one chunk get the listener and a resume offset.
                    // Example: a 12 MB file downloads in 5, 5 and about 2 MB chunks, and a failure
                    // after the first resumes at byte 5,242,880.
                    if (file.getSize() > CHUNK_SIZE) {
                        downloader.setProgressListener(new FileDownloadProgressListener( oStream,  operationTempFilePath, fileCloudID, currentByteCount));
                        downloader.setBytesDownloaded(currentByteCount);//if currentByteCount !=0 download file with start byte num == currentByteCount
                    }
                    // A zero-byte file sends no media request; completion depends only on whether
                    // the temp file exists.
                    if (file.getSize() != 0) {
                        request.executeMediaAndDownloadTo(oStream);
                        isDownloadComplete = true;
                    } else {
                        isDownloadComplete = tempDownloadedFile.exists();
                    }
                    // Leaves the loop on success without touching the retry count.
                    break;
                } catch (GoogleJsonResponseException jsonResponseException) {
                    // A 404 updates the UI and database for the missing file before the error is
                    // rethrown; the loop ends because the conversion always throws.
                    if (jsonResponseException.getDetails().getCode() == 404) {
                        processUIandDBforFileNotFoundException(destFilePath, fileCloudID, false);
                    }
                    handleOperationFinish(false, osm, operationTempFilePath);
                    convertCloudExceptionToEsException(jsonResponseException, false, longOperationUpdater);
                } catch (IOException ioException) {
                    // The progress listener sets this flag and closes the stream on cancel or
                    // unlink, which makes the download throw; the interrupt reason replaces the
                    // I/O error.
                    if (longOperationUpdater.isOperationInterrupted()) {
                        handleOperationFinish(false, osm, operationTempFilePath);
                        throw new ESCloudOperationException(longOperationUpdater.getInterruptReason(), " operation interrupted", false, false);
                    }
                    // An interrupted I/O without the interrupt flag is a real failure and is
                    // rethrown without retrying.
                    if (ioException instanceof InterruptedIOException) {
                        if (longOperationUpdater.isOperationInterrupted()) {
                            Log.i("encryption.cloudfiles", cloudStorage + " " + longOperationUpdater.getOperation() + " " + file.getName() + " output stream was closed due to canceling operation");
                            handleOperationFinish(false, osm, operationTempFilePath);
                            throw new ESCloudOperationException(longOperationUpdater.getInterruptReason(), " operation interrupted", false, false);
                        } else {
                            handleOperationFinish(false, osm, operationTempFilePath);
                            convertCloudExceptionToEsException(ioException, false, longOperationUpdater);
                        }
                    }
                    // Host lookup and TLS errors are retried; other I/O errors fall through to the
                    // final branch and are rethrown.
                    if (ioException instanceof UnknownHostException || ioException instanceof SSLException) {
                        Log.e("encryption.cloudfiles", cloudStorage + " " + longOperationUpdater.getOperation() + " " + ioException.getMessage());
                        retryDownload = true;
                    } else if (ioException instanceof HttpResponseException) {
                        Log.e("encryption.cloudfiles", cloudStorage + " " + longOperationUpdater.getOperation() + " " + ioException.getMessage());
                        // Example: status 503 is retried, 404 marks the file missing and is
                        // rethrown, and 400 is rethrown at once.
                        int status = ((HttpResponseException) ioException).getStatusCode();
                        //попытаемся повторить скачку, если проблема со стороны сервера
                        if (status >= 500 && status <= 599) {
                            // Only server-side failures are worth another attempt.
                            retryDownload = true;
                        }
                        if (status == 404) {
                            processUIandDBforFileNotFoundException(destFilePath, fileCloudID, false);
                        }
                    }
                    if (retryDownload) {
                        // Count 2 means this was the last allowed attempt, so the error is
                        // rethrown instead of retrying.
                        if (longOperationUpdater.getRetryCount() != 2) {
                            // The next attempt passes this offset to setBytesDownloaded and to the
                            // new listener so progress deltas count only new bytes.
                            currentByteCount = downloader.getNumBytesDownloaded();
                            // A single-pass download restarts from byte zero, so the temp file is
                            // reopened empty.
                            if (file.getSize() <= CHUNK_SIZE) {
                                // Closing the old stream before reopening keeps just one open
                                // handle on the temp file.
                                try {
                                    oStream.close();
                                    osm.closeDescriptors();
                                    oStream = osm.getWritableStreamFromPathOverwrite(operationTempFilePath);
                                } catch (IOException | NullPointerException e) {
                                    throw new ESCloudOperationException(CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
                                }
                            }
                            try {
                                // Backoff doubles with the retry count plus up to one second of
                                // jitter: count 0 waits 1.0 to 2.0 s, count 1 waits 2.0 to 3.0 s.
                                int dof = 1 << longOperationUpdater.getRetryCount();
                                Thread.sleep(dof * 1000 + random.nextInt(1001)); // power of 2 based backoff
                            } catch (InterruptedException i) {
                                // A thread interrupt during back-off restores the interrupt flag
                                // and ends the download with the original I/O error.
                                i.printStackTrace();
                                Thread.currentThread().interrupt();
                                handleOperationFinish(false, osm, operationTempFilePath);
                                convertCloudExceptionToEsException(ioException, false, longOperationUpdater);
                            }
                        } else {
                            handleOperationFinish(false, osm, operationTempFilePath);
                            convertCloudExceptionToEsException(ioException, false, longOperationUpdater);
                        }
                    } else {
                        handleOperationFinish(false, osm, operationTempFilePath);
                        convertCloudExceptionToEsException(ioException, false, longOperationUpdater);
                    }
                } catch (Exception exception) {
                    // Any non-I/O failure, including runtime errors, also cleans up the temp file
                    // before being rethrown.
                    handleOperationFinish(false, osm, operationTempFilePath);
                    convertCloudExceptionToEsException(exception, false, longOperationUpdater);
                } finally {
                    // the stream stays open when the download is retried
                    if (!retryDownload && oStream != null) {
                        // The stream is closed on success and whenever the attempt ends with a
                        // thrown error.
                        try {
                            oStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached only after a retryable failure, since success breaks out and every other
                // path throws.
                longOperationUpdater.incrementRetryCount();
            }
            // If the updater's retry count is already above 2 on entry, no attempt runs,
            // isDownloadComplete stays false and the result below carries a null local file.
            handleOperationFinish(true, osm, tempDownloadedFile.getPath());
            java.io.File localFile = null;
            // The temp file is renamed into place only after a complete download, so a partial
            // file never appears at the final path.
            if (isDownloadComplete) {
                localFile = new java.io.File(destFilePath);
                // A failed rename is logged and the download fails.
                if (!tempDownloadedFile.renameTo(localFile)) {
                    Log.e("encryption.cloudfiles", getClass().getSimpleName() + " failed tp rename tempDownloadedFile. Storage: " + cloudStorage + " file path:" + localFile.getPath());
                    handleOperationFinish(false, osm, operationTempFilePath);
                    throw new ESCloudOperationException(CloudError.PARTIAL_FILE_ERROR, " local file path is null", false, false);
                }
                long size = file.getSize();
                Log.i("encryption.cloudfiles", cloudStorage.name() + ": finished downloading file: " + fileCloudID + " The file's rev is: " + file.getVersion() + " name: " + file.getName() + ", total size of File = " + PridefenFileUtils.humanReadableByteCount(size));
            }
            // Properties come from the metadata loaded before the transfer, not from the download
            // reply.
            resultBean = new DownloadUploadResultBean(createCloudFilePropertiesFromMeta(file), file.getSize(), localFile);
            return resultBean;
        }

        /**
         * parent is a Drive folder id. The parent is listed first and a case-insensitive match
         * with any non-trashed folder there rejects the name before anything is created.
         */
        @Override
        public CloudFileProperties createFolder(String name, String path) throws ESCloudOperationException {
            if (isFileFolderNameExists(name, path, true)) {
                throw new ESCloudOperationException(CloudError.ALREADY_EXISTS, " folder with name " + name + " already exists", false, false);
            } else {
                // The created folder's metadata is mapped directly, so callers get its new id
                // without another request.
                return createCloudFilePropertiesFromMeta(doCreateFolder(name, path));
            }
        }

        /**
         * Creates a folder with exactly one parent; the reply is requested with the standard
         * fields so it can be mapped to properties at once.
         */
        @Override
        public Object doCreateFolder(String name, String parentsId) throws ESCloudOperationException {
            File folder = null;
            File file = new File();
            file.setName(name);
            file.setMimeType(FOLDER_MIME_TYPE);
            file.setParents(Arrays.asList(parentsId));
            try {
                folder = mDrive.files().create(file).setFields(makeFieldsParameters(STANDARD_FIELDS_SET)).execute();
            } catch (IOException e) {
                // Conversion throws, so on error the null folder is never returned.
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return folder;
        }

        /**
         * Runs the whole upload synchronously in startOperation and then packs the result;
         * isCreate picks creating a replacement file over updating destFileID in place.
         */
        @Override
        public DownloadUploadResultBean uploadFileFromPath(String srcLocalFilePath, String destFileRevision, String destFolderID, String destFileID,
                                                           boolean isFileNameOverwrite, boolean isCreate) throws ESCloudOperationException {
            FileUploader uploader = new FileUploader(this, destFolderID, destFileID, destFileRevision, srcLocalFilePath, isCreate);
            uploader.startOperation();
            return uploader.sendOperationResultToCaller();
        }

        /**
         * For folders no Drive request is made here: isDeleteSuccess stays true and only the local
         * success handling runs. For files the remote delete must succeed first.
         */
        @Override
        public boolean deleteFile(String fileID, boolean makeUpperFolderActual, boolean isToDeleteToTrach, boolean isFolder) throws ESCloudOperationException {
            boolean isDeleteSuccess = true;
            if (!isFolder) {//мы удаляем файл
                isDeleteSuccess = doDeleteFile(fileID, makeUpperFolderActual, isToDeleteToTrach);
            }
            if (isDeleteSuccess) {
                handleFileDeleteSuccess(fileID);
            }
            return isDeleteSuccess;
        }

        /**
         * isDeleteToTrash sets trashed=true through a metadata update, which can be undone;
         * otherwise the file is deleted permanently. Failures are rethrown by the conversion.
         */
        @Override
        public boolean doDeleteFile(String fileID, boolean makeUpperFolderActual, boolean isDeleteToTrash) throws ESOperationException {
            boolean isDeleted = true;
            try {
                if (isDeleteToTrash) {
                    File updatedFile = null;
                    File fileMetadata = new File();
                    fileMetadata.setTrashed(true);
                    updatedFile = mDrive.files().update(fileID, fileMetadata).execute();
                    if (updatedFile == null) {
                        isDeleted = false;
                    }
                } else {
                    mDrive.files().delete(fileID)
                            .setFields(makeFieldsParameters(STANDARD_FIELDS_SET))
                            .execute();

                }
            } catch (IOException e) {
                isDeleted = false;
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return isDeleted;
        }

        /**
         * A permanent delete first trashes every item and then permanently deletes only those
         * trashed successfully, so items that fail the first step are never erased and end up in
         * the conflict list.
         */
        @Override
        public void deleteFiles(Collection<CloudFileProperties> toDelete, CopyMoveUpdater copyMoveUpdater, boolean isDeleteToTrash) throws ESCloudOperationException {
            if (isDeleteToTrash) {
                doDeleteToTrash(toDelete, copyMoveUpdater);
            } else {
                ArrayList<CloudFileProperties> filesDeletedToTrash = doDeleteToTrash(toDelete, copyMoveUpdater);
                doDeleteWithoutTrash(filesDeletedToTrash, copyMoveUpdater);
            }
        }

        /*
         * @see com.pridefen.uem.encryption.cloud.cloudmanagers.GoogleDriveManager.GoogleDriveUnit#deleteFiles(Collection, CopyMoveUpdater, boolean)
         */
        private ArrayList<CloudFileProperties> doDeleteToTrash(Collection<CloudFileProperties> toDeleteFilesProperties, final CopyMoveUpdater longOperationUpdater) {
            // All trash updates share one batch, so the items go out together; the callbacks run
            // while batch.execute() is in progress, on this thread.
            final BatchRequest batch = mDrive.batch();
            final ArrayList<CloudFileProperties> successfullyDeletedToTrash = new ArrayList<>();
            ArrayList<CloudFileProperties> unprocessedFiles;
            // Each callback gets the trashed file's metadata from its own reply, so properties and
            // folder handling use fresh data.
            final JsonBatchCallback<File> callback = new JsonBatchCallback<File>() {
                @Override
                public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) throws IOException {

                    // A per-item failure is only logged here; the item is missing from the success
                    // list and is recorded as an UNKNOWN conflict after the batch finishes.
                    Log.e("encryption.cloudfiles", "Google Drive error on File delete: " + e.getMessage() + "/n+" + responseHeaders.toString());
                }

                @Override
                public void onSuccess(File file, HttpHeaders responseHeaders)
                        throws IOException {
                    // Progress advances by one item and by the file's size, with 0 used when Drive
                    // reports no size, as for folders.
                    longOperationUpdater.setProgressByType(1);
                    long fileSize = file.getSize() != null ? file.getSize() : 0;
                    longOperationUpdater.setProggress(fileSize);
                    ProgressUpdateMessagesReceiver.sendUpdate(mContext, ProgressUtils.OperationType.DELETION, longOperationUpdater.getStartTime());
                    Log.i("encryption.cloudfiles", cloudStorage.name() + " deleting file " + file.getName());
                    // Properties are rebuilt from the reply, so the set difference below depends
                    // on CloudFileProperties equality between these and the caller's items.
                    successfullyDeletedToTrash.add(createCloudFilePropertiesFromMeta(file));

                    // A trashed folder also removes its cached descendants locally: each child's
                    // file, its containing directory and its metadata row, using ids recorded in
                    // the local database.
                    if (file.getMimeType().equals(FOLDER_MIME_TYPE)) {
                        List<String> childrenLocalPathes = CloudParentIDsORM.getAllLevelChildMetaLocalPathes(mContext, file.getId());
                        for (String localChildrenPath : childrenLocalPathes) {
                            PridefenFileUtils.deleteFileByPath(localChildrenPath, mContext);
                            PridefenFileUtils.deleteFileByPath(FilenameUtils.getFullPathNoEndSeparator(localChildrenPath), mContext);
                            CloudFileMetadataORM.deleteMetaByLocalPath(mContext, cloudStorage, localChildrenPath);
                        }
                    }
                    // Local bookkeeping for the trashed item itself runs after its descendants are
                    // cleared.
                    handleFileDeleteSuccess(file.getId());
                }
            };
            for (CloudFileProperties dReq : toDeleteFilesProperties) {
                try {
                    File fileMetadata = new File();
                    fileMetadata.setTrashed(true);
                    // queue() only adds the request to the batch; the network call happens later
                    // in batch.execute().
                    mDrive.files().update(dReq.getFile_id(), fileMetadata).queue(batch, callback);
                } catch (IOException e) {
                    // Building a request failed: the item is recorded as a conflict and the
                    // conversion throws, aborting the whole batch before it is sent.
                    putUnprocessedInConflictList(dReq, e, longOperationUpdater);
                    convertCloudExceptionToEsException(e, false, GoogleDriveUnit.this.longOperationUpdater);
                }
            }
            try {
                // Sends every queued update; a transport failure here means no reliable per-item
                // outcome is known.
                batch.execute();
            } catch (IOException e) {
                unprocessedFiles = new ArrayList<CloudFileProperties>();
                unprocessedFiles.addAll(toDeleteFilesProperties);
                // Items whose success callback already ran are removed so they are not reported as
                // conflicts.
                unprocessedFiles.removeAll(successfullyDeletedToTrash);

                putUnprocessedInConflictList(unprocessedFiles, e, longOperationUpdater);
                // Always throws, so the code below runs only after a successful batch execution.
                convertCloudExceptionToEsException(e, false, GoogleDriveUnit.this.longOperationUpdater);
            }
            // After a successful batch, items whose callback reported failure are what remain
            // after the removal below.
            unprocessedFiles = new ArrayList<>();
            unprocessedFiles.addAll(toDeleteFilesProperties);
            unprocessedFiles.removeAll(successfullyDeletedToTrash);


            if (!unprocessedFiles.isEmpty()) {
                ESCloudOperationException e = null;
                // Per-item Drive errors are not kept by the failure callback, so these items get
                // an UNKNOWN error with a generic message.
                e = new ESCloudOperationException(CloudError.UNKNOWN, "files not deleted. Unable to determine detailed reason", false, false);
                putUnprocessedInConflictList(unprocessedFiles, e, longOperationUpdater);
            }
            // Only items confirmed trashed are returned; deleteFiles permanently deletes just
            // these.
            return successfullyDeletedToTrash;
        }

        /**
         * Permanently deletes the given items in one batch; per-item failures are only logged,
         * while request-building and batch-transport failures are rethrown.
         */
        private void doDeleteWithoutTrash(Collection<CloudFileProperties> toDeleteFilesProperties, CopyMoveUpdater operationUpdater) {
            final BatchRequest batch = mDrive.batch();

            for (CloudFileProperties file : toDeleteFilesProperties) {
                try {
                    // Delete returns no body, so the callbacks are typed on Void.
                    mDrive.files().delete(file.getFile_id())
                            .setFields(makeFieldsParameters(STANDARD_FIELDS_SET))
                            .queue(batch, new JsonBatchCallback<Void>() {

                                @Override
                                public void onFailure(GoogleJsonError e,
                                                      HttpHeaders responseHeaders) throws IOException {
                                    // A per-item failure is logged and nothing else; it is not
                                    // added to the conflict list.
                                    Log.i("encryption.cloudfiles", cloudStorage.name() + " deleting file error +  " + e.getMessage() + " response: " + responseHeaders.toString());
                                }

                                @Override
                                public void onSuccess(Void file, HttpHeaders responseHeaders)
                                        throws IOException {
                                    Log.i("encryption.cloudfiles", cloudStorage.name() + " deleting file ");
                                }
                            });
                } catch (IOException e) {
                    // The conflict is recorded under operationUpdater, while the thrown error is
                    // tagged with the unit's own updater.
                    putUnprocessedInConflictList(file, e, operationUpdater);
                    convertCloudExceptionToEsException(e, false, longOperationUpdater);
                }
            }
            try {
                // Executes all queued deletes at once; a transport error here is rethrown for the
                // whole batch.
                batch.execute();
            } catch (IOException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
        }


        /**
         * Loads current metadata, rejects a trashed item, then checks every parent folder for a
         * same-kind item whose name matches case-insensitively. Example: renaming to "Report.pdf"
         * fails when "report.PDF" is a file in any parent.
         */
        @Override
        public CloudFileProperties renameItem(String fileID, String newName, boolean isFolder) throws ESCloudOperationException {
            File folder = doLoadFileMeta(fileID, null);
            if (folder == null || (folder.getTrashed() != null && folder.getTrashed())) {
                throw new ESCloudOperationException(CloudError.PATH_NOT_FOUND, folder.getName() + " is trashed.", false, false);
            }

            // Drive items may have several parents, so the name must be free in each of them.
            for (String parentId : folder.getParents()) {
                if (isFileFolderNameExists(newName, parentId, isFolder)) {
                    String targetType;
                    if (isFolder) {
                        targetType = "folder";
                    } else {
                        targetType = "file";
                    }
                    throw new ESCloudOperationException(CloudError.ALREADY_EXISTS, targetType + " with name " + newName + " already exists", false, false);
                }
            }

            // The rename is a metadata-only update; the file content and id stay the same.
            return doRenameFile(fileID, newName);
        }

        /**
         * Sends a File carrying only the new name, so other metadata is left unchanged, and maps
         * the returned metadata.
         */
        private CloudFileProperties doRenameFile(String fileID, String newName) throws ESCloudOperationException {
            CloudFileProperties resultProp = null;
            File result = null;
            File newFileMetadata = new File();
            newFileMetadata.setName(newName);
            try {
                result = mDrive.files().update(fileID, newFileMetadata)
                        .setFields(makeFieldsParameters(STANDARD_FIELDS_SET))
                        .execute();
            } catch (IOException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            resultProp = createCloudFilePropertiesFromMeta(result);
            return resultProp;
        }

        /**
         * Lists rootPath, which is the "root" alias until the real id is resolved and the real id
         * afterwards.
         */
        @Override
        public List<?> loadCoreFileList() {
            return this.loadFilesFoldersMetaList(rootPath);
        }

        /**
         * Collects all non-trashed direct children of parentID by paging through results; a null
         * parentID returns an empty list without a request.
         */
        @Override
        public List<File> loadFilesFoldersMetaList(String parentID) throws ESCloudOperationException {
            long start = System.currentTimeMillis();
            List<File> result = new ArrayList<>();
            try {
                if (parentID == null) { // TODO DRIVE IDK Залогировать ошибку parentID == null;
                    return result;
                }
                // The id is quoted inside the query; trashed children are excluded on the server.
                String query = "'" + parentID + "'" + " in parents and trashed = false";
                Drive.Files.List request = mDrive.files().list().setQ(query);
                // At most 400 items per page: 950 children take three requests of 400, 400 and
                // 150.
                request.setPageSize(400);
                // nextPageToken must be in the fields selector, otherwise the loop would stop
                // after the first page.
                request.setFields("nextPageToken,files(" + makeFieldsParameters(STANDARD_FIELDS_SET) + ")");
                long timePassed = start;
                do {
                    try {
                        FileList files = request.execute();
                        // An empty page can mean an empty folder or a trashed one; loading the
                        // folder's own metadata tells them apart and a trashed folder becomes
                        // PATH_NOT_FOUND.
                        if (files.getFiles().size() == 0) {
                            File folder = doLoadFileMeta(parentID, null);
                            if (folder.getTrashed() != null && folder.getTrashed()) {
                                throw new ESCloudOperationException(CloudError.PATH_NOT_FOUND, "folder meta has flag isDeleted = true", false);
                            }
                        }
                        Log.d("encryption.speedtest", "Portion of meta loaded from " + cloudStorage + "  Items count = " + files.getFiles().size()
                                + " time = " + DateFormatUtils.format(System.currentTimeMillis() - timePassed, "mm:ss:SS"));
                        timePassed = System.currentTimeMillis();
                        // Pages are appended in server order; the loop continues while the reply
                        // carries a non-empty token.
                        result.addAll(files.getFiles());
                        request.setPageToken(files.getNextPageToken());
                    } catch (UserRecoverableAuthIOException userRecEx) {
                        // Logged and then rethrown as ACCOUNT_UNLINKED; the token is cleared first
                        // so the loop condition cannot repeat a request.
                        handleAuthorizationException(userRecEx);
                        request.setPageToken(null);
                        convertCloudExceptionToEsException(userRecEx, false, longOperationUpdater);
                    } catch (IllegalArgumentException illEx) {
                        // handleAuthorizationException signs the account out for this exception
                        // type before it is rethrown.
                        handleAuthorizationException(illEx);
                        request.setPageToken(null);
                        convertCloudExceptionToEsException(illEx, false, longOperationUpdater);
                    } catch (IOException e) {
                        request.setPageToken(null);
                        convertCloudExceptionToEsException(e, false, longOperationUpdater);
                    }
                } while (request.getPageToken() != null &&
                        request.getPageToken().length() > 0);
            } catch (IOException e) {
                // Catches I/O errors raised while building the list request, before the paging
                // loop starts.
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            // The elapsed time is formatted as a duration in minutes, seconds and milliseconds.
            Log.d("encryption.speedtest", "ALL of meta loaded from " + cloudStorage + "  Total items count = " + result.size()
                    + " time = " + DateFormatUtils.format(System.currentTimeMillis() - start, "mm:ss:SS"));

            return result;
        }


        /**
         * Maps the folder's direct children; with isDownloadNestedFolders each child folder costs
         * one more full listing to fill its item count and nested-folder flag, so ten child
         * folders mean at least eleven listings.
         */
        @Override
        public List<CloudFileProperties> loadFolderMetaList(String folderCloudID, boolean isDownloadNestedFolders) throws ESCloudOperationException {
            List<CloudFileProperties> childProperties = new ArrayList<>();
            List<File> response = loadFilesFoldersMetaList(folderCloudID);
            for (File childFile : response) {
                boolean isContainsFolders = false;
                CloudFileProperties currentCloudFileProperties = createCloudFilePropertiesFromMeta(childFile);
                // Only folders are inspected, and only when the caller asks for nested details.
                if (childFile.getMimeType().equals(FOLDER_MIME_TYPE) && isDownloadNestedFolders) {
                    List<File> childDirResponse = loadFilesFoldersMetaList(childFile.getId());
                    currentCloudFileProperties.setItemsCount(childDirResponse.size());
                    for (File child : childDirResponse) {
                        if (child.getMimeType().equals(FOLDER_MIME_TYPE)) {
                            isContainsFolders = true;
                            // The nested flag is set only when a sub-folder is found; otherwise it
                            // keeps its default, and the scan stops at the first folder.
                            currentCloudFileProperties.setHasNestedFolders(isContainsFolders);
                            break;
                        }
                    }
                }
                childProperties.add(currentCloudFileProperties);
            }

            return childProperties;
        }

        /**
         * Same mapping as the overload above: parentPath is the Drive id that is listed, and
         * childCountRequired plays the role of the nested flag.
         */
        @Override
        public List<CloudFileProperties> loadFolderMetaList(String parentPath, String parentID,
                                                            boolean childCountRequired) throws ESCloudOperationException {
            List<CloudFileProperties> childProperties = new ArrayList<CloudFileProperties>();
            List<File> response = loadFilesFoldersMetaList(parentPath);
            for (File childFile : response) {
                boolean isContainsFolders = false;
                CloudFileProperties currentCloudFileProperties = createCloudFilePropertiesFromMeta(childFile);
                if (childFile.getMimeType().equals(FOLDER_MIME_TYPE) && childCountRequired) {
                    List<File> childDirResponse = loadFilesFoldersMetaList(childFile.getId());
                    currentCloudFileProperties.setItemsCount(childDirResponse.size());
                    for (File child : childDirResponse) {
                        if (child.getMimeType().equals(FOLDER_MIME_TYPE)) {
                            isContainsFolders = true;
                            currentCloudFileProperties.setHasNestedFolders(isContainsFolders);
                            break;
                        }
                    }
                }
                childProperties.add(currentCloudFileProperties);
            }
            return childProperties;
        }

        /**
         * Depth-first walk that returns only files from all levels; folders are descended into but
         * not added. A cancel returns what has been gathered so far.
         */
        @Override
        public List<File> loadAllLevelChildFilesByParentPathOrID(String parentPathOrId, LoadDataCanceler cancelListener) throws ESCloudOperationException {
            List<File> result = new ArrayList<File>();
            List<File> parentFilesResponseList = loadFilesFoldersMetaList(parentPathOrId);

            for (File loadedFile : parentFilesResponseList) {
                // Checked before each item at every recursion level, so a cancel stops both this
                // loop and its callers' loops.
                if (cancelListener.isCancelLoad()) {
                    return result;
                }
                if (loadedFile.getMimeType().equals(FOLDER_MIME_TYPE)) {
                    result.addAll(loadAllLevelChildFilesByParentPathOrID(loadedFile.getId(), cancelListener));
                } else {
                    result.add(loadedFile);
                }
            }
            return result;
        }

        /**
         * Maps every file below the given folder; unlike createCloudFilePropertiesFromMeta, a
         * missing size becomes 0 and the revision is the version number as text, which is "null"
         * when absent.
         */
        @Override
        public List<CloudFileProperties> loadAllLevelChildCloudFilePropertiesByParentPathOrID(
                String parentPathOrID, LoadDataCanceler cancelListener) throws ESCloudOperationException {
            List<File> parentFilesResponseList = loadAllLevelChildFilesByParentPathOrID(parentPathOrID, cancelListener);
            List<CloudFileProperties> result = new ArrayList<CloudFileProperties>();
            for (File loadedFile : parentFilesResponseList) {
                if (cancelListener.isCancelLoad()) {
                    return result;
                }
                // Assumes Drive returned a modified time, since getValue is called without a null
                // check.
                long directoryLastModify = loadedFile.getModifiedTime().getValue();
                long size = loadedFile.getSize() != null ? loadedFile.getSize().longValue() : 0;
                CloudFileProperties cloudFileProperties = new CloudFileProperties(loadedFile.getId(),
                        loadedFile.getName(),
                        String.valueOf(loadedFile.getVersion()),
                        size,
                        false,
                        directoryLastModify, loadedFile.getMimeType());

                result.add(cloudFileProperties);
            }
            return result;
        }

        /**
         * Returns fresh Drive metadata for each descendant the local database records as
         * downloaded, rather than listing the folder; one request per file, and any failure aborts
         * the whole result.
         */
        @Override
        public List<File> loadFolderMetaListWithChildOnlyDownloadedFiles(String parentId) throws ESCloudOperationException {
            List<File> result = new ArrayList<>();
            File folder = doLoadFileMeta(parentId, null);
            // The parent folder is loaded first so a trashed folder is reported as PATH_NOT_FOUND
            // instead of returning its cached children.
            if (folder != null && folder.getTrashed() != null && folder.getTrashed()) {
                throw new ESCloudOperationException(CloudError.PATH_NOT_FOUND, "folder meta has flag isDeleted = true", false);
            }
            // The descendants come from the local parent-id table, so files never downloaded are
            // not included.
            List<CloudFileMetadataORM> downloadedChildrenMeta = CloudParentIDsORM.getAllLevelChildFileDownloadedMetaORMs(mContext, parentId);
            if (downloadedChildrenMeta != null && !downloadedChildrenMeta.isEmpty()) {
                for (CloudFileMetadataORM item : downloadedChildrenMeta) {
                    File file = doLoadFileMeta(item.getFile_id(), null);
                    result.add(file);
                }
            }
            return result;
        }

        /**
         * Maps the downloaded-only list with a missing size read as 0 and the version number as
         * revision text.
         */
        @Override
        public List<CloudFileProperties> loadFolderCloudFilePropertiesListWithChildOnlyDownloadedFiles(
                String parentID) throws ESCloudOperationException {
            List<File> parentFilesResponseList = loadFolderMetaListWithChildOnlyDownloadedFiles(parentID);
            List<CloudFileProperties> result = new ArrayList<>();
            for (File loadedFile : parentFilesResponseList) {
                String fileCloudID = loadedFile.getId();
                String revision = String.valueOf(loadedFile.getVersion());
                long fileSize = loadedFile.getSize();
                long modifiedDate = loadedFile.getModifiedTime().getValue();
                CloudFileProperties propetries = new CloudFileProperties(loadedFile.getId(),
                        loadedFile.getName(),
                        String.valueOf(loadedFile.getVersion()),
                        loadedFile.getSize() != null ? loadedFile.getSize().longValue() : 0,
                        false,
                        loadedFile.getModifiedTime().getValue(), loadedFile.getMimeType());
                result.add(propetries);
            }
            return result;
        }

        /**
         * Loads metadata without checking the parent, so an item that has moved folders still
         * resolves.
         */
        @Override
        public CloudFileProperties loadItemMeta(String fileCloudID, boolean itCatalogItemRequest) {
            File file = doLoadFileMeta(fileCloudID, null);
            return createCloudFilePropertiesFromMeta(file);
        }


        /**
         * Also requires the item to still list parentCloudId among its parents, otherwise
         * PATH_NOT_FOUND is thrown.
         */
        @Override
        public CloudFileProperties loadItemMeta(String itemCloudID, String parentCloudId, boolean isDownloaded) {
            File file = doLoadFileMeta(itemCloudID, parentCloudId);
            return createCloudFilePropertiesFromMeta(file);
        }

        /**
         * Fetches one item's standard fields; host lookup and TLS errors are rethrown with the
         * back-off flag set, other errors without it.
         */
        private File doLoadFileMeta(String itemCloudID, String parentCloudId) {
            File file = null;

            if (parentCloudId != null) {
                // The "root" alias never appears in a file's parents list, so it is swapped for
                // the resolved root id before the containment check.
                if (parentCloudId.equalsIgnoreCase(ROOT_PATH)) {
                    parentCloudId = rootPath;
                }
            }
            try {
                file = mDrive.files().get(itemCloudID)
                        .setFields(makeFieldsParameters(STANDARD_FIELDS_SET))
                        .execute();
            } catch (IOException e) {
                if (e instanceof UnknownHostException || e instanceof SSLException) {
                    Log.e("encryption.cloudfiles", cloudStorage + ".loadItemMeta() " + e.getMessage());
                    convertCloudExceptionToEsException(e, true, longOperationUpdater);
                } else {
                    convertCloudExceptionToEsException(e, false, longOperationUpdater);
                }
            }
            // Example: a file moved from folder A to B, looked up with parent A, throws
            // PATH_NOT_FOUND; the file itself still exists.
            if (!TextUtils.isEmpty(parentCloudId)) {
                if (! file.getParents().contains(parentCloudId)) {
                    throw new ESCloudOperationException(CloudError.PATH_NOT_FOUND, " file with ID: " + file.getId() + "  removed from it parent with ID: " + parentCloudId, false, false);
                }
            }

            return file;
        }

        /**
         * Lists all non-trashed children of parentID and matches names case-insensitively within
         * the same kind only, so a folder "Docs" does not block a file "docs". The whole list is
         * scanned with no early exit.
         */
        @Override
        public boolean isFileFolderNameExists(String targetedName, String parentID, boolean isFolder) {
            List<File> response = loadFilesFoldersMetaList(parentID);
            boolean isExists = false;
            for (File tmp : response) {
                if (isFolder) {
                    if (tmp.getMimeType().equals(FOLDER_MIME_TYPE) && targetedName.equalsIgnoreCase(tmp.getName())) {
                        isExists = true;
                    }
                } else {
                    if (!tmp.getMimeType().equals(FOLDER_MIME_TYPE) && targetedName.equalsIgnoreCase(tmp.getName())) {
                        isExists = true;
                    }
                }
            }
            return isExists;
        }

        @Override
        public long importFileToCloud(String file, String destFolderId) {
            return 0;
        }

        /**
         * Runs one upload synchronously: startOperation picks creating a new file or updating an
         * existing one, and the result getters read the fields it fills; the other lifecycle hooks
         * do nothing.
         */
        class FileUploader implements DownloaderUploader {
            private final boolean createNewFile;
            private final String srcLocalFilePath;
            private final GoogleDriveUnit cloudUnit;
            private final String destFileID;
            /**
             * Stays null when the local file is missing, since that path returns 0 without
             * throwing; the result bean then carries null properties.
             */
            private CloudFileProperties resultFileCFP;
            private String revision;
            private String destDirID;
            /**
             * Holds the size Drive reports after upload, or 0 when nothing was sent.
             */
            private long totalBytesTransferred;
            private java.io.File srcLocalFile;

            public FileUploader(GoogleDriveUnit cloudUnit, String destDirID, String destFileID, String revision,
                                String srcLocalFilePath, boolean createNewFile) {
                super();
                this.cloudUnit = cloudUnit;
                this.destDirID = destDirID;
                this.destFileID = destFileID;
                this.revision = revision;
                this.srcLocalFilePath = srcLocalFilePath;
                this.createNewFile = createNewFile;
            }

            @Override
            public void loadFileMetaBeforeOperation() {
            }

            @Override
            public void prepareInputStream() {
                // Nothing to do here.
            }

            @Override
            public void prepareOutputStream() {
                // Nothing to do here.
            }

            @Override
            public void performOperation() {
                // Nothing to do here.
            }

            @Override
            public void onFailedOperation() {
                // Nothing to do here.
            }

            @Override
            public void onSuccessOperation() {
                // Nothing to do here.
            }

            /**
             * The create branch needs a local metadata row for destFileID to copy its MIME type
             * and parents; without one it throws ACCOUNT_UNLINKED when unlinked and
             * ERROR_IN_LOCAL_DB otherwise.
             */
            @Override
            public void startOperation() {

                if (this.createNewFile) {
                    CloudFileMetadataORM cmo = CloudFileMetadataORM.getCloudFileMetaByID(mContext, cloudStorage, this.destFileID, false);
                    if (cmo == null) {
                        if (!isLinkedToCloud()) {
                            throw new ESCloudOperationException(CloudError.ACCOUNT_UNLINKED, " files metadata not found. ID = " + destFileID, false, false);
                        } else {
                            throw new ESCloudOperationException(CloudError.ERROR_IN_LOCAL_DB, " files metadata not found. ID = " +  destFileID, false, false);
                        }
                    } else {
                        // Remembered on the unit so the create step can delete the old row and
                        // move bookmarks and decrypted records to the new id.
                        GoogleDriveUnit.this.deletedFileOldID = cmo.getFile_id();
                    }
                    // The new file takes the local file's name with the old file's MIME type and
                    // parents, so it lands where the old one was.
                    File createFile = new File();
                    createFile.setName(FilenameUtils.getName(srcLocalFilePath));
                    createFile.setMimeType(cmo.getMimeType());
                    createFile.setParents(cmo.getParentsIDs());
                    this.totalBytesTransferred = this.doUploadFileCreate(srcLocalFilePath, createFile);
                } else {
                    // The update branch needs current metadata for the name comparison and the
                    // MIME type of the new content.
                    File file = doLoadFileMeta(this.destFileID, null);
                    this.totalBytesTransferred = this.doUploadFileUpdate(srcLocalFilePath, file);
                }
            }

            /**
             * Uploads a new Drive file and then rewires local records from the old id to the new
             * one. An empty path throws; a missing local file records a conflict, notifies
             * listeners and returns 0.
             */
            private long doUploadFileCreate(String srcLocalFilePath, File createFile) {
                java.io.File srcLocalFile;
                InputStream iStream = null;
                InputStreamContent iSContent = null;
                if (StringUtils.isEmpty(srcLocalFilePath)) {
                    throw new ESCloudOperationException(CloudError.LOCAL_FILE_NOT_EXISTS, " local file path is null", false, false);
                }
                this.totalBytesTransferred = 0;
                srcLocalFile = new java.io.File(srcLocalFilePath);
                this.srcLocalFile = srcLocalFile;
                if (srcLocalFile.exists() == false) {
                    ConflictItem cItem = new ConflictItem(srcLocalFilePath, FilenameUtils.getName(srcLocalFilePath), cloudStorage, longOperationUpdater.getOperation(), CloudError.PATH_NOT_FOUND, "local file not found");
                    ProgressUtils.addConflictToHistory(mContext, cItem);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(NotificationsUpdateReceiver.getIntent(longOperationUpdater.getOperation(), longOperationUpdater.getStartTime()));
                    return 0;
                }

                try {
                    iStream = new FileInputStream(srcLocalFile);
                } catch (FileNotFoundException e) {
                    convertCloudExceptionToEsException(e, false, longOperationUpdater);
                }

                // The declared length lets the uploader decide chunking and build the
                // Content-Range header.
                iSContent = new InputStreamContent(createFile.getMimeType(), iStream);
                iSContent.setLength(srcLocalFile.length());

                File file;
                try {
                    Drive.Files.Create createRequest = mDrive.files().create(createFile, iSContent);
                    MediaHttpUploader uploader = createRequest.getMediaHttpUploader();
                    uploader.setChunkSize(CHUNK_SIZE);
                    // Files up to 5,242,880 bytes go in one direct request with no progress
                    // callbacks; larger files use a resumable session with a listener.
                    if (srcLocalFile.length() <= CHUNK_SIZE) {
                        uploader.setDirectUploadEnabled(true);
                    } else {
                        uploader.setProgressListener(new FileUploadProgressListener(iStream, srcLocalFilePath, createFile.getId()));
                        // Declares the whole range at initiation: 12,000,000 bytes gives
                        // "0-11999999/12000000".
                        uploader.getInitiationHeaders().setContentRange("0-" + (srcLocalFile.length() - 1) + "/" + srcLocalFile.length());
                        Log.i("encryption.cloudfiles", getClass().getSimpleName() + " uploader content range = " + uploader.getInitiationHeaders().getContentRange());
                    }
                    createRequest.setFields(makeFieldsParameters(STANDARD_FIELDS_SET));
                    // The upload runs synchronously inside execute(); the listener may close
                    // iStream from within it to abort.
                    file = createRequest.execute();
                    resultFileCFP = createCloudFilePropertiesFromMeta(file);
                } catch (IOException e) {
                    // A closed input stream from a cancel or unlink makes the upload fail; the
                    // interrupt reason replaces the I/O error.
                    if (longOperationUpdater.isOperationInterrupted()) {
                        throw new ESCloudOperationException(longOperationUpdater.getInterruptReason(), " operation interrupted", false, false);
                    }
                    Log.e("encryption.cloudfiles", cloudStorage + " " + longOperationUpdater.getOperation() + " " + e.getMessage());
                    // Rethrown with the back-off flag set so the caller may retry; the return
                    // below is never reached.
                    convertCloudExceptionToEsException(e, true, longOperationUpdater);
                    return 0;
                } catch (Exception e) {
                    convertCloudExceptionToEsException(e, false, longOperationUpdater);
                    return 0;
                }
                // The byte count comes from Drive's reply rather than the local file length.
                totalBytesTransferred = file.getSize();
                // Creating a file gives it a new id, so the old metadata row is removed and
                // dependent records are remapped to the new properties.
                CloudFileMetadataORM.deleteMetaByCloudPathOrId(mContext, cloudStorage, deletedFileOldID);
                // The local copy is expected under the storage folder, then the new file id, then
                // the file name, matching the layout used for downloads.
                String cloudFullLocalFilePath = CloudUtils.getCloudLocalFolderPath(mContext, cloudStorage) + "/" + file.getId() + "/" + srcLocalFile.getName();
                resultFileCFP.setNewLocalPath(cloudFullLocalFilePath);
                updateBookmarkAndDecryptedWithNewFileIDAndCloudPathInTheDB(deletedFileOldID, false, createCloudFilePropertiesFromMeta(file), true);
                Log.i("encryption.cloudfiles", cloudStorage.name() + ": File " + file.getName() + " Uploaded to " + cloudStorage.name() + ", the uploaded file's rev is: " + file.getVersion());
                return totalBytesTransferred;
            }

            /**
             * Replaces the content of an existing Drive file, keeping its id, so no local records
             * need remapping; it has the same missing-file and transfer-mode handling as the
             * create path.
             */
            private long doUploadFileUpdate(String srcLocalFilePath, File destFile) {
                InputStream iStream = null;
                InputStreamContent mediaContent = null;
                if (StringUtils.isEmpty(srcLocalFilePath)) {
                    throw new ESCloudOperationException(CloudError.LOCAL_FILE_NOT_EXISTS, " local file path is null", false, false);
                }
                this.totalBytesTransferred = 0;
                srcLocalFile = new java.io.File(srcLocalFilePath);
                if (srcLocalFile.exists() == false) {
                    ConflictItem cItem = new ConflictItem(srcLocalFilePath, FilenameUtils.getName(srcLocalFilePath), cloudStorage, longOperationUpdater.getOperation(), CloudError.PATH_NOT_FOUND, "local file not found");
                    ProgressUtils.addConflictToHistory(mContext, cItem);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(NotificationsUpdateReceiver.getIntent(longOperationUpdater.getOperation(), longOperationUpdater.getStartTime()));
                    return 0;
                }
                try {
                    iStream = new FileInputStream(srcLocalFile);
                } catch (FileNotFoundException e) {
                    convertCloudExceptionToEsException(e, false, longOperationUpdater);
                }

                mediaContent = new InputStreamContent(destFile.getMimeType(), iStream);
                mediaContent.setLength(srcLocalFile.length());

                Random random = new Random();

                File file;
                try {
                    File newMetadata = new File();
                    // Renames only when names differ ignoring case: destination "a.txt" with local
                    // "A.TXT" keeps the Drive name.
                    if (!destFile.getName().equalsIgnoreCase(srcLocalFile.getName())) {
                        newMetadata.setName(srcLocalFile.getName());
                    }
                    // The content type comes from the existing Drive file, not from the local
                    // file.
                    Drive.Files.Update updateRequest = mDrive.files().update(destFile.getId(), newMetadata, mediaContent);
                    MediaHttpUploader uploader = updateRequest.getMediaHttpUploader();
                    uploader.setChunkSize(CHUNK_SIZE);
                    if (srcLocalFile.length() <= CHUNK_SIZE) {
                        uploader.setDirectUploadEnabled(true);
                    } else {
                        uploader.setProgressListener(new FileUploadProgressListener(iStream, srcLocalFilePath, destFile.getId()));
                        uploader.getInitiationHeaders().setContentRange("0-" + (srcLocalFile.length() - 1) + "/" + srcLocalFile.length());
                        Log.i("encryption.cloudfiles", getClass().getSimpleName() + " uploader content range = " + uploader.getInitiationHeaders().getContentRange());
                    }
                    updateRequest.setFields(makeFieldsParameters(STANDARD_FIELDS_SET));
                    file = updateRequest.execute();
                    resultFileCFP = createCloudFilePropertiesFromMeta(file);
                } catch (IOException e) {
                    if (longOperationUpdater.isOperationInterrupted()) {
                        throw new ESCloudOperationException(longOperationUpdater.getInterruptReason(), " operation interrupted", false, false);
                    }
                    Log.e("encryption.cloudfiles", cloudStorage + " " + longOperationUpdater.getOperation() + " " + e.getMessage());
                    convertCloudExceptionToEsException(e, true, longOperationUpdater);
                    return 0;
                } catch (Exception e) {
                    convertCloudExceptionToEsException(e, false, longOperationUpdater);
                    return 0;
                }
                totalBytesTransferred = file.getSize();
                Log.i("encryption.cloudfiles", cloudStorage.name() + ": File " + file.getName() + " Uploaded to " + cloudStorage.name() + ", the uploaded file's rev is: " + file.getVersion());

                return totalBytesTransferred;
            }

            /**
             * Packs the properties, byte count and source file; after the missing-file path the
             * properties are null and the count is 0.
             */
            @Override
            public DownloadUploadResultBean sendOperationResultToCaller() {
                return new DownloadUploadResultBean(resultFileCFP, totalBytesTransferred, srcLocalFile);
            }

            @Override
            public CloudFileProperties getResultFileMeta() {
                return resultFileCFP;
            }

            @Override
            public long sendOperationResultByBytesToCaller() {
                return totalBytesTransferred;
            }
        } // End of FileUploader class.

        /**
         * Receives a callback per downloaded chunk. It aborts the transfer by closing the output
         * stream and deleting the temp file when the account is unlinked or the operation is
         * cancelled; otherwise it reports byte deltas to global progress.
         */
        public class FileDownloadProgressListener implements MediaHttpDownloaderProgressListener {
            private String fileCloudID;
            private String localFilePath;
            private OutputStream os;
            /**
             * Starts at the resume offset so the first delta counts only new bytes: resumed at 10
             * MB with 15 MB reported gives a 5 MB delta.
             */
            private long downloadedSizeOfLastUpdate = 0;

            public FileDownloadProgressListener(OutputStream os, String localFilePath, String fileCloudID, long currentByteCount) {
                this.os = os;
                this.localFilePath = localFilePath;
                this.fileCloudID = fileCloudID;
                this.downloadedSizeOfLastUpdate = currentByteCount;
            }

            @Override
            public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                // An unlinked account stops the transfer at once and skips progress reporting;
                // doDownloadFile sees the interrupt flag after the write fails.
                if (!CloudUtils.isLinkedToCloud(cloudStorage)) {
                    try {
                        longOperationUpdater.setOperationInterrupted(true);
                        longOperationUpdater.setInterruptReason(CloudError.ACCOUNT_UNLINKED);
                        this.os.close();
                        PridefenFileUtils.deleteFileByPath(localFilePath, mContext);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.i("encryption.cloudfiles", "Operation progress of " + longOperationUpdater.getOperation() + " file processing interrupted by unlinked exception, title = " + FilenameUtils.getName(localFilePath));
                    return;
                }
                // Unlike the unlink case, this does not return, so the progress update below still
                // runs once after the cancel.
                if (longOperationUpdater.isCanceled()) {
                    try {
                        // После закрытия потока тут должно выплюнутся InterruptedIOException, который
                        // передаcт управление методу doDownloadFile в котором мы проверяем причину интерапта и нить
                        // и выходим аккуратно из метода
                        longOperationUpdater.setOperationInterrupted(true);
                        this.os.close();
                        PridefenFileUtils.deleteFileByPath(localFilePath, mContext);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.i("encryption.cloudfiles", getClass().getSimpleName() + ": " + longOperationUpdater.getOperation() + " canceled, file: " + localFilePath);
                }
                Intent intent = NotificationsUpdateReceiver.getIntent(longOperationUpdater.getOperation(), longOperationUpdater.getStartTime());
                // Marks downloads made for opening a file so the notification receiver can tell
                // them apart.
                if (longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.OPEN)) {
                    intent.putExtra("open_download", true);
                }
                switch (downloader.getDownloadState()) {
                    case MEDIA_IN_PROGRESS:
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " Download progress: " + PridefenFileUtils.humanReadableByteCount((downloader.getNumBytesDownloaded() - downloadedSizeOfLastUpdate)));
                        // Adds only the bytes since the previous callback, so repeated callbacks
                        // never double-count.
                        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(mContext, downloader.getNumBytesDownloaded() - downloadedSizeOfLastUpdate, longOperationUpdater.getOperation());
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        downloadedSizeOfLastUpdate = downloader.getNumBytesDownloaded();
                        longOperationUpdater.setLastFileBytesProcessed(downloader.getNumBytesDownloaded());
                        // Every successful chunk restores the retry budget for the download loop.
                        longOperationUpdater.setRetryCount(0);
                        break;
                    // The final callback reports the remaining delta, keeping the global total
                    // equal to the file size.
                    case MEDIA_COMPLETE:
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " Download Completed!");
                        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(mContext, downloader.getNumBytesDownloaded() - downloadedSizeOfLastUpdate, longOperationUpdater.getOperation());
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        downloadedSizeOfLastUpdate = downloader.getNumBytesDownloaded();
                        longOperationUpdater.setLastFileBytesProcessed(downloader.getNumBytesDownloaded());
                        longOperationUpdater.setRetryCount(0);
                        break;
                    case NOT_STARTED:
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " Download Not Started!");
                        break;
                }
            }
        }

        /**
         * Upload counterpart of the download listener: it aborts by closing the input stream being
         * read and reports byte deltas; notifications are sent only for UPLOAD and ENCRYPTION
         * operations.
         */
        public class FileUploadProgressListener implements MediaHttpUploaderProgressListener {
            private long uploadedSizeOfLastUpdate = 0;

            private InputStream is;
            private String localFilePath;
            private String fileCloudID;

            public FileUploadProgressListener(InputStream is, String localFilePath, String fileCloudID) {
                this.is = is;
                this.localFilePath = localFilePath;
                this.fileCloudID = fileCloudID;
            }

            @Override
            public void progressChanged(MediaHttpUploader uploader) throws IOException {

                // Unlinking stops the upload without reporting progress; the upload code sees the
                // interrupt flag when execute() fails.
                if (!CloudUtils.isLinkedToCloud(cloudStorage)) {
                    try {
                        longOperationUpdater.setOperationInterrupted(true);
                        longOperationUpdater.setInterruptReason(CloudError.ACCOUNT_UNLINKED);
                        this.is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.i("encryption.cloudfiles", "Operation progress of " + longOperationUpdater.getOperation() + " file processing interrupted by unlinked exception, title = " + FilenameUtils.getName(localFilePath));
                    return;
                }
                if (longOperationUpdater.isCanceled()) {
                    try {
                        longOperationUpdater.setOperationInterrupted(true);
                        this.is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.i("encryption.cloudfiles", getClass().getSimpleName() + ": " + longOperationUpdater.getOperation() + " canceled, file: " + localFilePath);
                }
                // Initiation states only log and reapply the chunk size; byte progress is reported
                // in the media states.
                switch (uploader.getUploadState()) {
                    case INITIATION_STARTED:
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " Upload Initiation Started");
                        uploader.setChunkSize(CHUNK_SIZE);
                        break;
                    case INITIATION_COMPLETE:
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " Upload Initiation Completed");
                        Log.i("encryption.cloudfiles", getClass().getSimpleName() + " bytes transferred before = " + uploader.getNumBytesUploaded());
                        break;
                    case MEDIA_IN_PROGRESS:
                        // Adds the bytes uploaded since the previous callback, so the global total
                        // grows by each chunk exactly once.
                        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(mContext, uploader.getNumBytesUploaded() - uploadedSizeOfLastUpdate, longOperationUpdater.getOperation());
                        if (longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.UPLOAD)) {
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                                    NotificationsUpdateReceiver.getIntent(longOperationUpdater.getOperation(), longOperationUpdater.getStartTime()));
                        }
                        // Encryption runs that upload report through progress messages rather than
                        // the upload notification.
                        if (longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.ENCRYPTION)) {
                            ProgressUpdateMessagesReceiver.sendUpdate(mContext, longOperationUpdater.getOperation(), longOperationUpdater.getStartTime());
                        }
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " Upload progress: " + PridefenFileUtils.humanReadableByteCount((uploader.getNumBytesUploaded() - uploadedSizeOfLastUpdate)));
                        // Update Percentage information.
                        uploadedSizeOfLastUpdate = uploader.getNumBytesUploaded();
                        longOperationUpdater.setLastFileBytesProcessed(uploader.getNumBytesUploaded());
                        // Each uploaded chunk resets the retry count, giving the operation a fresh
                        // retry budget.
                        longOperationUpdater.setRetryCount(0);
                        break;
                    // Reports the final delta, so the global total ends at the full file size.
                    case MEDIA_COMPLETE:
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " Upload Completed!");
                        ProgressUtils.addGlobalProgressCompleteByTypeInBytes(mContext, uploader.getNumBytesUploaded() - uploadedSizeOfLastUpdate, longOperationUpdater.getOperation());
                        if (longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.UPLOAD)) {
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                                    NotificationsUpdateReceiver.getIntent(longOperationUpdater.getOperation(), longOperationUpdater.getStartTime()));
                        }
                        if (longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.ENCRYPTION)) {
                            ProgressUpdateMessagesReceiver.sendUpdate(mContext, longOperationUpdater.getOperation(), longOperationUpdater.getStartTime());
                        }
                        // Update Percentage information.
                        uploadedSizeOfLastUpdate = uploader.getNumBytesUploaded();
                        longOperationUpdater.setLastFileBytesProcessed(uploader.getNumBytesUploaded());
                        longOperationUpdater.setRetryCount(0);
                        break;
                    case NOT_STARTED:
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " Upload Not Started!");
                        break;
                }
            }
        }
    }
}
