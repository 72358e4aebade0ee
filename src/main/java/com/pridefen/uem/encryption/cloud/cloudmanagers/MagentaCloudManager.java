/*
 * Connects to a single WebDAV server whose address is a stored preference, using Apache Commons
 * HttpClient and Jackrabbit WebDAV methods: PROPFIND for listings and metadata, MKCOL, MOVE,
 * DELETE, PUT for uploads and GET for downloads. One shared manager hands out MagentaCloudUnit
 * objects; each unit runs the requests and builds FileUploader or FileDownloader objects, which
 * report byte counts, cancellation and interruption through the unit's longOperationUpdater.
 * Listings and metadata lookups produce DavComplexMetaBean objects, and
 * createCloudFilePropertiesFromMeta turns them into CloudFileProperties by reading standard DAV
 * properties. Failures are funnelled into ESCloudOperationException through
 * convertCloudExceptionToEsException or createESCloudExceptionFromStatusCode. A download is
 * written to a temporary file, which is renamed to its final path only when the byte count matches
 * the server's content length.
 */
package com.pridefen.uem.encryption.cloud.cloudmanagers;

import android.system.ErrnoException;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.authentication.CloudAuthenticationDataBean;
import com.pridefen.uem.encryption.cloud.interfaces.DownloaderUploader;
import com.pridefen.uem.encryption.cloud.interfaces.ESProgressListener;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.tasks.progress.CommonCloudOperationsProgressListener;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.MimeTypes;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.OutputStreamManager;
import com.pridefen.uem.encryption.utils.PreferenceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.util.HttpDateFormat;

/**
 * WebDAV manager for one host. Every request URL is getHost(), the server address setting, plus an
 * encoded absolute path.
 */
public class MagentaCloudManager extends WebDAVCommonManager {

    /**
     * Shared manager instance. It is created lazily by the synchronized getInstance, and it is
     * volatile so that every thread sees the reference once it has been written.
     */
    private static volatile MagentaCloudManager instance = null;

    /**
     * Root of the remote tree, handed to the base class through getRootPathConstant. Every remote
     * path handled here is absolute and starts with this slash.
     */
    public static final String ROOT_PATH = "/";

    /**
     * The constructor is private, so getInstance is the only way to obtain a manager. cloudStorage
     * is set here and again in initCloudType, so the storage type is already known before any
     * base-class initialisation reads it.
     */
    private MagentaCloudManager() {
        cloudStorage = CloudStorages.MAGENTACLOUD;
    }

    /**
     * Synchronized, so if several threads make the first call at the same time, all of them still
     * get one and the same instance.
     */
    public static synchronized MagentaCloudManager getInstance() {
        if (instance == null) {
            instance = new MagentaCloudManager();
        }
        return instance;
    }

    @Override
    protected void initCloudType() {
        cloudStorage = CloudStorages.MAGENTACLOUD;
    }

    @Override
    protected void cleanPreviousAccountData(String refreshToken) {
        // The stored auth token is also what getUserName sends as the WebDAV login, so comparing
        // the two tokens amounts to comparing the linked account names.
        String afterToken = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
        // Local data is wiped only when a token is passed in and it differs from the stored one,
        // ignoring case. For example, "user1" against a stored "USER1" keeps the local data, and a
        // null token never wipes anything.
        if (refreshToken != null
                && !refreshToken.equalsIgnoreCase(afterToken)) {
            // another account is linked - delete all local data of the previous one
            deleteAllLocalFilesAndMetadata();
            // Storing null as the navigation state for the cloud section drops the cached browse
            // state, so the next browse of this storage loads fresh data instead of showing the
            // previous account's folders.
            NavigationCacheKey navigationCacheKey = NavigationCacheKey.getinstance(UISection.Cloud, cloudStorage);
            EncryptionApplication.getApplication().getNavigationCacheHolder()
                    .putStorageState(navigationCacheKey, null);
        }
    }

    @Override
    protected void generateCloudInfo() {

    }

    @Override
    protected String getRootPathConstant() {
        return ROOT_PATH;
    }

    @Override
    String getHost() {
        return PreferenceUtils.getMagentaServerAddress(mContext);
    }

    @Override
    String getUserName() {
        // The login name is kept under the cloud auth token preference, and the password under its
        // own preference.
        return PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
    }

    @Override
    String getPassword() {
        return PreferenceUtils.getCloudPassword(mContext, cloudStorage);
    }

    @Override
    public boolean isAuthenticationComplete() {
        // For this storage, authentication is complete exactly when the account counts as linked;
        // there is no separate token exchange.
        return isLinkedToCloud();
    }

