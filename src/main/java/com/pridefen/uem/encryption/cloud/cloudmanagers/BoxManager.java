/*
 * Links the app to a Box account through the Box Android SDK and carries out file operations
 * there. A lazily created singleton holds one BoxSession, and every Box API object in the file is
 * built from it. The singleton signs in and out, keeps the access token and linked flag in
 * preferences, and refreshes quota and account email on a background task. The inner BoxCloudUnit
 * lists, reads, creates, renames and deletes items by Box id and turns each BoxItem into
 * CloudFileProperties. FileUploader and FileDownloader each run one transfer with a progress
 * listener that stores byte counts in the unit's longOperationUpdater, and success is then judged
 * by comparing those bytes with the expected size. Caught BoxExceptions go through
 * convertCloudExceptionToEsException, which throws an ESCloudOperationException chosen from the
 * HTTP status, the Box error code or the underlying network exception.
 */
package com.pridefen.uem.encryption.cloud.cloudmanagers;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxError;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIterator;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.interfaces.DownloaderUploader;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.operations.progress.ProgressUpdateMessagesReceiver;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.orm.model.CloudParentIDsORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.MimeTypes;
import com.pridefen.uem.encryption.utils.OutputStreamManager;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.io.FilenameUtils;

/**
 * Relies on the CloudManager base for mContext, cloudStorage, rootPath, mCloudInfo, cloudActivity
 * and the space fields, which are used here without being declared. ESCloudOperationException is
 * thrown from methods with no throws clause, so it is unchecked and can surface from any operation
 * below.
 */
public class BoxManager extends CloudManager {

    // BOX API
    public static final String ROOT_FOLDER_ID = "0";
    public static final String ROOT_FOLDER_NAME = "All Files";
    /**
     * Copied, together with APP_SECRET, into the global BoxConfig by initBoxClient before the
     * BoxSession is built.
     */
    public static final String APP_KEY = "YOUR_BOX_CLIENT_ID";
    public static final String APP_SECRET = "YOUR_BOX_CLIENT_SECRET";

    static final String FOLDER_COMMON_REQUEST_FIELDS [] = {
            "type",
            "id",
            "sequence_id",
            "etag",
            "name",
            "size",
            "path_collection",
            "modified_at",
            "parent",
            "item_status",
            "item_collection",
            "collections"};

    /**
     * Field list sent with every children listing and every file info request, so folders returned
     * by a listing are fetched with it too. item_status feeds isDeleted, parent feeds
     * getParent_Ids, modified_at the date, version_number the file revision, and path_collection
     * buildPathForBoxItem.
     */
    static final String FILE_REQUEST_FIELDS [] = {
            "type",
            "id",
            "sequence_id",
            "etag",
            "name",
            "size",
            "path_collection",
            "modified_at",
            "parent",
            "item_status",
            "collections",
            "sha1",
            "version_number"};

    /**
     * Volatile single instance. It is created only inside the synchronized getInstance, so the
     * constructor and its session setup run once for this class.
     */
    private static volatile BoxManager instance;

    public static synchronized BoxManager getInstance() {
        if (instance == null) {
            instance =  new BoxManager();
        }
        return instance;
    }

    /**
     * The one Box session for this manager, assigned only in initBoxClient. Sign-out logs it out
     * without replacing it, so later sign-ins reuse the same object.
     */
    private BoxSession session;

    public BoxSession getBoxSession() {
        return session;
    }

    /**
     * Order matters here: mContext must be set before initBoxClient, because the session is built
     * from it. rootPath starts at the root folder id.
     */
    private BoxManager() {
        mContext = EncryptionApplication.getAppContext();
        cloudStorage = CloudStorages.BOX;
        initBoxClient();
        rootPath = ROOT_FOLDER_ID;
    }

    /**
     * Sets the global BoxConfig logging flag and client values before the BoxSession is
     * constructed. The logout branch applies only if a session already exists; from the
     * constructor, the only caller here, session is still null.
     */
    private void initBoxClient() {
        if (session != null) {
            session.logout();
        }
        BoxConfig.IS_LOG_ENABLED = true;
        BoxConfig.CLIENT_ID = APP_KEY;
        BoxConfig.CLIENT_SECRET = APP_SECRET;
        session = new BoxSession(mContext);
    }

    /**
     * Registers cloudActivity as the auth listener before authentication starts, so the outcome of
     * the sign-in flow is delivered to it.
     */
    @Override
    public void signInToCloud() {
        session.setSessionAuthListener(cloudActivity);
        session.authenticate(mContext);
    }