    @Override
    public CloudAuthenticationDataBean makeAuthorizationRequest(
            CloudAuthenticationDataBean authenticationDataBean) {

        // The client is built from the credentials in the bean, not from the stored preferences.
        // This lets credentials be tested before they are saved.
        HttpClient httpClient = getConfiguredClient(authenticationDataBean.getLogin(), authenticationDataBean.getPassword());

        PropFindMethod method = null;
        try {
            try {
                // A PROPFIND on the server root with depth 1 serves as the login probe. Any
                // account that can list its root passes.
                method = new PropFindMethod(getHost() + "/", DavConstants.PROPFIND_ALL_PROP_INCLUDE, DavConstants.DEPTH_1);
                httpClient.executeMethod(method);

                // The multistatus body itself is discarded. Success depends only on this call
                // returning without an exception; Jackrabbit raises DavException when the response
                // is not a valid multistatus, and that is how a 401 reaches the handler below.
                method.getResponseBodyAsMultiStatus();
                authenticationDataBean.setResult(true);
            } catch (HttpException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, null);
            } catch (IOException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, null);
            } catch (DavException e) {
                e.printStackTrace();
                // A 401 becomes INVALID_ACCOUNT_CRED. It is thrown out of the inner try only to be
                // caught by the outer catch, so the caller receives it inside the bean, not as an
                // exception.
                if (e.getErrorCode() == HttpStatus.SC_UNAUTHORIZED){
                    ESCloudOperationException cloudOperationException = new ESCloudOperationException(ConflictItem.CloudError.INVALID_ACCOUNT_CRED
                            , e.getMessage(), e.getErrorCode(), false);
                    throw cloudOperationException;
                } else {
                    convertCloudExceptionToEsException(e, false, null);
                }
            } finally {
                // Runs before the outer catch sees any thrown ESCloudOperationException, so the
                // connection goes back to the pool on every path.
                method.releaseConnection();
            }
        } catch (ESCloudOperationException e) {
            // Any ESCloudOperationException, whether built above or raised by
            // convertCloudExceptionToEsException, is recorded as the bean's authorization error
            // together with result false. The same bean object is returned in both outcomes.
            authenticationDataBean.setAuthorizationError(e);
            authenticationDataBean.setResult(false);
        }
        return authenticationDataBean;
    }

    @Override
    public AbstractCloudManagerUnit getCloudUnit() {
        // Every call creates a new unit. All units share this manager's host, credentials and
        // cloudStorage.
        return new MagentaCloudUnit(this);
    }

    /**
     * Uploads a single local file with one HTTP PUT. Only startOperation and the result getters do
     * any work; the other lifecycle hooks are empty, so the whole upload happens inside
     * uploadFileWithRequest.
     */
    class FileUploader implements DownloaderUploader {

        private PutMethod putMethod;
        private Runnable uploadRunnable;
        HttpClient client;
        MagentaCloudUnit cloudUnit;
        String srsFilePath;
        private String destDir;
        File srcFile;
        /**
         * Stays null until a PUT succeeds and the uploaded file's metadata has been reloaded.
         */
        CloudFileProperties resultCFP;

        public FileUploader(MagentaCloudUnit cloudUnit, String srsFilePath, String destDir) {
            this.cloudUnit = cloudUnit;
            this.srsFilePath = srsFilePath;
            this.destDir = destDir;
        }


        @Override
        public void startOperation() {
            uploadFileWithRequest(srsFilePath, destDir);
        }

        @Override
        public void loadFileMetaBeforeOperation() {

        }

        @Override
        public void prepareInputStream() {

        }

        @Override
        public void prepareOutputStream() {

        }

        @Override
        public void performOperation() {

        }

        @Override
        public void onSuccessOperation() {

        }

        @Override
        public void onFailedOperation() {

        }

        @Override
        public long sendOperationResultByBytesToCaller() {
            // Reports the bytes counted by the unit's updater during the transfer, not the size
            // the server reports afterwards.
            return cloudUnit.longOperationUpdater.getLastFileBytesProcessed();
        }

        @Override
        public DownloadUploadResultBean sendOperationResultToCaller() {
            // srcFile and resultCFP are filled in by uploadFileWithRequest. If it threw before
            // finishing, resultCFP is null here.
            DownloadUploadResultBean resultBean = new DownloadUploadResultBean(resultCFP
                    , cloudUnit.longOperationUpdater.getLastFileBytesProcessed(), srcFile);
            return resultBean;
        }

        @Override
        public CloudFileProperties getResultFileMeta() {
            return resultCFP;
        }

        public long uploadFileWithRequest(String localFilePath, String destPath) {
            // Clears the per-file counters first, so the progress and byte totals read later
            // belong to this upload only.
            cloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();
            // A null or empty path is rejected with LOCAL_FILE_NOT_EXISTS before any network
            // request is made.
            if (StringUtils.isEmpty(localFilePath)){
                throw new ESCloudOperationException(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS
                        , " local file path is null", false, false);
            }

            srcFile = new File(localFilePath);
            String rootFolderPath = destPath;
            // Plain concatenation, so destPath must already end with "/". For example, destPath
            // "/Docs/" and local file "/sdcard/a b.txt" give "/Docs/a b.txt", which is encoded
            // below to "/Docs/a%20b.txt".
            String remotePath = rootFolderPath + srcFile.getName();
            String encodePath = remotePath;
            try {
                // If encoding fails, the raw path is used unchanged.
                encodePath = URIUtil.encodePath(remotePath);
            } catch (URIException e) {
                e.printStackTrace();
            }

            String uri = getHost() + encodePath;
            putMethod = new PutMethod(uri);
            // The request entity streams srcFile as the PUT body. It receives the updater, a
            // progress listener and the PutMethod, which ties upload progress to the same
            // longOperationUpdater that sendOperationResultByBytesToCaller reads. The MIME type is
            // looked up from the file name.
            ESRequestEntity requestEntity = new ESRequestEntity(srcFile, MimeTypes.getInstance().getMimeType(srcFile.getName(), true),
                    cloudUnit.longOperationUpdater, new CommonCloudOperationsProgressListener(cloudUnit.longOperationUpdater)
                    , putMethod, cloudStorage);

            putMethod.setRequestEntity(requestEntity);
            // Uses the no-argument getConfiguredClient, whereas the authorization probe passes its
            // login and password explicitly.
            client = getConfiguredClient();

            int status = 0;
            boolean success = false;
            DavComplexMetaBean fileMeta = null;
            try {
                status = client.executeMethod(putMethod);
                // Status 200, 201 and 204 all count as a completed upload. The metadata is then
                // reloaded through a PROPFIND on the unencoded path, because doLoadFileMeta does
                // its own encoding.
                if (status == 200 || status == 204 || status == 201) {
                    success = true;
                    fileMeta = cloudUnit.doLoadFileMeta(destPath + srcFile.getName());
                }

            } catch (HttpException e) {
                convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
            } catch (IOException e) {
                // IOExceptions are classified in this order: an unknown host means no internet
                // connection; otherwise a recorded interrupt reason wins; then a user cancel;
                // anything else goes to the generic converter.
                boolean noInetConnection = e instanceof UnknownHostException;
                if (noInetConnection){
                    throw new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION
                            , e.getMessage(), true, true);
                } else if (cloudUnit.longOperationUpdater.getInterruptReason() != null){
                    throw new ESCloudOperationException(cloudUnit.longOperationUpdater.getInterruptReason()
                            , "operation interrupted due to "
                            + cloudUnit.longOperationUpdater.getInterruptReason(), true);
                } else if (cloudUnit.longOperationUpdater.isCanceled()){
                    throw new ESCloudOperationException(ConflictItem.ConflictReason.OPERATION_CANCELED
                            , "operation canceled by user", true);
                } else {
                    convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
                }
            } finally {
                Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage
                        + " " + cloudUnit.longOperationUpdater.getOperation()
                        + " start canceling of bytes transferring cycle "
                        + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext()
                        , System.currentTimeMillis()));
                // Runs on every outcome. Aborting before releasing ends any transfer that is still
                // streaming, so a cancelled or failed PUT does not keep sending the file body. The
                // two log lines measure how long the abort takes.
                putMethod.abort();
                Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage
                        + " " + cloudUnit.longOperationUpdater.getOperation()
                        + " SUCCESS canceling of bytes transferring cycle "
                        + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext()
                        , System.currentTimeMillis()));
                putMethod.releaseConnection();
            }
            // status remains 0 when executeMethod threw and the handler above returned without
            // throwing. Otherwise the server's code, for example 409, is turned into the matching
            // ESCloudOperationException.
            if (!success) {
                ESCloudOperationException exception = createESCloudExceptionFromStatusCode(status);
                throw exception;
            } else {
                resultCFP = createCloudFilePropertiesFromMeta(fileMeta);
                Log.i("encryption.cloudfiles", cloudStorage.name() + ": " + "File " + srcFile.getName()
                        + " Uploaded to " + cloudStorage.name()
                        + ", the uploaded file's rev is: "
                        + resultCFP.getRevision());
            }
            // Returns the size reported by the server for the uploaded file, or 0 if no metadata
            // was built.
            return resultCFP != null ? resultCFP.getSize() : 0;
        }

    }

    /**
     * Downloads a single remote file into a temporary local file and then renames it.
     * startOperation drives the fixed sequence (metadata, output stream, input stream, copy, then
     * success or failure handling) and retries with back-off when the copy fails in a way flagged
     * for it.
     */
    public class FileDownloader implements DownloaderUploader {
        private String cloudPathOrID;
        private GetMethod getMethod;
        private HttpClient client;
        WebDAVCommonManager.DavComplexMetaBean fileMeta;
        private CloudFileProperties cfp;
        String destFilePath;
        String urlPath = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        OutputStreamManager outputStreamManager = null;
        MagentaCloudUnit cloudUnit;
        private File resultFile;
        /**
         * Set by performOperation once the byte count matches; startOperation's finally reads it
         * to choose between the success and failure handlers.
         */
        boolean operationSuccess = false;
        /**
         * The last IOException raised while copying. It is cleared after each chunk that is
         * written successfully.
         */
        IOException lowLevelOperationException = null;

        public FileDownloader(MagentaCloudUnit cloudUnit, String cloudPathOrID) {
            //params initialization
            this.cloudUnit = cloudUnit;
            this.cloudPathOrID = cloudPathOrID;
            try {
                // The path is encoded once here and reused by every GET, including those made on
                // retries.
                urlPath = URIUtil.encodePath(cloudPathOrID);
            } catch (URIException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void startOperation() {
            ESOperationException operationException = null;
            // Resets the per-file counters, so the resume offset read by performOperation starts
            // from this download's own progress.
            cloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();
            Random random = new Random();
            // The order matters: the metadata supplies cfp, whose size is the expected total, and
            // the temporary output file is opened before the response stream is requested.
            loadFileMetaBeforeOperation();
            prepareOutputStream();
            prepareInputStream();
            boolean needRetry = false;
            // up to two retries with exponential back-off
            while (cloudUnit.longOperationUpdater.getRetryCount() <= 2){
                try {
                    // A retry releases the previous connection and sends a fresh GET. The copy
                    // then skips the bytes already written, so the temporary file continues where
                    // it stopped.
                    if (needRetry) {
                        getMethod.releaseConnection();
                        prepareInputStream();
                    }
                    performOperation();
                    needRetry = false;
                } catch (ESOperationException e){
                    operationException = e;
                    // Only exceptions flagged for exponential back-off lead to a retry. Any other
                    // ESOperationException leaves needRetry false, and the finally block runs the
                    // failure handler.
                    if (operationException instanceof ESCloudOperationException && ((ESCloudOperationException) operationException)
                            .isUseExpBackOff()){
                        if (cloudUnit.longOperationUpdater.getRetryCount() != 2) {
                            needRetry = true;
                            try {
                                // The wait is 2^retryCount seconds plus 0 to 1000 ms of random
                                // jitter. With count 0 it is 1000 to 2000 ms, and with count 1 it
                                // is 2000 to 3000 ms.
                                Thread.sleep((1 << cloudUnit.longOperationUpdater.getRetryCount()) * 1000
                                        + random.nextInt(1001));
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                                // Restores the thread's interrupt flag and stops retrying, so the
                                // failure path runs straight away.
                                Thread.currentThread().interrupt();
                                needRetry = false;
                            }
                        } else {
                            needRetry = false;
                            // On the last allowed attempt the temporary file is cleaned up and the
                            // exception is passed to the converter instead of being retried.
                            handleOperationFinish(false, outputStreamManager, cloudUnit.operationTempFilePath);
                            convertCloudExceptionToEsException(operationException, false
                                    , cloudUnit.longOperationUpdater);
                        }
                    }
                } finally {
                    // Cleanup and the final handler run only when no retry follows.
                    // onFailedOperation always throws, so a failed download leaves startOperation
                    // with an exception.
                    if (!needRetry){
                        getMethod.releaseConnection();
                        if (operationSuccess){
                            onSuccessOperation();
                        } else {
                            onFailedOperation();
                        }
                    }
                }
                if (needRetry){
                    cloudUnit.longOperationUpdater.incrementRetryCount();
                } else {
                    break;
                }
            }

        }

        @Override
        public void loadFileMetaBeforeOperation() {
            // A separate PROPFIND runs before the GET, so the expected size and revision come from
            // the server's metadata rather than from the response headers.
            fileMeta = cloudUnit.doLoadFileMeta(cloudPathOrID);
            cfp = createCloudFilePropertiesFromMeta(fileMeta);
        }

        @Override
        public void prepareInputStream() {
            // Only the encoded path is passed here, without the server address, unlike the other
            // requests in this class. Each call builds a new GetMethod, so a retry starts a fresh
            // response from byte zero.
            getMethod = new GetMethod(urlPath);
            HttpClient httpClient = getConfiguredClient();
            client = httpClient;
            try {
                httpClient.executeMethod(getMethod);
                // Only a 200 response supplies a stream. For any other status inputStream keeps
                // its previous value; when that is null, performOperation returns without copying
                // and the download counts as failed.
                if (getMethod.getStatusCode() == HttpStatus.SC_OK){
                    inputStream = getMethod.getResponseBodyAsStream();
                }
            } catch (IOException e) {
                boolean noInetConnection = e instanceof UnknownHostException;
                // An UnknownHostException is reported to the converter as a missing internet
                // connection.
                convertCloudExceptionToEsException(e, noInetConnection, cloudUnit.longOperationUpdater);
            }
        }

        @Override
        public void prepareOutputStream() {
            destFilePath = cloudUnit.makeLocalFilePathFromCloudPathOrID(cloudPathOrID, null);
            // The temporary path is kept on the unit and reused if already set, so every write for
            // this unit goes to the same temporary file.
            if (TextUtils.isEmpty(cloudUnit.operationTempFilePath)) {
                cloudUnit.operationTempFilePath = MagentaCloudUnit.getDestDownloadTempFilePath(destFilePath);
            }
            outputStreamManager = new OutputStreamManager(mContext, false);
            try {
                // Opened in overwrite mode, so any leftover temporary file from an earlier attempt
                // is truncated.
                outputStream = outputStreamManager.getWritableStreamFromPathOverwrite(cloudUnit.operationTempFilePath);
            } catch (FileNotFoundException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE
                        , " error in creating local file", false, false);
            } catch (IOException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE
                        , " error in creating local file", false, false);
            } catch (NullPointerException npe) {
                throw new ESCloudOperationException(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS
                        , " error in creating local file", false, false);
            }
        }

        @Override
        public void performOperation() throws ESCloudOperationException {

            // If either stream is missing, nothing is copied and operationSuccess stays false.
            if (outputStream == null || inputStream == null){
                return;
            }
            if (cloudUnit.longOperationUpdater.isCanceled()){
                //remove temp file
                handleOperationFinish(false, outputStreamManager, cloudUnit.operationTempFilePath);
                resultFile = null;
            }
            //start to download
            CommonCloudOperationsProgressListener listener = new CommonCloudOperationsProgressListener(cloudUnit.longOperationUpdater);
            // The bytes already processed serve as the resume offset. For example, if a first
            // attempt wrote 3,000,000 bytes before an IOException and is retried, the new response
            // skips those 3,000,000 bytes and only the rest is appended.
            long bytesTransferred = copyInputStreamToOutput(inputStream, cloudUnit.longOperationUpdater.getLastFileBytesProcessed()
                    , outputStream, cfp.getSize(), listener, false);

            try {
                outputStream.flush();
                outputStream.close();
                Log.d("encryption.cloudfiles", getClass().getSimpleName() + " outputStream closed, file path =" + destFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d("encryption.cloudfiles", getClass().getSimpleName() + " longOperationUpdater total bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());
            Log.d("encryption.cloudfiles", getClass().getSimpleName() + " cfp total file size = " + cfp.getSize());
            Log.d("encryption.cloudfiles", getClass().getSimpleName() + " copyInputStreamToOutput return = " + bytesTransferred);
            // Success means the processed byte count exactly equals the metadata's content length.
            // Continuing the example, 3,000,000 plus 2,000,000 equals a 5,000,000-byte cfp size; a
            // short or overlong total leaves operationSuccess false.
            if (cloudUnit.longOperationUpdater.getLastFileBytesProcessed() == cfp.getSize()) {
                operationSuccess = true;
            }
        }

        @Override
        public void onSuccessOperation() {
            // The download was written under the temporary path and now moves to the final local
            // path computed in prepareOutputStream.
            File tempDownloadedFile = new File(cloudUnit.operationTempFilePath);
            File finalFileNamedFile = new File(destFilePath);

            // A failed rename is logged and the operation fails.
            boolean renamed = tempDownloadedFile.renameTo(finalFileNamedFile);
            if (!renamed) {
                Log.e("encryption.cloudfiles", getClass().getSimpleName()
                        + " failed tp rename tempDownloadedFile. Storage: " + cloudStorage
                        + " file path:" + finalFileNamedFile.getPath());
                operationSuccess = false;
                onFailedOperation();
            }
            resultFile = finalFileNamedFile;
            operationSuccess = true;
            // handleOperationFinish receives the final path and true here, whereas the failure
            // paths pass the temporary path and false.
            handleOperationFinish(true, outputStreamManager, destFilePath);
            Log.i("encryption.cloudfiles", cloudStorage.name() + ": " + "finished downloading file: "
                    + cloudPathOrID + " The file's rev is: " + cfp.getRevision());
        }

        @Override
        public void onFailedOperation() {
            // Cleans up the temporary file according to operationSuccess and then throws
            // PARTIAL_FILE_ERROR in every case, which ends startOperation.
            handleOperationFinish(operationSuccess, outputStreamManager, cloudUnit.operationTempFilePath);
            throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR
                    , " local file path is null", false, false);
        }

        @Override
        public long sendOperationResultByBytesToCaller() {
            return cloudUnit.longOperationUpdater.getLastFileBytesProcessed();
        }

        @Override
        public DownloadUploadResultBean sendOperationResultToCaller() {
            // cfp holds the metadata loaded before the download. resultFile is non-null only after
            // onSuccessOperation has renamed the file.
            DownloadUploadResultBean resultBean = new DownloadUploadResultBean(cfp
                    , cloudUnit.longOperationUpdater.getLastFileBytesProcessed(), resultFile);
            return resultBean;
        }

        @Override
        public CloudFileProperties getResultFileMeta() {
            return cfp;
        }

        /**
         * Copies the response body into the output in chunks of up to 64 KiB, after skipping
         * bytesAlreadyTransferred bytes of input. It adds the bytes copied in this call to the
         * updater even when it fails. It returns the bytes copied in this call only when the
         * stream ends without an interrupt or cancel; otherwise it throws an
         * ESCloudOperationException that describes why.
         */
        public long copyInputStreamToOutput(InputStream input, long bytesAlreadyTransferred
                , OutputStream output, long totalSize, ESProgressListener listener
                , boolean closeOutputStream) throws ESOperationException {
            long bytesTransferredPerCycle = 0;
            BufferedInputStream bufferedInputStream = new BufferedInputStream(input, 65536);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(output);
            long count = 0;
            int n = 0;

            try {
                // skip the bytes that were already transferred before a retry
                while (count < bytesAlreadyTransferred){
                    // skip may return fewer bytes than requested, so the loop repeats until the
                    // offset is reached. For example, an offset of 100,000 might be covered as
                    // 65,536 plus 34,464.
                    count += input.skip(bytesAlreadyTransferred - count);
                }
                Log.d("encryption.cloudfiles", cloudStorage.name() + " IS try to skip bytes =  " + bytesAlreadyTransferred);
                Log.d("encryption.cloudfiles", cloudStorage.name() + " IS skipped bytes = " + count);
                byte[] buffer = new byte[65536];

                // Between chunks, the loop checks whether the account is still linked and whether
                // the user cancelled. Either condition aborts the GET and leaves the loop, and the
                // finally block then turns the updater's state into an exception.
                while (-1 != (n = bufferedInputStream.read(buffer))) {
                    if (!isLinkedToCloud()) {
                        // Unlinking records ACCOUNT_UNLINKED as the interrupt reason; the finally
                        // block turns that reason into an exception.
                        cloudUnit.longOperationUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
                        cloudUnit.longOperationUpdater.setOperationInterrupted(true);
                        if (getMethod != null) {
                            getMethod.abort();
                        }
                        break;
                    }
                    if (cloudUnit.longOperationUpdater.isCanceled()) {
                        // A cancel only marks the operation as interrupted. The cancel flag itself
                        // is what makes the finally block throw OPERATION_CANCELED.
                        cloudUnit.longOperationUpdater.setOperationInterrupted(true);
                        Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage
                                + " " + cloudUnit.longOperationUpdater.getOperation()
                                + " start canceling of bytes transferring cycle "
                                + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext()
                                , System.currentTimeMillis()));
                        if (getMethod != null) {
                            getMethod.abort();
                            Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage
                                    + " " + cloudUnit.longOperationUpdater.getOperation()
                                    + " SUCCESS canceling of bytes transferring cycle "
                                    + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext()
                                    , System.currentTimeMillis()));
                        } else
                            Log.d("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage
                                    + " " + cloudUnit.longOperationUpdater.getOperation()
                                    + " start canceling of bytes transferring cycle ERROR, getMethod == null");
                        break;
                    }
                    bytesTransferredPerCycle += n;
                    bufferedOutputStream.write(buffer, 0, n);
                    listener.onProgress(n, totalSize);
                    lowLevelOperationException = null;
                }
                // The finally block runs before this return takes effect; if it throws for an
                // interrupt or cancel, that exception replaces the return value.
                return bytesTransferredPerCycle;
            } catch (IOException e) {
                lowLevelOperationException = e;
            } finally {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // Always flushes; closes only when asked. performOperation passes false and
                    // closes the stream itself after a normal return.
                    bufferedOutputStream.flush();
                    if (closeOutputStream) {
                        bufferedOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Adding the count even after a failure keeps the updater's total accurate, and
                // that total is the skip offset for the next attempt.
                cloudUnit.longOperationUpdater.addFileBytesProcessed(bytesTransferredPerCycle);
                Log.i("encryption.cloudfiles", cloudStorage.name()
                        + " copyInputStreamToOutput: bytes transferred per 1 cycle = " + bytesTransferredPerCycle);
                Log.i("encryption.cloudfiles", cloudStorage.name()
                        + " copyInputStreamToOutput: longOperUpdater bytes processed = "
                        + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());

                // An interrupt reason takes precedence over a plain cancel, so an unlink that
                // happens during a cancel is reported as the unlink.
                if (cloudUnit.longOperationUpdater.getInterruptReason() != null){
                    throw new ESCloudOperationException(cloudUnit.longOperationUpdater.getInterruptReason()
                            , "operation interrupted due to " + cloudUnit.longOperationUpdater.getInterruptReason(), true);
                } else if (cloudUnit.longOperationUpdater.isCanceled()){
                    throw new ESCloudOperationException(ConflictItem.ConflictReason.OPERATION_CANCELED
                            , "operation canceled by user", true);
                }
            }
            // Reached only when an IOException was caught. It is translated here, after the
            // finally block has already recorded the partial byte count.
            if (lowLevelOperationException != null){
                // An SSLException during reading counts as a lost connection, and
                // NO_INTERNET_CONNECTION is built with both flags true.
                boolean connectionException = lowLevelOperationException instanceof SSLException;
                if (connectionException){
                    throw new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION
                            , lowLevelOperationException.getMessage(), true, true);
                } else if (lowLevelOperationException.getCause() instanceof ErrnoException){
                    throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR
                            , lowLevelOperationException.getMessage(), false, false);
                } else {
                    throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR
                            , lowLevelOperationException.getMessage(), false, true);
                }
            } else if (!NetworkConnectionUtils.isInternetAvailable(mContext)){
                throw new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION
                        , " exception is null, but internet is not available", true, true);
            } else {
                throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR
                        , " exception is null", false, true);
            }
        }
    }

    @Override
    public boolean isLinkedToCloud() {
        return super.isLinkedToCloud();
    }

    @Override
    public void convertCloudExceptionToEsException(Exception e, boolean noInternetConnection, CopyMoveUpdater copyMoveUpdater) throws ESCloudOperationException {
        super.convertCloudExceptionToEsException(e, noInternetConnection, copyMoveUpdater);
    }

    @Override
    public CloudFileMetadataORM constructCloudORMItemFromMeta(Object davComplexMetaBean, boolean emptyParent, boolean deleteLocalFileIfNotExists, File localFile) {
        return super.constructCloudORMItemFromMeta(davComplexMetaBean, emptyParent, deleteLocalFileIfNotExists, localFile);
    }

    /**
     * Carries out the operations of the common cloud unit against the WebDAV server. All requests
     * use getHost() plus an encoded path and release their connection in a finally block. Results
     * come back as DavComplexMetaBean objects or CloudFileProperties converted by the manager.
     */
    private class MagentaCloudUnit extends AbstractCloudManagerUnit {

        private PutMethod putMethod;
        private GetMethod getMethod;

        public MagentaCloudUnit(CloudManager myCloudManager) {
            super(myCloudManager);
        }

        @Override
        public List<WebDAVCommonManager.DavComplexMetaBean> loadFilesFoldersMetaList(String parentRemotePath) throws ESCloudOperationException {
            List<DavComplexMetaBean> result = new ArrayList<DavComplexMetaBean>();
            String listRequestPath = parentRemotePath;
            // Collection URIs need a trailing slash. The slash is also what lets the request path
            // be matched against the folder's own href below.
            if (!parentRemotePath.endsWith("/")) {
                listRequestPath += "/";
            }
            String encodePath = listRequestPath;
            try {
                encodePath = URIUtil.encodePath(listRequestPath);
            } catch (URIException e) {
                e.printStackTrace();
            }
            DavMethod method = null;
            try {
                // Depth 1 returns the folder itself plus its direct children only; deeper levels
                // are fetched by the recursive loader.
                method = new PropFindMethod(getHost() + encodePath, DavConstants.PROPFIND_ALL_PROP_INCLUDE, DavConstants.DEPTH_1);
                getConfiguredClient().executeMethod(method);

                MultiStatusResponse[] responses = method.getResponseBodyAsMultiStatus().getResponses();
                for (int i = 0; i < responses.length; i++) {
                    MultiStatusResponse msr = responses[i];
                    String href = msr.getHref();
                    // the requested folder itself is part of the response
                    if (href.equalsIgnoreCase(encodePath)) {
                        continue;
                    }
                    // getProperties(SC_OK) keeps only the properties returned with status 200 for
                    // this entry. Missing properties are simply absent from the set.
                    DavPropertySet propertySet = msr.getProperties(HttpStatus.SC_OK);
                    result.add(new MagentaCloudManager.DavComplexMetaBean(href, propertySet));
                }
            } catch (IOException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } catch (DavException e) {
                // A 401 first raises the authorization error through
                // throwCloudAuthorisationErrorIntent and then goes through the converter like any
                // other DavException.
                if (e.getErrorCode() == HttpStatus.SC_UNAUTHORIZED) {
                    throwCloudAuthorisationErrorIntent();
                }
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                method.releaseConnection();
            }
            return result;
        }

        @Override
        protected Object doCreateFolder(String parentPath, String folderName) throws ESCloudOperationException {
            // The MKCOL target is built from parentPath treated as a directory, so it gets the
            // collection's trailing slash.
            String folderFullUri = getFullUriFromPath(parentPath, true);
            MkColMethod method = new MkColMethod(folderFullUri);
            try {
                getConfiguredClient().executeMethod(method);
                int statusCode = method.getStatusCode();
                // Only 201 Created counts as success. 405, which WebDAV returns when MKCOL targets
                // an existing resource, becomes ALREADY_EXISTS; other codes go through
                // createESCloudExceptionFromStatusCode.
                if (statusCode != 201) {
                    Log.e("encryption.cloudfiles", cloudStorage.name() + " create folder error. Status code = " + statusCode);
                    if (statusCode == 405) {
                        throw new ESCloudOperationException(ConflictItem.CloudError.ALREADY_EXISTS, "already exists", false);
                    }
                    ESCloudOperationException exception = createESCloudExceptionFromStatusCode(statusCode);
                    throw exception;
                } else {
                    // After creation, the metadata is reloaded with a PROPFIND so the result
                    // carries the server's own values.
                    DavComplexMetaBean newFolderMeta = doLoadFolderMeta(parentPath);
                    return newFolderMeta;
                }
            } catch (IOException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                method.releaseConnection();
            }
            return null;
        }

        @Override
        public CloudFileProperties createFolder(String parentPath, String folderName) throws ESCloudOperationException {
            CloudFileProperties properties = createCloudFilePropertiesFromMeta(doCreateFolder(parentPath, folderName));
            // The directory flag is forced to true whatever MIME type the server reported.
            properties.setDirectory(true);
            return properties;
        }

        @Override
        protected DownloadUploadResultBean doDownloadFile(String cloudPathOrID) throws ESCloudOperationException {

            // Runs the whole download synchronously. A failure leaves startOperation as an
            // exception, so the result bean is built only when startOperation returns.
            FileDownloader fileDownloader = new FileDownloader(this, cloudPathOrID);
            fileDownloader.startOperation();
            DownloadUploadResultBean resultBean = fileDownloader.sendOperationResultToCaller();
            return resultBean;
        }

        @Override
        public DownloadUploadResultBean uploadFileFromPath(String localFile, String destPath, String destDir, String rev, boolean coreLevel, boolean forceOverwrite) throws ESCloudOperationException {

            // The target folder comes from destDir, which must end with "/" because FileUploader
            // appends the file name directly.
            FileUploader fileUploader = new FileUploader(this, localFile, destDir);
            fileUploader.startOperation();
            DownloadUploadResultBean resultBean = fileUploader.sendOperationResultToCaller();
            return resultBean;
        }

        @Override
        public List<WebDAVCommonManager.DavComplexMetaBean> loadAllLevelChildFilesByParentPathOrID(String parentPath, LoadDataCanceler loadDataCanceler) throws ESCloudOperationException {

            List<WebDAVCommonManager.DavComplexMetaBean> result = new ArrayList<WebDAVCommonManager.DavComplexMetaBean>();
            // Cancellation is checked before the first request and before each entry, so a
            // cancelled load returns whatever has been collected so far.
            if (loadDataCanceler.isCancelLoad()) {
                return result;
            }
            List<WebDAVCommonManager.DavComplexMetaBean> currentLevelList = loadFilesFoldersMetaList(parentPath);
            for (WebDAVCommonManager.DavComplexMetaBean itemBean : currentLevelList) {
                if (loadDataCanceler.isCancelLoad()) {
                    return result;
                }
                if (itemBean.isFolder()) {
                    // Recurses depth first into each subfolder. The decoded path is passed on
                    // because loadFilesFoldersMetaList encodes it again. Only files are collected;
                    // folders themselves never appear in the result.
                    List<WebDAVCommonManager.DavComplexMetaBean> folderResult = loadAllLevelChildFilesByParentPathOrID(itemBean.getDecodedPath(), loadDataCanceler);
                    result.addAll(folderResult);
                } else {
                    result.add(itemBean);
                }
            }
            return result;
        }

        @Override
        public List<CloudFileProperties> loadAllLevelChildCloudFilePropertiesByParentPathOrID(String parentPath, LoadDataCanceler loadDataCanceler) throws ESCloudOperationException {
            List<CloudFileProperties> result = new ArrayList<CloudFileProperties>();

            // Converts the recursive file list. The canceler is checked again during conversion,
            // so the result can stop short here too.
            List<DavComplexMetaBean> allLevelChildFilesList = loadAllLevelChildFilesByParentPathOrID(parentPath, loadDataCanceler);

            for (WebDAVCommonManager.DavComplexMetaBean itemBean : allLevelChildFilesList) {
                if (loadDataCanceler.isCancelLoad()) {
                    return result;
                }
                CloudFileProperties properties = createCloudFilePropertiesFromMeta(itemBean);
                result.add(properties);
            }
            return result;
        }

        protected CloudFileProperties loadFolderMeta(String remoteFolderPath) throws ESCloudOperationException {
            // Goes through doLoadFolderMeta, which adds the trailing slash before the PROPFIND.
            DavComplexMetaBean itemBean = doLoadFolderMeta(remoteFolderPath);
            CloudFileProperties cloudFileProperties = createCloudFilePropertiesFromMeta(itemBean);
            return cloudFileProperties;
        }

        @Override
        public boolean doDeleteFile(String remotePathOrId, boolean isDirectory, boolean doTrackOfMissingFile) throws ESOperationException {

            // For a directory the URI gets a trailing slash, which addresses the collection
            // itself.
            String fileFullUri = getFullUriFromPath(remotePathOrId, isDirectory);
            DeleteMethod method = new DeleteMethod(fileFullUri);
            boolean success = false;

            try {
                getConfiguredClient().executeMethod(method);
                int statusCode = method.getStatusCode();
                // 404 counts as success, so deleting an item that is already gone still reports
                // true and lets deleteFile clean up locally.
                if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT || statusCode == HttpStatus.SC_NOT_FOUND) {
                    success = true;
                }
            } catch (IOException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                method.releaseConnection();
            }
            return success;
        }

        protected String getFullUriFromPath(String path, boolean isDirectory) {
            String correctPath = path;
            // Directories get the trailing slash of a collection URI. Example: ("/Docs/My File",
            // true) gives getHost() + "/Docs/My%20File/".
            if (isDirectory && !correctPath.endsWith("/")) {
                correctPath += "/";
            }
            String encodePath = "";
            try {
                encodePath = URIUtil.encodePath(correctPath);
            } catch (URIException e) {
                e.printStackTrace();
            }
            String url = getHost() + encodePath;
            return url;
        }

        /**
         * Loads metadata for one path with a depth-1 PROPFIND. For a folder, the response also
         * lists its children.
         */
        private WebDAVCommonManager.DavComplexMetaBean doLoadFileMeta(String remoteFilePath) throws ESOperationException {
            String encodePath = remoteFilePath;
            try {
                encodePath = URIUtil.encodePath(remoteFilePath);
            } catch (URIException e) {
                e.printStackTrace();
            }
            DavMethod method = null;
            DavComplexMetaBean result = null;
            try {
                method = new PropFindMethod(getHost() + encodePath, DavConstants.PROPFIND_ALL_PROP_INCLUDE, DavConstants.DEPTH_1);
                getConfiguredClient().executeMethod(method);

                MultiStatusResponse[] responses = method.getResponseBodyAsMultiStatus().getResponses();
                // Only the first multistatus entry is used and treated as the requested item
                // itself; any child entries are ignored.
                MultiStatusResponse msr = responses[0];
                String href = msr.getHref();
                DavPropertySet propertySet = msr.getProperties(HttpStatus.SC_OK);
                result = new MagentaCloudManager.DavComplexMetaBean(href, propertySet);
            } catch (HttpException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } catch (IOException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } catch (DavException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                method.releaseConnection();
            }
            return result;

        }

        private DavComplexMetaBean doLoadFolderMeta(String remoteFolderPath) throws ESOperationException {
            String folderPath = remoteFolderPath;
            // Adding the slash makes the PROPFIND address the collection, for example "/Docs"
            // becomes "/Docs/".
            if (!folderPath.endsWith("/")) {
                folderPath += "/";
            }
            DavComplexMetaBean folderDavComplexMetaBean = doLoadFileMeta(folderPath);
            return folderDavComplexMetaBean;
        }

        @Override
        public CloudFileProperties renameItem(String oldPath, String newPath, boolean isDirectory) throws ESCloudOperationException {

            String oldFileFullUri = getFullUriFromPath(oldPath, isDirectory);
            String newFileFullUri = getFullUriFromPath(newPath, isDirectory);
            // The third argument false sends the MOVE with overwrite disabled, so an existing
            // destination is not replaced.
            MoveMethod method = new MoveMethod(oldFileFullUri, newFileFullUri, false);
            CloudFileProperties result = null;
            try {
                getConfiguredClient().executeMethod(method);
                int statusCode = method.getStatusCode();
                // Only 201 counts as success here. Any other code, 204 included, goes through
                // createESCloudExceptionFromStatusCode.
                if (statusCode != 201) {
                    if (statusCode == 404) {
                        makeLocalFilePathFromCloudPathOrID(oldPath, null);
                    }
                    ESCloudOperationException exception = createESCloudExceptionFromStatusCode(statusCode);
                    throw exception;
                } else {
                    DavComplexMetaBean newFileMeta = null;
                    // Metadata for the new location is reloaded using the loader that matches the
                    // item's kind, so folders are requested with a trailing slash.
                    if (isDirectory) {
                        newFileMeta = doLoadFolderMeta(newPath);
                    } else {
                        newFileMeta = doLoadFileMeta(newPath);
                    }
                    result = createCloudFilePropertiesFromMeta(newFileMeta);
                    if (isDirectory) {
                        result.setDirectory(true);
                    }
                }
            } catch (IOException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                method.releaseConnection();
            }
            return result;
        }

        @Override
        public boolean deleteFile(String cloudPathOrID, boolean isDirectory, boolean doTrackOfMissingFile, boolean locallyDeleteOnly) throws ESCloudOperationException {

            boolean result = false;
            // When locallyDeleteOnly is set, no request is sent and the local cleanup in
            // handleFileDeleteSuccess runs directly.
            if (!locallyDeleteOnly) {
                result = doDeleteFile(cloudPathOrID, isDirectory, doTrackOfMissingFile);
            } else {
                result = true;
            }
            if (result) {
                handleFileDeleteSuccess(cloudPathOrID);
            }
            return result;

        }

        @Override
        public List<CloudFileProperties> loadFolderMetaList(String cloudPathOrID, String ID,  boolean isCloudPath) throws ESCloudOperationException {
            // The ID argument plays no part, because WebDAV items are addressed by path only.
            return loadFolderMetaList(cloudPathOrID, isCloudPath);
        }

        @Override
        public CloudFileProperties loadItemMeta(String cloudPathOrID, String ID,  boolean isCloudPath) {
            return loadItemMeta(cloudPathOrID, isCloudPath);
        }

        @Override
        public List<?> loadCoreFileList() {
            // rootPath comes from the base class. The core list is a one-level listing of the
            // root.
            return loadFilesFoldersMetaList(rootPath);
        }

        @Override
        public List<CloudFileProperties> loadFolderMetaList(String remoteFolderPathOrID, boolean isCloudPath) throws ESCloudOperationException {
            List<CloudFileProperties> result = new ArrayList<CloudFileProperties>();
            List<DavComplexMetaBean> folderMetaList = loadFilesFoldersMetaList(remoteFolderPathOrID);
            for (DavComplexMetaBean item : folderMetaList) {
                CloudFileProperties cloudFileProperties = createCloudFilePropertiesFromMeta(item);
                result.add(cloudFileProperties);
            }
            return result;
        }

        @Override
        public CloudFileProperties loadItemMeta(String PathOrID,  boolean isCloudPath) {
            DavComplexMetaBean davComplexMetaBean = doLoadFileMeta(PathOrID);
            CloudFileProperties result = createCloudFilePropertiesFromMeta(davComplexMetaBean);
            return result;
        }

        @Override
        public boolean isFileFolderNameExists(String fileFolderName, String remoteParentPath, boolean searchFolder) {
            // Adds a separator only when neither side supplies one. For example, ("Docs", "/A")
            // gives "/A/Docs", while ("/Docs", "/A") gives "/A/Docs" without doubling the slash.
            if ((!remoteParentPath.endsWith("/")) && !fileFolderName.startsWith("/")) {
                remoteParentPath += "/";
            }

            String askedPath = remoteParentPath + fileFolderName;
            CloudFileProperties properties = loadItemMeta(askedPath, searchFolder);
            // The name exists only if metadata was found, is not marked deleted, and its decoded
            // path equals the asked path ignoring case.
            boolean destNameExists = (properties != null) && !properties.isDeleted()
                    && properties.getPath().equalsIgnoreCase(askedPath);
            return destNameExists;
        }

        @Override
        public List<DavComplexMetaBean> loadFolderMetaListWithChildOnlyDownloadedFiles(String remoteFolderPath) throws ESCloudOperationException {
            List<DavComplexMetaBean> result = new ArrayList<DavComplexMetaBean>();
            //load folder meta
            CloudFileProperties folderMeta = loadFolderMeta(remoteFolderPath);
            // A folder that cannot be found or is marked deleted raises PATH_NOT_FOUND, so callers
            // never get an empty list for a folder that does not exist.
            if (folderMeta != null && !folderMeta.isDeleted()) {
                // The child list comes from the local metadata database of downloaded files, at
                // every depth, not from a server listing.
                List<CloudFileMetadataORM> allLevelChildFilesByParentPath = CloudFileMetadataORM.getAllLevelCloudFilesDownloadedByParentPath(mContext, cloudStorage, remoteFolderPath);
                if (allLevelChildFilesByParentPath != null && !allLevelChildFilesByParentPath.isEmpty()) {
                    for (CloudFileMetadataORM ormItem : allLevelChildFilesByParentPath) {
                        // Sends one PROPFIND per downloaded file, so the request count grows with
                        // the number of files downloaded locally under the folder.
                        DavComplexMetaBean metaBean = doLoadFileMeta(ormItem.getCloud_path());
                        result.add(metaBean);
                    }
                }
            } else {
                throw new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, "folder meta has flag isDeleted = true", false);
            }
            return result;
        }

        @Override
        public List<CloudFileProperties> loadFolderCloudFilePropertiesListWithChildOnlyDownloadedFiles(String remoteFolderPath) throws ESCloudOperationException {
            List<CloudFileProperties> result = new ArrayList<CloudFileProperties>();

            List<DavComplexMetaBean> downloadedFilesList_magentaWebdav = loadFolderMetaListWithChildOnlyDownloadedFiles(remoteFolderPath);
            for (DavComplexMetaBean metaBean : downloadedFilesList_magentaWebdav) {
                CloudFileProperties properties = createCloudFilePropertiesFromMeta(metaBean);
                result.add(properties);
            }
            return result;
        }

        @Override
        public long importFileToCloud(String localFilePath, String remoteFolderPath) {
            return 0L;
        }
    }

    private String getTitleFromHREF(String href) {
        String result = href;
        try {
            // A literal "+" is turned into "%2B" first so that URLDecoder keeps it as a plus and
            // does not turn it into a space. For example, "/Docs/a+b%20c/" decodes to "/Docs/a+b
            // c/", and the name returned below is "a+b c".
            result = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The trailing slash of a collection href is removed first; otherwise getName would return
        // an empty string for folders.
        result = FilenameUtils.getName(StringUtils.removeEnd(result, "/"));
        return result;
    }

    @Override
    public CloudFileProperties createCloudFilePropertiesFromMeta(Object davComplexMetaBean) {
        // The argument must be a DavComplexMetaBean, because the cast is not checked.
        DavComplexMetaBean metaBean = (DavComplexMetaBean) davComplexMetaBean;
        DavPropertySet davPropertySet = metaBean.getPropertiesSet();
        String href = metaBean.getResourceUri();
        String CREATION_DATE = "creationdate";
        String creationDateStr = null;
        if (davPropertySet.get(CREATION_DATE) != null && (davPropertySet.get(CREATION_DATE).getValue() != null)) {
            creationDateStr = davPropertySet.get(CREATION_DATE).getValue().toString();
        }

        String LAST_MODIFIED_DATE = "getlastmodified";
        String lastModifiedStr = null;
        long lastModified = 0;
        // getlastmodified is parsed in the HTTP date format. If parsing fails, lastModified stays
        // 0.
        if (davPropertySet.get(LAST_MODIFIED_DATE) != null && (davPropertySet.get(LAST_MODIFIED_DATE).getValue() != null)) {
            lastModifiedStr = davPropertySet.get(LAST_MODIFIED_DATE).getValue().toString();
            try {
                lastModified = HttpDateFormat.modificationDateFormat().parse(lastModifiedStr).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // no modification date - fall back to the creation date
            try {
                // When getlastmodified is missing, creationdate is parsed with the creation date
                // format instead. With neither property present, lastModified stays 0.
                if (!TextUtils.isEmpty(creationDateStr)) {
                    lastModified = HttpDateFormat.creationDateFormat().parse(creationDateStr).getTime();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String CONTENT_LENGT = "getcontentlength";
        long size = 0;
        // Without getcontentlength, size stays 0, which is the usual case for folders.
        if (davPropertySet.get(CONTENT_LENGT) != null && (davPropertySet.get(CONTENT_LENGT).getValue() != null)) {
            size = Long.valueOf(davPropertySet.get(CONTENT_LENGT).getValue().toString());
        }

        String DISPLAY_NAME = "displayname";
        DavProperty nameProp = davPropertySet.get(DISPLAY_NAME);
        String name;
        // displayname is preferred; otherwise the name is taken from the last segment of the
        // decoded href.
        if (nameProp != null) {
            name = nameProp.getValue().toString();
        } else {
            name = getTitleFromHREF(href);
        }

        // The MIME type guessed from the name is only a fallback; a getcontenttype value from the
        // server replaces it.
        String mimeType = MimeTypes.getInstance().getMimeType(name, true);
        String CONTENT_TYPE = "getcontenttype";
        DavProperty contentTypeProp = davPropertySet.get(CONTENT_TYPE);
        if (contentTypeProp != null && contentTypeProp.getValue() != null) {
            mimeType = contentTypeProp.getValue().toString();
        }
        // Folders are recognised only by the "httpd/unix-directory" content type, compared
        // ignoring case.
        boolean isFolder = mimeType.equalsIgnoreCase("httpd/unix-directory");
        String cloudPath = null;
        try {
            // The path is decoded the same way as in getTitleFromHREF, and a trailing slash is
            // removed. For example, "/Docs/My%20Sub/" becomes "/Docs/My Sub".
            cloudPath = URLDecoder.decode(metaBean.getResourceUri().replace("+", "%2B"), "UTF-8");
            if (cloudPath.endsWith("/")) {
                cloudPath = StringUtils.removeEndIgnoreCase(cloudPath, "/");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // getetag is read without a null check, so every entry passed here is expected to carry
        // that property.
        String etag = davPropertySet.get("getetag").getValue().toString();
        CloudFileProperties result = new CloudFileProperties(cloudPath, name,
                etag, size, isFolder, lastModified, mimeType);
        return result;
    }

}