    /**
     * Clears the stored token and root folder id, resets rootPath, logs out the session and then
     * lets the base finish. With the token cleared, the next finishAuthentication always finds a
     * different old token, so it wipes local data even when the same account signs in again.
     */
    @Override
    public void signOutFromCloud() {
        PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, null);
        PreferenceUtils.setCloudStorageRootFolderID(mContext, cloudStorage, null);
        rootPath = ROOT_FOLDER_ID;
        session.logout();
        super.signOutFromCloud();
    }

    /**
     * The steps are ordered on purpose. cleanPreviousAccountData compares the new token with the
     * stored one, so it must run before setCloudAuthToken overwrites it. generateCloudInfo returns
     * early when the account is not marked linked, so the linked flag is set before it. Example:
     * signing into another account yields a token that differs from the stored one, so local files
     * and metadata are wiped; then the new token is saved and quota is fetched.
     */
    @Override
    public void finishAuthentication() {
        String accessToken = session.getAuthInfo().accessToken();
        cleanPreviousAccountData(accessToken);
        PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, accessToken);
        PreferenceUtils.setCloudStorageIsLinked(mContext, cloudStorage, true);
        generateCloudInfo();
        throwCloudLinkedIntent();
        Log.d("pridefen.encryption", "BoxManager finishAuthentication");
    }

    /**
     * Answers from the stored preference only; the session's own state is not consulted.
     */
    @Override
    public boolean isLinkedToCloud() {
        return PreferenceUtils.isCloudLinked(mContext, cloudStorage);
    }

    /**
     * mCloudInfo is created when missing because the task's error paths and onPostExecute both
     * read it. The refresh is asynchronous: mCloudInfo changes later, on the main thread, and only
     * if the result differs.
     */
    @Override
    protected void generateCloudInfo() {
        if (!PreferenceUtils.isCloudLinked(mContext, cloudStorage)) {
            return;
        }
        if(mCloudInfo == null) {
            mCloudInfo = new CloudInfo();
        }
        new UpdateCloudInfoTask().execute();
    }

    /**
     * Fetches the Box user on a worker thread and returns a fresh CloudInfo, which onPostExecute
     * applies on the main thread. The base space fields are written directly from the worker
     * thread.
     */
    private class UpdateCloudInfoTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            CloudInfo cloudInfo = new CloudInfo();
            try {
                if (session != null) {
                    BoxUser boxUser = session.getUser();
                    // Free space is quota minus used, clamped at zero. Example: a quota of 10 GB
                    // with 12 GB used gives -2 GB, stored as 0; a quota of 10 GB with 4 GB used
                    // gives 6 GB. The used value itself is stored without clamping.
                    totalCloudStorageSpace = boxUser.getSpaceAmount();
                    freeCloudStorageSpace = (long) boxUser.getSpaceAmount() - boxUser.getSpaceUsed();
                    freeCloudStorageSpace = freeCloudStorageSpace >= 0 ? freeCloudStorageSpace : 0;
                    cloudInfo.setTotalSpace(totalCloudStorageSpace);
                    cloudInfo.setUsedSpace(boxUser.getSpaceUsed());
                    cloudInfo.setFreeSpace(freeCloudStorageSpace);
                    cloudInfo.setEmail(boxUser.getLogin());
                    cloudInfo.setInfoValid(true);
                } else {
                    // Without a session the new info is marked invalid. Its space values become
                    // SPACE_ERROR only when its own total and the current mCloudInfo's free space
                    // both still read SPACE_UNKNOWN.
                    if (cloudInfo.getTotalSpace() == CloudInfo.SPACE_UNKNOWN
                            && mCloudInfo.getFreeSpace() == CloudInfo.SPACE_UNKNOWN) {
                        cloudInfo.setFreeSpace(CloudInfo.SPACE_ERROR);
                        cloudInfo.setTotalSpace(CloudInfo.SPACE_ERROR);
                    }
                    cloudInfo.setInfoValid(false);
                    Log.i("encryption.connect", getClass().getSimpleName() + ": updating cloud info, account is null");
                }
            } catch (Exception e) {
                if (cloudInfo.getTotalSpace() == CloudInfo.SPACE_UNKNOWN
                        && mCloudInfo.getFreeSpace() == CloudInfo.SPACE_UNKNOWN) {
                    cloudInfo.setFreeSpace(CloudInfo.SPACE_ERROR);
                    cloudInfo.setTotalSpace(CloudInfo.SPACE_ERROR);
                    cloudInfo.setInfoValid(false);
                }
            }
            return cloudInfo;
        }

        @Override
        protected void onPostExecute(Object cloudInfo) {
            super.onPostExecute(cloudInfo);
            // Applies the new info only when it differs from the current one, so an unchanged
            // refresh sends no broadcast. The account email is saved only if none is stored yet,
            // so an existing stored email is kept.
            if (cloudInfo != null && !mCloudInfo.equals(cloudInfo)) {
                mCloudInfo = (CloudInfo) cloudInfo;
                if (TextUtils.isEmpty(PreferenceUtils.getCloudStorageAccountEmail(mContext, cloudStorage))) {
                    PreferenceUtils.setCloudAccountEmail(mContext, cloudStorage, mCloudInfo.getEmail());
                }
                sendCloudInfoBroadcast();
            }
        }
    }

    /**
     * Never returns normally: it logs the failure, maps it with
     * getConvertedCloudExceptionToEsException, copies useExpBackOff onto the result and throws it.
     * This is why callers can let their catch blocks fall through. A RuntimeException raised
     * during the mapping becomes an UNKNOWN error carrying the original message. Listing passes
     * useExpBackOff true, and most single-item calls pass false.
     */
    @Override
    public void convertCloudExceptionToEsException(Exception cloudException,
                                                   boolean useExpBackOff, final CopyMoveUpdater updater) throws ESCloudOperationException {
        ESCloudOperationException esCloudException = null;
        ProgressUtils.OperationType type = updater != null ? updater.getOperation() : null;
        Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in  " + type + " " +
                        cloudException.getClass().getName() + " message: " + cloudException.getMessage()
        );
        if (updater != null && !updater.isOperationInterrupted()) {
            updater.isCanceled();
        }
        try {
            esCloudException = getConvertedCloudExceptionToEsException(cloudException, updater);
        } catch (RuntimeException r) {
            esCloudException = new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, cloudException.getMessage(), false);
        }
        esCloudException.setUseExpBackOff(useExpBackOff);
        throw esCloudException;
    }

    /**
     * Maps a Box failure in two levels: the HTTP status first, then the Box error code string from
     * the response body. A status and code pair that is not listed breaks out with no result and
     * ends as UNKNOWN. Example: 409 with item_name_in_use gives TARGET_NAME_ALREADY_EXISTS, 409
     * with any other code gives UNKNOWN, and 502 goes to the default branch, which classifies the
     * exception's cause.
     */
    public ESCloudOperationException getConvertedCloudExceptionToEsException(Exception cloudException, CopyMoveUpdater updater) {
        ProgressUtils.OperationType type = updater != null ? updater.getOperation() : null;

        ESCloudOperationException conflictItemError = null;
        if (cloudException instanceof BoxException) {
            BoxException boxException = (BoxException) cloudException;
            // A response exists only when the server answered, and only then can the body be read
            // as a BoxError with a code.
            if (((BoxException) cloudException).getResponse() != null) {
                BoxError error = boxException.getAsBoxError();
                Log.d("encryption.cloudfiles", "BoxError: " + error.getCode() + ";  " + error.getMessage());
                switch (((BoxException) cloudException).getResponseCode()) {
                    case 400:
                        switch (error.getCode()) {
                            case BoxErrorConstants.BAD_REQUEST:
                                return new ESCloudOperationException(ConflictItem.CloudError.BAD_REQUEST, error.getMessage(), false);
                            case BoxErrorConstants.CYCLICAL_FOLDER_STRUCTURE:
                                return new ESCloudOperationException(ConflictItem.CloudError.CYCLICAL_FOLDER_STRUCTURE, error.getMessage(), false);
                            case BoxErrorConstants.INVALID_GRANT:
                                // invalid_grant is reported as ACCOUNT_UNLINKED, with the
                                // exception's own message rather than the BoxError message.
                                return new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, cloudException.getMessage(), false);
                            case BoxErrorConstants.INVALID_REQUEST_PARAMETERS:
                                return new ESCloudOperationException(ConflictItem.CloudError.BAD_REQUEST, error.getMessage(), false);
                            case BoxErrorConstants.ITEM_NAME_INVALID:
                                return new ESCloudOperationException(ConflictItem.CloudError.FILE_NAME_INCORRECT, error.getMessage(), false);
                            case BoxErrorConstants.ITEM_NAME_TOO_LONG:
                                return new ESCloudOperationException(ConflictItem.CloudError.ITEM_NAME_TOO_LONG, error.getMessage(), false);
                            case BoxErrorConstants.SYNC_ITEM_MOVE_FAILURE:
                                return new ESCloudOperationException(ConflictItem.CloudError.SYNC_ITEM_MOVE_FAILURE, error.getMessage(), false);
                            default:
                        }
                        break;
                    case 401:
                        // Any 401 counts as an unlinked account, whatever the Box code.
                        return new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, cloudException.getMessage(), false);
                    case 403:
                        switch (error.getCode()) {
                            case BoxErrorConstants.STORAGE_LIMIT_EXCEEDED:
                                return new ESCloudOperationException(ConflictItem.CloudError.INSUFFICIENT_CLOUD_STORAGE, error.getMessage(), false);
                            case BoxErrorConstants.FILE_SIZE_LIMIT_EXCEEDED:
                                return new ESCloudOperationException(ConflictItem.CloudError.FILE_SIZE_LIMIT, error.getMessage(), false);
                            case BoxErrorConstants.ACCESS_DENIED_ITEM_LOCKED:
                                return new ESCloudOperationException(ConflictItem.CloudError.ACCESS_DENIED_ITEM_LOCKED, error.getMessage(), false);
                            case BoxErrorConstants.ACCESS_DENIED_INSUFFICIENT_PERMISSIONS:
                                return new ESCloudOperationException(ConflictItem.CloudError.INSUFFICIENT_PERMISSIONS, error.getMessage(), false);
                        }
                        break;
                    case 404:
                        switch (error.getCode()) {
                            case BoxErrorConstants.NOT_FOUND:
                                return new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, error.getMessage(), false);
                            case BoxErrorConstants.TRASHED:
                                return new ESCloudOperationException(ConflictItem.CloudError.TRASHED, error.getMessage(), false);
                            case BoxErrorConstants.NOT_TRASHED:
                                return new ESCloudOperationException(ConflictItem.CloudError.NOT_TRASHED, error.getMessage(), false);
                        }
                        break;
                    case 405:
                        switch (error.getCode()) {
                            case BoxErrorConstants.METHOD_NOT_ALLOWED:
                                // method_not_allowed maps to nothing, as do precondition_failed
                                // under 412 and unavailable under 503, so each of them ends as
                                // UNKNOWN.
                                break;
                        }
                        break;
                    case 409:
                        switch (error.getCode()) {
                            case BoxErrorConstants.ITEM_NAME_IN_USE:
                                return new ESCloudOperationException(ConflictItem.CloudError.TARGET_NAME_ALREADY_EXISTS, error.getMessage(), false);
                            case BoxErrorConstants.CONFLICT:
                                return new ESCloudOperationException(ConflictItem.CloudError.ALREADY_EXISTS, error.getMessage(), false);
                            case BoxErrorConstants.OPERATION_BLOCKED_TEMPORARY:
                                return new ESCloudOperationException(ConflictItem.CloudError.OPERATION_BLOCKED_TEMPORARY, error.getMessage(), false);
                        }
                        break;
                    case 412:
                        switch (error.getCode()) {
                            case BoxErrorConstants.RATE_LIMIT_EXCEEDED:
                                return new ESCloudOperationException(ConflictItem.CloudError.RATE_LIMIT_EXCEEDED, error.getMessage(), false);
                            case BoxErrorConstants.PRECONDITION_FAILED:
                                break;
                        }

                        break;
                    case 500:
                        switch (error.getCode()) {
                            case BoxErrorConstants.INTERNAL_SERVER_ERROR:
                                // Under 500 only internal_server_error is mapped, to
                                // CLOUD_SERVER_DOWN with an extra true argument; any other code
                                // under 500 ends as UNKNOWN.
                                return new ESCloudOperationException(ConflictItem.CloudError.CLOUD_SERVER_DOWN, error.getMessage(), false, true);
                        }
                        break;
                    case 503:
                        switch (error.getCode()) {
                            case BoxErrorConstants.UNAVAILABLE:
                                break;
                        }
                        break;
                    default:
                        // Statuses not listed above are judged by the wrapped cause, which
                        // processException classifies as a network or HTTP failure.
                        Throwable exception = cloudException.getCause();
                        conflictItemError = processException((Exception) exception, updater, type);
                }
            } else {
                // With no response, a 401 status still means the account is unlinked; anything
                // else, such as a connection failure, is judged by its cause.
                if (((BoxException) cloudException).getResponseCode() == 401) {
                    return new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, cloudException.getMessage(), false, false);
                } else {
                    //in case there is no exception from a respond object, we used a response from upper level.
                    Throwable exception = cloudException.getCause();
                    conflictItemError = processException((Exception) exception, updater, type);
                }
            }
        } else {
            conflictItemError = processException(cloudException, updater, type);
        }

        if (conflictItemError != null)
            return conflictItemError;
        else
            return new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, cloudException.getMessage(), false);

    }

    /**
     * Classifies low-level failures. The order of the instanceof tests matters, because
     * SSLException, UnknownHostException, SocketException and HttpResponseException are all
     * IOExceptions. Any other IOException becomes NO_CONNECT_TO_CLOUD, and any exception that is
     * not an IOException becomes UNKNOWN.
     */
    private ESCloudOperationException processException(Exception exception, final CopyMoveUpdater updater, ProgressUtils.OperationType type) {
        if (exception != null && exception instanceof IOException) {
            if (exception instanceof SSLException) {
                // A handshake that failed on certificate checking, seen as a CertificateException
                // or CertPathValidatorException cause, is kept apart from other TLS failures,
                // which count as no connection.
                if (exception instanceof SSLHandshakeException && (exception.getCause() instanceof CertificateException || exception.getCause() instanceof CertPathValidatorException)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.CERTIFICATE_VALIDATION_EXCEPTION, exception.getMessage(), false);
                } else {
                    return new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD, exception.getMessage(), false);
                }
            } else if (exception instanceof UnknownHostException) {
                // An unresolvable host is reported as no internet connection, with both flags
                // true, unlike the generic connection failure further down.
                return new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION, exception.getMessage(), true, true);
            } else if (exception instanceof HttpResponseException) {
                Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in  " + type + " " +
                                "HTTP Status code: " + ((HttpResponseException) exception).getStatusCode() +
                                " " + ((HttpResponseException) exception).getStatusMessage()
                );
                // An HttpResponseException carries a status code, and that code alone decides the
                // error.
                return makeExceptionFromErrorCode(exception, ((HttpResponseException) exception).getStatusCode());
            } else if (exception instanceof SocketException) {
                return new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD, exception.getMessage(), false, true);
            } else {
                return new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD, exception.getMessage(), false);
            }
        } else {
            return new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, exception.getMessage(), false);
        }
    }

    /**
     * Called only with an HttpResponseException, which every branch casts to. Statuses 500, 502,
     * 503 and 504 get the extra true argument. An unlisted status such as 403 becomes HTTP_ERROR
     * and keeps its numeric code in the exception.
     */
    private ESCloudOperationException makeExceptionFromErrorCode(Exception exception, int errorCode) {
        ESCloudOperationException esException;
        switch (errorCode) {
            case 400:
                esException = new ESCloudOperationException(ConflictItem.CloudError.BAD_REQUEST,
                        ((HttpResponseException) exception).getStatusMessage(), false);
                break;
            case 401:
                esException = new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED,
                        ((HttpResponseException) exception).getStatusMessage(), false);
                break;
            case 404:
                esException = new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND,
                        ((HttpResponseException) exception).getStatusMessage(), false);
                break;
            case 409:
                esException = new ESCloudOperationException(ConflictItem.CloudError.ALREADY_EXISTS,
                        ((HttpResponseException) exception).getStatusMessage(), false);
                break;
            case 500:
                esException = new ESCloudOperationException(ConflictItem.CloudError.CLOUD_SERVER_DOWN,
                        ((HttpResponseException) exception).getStatusMessage(), false, true);
                break;
            case 502:
                esException = new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD,
                        ((HttpResponseException) exception).getStatusMessage(), false, true);
                break;
            case 503:
                esException = new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD,
                        ((HttpResponseException) exception).getStatusMessage(), false, true);
                break;
            case 504:
                esException = new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD,
                        ((HttpResponseException) exception).getStatusMessage(), false, true);
                break;
            default:
                esException = new ESCloudOperationException(ConflictItem.CloudError.HTTP_ERROR,
                        ((HttpResponseException) exception).getStatusMessage(), ((HttpResponseException) exception).getStatusCode(), false);
        }
        return esException;
    }

    /**
     * Builds the database model from the properties that createCloudFilePropertiesFromMeta
     * derives, adding the folder, downloaded and local file values given by the caller.
     */
    @Override
    public CloudFileMetadataORM constructCloudORMItemFromMeta(Object item, boolean isFolder, boolean isDownloaded, File localFile) {
        return new CloudFileMetadataORM(isFolder, cloudStorage, createCloudFilePropertiesFromMeta(item), isDownloaded, localFile);
    }

    /**
     * Both path and file_id hold the Box id, because items are addressed by id. A folder's
     * revision is its etag and a file's revision is its version number. An object that is neither
     * a BoxFolder nor a BoxFile, null included, yields an empty properties object.
     */
    @Override
    public CloudFileProperties createCloudFilePropertiesFromMeta(Object fileObj) {
        CloudFileProperties cfp = new CloudFileProperties();
        if (fileObj instanceof BoxFolder) {
            BoxFolder file = (BoxFolder) fileObj;
            cfp.setPath(file.getId());
            cfp.setFile_id(file.getId());
            cfp.setTitle(file.getName());
            cfp.setSize(file.getSize());
            cfp.setDirectory(true);
            // The root folder gets only its id, name, size and directory flag; its parent list,
            // revision, date and deleted flag stay at their defaults.
            if (!file.getId().equals(ROOT_FOLDER_ID)) {
                cfp.setParent_ids(getParent_Ids(file));
                cfp.setRevision(file.getEtag());
                cfp.setLastModifDateLong(file.getModifiedAt().getTime());
                cfp.setDeleted(isDeleted(file));
            }
        } else if (fileObj instanceof BoxFile) {
            BoxFile file = (BoxFile) fileObj;
            cfp.setPath(file.getId());
            cfp.setFile_id(file.getId());
            cfp.setParent_ids(getParent_Ids(file));
            cfp.setTitle(file.getName());
            cfp.setLastModifDateLong(file.getModifiedAt().getTime());
            cfp.setRevision(file.getVersionNumber());
            cfp.setSize(file.getSize());
            cfp.setDeleted(isDeleted(file));
            cfp.setDirectory(false);
            // The MIME type is guessed from the file name; no value is read from Box.
            cfp.setMIMEType(MimeTypes.getInstance().getMimeType(file.getName(), true));
        }
        return cfp;
    }

    /**
     * Returns a new BoxCloudUnit bound to this manager on every call.
     */
    @Override
    public AbstractCloudManagerUnit getCloudUnit() {
        return new BoxCloudUnit(this);
    }

    /**
     * Runs before the new token is stored. A null new token does nothing. Any token that differs
     * ignoring case, including the first one after sign-out when none is stored, deletes all local
     * files and metadata and clears the cached navigation state for this storage.
     * Re-authenticating with an identical token keeps them.
     */
    @Override
    protected void cleanPreviousAccountData(final String newBoxAccountAuthToken) {
        String oldCloudAuthToken = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
        if(newBoxAccountAuthToken != null && !newBoxAccountAuthToken.equalsIgnoreCase(oldCloudAuthToken)) {
            deleteAllLocalFilesAndMetadata();
            NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.Cloud, cloudStorage);
            EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(key, null);
        }
    }

    @Override
    protected String getRootPathConstant() {
        return ROOT_FOLDER_ID;
    }

    /******************************************
     *
     *
     * CLOUD UNIT
     *
     *
     ******************************************/
    private class BoxCloudUnit extends AbstractCloudManagerUnit {

        /**
         * Carries out Box operations for the manager. longOperationUpdater and
         * operationTempFilePath come from the base unit, and the transfers below read and write
         * both.
         */
        public BoxCloudUnit(CloudManager cloudManager) {
            super(cloudManager);
        }

        /**
         * Sends one listing request for the parent and, when folder counts are requested, one more
         * for each child folder to fill its item count and nested-folder flag. Example: a parent
         * holding three folders and two files costs four requests; a child folder that holds two
         * files gets a count of 2 and no nested flag. Trashed children are not filtered out here.
         */
        @Override
        public List<CloudFileProperties> loadFolderMetaList(String parentIDOrPath, boolean isRequestFolderCount) {
            List<BoxItem> fileResults = loadFilesFoldersMetaList(parentIDOrPath);
            List<CloudFileProperties> fileMetas = new ArrayList<>();
            for (BoxItem file : fileResults) {
                CloudFileProperties cloudFileProperties = createCloudFilePropertiesFromMeta(file);
                if (file instanceof BoxFolder && isRequestFolderCount) {
                    List<BoxItem> childFilesOnLevel = loadFilesFoldersMetaList(file.getId());
                    cloudFileProperties.setItemsCount(childFilesOnLevel.size());
                    for (BoxItem child : childFilesOnLevel) {
                        if (child instanceof BoxFolder) {
                            cloudFileProperties.setHasNestedFolders(true);
                            break;
                        }
                    }
                }
                fileMetas.add(cloudFileProperties);
            }
            return fileMetas;
        }

        /**
         * The title is ignored, because the lookup needs only the id.
         */
        @Override
        public List<CloudFileProperties> loadFolderMetaList(String parentIDOrPath, String title, boolean isRequestFolderCount) throws ESCloudOperationException {
            return loadFolderMetaList(parentIDOrPath, isRequestFolderCount);
        }

        /**
         * Lists the current rootPath, which is the root id unless the base changes it, and returns
         * the raw BoxItems.
         */
        @Override
        public List<?> loadCoreFileList() {
            List<BoxItem> fileResults = loadFilesFoldersMetaList(rootPath);
            List<BoxItem> fileMetas = new ArrayList<>();
            for (BoxItem file : fileResults) {
                fileMetas.add(file);
            }
            return fileMetas;
        }

        /**
         * Fetches the children of one folder with FILE_REQUEST_FIELDS. A failure is thrown through
         * convertCloudExceptionToEsException with backoff enabled, so the list is returned only
         * after a successful request. An empty folder gives an empty list.
         */
        @Override
        public List<BoxItem> loadFilesFoldersMetaList(String folderID) throws ESCloudOperationException {
            BoxApiFolder folderAPI = new BoxApiFolder(session);
            List<BoxItem> parentChildren = new ArrayList<BoxItem>();
            try {
                for (BoxItem item : folderAPI.getItemsRequest(folderID).setFields(FILE_REQUEST_FIELDS).send()) {
                    parentChildren.add(item);
                }
            } catch (BoxException e) {
                convertCloudExceptionToEsException(e, true, longOperationUpdater);
            }
            return parentChildren;
        }

        /**
         * Walks the tree depth-first and returns files only: folders are descended into but not
         * included. Cancellation is checked before each item at every level, and it stops quietly
         * with whatever was collected. Example: a folder holding A/ and f1, listed in that order,
         * where A holds f2, gives [f2, f1].
         */
        @Override
        public List<BoxItem> loadAllLevelChildFilesByParentPathOrID(String path, LoadDataCanceler dataLoader) throws ESCloudOperationException {
            List<BoxItem> fileResults = loadFilesFoldersMetaList(path);
            List<BoxItem> children = new ArrayList<>();
            for (BoxItem file : fileResults) {
                if (dataLoader.isCancelLoad()) {
                    break;
                }
                if (file instanceof BoxFolder) {
                    children.addAll(loadAllLevelChildFilesByParentPathOrID(file.getId(), dataLoader));
                } else {
                    children.add(file);
                }

            }
            return children;
        }

        /**
         * Converts the collected files and stops early if the load is cancelled during the
         * conversion.
         */
        @Override
        public List<CloudFileProperties> loadAllLevelChildCloudFilePropertiesByParentPathOrID(String path, LoadDataCanceler dataLoader) throws ESCloudOperationException {
            List<BoxItem> fileResults = loadAllLevelChildFilesByParentPathOrID(path, dataLoader);
            List<CloudFileProperties> fileMetas = new ArrayList<>();
            for (BoxItem file : fileResults) {
                if (dataLoader.isCancelLoad()) {
                    break;
                }
                fileMetas.add(createCloudFilePropertiesFromMeta(file));
            }
            return fileMetas;
        }

        /**
         * Fails with PATH_NOT_FOUND if the folder itself is trashed. Otherwise it re-fetches, with
         * one request per row, the current metadata of each descendant that the local database
         * records as downloaded; it does not list the folder. A folder with no such rows gives an
         * empty list.
         */
        @Override
        public List<BoxItem> loadFolderMetaListWithChildOnlyDownloadedFiles(String path) throws ESCloudOperationException {
            BoxItem parentFolder = doLoadFileMeta(path, true);
            if (parentFolder != null && isDeleted(parentFolder)) {
                throw new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, "folder meta has flag isDeleted = true", false);
            }
            List<CloudFileMetadataORM> metadataORMs = CloudParentIDsORM
                    .getAllLevelChildFileDownloadedMetaORMs(mContext, path);
            List<BoxItem> fileResults = new ArrayList<BoxItem>();
            if (metadataORMs != null && !metadataORMs.isEmpty()) {
                for (CloudFileMetadataORM parent : metadataORMs) {
                    fileResults.add(doLoadFileMeta(parent.getFile_id(), parent.isDirectory()));
                }
            }
            return fileResults;
        }

        /**
         * Folder info is requested with default fields, and file info with FILE_REQUEST_FIELDS.
         * Failures are thrown through convertCloudExceptionToEsException without backoff.
         */
        private BoxItem doLoadFileMeta(final String fileID, boolean isFolder) {
            BoxItem file = null;
            try {
                if (isFolder) {
                    BoxApiFolder folderApi = new BoxApiFolder(session);
                    file = folderApi.getInfoRequest(fileID).send();
                } else {
                    BoxApiFile fileApi = new BoxApiFile(session);
                    file = fileApi.getInfoRequest(fileID).setFields(FILE_REQUEST_FIELDS).send();
                }

            } catch (BoxException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return file;
        }

        /**
         * Returns the same descendants as loadFolderMetaListWithChildOnlyDownloadedFiles,
         * converted to properties in the same order.
         */
        @Override
        public List<CloudFileProperties> loadFolderCloudFilePropertiesListWithChildOnlyDownloadedFiles(String path) throws ESCloudOperationException {
            List<BoxItem> folderMetaChildren = loadFolderMetaListWithChildOnlyDownloadedFiles(path);
            List<CloudFileProperties> propertiesList = new ArrayList<>();
            for (BoxItem meta : folderMetaChildren) {
                propertiesList.add(createCloudFilePropertiesFromMeta(meta));
            }
            return propertiesList;
        }

        /**
         * Sends the same requests as doLoadFileMeta and converts the result.
         * convertCloudExceptionToEsException always throws, so the null return only completes the
         * method's code path.
         */
        @Override
        public CloudFileProperties loadItemMeta(String filePathOrID, final boolean isFolder) throws ESCloudOperationException {
            try {
                if (isFolder) {
                    BoxApiFolder folderApi = new BoxApiFolder(session);
                    final BoxItem item = folderApi.getInfoRequest(filePathOrID).send();
                    return createCloudFilePropertiesFromMeta(item);
                } else {
                    BoxApiFile fileApi = new BoxApiFile(session);
                    final BoxItem item = fileApi.getInfoRequest(filePathOrID).setFields(FILE_REQUEST_FIELDS).send();
                    return createCloudFilePropertiesFromMeta(item);
                }
            } catch (BoxException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
                return null;
            }
        }

        /**
         * Works like loadItemMeta but with backoff enabled. For a file, a not_found Box error
         * returns null instead of throwing, and FileDownloader.onSuccessOperation then falls back
         * to the metadata it loaded before the download. Folder failures always throw.
         */
        public CloudFileProperties loadItemMetaAfterDownloading(String filePathOrID, final boolean isFolder) throws ESCloudOperationException {
            if (isFolder) {
                BoxApiFolder folderApi = new BoxApiFolder(session);
                try {
                    final BoxItem item = folderApi.getInfoRequest(filePathOrID).send();
                    return createCloudFilePropertiesFromMeta(item);
                } catch (BoxException e) {
                    convertCloudExceptionToEsException(e, true, longOperationUpdater);
                    return null;
                }
            } else {
                BoxApiFile fileApi = new BoxApiFile(session);
                try {
                    final BoxItem item = fileApi.getInfoRequest(filePathOrID).setFields(FILE_REQUEST_FIELDS).send();
                    return createCloudFilePropertiesFromMeta(item);
                } catch (BoxException e) {
                    if (e.getResponse() != null) {
                        BoxError error = e.getAsBoxError();
                        if (BoxErrorConstants.NOT_FOUND.equals(error.getCode())) {
                            Log.d("encryption.cloudfiles", "File not found on Cloud. " + error.getContextInfo().toString());
                            return null;
                        }
                    }
                    convertCloudExceptionToEsException(e, true, longOperationUpdater);
                    return null;
                }
            }
        }

        @Override
        public CloudFileProperties loadItemMeta(String filePathOrID, String title, boolean isFolder) {
            return loadItemMeta(filePathOrID, isFolder);
        }

        /**
         * Each download uses a new FileDownloader, and failures throw from startOperation. If the
         * retry count is above 2, or the operation is cancelled before the request, no download
         * runs and the returned bean holds null metadata and a null file.
         */
        @Override
        protected DownloadUploadResultBean doDownloadFile(String pathOrFileID) {
            FileDownloader downloader = new FileDownloader(this, pathOrFileID);
            downloader.startOperation();
            return downloader.sendOperationResultToCaller();
        }

        /**
         * filePathOrIDToLoadMetaFromServer becomes the uploader's destFileID: the item that gets a
         * new version, or whose stored parent receives a new file. parentID is passed in the
         * uploader's revision position.
         */
        @Override
        public DownloadUploadResultBean uploadFileFromPath(String srcLocalFilePath, String parentID,
                                                           String destDirID, String filePathOrIDToLoadMetaFromServer, boolean overwrite, boolean createNewFile) throws ESCloudOperationException {
            FileUploader uploader = new FileUploader(this, destDirID, filePathOrIDToLoadMetaFromServer, parentID, srcLocalFilePath, overwrite, createNewFile);
            uploader.startOperation();
            return uploader.sendOperationResultToCaller();
        }

        /**
         * First checks, with an extra listing request, whether a non-trashed folder of that name
         * exists, comparing ignoring case, and throws ALREADY_EXISTS if it does. Only then is the
         * folder created.
         */
        @Override
        public CloudFileProperties createFolder(String folderName, String parentIDOrPath) throws ESCloudOperationException {
            if (isFileFolderNameExists(folderName, parentIDOrPath, true)) {
                throw new ESCloudOperationException(ConflictItem.CloudError.ALREADY_EXISTS, " folder with name " + folderName + " already exists", false, false);
            }
            final Object folder = doCreateFolder(folderName, parentIDOrPath);
            return createCloudFilePropertiesFromMeta(folder);
        }

        /**
         * Returns the created BoxFolder as an Object so that createFolder can pass it to
         * createCloudFilePropertiesFromMeta. Failures throw.
         */
        @Override
        protected Object doCreateFolder(String folderName, String parentIDOrPath) throws ESCloudOperationException {
            BoxApiFolder folderApi = new BoxApiFolder(session);
            BoxFolder boxFolder = null;
            try {
                boxFolder = folderApi.getCreateRequest(parentIDOrPath, folderName).send();
            } catch (BoxException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return boxFolder;
        }

        /**
         * Compares names ignoring case, skips trashed items and matches only items of the same
         * kind. Example: in a folder holding a file named Docs, asking for a folder docs returns
         * false, while asking for a file DOCS returns true.
         */
        @Override
        public boolean isFileFolderNameExists(String title, final String folderID, final boolean isFolder) {
            List<BoxItem> childItems = loadFilesFoldersMetaList(folderID);
            boolean coincide = false;
            for (BoxItem item : childItems) {
                if(isDeleted(item)) {
                    continue;
                }
                if (isFolder) {
                    if (item instanceof BoxFolder && title.equalsIgnoreCase(item.getName())) {
                        coincide = true;
                        break;
                    }
                } else {
                    if (item instanceof BoxFile && title.equalsIgnoreCase(item.getName())) {
                        coincide = true;
                        break;
                    }
                }
            }
            return coincide;
        }

        /**
         * Deletes in two steps: the item is moved to the trash, then the trashed copy is deleted
         * permanently. If the trash step fails it throws, so the permanent delete is never
         * attempted, and true is returned only after both steps succeed.
         */
        @Override
        public boolean doDeleteFile(String pathOrFileID, boolean isFolder, boolean isRequiredTermsState) throws ESOperationException {
            doDeleteToTrash(pathOrFileID, isFolder);
            boolean result = false;
            try {
                if (isFolder) {
                    BoxApiFolder folderApi = new BoxApiFolder(session);
                    folderApi.getDeleteTrashedFolderRequest(pathOrFileID).send();
                } else {
                    BoxApiFile fileApi = new BoxApiFile(session);
                    fileApi.getDeleteTrashedFileRequest(pathOrFileID).send();
                }
                result = true;
            } catch (BoxException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return result;
        }

        /**
         * When a parent is already in the trash, no request is sent and the item counts as
         * deleted. In both paths handleFileDeleteSuccess then receives the id.
         */
        @Override
        public boolean deleteFile(String pathOrFileID, boolean isFolder, boolean isRequiredTermsState, boolean hasParentInTrash)
                throws ESCloudOperationException {
            boolean isDeleted = false;
            if(!hasParentInTrash) {
                isDeleted = doDeleteFile(pathOrFileID, isFolder, isRequiredTermsState);
            } else {
                isDeleted = true;
            }
            if (isDeleted) {
                handleFileDeleteSuccess(pathOrFileID);
            }
            return isDeleted;
        }

        /**
         * The first delete step. Success sets the flag, and any failure throws, so this method
         * does not return false.
         */
        private boolean doDeleteToTrash(String pathOrFileID, boolean isFolder) throws ESOperationException {
            boolean isDeletedToTrash = false;
            try {
                if (isFolder) {
                    BoxApiFolder folderApi = new BoxApiFolder(session);
                    folderApi.getDeleteRequest(pathOrFileID).send();
                } else {
                    BoxApiFile fileApi = new BoxApiFile(session);
                    fileApi.getDeleteRequest(pathOrFileID).send();
                }
                isDeletedToTrash = true;
            } catch (BoxException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return isDeletedToTrash;
        }

        /**
         * Loads the current metadata first, so a missing or trashed item fails with PATH_NOT_FOUND
         * before any update is sent; the message names the item if it was found, or else the id.
         * The returned properties come from the item that the update request returns.
         */
        @Override
        public CloudFileProperties renameItem(String fileID, String newName, boolean isFolder) throws ESCloudOperationException {
            BoxItem item = doLoadFileMeta(fileID, isFolder);
            if(item == null || isDeleted(item)) {
                throw new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND,
                        (item != null ? item.getName() : fileID) + " is deleted.", false, false);
            }
            CloudFileProperties fileProperties = null;
            try {
                if (isFolder) {
                    final BoxFolder folder = new BoxApiFolder(session).getUpdateRequest(fileID)
                            .setName(newName).send();
                    fileProperties = createCloudFilePropertiesFromMeta(folder);
                } else {
                    final BoxFile boxFile = new BoxApiFile(session).getUpdateRequest(fileID).setName(newName).send();
                    fileProperties = createCloudFilePropertiesFromMeta(boxFile);
                }
            } catch (BoxException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return fileProperties;
        }

        @Override
        public long importFileToCloud(String srcPath, String destPath) {
            return 0;
        }
    }

    /**
     * Uploads one local file to Box: as a new version of an existing item or, with createNewFile,
     * as a new item in the parent recorded for destFileID in the local metadata. startOperation
     * drives the whole upload, and the result is read afterwards through
     * sendOperationResultToCaller.
     */
    public class FileUploader implements DownloaderUploader {

        private CloudFileProperties resultFileCFP;
        private InputStream inputStream;
        private FileUploadProgressListener fileUploadProgressListener;
        private File srcLocalFile;
        private long totalBytesTransferred;
        private long chunkSize = 50 * 1024 * 1024;
        private boolean operationSuccess = false;
        private final String destFileID;
        private boolean overwrite;
        private String revision;
        private String srcLocalFilePath;
        private String deletedFileOldID = "";
        private String destDirID;
        private boolean createNewFile;
        private BoxCloudUnit boxCloudUnit;


        public FileUploader(BoxCloudUnit boxCloudUnit, String destDirID, String destFileID, String revision,
                            String srcLocalFilePath, boolean overwrite, boolean createNewFile) {
            this.boxCloudUnit = boxCloudUnit;
            this.destFileID = destFileID;
            this.destDirID = destDirID;
            this.revision = revision;
            this.srcLocalFilePath = srcLocalFilePath;
            this.overwrite = overwrite;
            this.createNewFile = createNewFile;
        }

        /**
         * Resets the updater's temporary values so that the byte check below reads only this
         * upload, opens the source stream, and uploads unless the retry count is above 2. The
         * stream is closed on every path, including when an error is thrown. With too many retries
         * nothing is sent and resultFileCFP stays null.
         */
        @Override
        public void startOperation() {
            boxCloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();
            prepareInputStream();
            fileUploadProgressListener = new FileUploadProgressListener(boxCloudUnit, 0, inputStream, srcLocalFilePath, destFileID);
            BoxApiFile fileApi = new BoxApiFile(session);
            BoxFile resultFile = null;
            if (boxCloudUnit.longOperationUpdater.getRetryCount() <= 2) {
                try {
                    // In this mode a brand-new file is uploaded into the first parent recorded in
                    // the stored metadata of destFileID. That old id is remembered so its rows can
                    // be replaced afterwards. Without stored metadata nothing is uploaded, and
                    // failure is reported.
                    if (createNewFile) {
                        final CloudFileMetadataORM oldParentFileMetaORM =
                                CloudFileMetadataORM.getCloudFileMetaByID(mContext, cloudStorage, destFileID, false);
                        if (oldParentFileMetaORM != null) {
                            try {
                                deletedFileOldID = oldParentFileMetaORM.getFile_id();
                                // The new file keeps its local name and goes into the first stored
                                // parent id, and the listener reports its bytes to the updater.
                                resultFile = fileApi.getUploadRequest(inputStream, srcLocalFile.getName(), oldParentFileMetaORM.getParentsIDs().get(0))
                                        .setProgressListener(fileUploadProgressListener)
                                        .send();
                            } catch (BoxException e) {
                                convertCloudExceptionToEsException(e, false, boxCloudUnit.longOperationUpdater);
                            }
                        }
                    } else {
                        try {
                            // An existing item is first renamed to the local file's name and then
                            // given new content as a new version. If the rename fails the
                            // exception is thrown, so no content is sent.
                            resultFile = fileApi.getUpdateRequest(destFileID).setName(srcLocalFile.getName()).send();
                            resultFile = fileApi.getUploadNewVersionRequest(inputStream, destFileID)
                                    .setProgressListener(fileUploadProgressListener)
                                    .setFields()
                                    .send();
                        } catch (BoxException e) {
                            convertCloudExceptionToEsException(e, false, boxCloudUnit.longOperationUpdater);
                        }
                    }
                    // Success needs a returned file and a final reported byte count equal to the
                    // local file's length. Example: a 5,242,880-byte file whose last progress
                    // callback reported 5,242,880 bytes succeeds; if progress stopped at
                    // 4,194,304, the upload is reported as failed.
                    if (resultFile != null && boxCloudUnit.longOperationUpdater.getLastFileBytesProcessed() == srcLocalFile.length()) {
                        if (deletedFileOldID != null) {
                            // Deletes the metadata rows of the replaced id, then hands the old id
                            // and the new file's properties to the unit's database update for
                            // bookmark and decrypted records.
                            CloudFileMetadataORM.deleteMetaByCloudPathOrId(mContext, cloudStorage, deletedFileOldID);
                            boxCloudUnit.updateBookmarkAndDecryptedWithNewFileIDAndCloudPathInTheDB(deletedFileOldID, false,
                                    createCloudFilePropertiesFromMeta(resultFile), true);
                            Log.d("encryption.cloudfiles", getClass().getSimpleName() + " MetaInfo was deleted from DB." +
                                    " deletedFileOldID = " + deletedFileOldID);
                        }
                        // Metadata is fetched again by the new id with FILE_REQUEST_FIELDS instead
                        // of being taken from the upload response, which costs one more request.
                        resultFileCFP = boxCloudUnit.loadItemMeta(resultFile.getId(), false);
                        if (createNewFile) {
                            // For a new file, the expected local path is the cloud local folder,
                            // then the new id, then the local name. Example: new id 123 and
                            // report.pdf give .../123/report.pdf.
                            String newLocalPath = CloudUtils.getCloudLocalFolderPath(mContext, cloudStorage) +
                                    "/" + resultFile.getId() + "/" + srcLocalFile.getName();
                            resultFileCFP.setNewLocalPath(newLocalPath);
                        }
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " resultFileMeta total file size = " + resultFile.getSize());
                        Log.d("encryption.cloudfiles", getClass().getSimpleName() + " src File size = " + srcLocalFile.length());
                        operationSuccess = true;
                    }
                    // onFailedOperation always throws PARTIAL_FILE_ERROR; the finally block still
                    // closes the stream.
                    if (operationSuccess)
                        onSuccessOperation();
                    else
                        onFailedOperation();
                } finally {
                    if (inputStream != null)
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            } else if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void loadFileMetaBeforeOperation() {
        }

        @Override
        public void performOperation() {

        }

        /**
         * A null path makes the File constructor throw NullPointerException, reported as
         * LOCAL_FILE_NOT_EXISTS. A path that cannot be opened throws FileNotFoundException, an
         * IOException, reported as CANT_CREATE_LOCAL_FILE.
         */
        @Override
        public void prepareInputStream() {
            try {
                srcLocalFile = new File(srcLocalFilePath);
                inputStream = new FileInputStream(srcLocalFilePath);
            } catch (final IOException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE,
                        " error in creating local file", false, false);
            } catch (NullPointerException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS,
                        " error in creating local file", false, false);
            }
        }

        @Override
        public void prepareOutputStream() {
        }

        /**
         * Needs resultFileCFP to be set, because the log reads its revision; startOperation sets
         * it before calling this.
         */
        @Override
        public void onSuccessOperation() {
            operationSuccess = true;
            Log.i("encryption.cloudfiles", cloudStorage.name() + ": finished uploading file: " + destFileID +
                    " The file's rev is: " + resultFileCFP.getRevision());
        }

        @Override
        public void onFailedOperation() {
            throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, " local file path is null", false, false);
        }

        /**
         * Returns the last byte count that the progress listener stored in the updater.
         */
        @Override
        public long sendOperationResultByBytesToCaller() {
            return boxCloudUnit.longOperationUpdater.getLastFileBytesProcessed();
        }

        /**
         * The bean pairs the uploaded file's properties with the byte count and the local source
         * file; the properties are null if no upload ran.
         */
        @Override
        public DownloadUploadResultBean sendOperationResultToCaller() {
            return new DownloadUploadResultBean(resultFileCFP, boxCloudUnit.longOperationUpdater.getLastFileBytesProcessed(), srcLocalFile);
        }

        @Override
        public CloudFileProperties getResultFileMeta() {
            return resultFileCFP;
        }
    }

    /**
     * Receives cumulative byte counts from the Box download request. Each call adds the growth
     * since the previous call to the global progress, broadcasts an update and stores the total in
     * the updater, where FileDownloader later compares it with the file size.
     */
    public class FileDownloadProgressListener implements ProgressListener {

        private long downloadedSizeOfLastUpdate = 0;
        private OutputStream os;
        private String localFilePath;
        private String fileCloudID;
        private BoxCloudUnit boxCloudUnit;

        public FileDownloadProgressListener(BoxCloudUnit boxCloudUnit, long downloadedSizeOfLastUpdate,
                                            final OutputStream os, String localFilePath, String fileCloudID) {
            this.boxCloudUnit = boxCloudUnit;
            this.downloadedSizeOfLastUpdate = downloadedSizeOfLastUpdate;
            this.os = os;
            this.localFilePath = localFilePath;
            this.fileCloudID = fileCloudID;
        }

        @Override
        public void onProgressChanged(long downloadedSizeOfLastUpdate, long totalSize) {
            Log.d("encryption.cloudfiles", "BOX - onProgressChanged() Downloaded: " + downloadedSizeOfLastUpdate
                    + " b; Total: " + totalSize + " b");
            // If the account is unlinked during the transfer, the operation is marked interrupted
            // with ACCOUNT_UNLINKED, the output stream is closed and the file at localFilePath is
            // deleted. The callback then returns without reporting progress.
            if (!CloudUtils.isLinkedToCloud(cloudStorage)) {
                try {
                    boxCloudUnit.longOperationUpdater.setOperationInterrupted(true);
                    boxCloudUnit.longOperationUpdater
                            .setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
                    os.close();
                    PridefenFileUtils.deleteFileByPath(localFilePath, mContext);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i("encryption.cloudfiles", "Operation progress of "
                        + boxCloudUnit.longOperationUpdater.getOperation()
                        + " file processing interrupted by unlinked exception, title = " + FilenameUtils.getName(localFilePath));
                return;
            }
            // On cancellation the stream is also closed and the local file deleted, but unlike the
            // unlinked case, progress is still reported below.
            if (boxCloudUnit.longOperationUpdater.isCanceled()) {
                try {
                    boxCloudUnit.longOperationUpdater.setOperationInterrupted(true);
                    os.close();
                    PridefenFileUtils.deleteFileByPath(localFilePath, mContext);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i("encryption.cloudfiles", this.getClass().getSimpleName() + ": "
                        + boxCloudUnit.longOperationUpdater.getOperation()
                        + " canceled, file: " + localFilePath);
            }
            Intent intent = NotificationsUpdateReceiver
                    .getIntent(boxCloudUnit.longOperationUpdater.getOperation(),
                            boxCloudUnit.longOperationUpdater.getStartTime());
            // Downloads for an OPEN operation carry an extra flag in the notification intent.
            if (boxCloudUnit.longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.OPEN)) {
                intent.putExtra("open_download", true);
            }

            Log.i("encryption.long_update", boxCloudUnit.longOperationUpdater
                    .getOperation() + " progress " + PridefenFileUtils.humanReadableByteCount(downloadedSizeOfLastUpdate));
            // Only the growth since the last call is added, starting from the 0 that
            // FileDownloader passes in. Example: callbacks at 1,048,576 and then 3,145,728 bytes
            // add 1,048,576 and then 2,097,152, so the global total matches the final count.
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(mContext,
                    (downloadedSizeOfLastUpdate - this.downloadedSizeOfLastUpdate),
                    boxCloudUnit.longOperationUpdater.getOperation());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            boxCloudUnit.longOperationUpdater.setLastFileBytesProcessed(downloadedSizeOfLastUpdate);
            this.downloadedSizeOfLastUpdate = downloadedSizeOfLastUpdate;
        }
    }

    /**
     * Upload counterpart of the download listener. On unlink or cancel it closes the source stream
     * but deletes no file. It sends the notification broadcast only for UPLOAD operations and a
     * progress message only for ENCRYPTION ones, and it resets the updater's retry count on every
     * callback.
     */
    public class FileUploadProgressListener implements ProgressListener {

        private long uploadedSizeOfLastUpdate = 0;
        private InputStream inputStream;
        private String localFilePath;
        private String fileCloudID;
        private BoxCloudUnit boxCloudUnit;

        public FileUploadProgressListener(BoxCloudUnit boxCloudUnit, long uploadedSizeOfLastUpdate,
                                          final InputStream inputStream, String localFilePath, String fileCloudID) {
            this.boxCloudUnit = boxCloudUnit;
            this.uploadedSizeOfLastUpdate = uploadedSizeOfLastUpdate;
            this.inputStream = inputStream;
            this.localFilePath = localFilePath;
            this.fileCloudID = fileCloudID;
        }

        @Override
        public void onProgressChanged(long uploadedSizeOfLastUpdate, long totalSize) {
            Log.d("encryption.cloudfiles", "BOX - onProgressChanged() Uploaded: " + uploadedSizeOfLastUpdate
                    + " b; Total: " + totalSize + " b");
            if (!CloudUtils.isLinkedToCloud(cloudStorage)) {
                try {
                    boxCloudUnit.longOperationUpdater.setOperationInterrupted(true);
                    boxCloudUnit.longOperationUpdater
                            .setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i("encryption.cloudfiles", "Operation progress of "
                        + boxCloudUnit.longOperationUpdater.getOperation()
                        + " file processing interrupted by unlinked exception, title = " + FilenameUtils.getName(localFilePath));
                return;
            }
            // Cancellation closes the source stream and marks the operation interrupted; progress
            // is still reported below.
            if (boxCloudUnit.longOperationUpdater.isCanceled()) {
                try {
                    boxCloudUnit.longOperationUpdater.setOperationInterrupted(true);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i("encryption.cloudfiles", this.getClass().getSimpleName() + ": "
                        + boxCloudUnit.longOperationUpdater.getOperation()
                        + " canceled, file: " + localFilePath);
            }
            Intent notificationIntent = NotificationsUpdateReceiver
                    .getIntent(boxCloudUnit.longOperationUpdater.getOperation(),
                            boxCloudUnit.longOperationUpdater.getStartTime());

            //post event about the update progress
			 ProgressUtils.addGlobalProgressCompleteByTypeInBytes(mContext,
					 (uploadedSizeOfLastUpdate - this.uploadedSizeOfLastUpdate), 
					 boxCloudUnit.longOperationUpdater.getOperation());
			 if (boxCloudUnit.longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.UPLOAD)) {
				 LocalBroadcastManager.getInstance(mContext)
				 .sendBroadcast(NotificationsUpdateReceiver
								 .getIntent(boxCloudUnit.longOperationUpdater.getOperation(),
										 boxCloudUnit.longOperationUpdater.getStartTime()));
			
			}
			
			if (boxCloudUnit.longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.ENCRYPTION)) {
				ProgressUpdateMessagesReceiver.sendUpdate(mContext,
						boxCloudUnit.longOperationUpdater.getOperation(),
						boxCloudUnit.longOperationUpdater.getStartTime());
			}
            Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " Upload progress: "
                    + PridefenFileUtils.humanReadableByteCount(uploadedSizeOfLastUpdate));
            boxCloudUnit.longOperationUpdater.setLastFileBytesProcessed(uploadedSizeOfLastUpdate);
            // Any progress resets the retry count to 0, and FileUploader.startOperation checks
            // that count against its limit of 2.
            boxCloudUnit.longOperationUpdater.setRetryCount(0);
            this.uploadedSizeOfLastUpdate = uploadedSizeOfLastUpdate;
        }
    }

    /**
     * Downloads one Box file into a temporary path. Once the byte count matches the size from the
     * metadata loaded before the download, the file is renamed to its final local path.
     * startOperation runs the steps in order: reset, load metadata, open the output, refuse
     * unsupported formats, check retries and cancellation, then download.
     */
    public class FileDownloader implements DownloaderUploader {

        OutputStream outputStream;
        String urlPath = null;
        InputStream inputStream = null;
        OutputStreamManager outputStreamManager = null;
        boolean operationSuccess = false;
        IOException lowLevelOperationException = null;
        String destFilePath;
        private File resultFile;
        private CloudFileProperties cfp; // file to download
        private CloudFileProperties resultCFP;  // obj is needed to be saved to cloud meta DB
        private BoxApiFile boxApiFile;
        private FileDownloadProgressListener progressListener;
        BoxCloudUnit boxCloudUnit;
        private String cloudPathOrID;

        public FileDownloader(BoxCloudUnit boxCloudUnit, String cloudPathOrID) {
            this.boxCloudUnit = boxCloudUnit;
            this.cloudPathOrID = cloudPathOrID;
        }

        @Override
        public void startOperation() {
            // Metadata is loaded before the output is prepared, because the local path uses its
            // title and performOperation compares against its size.
            boxCloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();
            loadFileMetaBeforeOperation();
            prepareOutputStream();
            prepareInputStream();

            // Files with the extension gdoc or gsheet are refused before any download request,
            // after handleOperationFinish is called with false and the temp path.
            if (isFileSpecificCloudFormat(cfp)) {
                handleOperationFinish(false, outputStreamManager, boxCloudUnit.operationTempFilePath);
                throw new ESCloudOperationException(ConflictItem.CloudError.FILE_SPECIFIC_CLOUD_FORMAT,
                        " file extension is ." + MimeTypes.getInstance().getFileExtension(cfp.getTitle(), true), false, false);
            }
            // With a retry count above 2 nothing is downloaded, and the results stay null.
            if (boxCloudUnit.longOperationUpdater.getRetryCount() <= 2) {
                if (boxCloudUnit.longOperationUpdater.isCanceled()) {
                    handleOperationFinish(false, outputStreamManager, boxCloudUnit.operationTempFilePath);
                    resultFile = null;
                    return;
                }
                // The listener receives destFilePath as its localFilePath, which is the path it
                // deletes on unlink or cancel.
                progressListener = new FileDownloadProgressListener
                        (boxCloudUnit, 0, outputStream, destFilePath, cloudPathOrID);
                performOperation();
            }
        }

        /**
         * loadItemMeta throws on failure, so cfp is set when this returns, and later steps can
         * read its title and size.
         */
        @Override
        public void loadFileMetaBeforeOperation() {
            cfp = boxCloudUnit.loadItemMeta(cloudPathOrID, false);
        }

        @Override
        public void performOperation() {
            // The catch calls handleOperationFinish and then throws through
            // convertCloudExceptionToEsException, so the size check below runs only after a
            // request that returned.
            if (outputStream != null) {
                boxApiFile = new BoxApiFile(session);
                BoxDownload boxDownload;
                try {
                    boxDownload = boxApiFile.getDownloadRequest(outputStream, cloudPathOrID)
                            .setProgressListener(progressListener).send();
                } catch (BoxException e) {
                    handleOperationFinish(false, outputStreamManager, boxCloudUnit.operationTempFilePath);
                    convertCloudExceptionToEsException(e, false, boxCloudUnit.longOperationUpdater);
                }
                // Completion is judged by bytes, not by the request returning. The last progress
                // value must equal the size taken from the metadata loaded before the download.
                // Otherwise the failure is reported through onFailedOperation, and resultFile and
                // resultCFP stay null.
                if (boxCloudUnit.longOperationUpdater.getLastFileBytesProcessed() == cfp.getSize()) {
                    //  the operation is successfully finished one
                    operationSuccess = true;
                    onSuccessOperation();
                } else {
                    onFailedOperation();
                }
            }
        }

        @Override
        public void prepareInputStream() {
        }

        /**
         * The final path is built from the id and the title. The temp path is derived from it only
         * when the unit has none yet, so an existing one is kept. Every failure to open the
         * stream, including a null path, is reported as CANT_CREATE_LOCAL_FILE.
         */
        @Override
        public void prepareOutputStream() {
            destFilePath = boxCloudUnit.makeLocalFilePathFromCloudPathOrID(cloudPathOrID, cfp.getTitle());
            if(TextUtils.isEmpty(boxCloudUnit.operationTempFilePath)) {
                boxCloudUnit.operationTempFilePath = BoxCloudUnit.getDestDownloadTempFilePath(destFilePath);
            }
            outputStreamManager = new OutputStreamManager(mContext, false);
            try {
                outputStream = outputStreamManager.getWritableStreamFromPathOverwrite(boxCloudUnit.operationTempFilePath);
            } catch (final FileNotFoundException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, "error in creating local file", false, false);
            } catch (final IOException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
            } catch (NullPointerException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
            }
        }

        /**
         * Fresh metadata is fetched after the download. When the file is already gone on the
         * server, that call returns null, and the metadata loaded before the download is used
         * instead. A failed rename from the temp file is logged and the operation fails.
         */
        @Override
        public void onSuccessOperation() {
            resultCFP = boxCloudUnit.loadItemMetaAfterDownloading(cloudPathOrID, false);
            if (resultCFP == null) {
                resultCFP = cfp;
            }
            File tempDownloadedFile = new File(boxCloudUnit.operationTempFilePath);
            resultFile = new File(destFilePath);
            operationSuccess = true;
            // renameTo moves the completed temp file into place. When it fails, onFailedOperation
            // throws, so the success handling after it is skipped.
            if(!tempDownloadedFile.renameTo(resultFile)) {
                Log.e("encryption.cloudfiles", this.getClass().getSimpleName() + " failed tp rename tempDownloadedFile. Storage: "
                        + cloudStorage + " file path:" + resultFile.getPath());
                operationSuccess = false;
                onFailedOperation();
            }
            // On success, the final path rather than the temp path is passed to
            // handleOperationFinish.
            handleOperationFinish(operationSuccess, outputStreamManager, destFilePath);
            Log.i("encryption.cloudfiles", cloudStorage.name() + ": finished downloading file: " + cloudPathOrID + " The file's rev is: " + cfp.getRevision());
        }

        /**
         * Passes the temp path and the current success flag to handleOperationFinish, then always
         * throws PARTIAL_FILE_ERROR.
         */
        @Override
        public void onFailedOperation() {
            handleOperationFinish(operationSuccess, outputStreamManager, boxCloudUnit.operationTempFilePath);
            throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, " local file path is null", false, false);
        }

        @Override
        public long sendOperationResultByBytesToCaller() {
            return boxCloudUnit.longOperationUpdater.getLastFileBytesProcessed();
        }

        @Override
        public DownloadUploadResultBean sendOperationResultToCaller() {
            // resultCFP and resultFile are null unless onSuccessOperation ran.
            return new DownloadUploadResultBean(resultCFP, boxCloudUnit.longOperationUpdater.getLastFileBytesProcessed(), resultFile);
        }

        @Override
        public CloudFileProperties getResultFileMeta() {
            return resultCFP;
        }

        /**
         * The extension comparison is exact and case-sensitive, so a title with any other
         * extension downloads normally.
         */
        private boolean isFileSpecificCloudFormat(CloudFileProperties cfp) {
            String fileExtension = MimeTypes.getInstance().getFileExtension(cfp.getTitle(), false);
            return (fileExtension.equals("gdoc") || fileExtension.equals("gsheet"));
        }
    }

    /**
     * Box error code strings, matched against BoxError.getCode() in
     * getConvertedCloudExceptionToEsException. A code counts only under the HTTP status whose
     * switch names it; elsewhere it ends as UNKNOWN like any unlisted code.
     */
    private class BoxErrorConstants {
        public static final String METHOD_NOT_ALLOWED = "method_not_allowed";
        public static final String BAD_DIGEST = "bad_digest";
        public static final String TASK_ASSIGNEE_NOT_ALLOWED = "task_assignee_not_allowed";
        public static final String TERMS_OF_SERVICE_REQUIRED = "terms_of_service_required";
        public static final String INTERNAL_SERVER_ERROR = "internal_server_error";
        public static final String INVALID_STATUS = "invalid_status";
        public static final String PREVIEW_CANNOT_BE_GENERATED = "preview_cannot_be_generated";
        public static final String TRASHED = "trashed";
        public static final String REQUESTED_PAGE_OUT_OF_RANGE = "requested_page_out_of_range";
        public static final String UNAUTHORIZED = "unauthorized";
        public static final String USER_LOGIN_ALREADY_USED = "user_login_already_used";
        public static final String RECENT_SIMILAR_COMMENT = "recent_similar_comment";
        public static final String COLLABORATIONS_NOT_AVAILABLE_ON_ROOT_FOLDER =
                "collaborations_not_available_on_root_folder";
        public static final String INVALID_COLLABORATION_ITEM = "invalid_collaboration_item";
        public static final String ITEM_NAME_INVALID = "item_name_invalid";
        public static final String FOLDER_NOT_EMPTY = "folder_not_empty";
        public static final String SYNC_STATE_PRECONDITION_FAILED = "sync_state_precondition_failed";
        public static final String PRECONDITION_FAILED = "precondition_failed";
        public static final String ITEM_NAME_IN_USE = "item_name_in_use";
        public static final String CONFLICT = "conflict";
        public static final String OPERATION_BLOCKED_TEMPORARY = "operation_blocked_temporary";
        public static final String RATE_LIMIT_EXCEEDED = "rate_limit_exceeded";
        public static final String FORBIDDEN = "forbidden";
        public static final String ACCESS_DENIED_ITEM_LOCKED = "access_denied_item_locked";
        public static final String ACCESS_FROM_LOCATION_BLOCKED = "access_from_location_blocked";
        public static final String CYCLICAL_FOLDER_STRUCTURE = "cyclical_folder_structure";
        public static final String STORAGE_LIMIT_EXCEEDED = "storage_limit_exceeded";
        public static final String ACCESS_DENIED_INSUFFICIENT_PERMISSIONS = "access_denied_insufficient_permissions";
        public static final String FILE_SIZE_LIMIT_EXCEEDED = "file_size_limit_exceeded";
        public static final String INCORRECT_SHARED_ITEM_PASSWORD  = "incorrect_shared_item_password";
        public static final String NOT_FOUND = "not_found";
        public static final String NOT_TRASHED = "not_trashed";
        public static final String UNAVAILABLE = "unavailable";
        public static final String CANNOT_MAKE_COLLABORATED_SUBFOLDER_PRIVATE =
                "cannot_make_collaborated_subfolder_private";
        public static final String USER_ALREADY_COLLABORATOR = "user_already_collaborator";
        public static final String REQUESTED_PREVIEW_UNAVAILABLE = "requested_preview_unavailable";
        public static final String INVALID_GRANT = "invalid_grant";
        public static final String BAD_REQUEST = "bad_request";
        public static final String ITEM_NAME_TOO_LONG = "item_name_too_long";
        public static final String INVALID_REQUEST_PARAMETERS  = "invalid_request_parameters";
        public static final String SYNC_ITEM_MOVE_FAILURE = "sync_item_move_failure";
    }

    /**
     * An item counts as deleted when its item_status is trashed or deleted; a null status counts
     * as not deleted.
     */
    private static boolean isDeleted(BoxItem boxItem) {
        return "trashed".equals(boxItem.getItemStatus()) || "deleted".equals(boxItem.getItemStatus());
    }

    /**
     * Records only the direct parent, as a one-element list. createCloudFilePropertiesFromMeta
     * does not call it for the root folder id.
     */
    private static List<String> getParent_Ids(BoxItem boxItem) {
        List<String> ids = new ArrayList<String>();
        ids.add(boxItem.getParent().getId());
        Log.d("encryption.cloudfiles", "Name = " + boxItem.getName() + " Parent ID: " + boxItem.getParent().getId());
        return ids;
    }

    /**
     * Collects the child ids from the folder's embedded item collection, in iteration order, into
     * a list sized to that collection.
     */
    private static List<String> getChild_Ids(BoxFolder boxFolder) {
        BoxIteratorItems children = boxFolder.getItemCollection();
        List<String> ids = new ArrayList<String>(children.size());
        for (BoxItem item : children) {
            ids.add(item.getId());
        }
        return ids;
    }

    /**
     * Joins the names in the item's path_collection, each prefixed with a slash, then appends the
     * item's own name. Example: path folders A and B with the file c.txt give /A/B/c.txt. Without
     * a path collection only / is returned, without the item's name.
     */
    public static String buildPathForBoxItem(BoxItem file) {
        BoxIterator<BoxFolder> path = file.getPathCollection();
        StringBuilder builder = new StringBuilder();
        if (path == null) {
            builder.append("/");
        } else {
            for (BoxFolder pathItem : path) {
                builder.append("/").append(pathItem.getName());
            }
            builder.append("/").append(file.getName());
        }
        return builder.toString();
    }
}
