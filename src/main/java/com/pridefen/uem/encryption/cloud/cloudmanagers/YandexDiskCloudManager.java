/*
 * Implements a singleton cloud manager that talks WebDAV, through Apache httpclient 3 and
 * Jackrabbit, to a server whose address, login token and password are read from preferences. The
 * inner cloud unit sends folder listings, metadata lookups, folder creation, delete and rename as
 * PROPFIND, MKCOL, DELETE and MOVE requests. Each parsed multistatus entry is wrapped in a meta
 * bean, which createCloudFilePropertiesFromMeta turns into CloudFileProperties. FileUploader
 * streams a local file in a PUT whose entity checks link state and cancellation before each chunk.
 * FileDownloader loads metadata, writes a GET body into a temp file and retries with exponential
 * back-off, and both transfers keep progress, cancellation, interrupt reason and byte counts in
 * the unit's longOperationUpdater. Quota figures are fetched by an AsyncTask, which replaces
 * mCloudInfo and broadcasts only when the fetched values differ.
 */
package com.pridefen.uem.encryption.cloud.cloudmanagers;

import android.os.AsyncTask;
import android.system.ErrnoException;
import android.text.TextUtils;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.cloud.CloudUtils;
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
import java.io.FileInputStream;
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
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.util.HttpDateFormat;
import org.apache.jackrabbit.webdav.xml.DomUtil;
import org.w3c.dom.Element;

/**
 * Cloud manager for a WebDAV host. Every request URI is built from getHost(), the server address
 * setting, and a percent-encoded cloud path, and paths start at ROOT_PATH.
 */
public class YandexDiskCloudManager extends WebDAVCommonManager {

    /**
     * Used as milliseconds for the upload client's socket read and connect timeouts (300000 ms,
     * five minutes), and also passed unchanged to the wait-for-continue and linger parameters.
     */
    protected final int YANDEX_UPLOAD_RESPONSE_TIMEOUT = 300000;
    /**
     * Base of every cloud path in this manager, handed to the base class through
     * getRootPathConstant.
     */
    public final static String ROOT_PATH = "/";
    /**
     * WebDAV quota property names, requested together by UpdateCloudInfoTask in a depth-0 PROPFIND
     * on the server root.
     */
    public static final String QUOTA_AVAILABLE_BYTES = "quota-available-bytes";
    public static final String QUOTA_USED_BYTES = "quota-used-bytes";

    /**
     * Written only inside the synchronized getInstance; volatile so other threads see the fully
     * built instance.
     */
    private static volatile YandexDiskCloudManager mInstance;

    private YandexDiskCloudManager() {
        this.cloudStorage = CloudStorages.YANDEX_DISK;
    }

    /**
     * Lazy creation under the class lock, so concurrent first calls still produce a single
     * manager.
     */
    public static synchronized YandexDiskCloudManager getInstance() {
        if (mInstance == null) {
            mInstance = new YandexDiskCloudManager();
        }
        return mInstance;
    }

    @Override
    protected void initCloudType() {
        // Keeps cloudStorage at the same value the constructor sets.
        this.cloudStorage = CloudStorages.YANDEX_DISK;
    }

    /**
     * creates client configured for upload operation
     */
    protected HttpClient getUploadConfiguredClient() {
        // Each call builds its own connection manager and HttpClient, so upload connections are
        // pooled apart from the clients returned by getConfiguredClient.
        HostConfiguration hostConfiguration = new HostConfiguration();
        setServer(hostConfiguration);
        MultiThreadedHttpConnectionManager cm = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        params.setSoTimeout(YANDEX_UPLOAD_RESPONSE_TIMEOUT);
        // Allows up to 20 pooled connections to the configured host in this manager.
        params.setMaxConnectionsPerHost(hostConfiguration, 20);
        params.setConnectionTimeout(YANDEX_UPLOAD_RESPONSE_TIMEOUT);
        params.setIntParameter("http.protocol.wait-for-continue",
                YANDEX_UPLOAD_RESPONSE_TIMEOUT);
        // With Expect: 100-continue the client sends the headers first and waits for the server's
        // interim reply before the body. A rejection can then arrive before the file is streamed.
        // httpclient 3.1 waits a fixed 3 s for that reply and does not read the wait-for-continue
        // parameter set above.
        params.setBooleanParameter(HttpMethodParams.USE_EXPECT_CONTINUE, true);
        params.setLinger(YANDEX_UPLOAD_RESPONSE_TIMEOUT);
        cm.setParams(params);
        HttpClient mClient = new HttpClient(cm);
        mClient.setHostConfiguration(hostConfiguration);
        // The user name sent is the stored cloud auth token, not an email. AuthScope.ANY offers
        // the credentials to any host, port and realm that challenges.
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(getUserName(), getPassword());
        mClient.getState().setCredentials(AuthScope.ANY, creds);
        return mClient;
    }

    @Override
    public CloudAuthenticationDataBean makeAuthorizationRequest(CloudAuthenticationDataBean cloudAuthenticationData) {
        // Verifies a login by listing the server root with the given login and password. The
        // result is true only when the reply parses as a multistatus; every failure ends as result
        // false plus the stored ESCloudOperationException.
        HttpClient client = getConfiguredClient(cloudAuthenticationData.getLogin(), cloudAuthenticationData.getPassword());
        DavMethod davMeth = null;
        try {
            try {
                // Depth 1 asks for the root and its direct children; only the fact that a
                // multistatus comes back matters here.
                davMeth = new PropFindMethod(getHost() + "/", 3, 1);
                client.executeMethod(davMeth);
                // Jackrabbit throws DavException carrying the HTTP status when the reply is not a
                // successful multistatus, which is how a 401 reaches the handler below.
                davMeth.getResponseBodyAsMultiStatus();
                cloudAuthenticationData.setResult(true);
            } catch (HttpException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, null);
            } catch (IOException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, null);
            } catch (DavException e) {
                e.printStackTrace();
                // A 401 is reported as invalid account credentials instead of the generic mapping,
                // so the caller can tell a wrong password apart from a network fault.
                if (e.getErrorCode() == 401) {
                    throw new ESCloudOperationException(ConflictItem.CloudError.INVALID_ACCOUNT_CRED, e.getMessage(), e.getErrorCode(), false);
                }
                convertCloudExceptionToEsException(e, false, null);
            } finally {
                davMeth.releaseConnection();
            }
        } catch (ESCloudOperationException cloudAuthoriserError) {
            cloudAuthenticationData.setAuthorizationError(cloudAuthoriserError);
            cloudAuthenticationData.setResult(false);
        }
        return cloudAuthenticationData;
    }

    @Override
    public boolean isLinkedToCloud() {
        return super.isLinkedToCloud();
    }

    /**
     * Updates fields total cloud space , free space and user email in mCloudInfo for specific cloud storage
     */
    @Override
    protected void generateCloudInfo() {
        // Nothing is fetched for an unlinked account, and mCloudInfo keeps whatever it held.
        if (!PreferenceUtils.isCloudLinked(mContext, cloudStorage)) {
            return;
        }
        if (mCloudInfo == null) {
            // Created before the task starts because the task's error path reads and updates
            // mCloudInfo.
            mCloudInfo = new CloudInfo();
        }
        // The quota PROPFIND runs in the background. The caller returns at once, and mCloudInfo
        // changes later in onPostExecute.
        new UpdateCloudInfoTask().execute();
    }
    @Override
    public void convertCloudExceptionToEsException(Exception exception, boolean isOperationCanceled, CopyMoveUpdater longOperationUpdater) throws ESCloudOperationException {
        super.convertCloudExceptionToEsException(exception, isOperationCanceled, longOperationUpdater);
    }

    @Override
    public CloudFileMetadataORM constructCloudORMItemFromMeta(Object metaItem, boolean isFolder, boolean isDeleted, File localSourceFile) {
        return super.constructCloudORMItemFromMeta(metaItem, isFolder, isDeleted, localSourceFile);
    }

    /**
     * Turns an href into its last path segment. A literal '+' is escaped first because URLDecoder
     * would otherwise turn it into a space, for example "/docs/a+b%20c/" decodes to "/docs/a+b
     * c/", loses the trailing slash and yields "a+b c". If decoding fails, the raw href is used.
     */
    private String getTitleFromHREF(String href) {
        try {
            href = URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        href = StringUtils.removeEnd(href, "/");
        String title = FilenameUtils.getName(href);
        return title;
    }

    @Override
    public CloudFileProperties createCloudFilePropertiesFromMeta(Object metaBeanObj) {
        WebDAVCommonManager.DavComplexMetaBean metaBean = (WebDAVCommonManager.DavComplexMetaBean) metaBeanObj;
        DavPropertySet properties = metaBean.getPropertiesSet();
        String resourceURI = metaBean.getResourceUri();
        String creationDate = null;
        DavProperty<?> cDate = properties.get("creationdate");
        if (cDate != null && cDate.getValue() != null) {
            creationDate = cDate.getValue().toString();
        }
        String modificationDate = null;
        long modificationTimeStamp = 0l;
        DavProperty<?> lModifiedDate = properties.get("getlastmodified");
        if (lModifiedDate != null && lModifiedDate.getValue() != null) {
            modificationDate = lModifiedDate.getValue().toString();
            try {
                // getlastmodified is parsed in the HTTP date format. If parsing fails, the
                // timestamp stays 0.
                modificationTimeStamp = HttpDateFormat.modificationDateFormat().parse(modificationDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // Without getlastmodified, the creation date stands in for the modification time. If
            // that is also missing or unparsable, the timestamp is 0.
            try {
                modificationTimeStamp = !TextUtils.isEmpty(creationDate)? HttpDateFormat.creationDateFormat().parse(creationDate).getTime() : 0l;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        long size = 0l;
        DavProperty<?> fileSize = properties.get("getcontentlength");
        if (fileSize != null && fileSize.getValue() != null) {
            // getcontentlength must be a plain decimal string; a non-numeric value makes
            // Long.valueOf throw NumberFormatException out of this method.
            size = Long.valueOf(fileSize.getValue().toString());
        }

        boolean isFolder = isFolder(properties);
        String rev = "";
        String mimeType = "";
        String title = "";
        DavProperty<?> prop = properties.get("title");
        prop = properties.get("displayname");
        // displayname wins when the server sends it. Otherwise the title comes from the href's
        // last segment.
        if (prop != null) {
            title = prop.getValue().toString();
        } else {
            title = getTitleFromHREF(resourceURI);
        }
        if (!isFolder) {
            // Files need a getetag property because its value becomes the revision. Folders keep
            // an empty revision and MIME type.
            rev = properties.get("getetag").getValue().toString();
            // The MIME type is first guessed from the title's extension and then replaced by the
            // server's getcontenttype when that is given.
            mimeType = MimeTypes.getInstance().getMimeType(title, true);
            prop = properties.get("getcontenttype");
            if (prop != null && prop.getValue() != null) {
                mimeType = prop.getValue().toString();
            }
        }
        String decodedPath = null;
        try {
            // The path is decoded the same way as the title and loses any trailing slash, so the
            // folder href "/a/b%20c/" becomes "/a/b c". If decoding fails, decodedPath stays null.
            decodedPath = URLDecoder.decode(metaBean.getResourceUri().replace("+", "%2B"), "UTF-8");
            if(decodedPath.endsWith("/")){
                decodedPath = StringUtils.removeEndIgnoreCase(decodedPath, "/");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        CloudFileProperties cfp = new CloudFileProperties(decodedPath, title, rev, size, isFolder, modificationTimeStamp, mimeType);
        return cfp;
    }

    @Override
    public AbstractCloudManagerUnit getCloudUnit() {
        // A new unit is returned on each call, bound to this manager.
        return new YandexDiskCloudUnit(this);
    }

    @Override
    protected void cleanPreviousAccountData(String curToken) {
        // Local files, metadata and the cached navigation state are wiped only when a non-null new
        // token differs, ignoring case, from the stored one. A null or matching token leaves
        // everything in place.
        String prevToken = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
        if(curToken != null && !curToken.equalsIgnoreCase(prevToken)) {
            deleteAllLocalFilesAndMetadata();
            NavigationCacheKey navigationCacheKey = NavigationCacheKey.getinstance(UISection.Cloud, cloudStorage);
            EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(navigationCacheKey, null);
        }
    }

    @Override
    String getUserName() {
        // The stored auth token doubles as the WebDAV user name for every client in this class.
        return PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
    }

    @Override
    String getPassword() {
        return PreferenceUtils.getCloudPassword(mContext, cloudStorage);
    }

    @Override
    String getHost() {
        // Every request URI built in this file, except the download GET, starts with this server
        // address.
        return PreferenceUtils.getYandexDiskServerAddress(mContext);
    }

    @Override
    public boolean isAuthenticationComplete() {
        return isLinkedToCloud();
    }

    /**
     * @param properties the properties where to extract the isFolder flag
     * @return true if the properties describe a collection, false otherwise.
     */
    public boolean isFolder(DavPropertySet properties) {
        // Serialises the property set into a DOM and looks for a collection element written with
        // the "d:" or "D:" prefix. A set without one, or a parser configuration failure, gives
        // false.
        try {
            Element rType = properties.toXml(DomUtil.createDocument());
            if (rType.getElementsByTagName("d:collection").getLength() > 0
                    || rType.getElementsByTagName("D:collection").getLength() > 0) {
                return true;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    protected String getRootPathConstant() {
        return ROOT_PATH;
    }

    /**
     * PUT body that streams the file and stops early when the account is unlinked or the operation
     * is cancelled, aborting the PUT so the upload ends.
     */
    public static class YandexESRequestEntity extends ESRequestEntity {

        public YandexESRequestEntity(File file, String mimeType) {
            super(file, mimeType);
        }

        public YandexESRequestEntity(File file, String mimeType, CopyMoveUpdater longOperationsUpdater, ESProgressListener progressor, PutMethod putMethod, CloudStorages cloudStorage) {
            super(file, mimeType, longOperationsUpdater, progressor, putMethod, cloudStorage);
        }

        @Override
        public void writeRequest(OutputStream outStream) throws IOException {
            // The file is sent in 8 KB chunks, with the link and cancel checks made before each
            // chunk is written.
            byte b[] = new byte[8192];
            InputStream is = new FileInputStream(file);
            try {
                while (true) {
                    int n = is.read(b);
                    if (n < 0) break;
                    // The checks run after a read but before the write, so the chunk just read is
                    // never sent once an interrupt is detected.
                    if (!CloudUtils.isLinkedToCloudLoclaCheck(cloudStorage)) {
                        // The interrupt reason and flag set here are what uploadFileWithRequest's
                        // IOException handler inspects to choose its error.
                        longOperationsUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
                        longOperationsUpdater.setOperationInterrupted(true);
                        if(putMethod != null)
                            putMethod.abort();
                        break;
                    }
                    if (longOperationsUpdater.isCanceled()) {
                        longOperationsUpdater.setOperationInterrupted(true);
                        Log.i("encryption.connect", getClass().getSimpleName()+" "+cloudStorage  +  " " + longOperationsUpdater.getOperation() +
                                " start canceling of bytes transferring cycle " + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext(), System.currentTimeMillis()));

                        if(putMethod != null) {
                            putMethod.abort();
                            Log.i("encryption.connect", getClass().getSimpleName()+" "+cloudStorage  + " " + longOperationsUpdater.getOperation() +
                                    " SUCCESS canceling of bytes transferring cycle " + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext(), System.currentTimeMillis()));
                        } else {
                            Log.d("encryption.connect", getClass().getSimpleName()+" "+cloudStorage  + " " + longOperationsUpdater.getOperation() +
                                    " start canceling of bytes transferring cycle " + "ERROR, putMethod == null");
                        }

                        break;
                    }
                    outStream.write(b, 0, n);
                    // Counting stops once transferredBytes reaches the file length. For a
                    // 20000-byte file, chunks of 8192, 8192 and 3616 bring it to 20000, and any
                    // later write leaves it there.
                    if(this.transferredBytes < file.length()) {
                        this.transferredBytes += n;
                        this.progressor.onProgress(n, file.length());
                    }
                    Log.d("encryption.cloudfiles", "transferredBytes= " + transferredBytes);
                }
            } catch (SSLException e) {
                Log.d("encryption.cloudfiles", "transferredBytes= " + this.transferredBytes + "; Error= " + e.getMessage());
            } finally {
                is.close();
                // The byte count is stored on the updater because the uploader's result bean reads
                // it from there, not from this entity.
                longOperationsUpdater.setLastFileBytesProcessed(this.transferredBytes);
            }

        }
    }

    /**
     * Performs the WebDAV requests for a single cloud manager. Each request uses a fresh client
     * from getConfiguredClient, and I/O failures are passed to convertCloudExceptionToEsException
     * with this unit's longOperationUpdater.
     */
    private class YandexDiskCloudUnit extends AbstractCloudManagerUnit {
        private PutMethod putMethod;
        private GetMethod getMethod;

        public YandexDiskCloudUnit(CloudManager myCloudManager) {
            super(myCloudManager);
        }

        @Override
        public DownloadUploadResultBean uploadFileFromPath(String localSourceFilePath, String fileName, String destFilePath, String modificationDate, boolean isNeedToLive, boolean isNeedToReplace) throws ESCloudOperationException {
            // The uploader receives only the local path and the destination folder; the uploaded
            // name is the local file's own name.
            YandexDiskCloudManager.FileUploader fileUploader = new YandexDiskCloudManager.FileUploader(this, localSourceFilePath, destFilePath);
            fileUploader.startOperation();
            return fileUploader.sendOperationResultToCaller();
        }

        @Override
        public CloudFileProperties createFolder(String newFolderPath, String folderName) throws ESCloudOperationException {
            // The returned properties are marked as a directory explicitly, whatever the
            // collection check on the fetched metadata found.
            Object metaObj = doCreateFolder(newFolderPath, folderName);
            CloudFileProperties cfp = createCloudFilePropertiesFromMeta(metaObj);
            cfp.setDirectory(true);
            return cfp;
        }

        @Override
        protected Object doCreateFolder(String newFolderPath, String folderName) throws ESCloudOperationException {
            // Folder URIs end in a slash, for example "/new dir" becomes host + "/new%20dir/".
            String pathStr = getFullUriFromPath(newFolderPath, true);
            MkColMethod mkcolMethod = new MkColMethod(pathStr);
            try {
                HttpClient client = getConfiguredClient();
                client.executeMethod(mkcolMethod);
                int resCode = mkcolMethod.getStatusCode();
                // On 201 Created the folder's metadata is fetched with a second PROPFIND and
                // returned.
                if (resCode == HttpStatus.SC_CREATED) {
                    return doLoadFolderMeta(newFolderPath);
                } else {
                    Log.e("encryption.cloudfiles", cloudStorage.name() + " create folder error. Status code = " + resCode);
                    // A 405 reply to MKCOL means the target already exists and is reported as
                    // ALREADY_EXISTS. Any other non-201 status goes through
                    // createESCloudExceptionFromStatusCode.
                    if (resCode == HttpStatus.SC_METHOD_NOT_ALLOWED) {
                        ESCloudOperationException esCloudOperationException = new ESCloudOperationException(ConflictItem.CloudError.ALREADY_EXISTS, "already exists", false);
                        throw esCloudOperationException;
                    } else {
                        throw createESCloudExceptionFromStatusCode(resCode);
                    }
                }
            } catch (IOException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                mkcolMethod.releaseConnection();
            }
            // Reached only when the conversion of an IOException does not throw.
            return null;
        }

        @Override
        public boolean deleteFile(String filePath, boolean isFile, boolean deleteEntryDB, boolean deleteLocalFile) throws ESCloudOperationException {
            boolean result = false;
            // With deleteLocalFile set, no server request is sent and the delete counts as
            // successful, so only handleFileDeleteSuccess runs for the path.
            if (!deleteLocalFile) {
                result = doDeleteFile(filePath, isFile, deleteEntryDB);
            } else {
                result = true;
            }
            if (result) {
                handleFileDeleteSuccess(filePath);
            }
            return result;
        }

        @Override
        public boolean doDeleteFile(String filePath, boolean isFile, boolean deleteEntryDB) throws ESOperationException {
            String pathStr = getFullUriFromPath(filePath, isFile);
            DeleteMethod deleteMethod = new DeleteMethod(pathStr);
            boolean result = false;
            try {
                HttpClient client = getConfiguredClient();
                client.executeMethod(deleteMethod);
                int resCode = deleteMethod.getStatusCode();
                // 204, 200 and 404 all count as success, so deleting an item already gone from the
                // server still returns true. Other statuses return false without throwing.
                if (resCode == HttpStatus.SC_NO_CONTENT || resCode == HttpStatus.SC_OK || resCode == HttpStatus.SC_NOT_FOUND) {
                    result = true;
                }

            } catch (IOException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                deleteMethod.releaseConnection();
            }
            return result;
        }

        @Override
        public CloudFileProperties renameItem(String oldFilePath, String newFilePath, boolean isFolder) throws ESCloudOperationException {
            CloudFileProperties cfp = null;
            String oldPathStr = getFullUriFromPath(oldFilePath, isFolder);
            String filePathStrTo = getFullUriFromPath(newFilePath, isFolder);
            // The third MoveMethod argument is the overwrite flag, set to false.
            MoveMethod moveMethod = new MoveMethod(oldPathStr, filePathStrTo, false);
            try {
                HttpClient client = getConfiguredClient();
                client.executeMethod(moveMethod);
                int resCode = moveMethod.getStatusCode();
                // Only 201 Created counts as a successful rename. The new path's metadata is then
                // fetched as a folder or as a file to build the result.
                if (resCode == HttpStatus.SC_CREATED) {
                    Object metaObj = null;
                    if (isFolder) {
                        metaObj = doLoadFolderMeta(newFilePath);
                    } else {
                        metaObj = doLoadFileMeta(newFilePath);
                    }
                    cfp = createCloudFilePropertiesFromMeta(metaObj);
                    if (isFolder) {
                        cfp.setDirectory(true);
                    }
                } else {
                    if (resCode == HttpStatus.SC_NOT_FOUND) {
                        // On 404 the local path for the old cloud path is resolved before the
                        // status is turned into an exception.
                        makeLocalFilePathFromCloudPathOrID(oldFilePath, null);
                    }
                    throw createESCloudExceptionFromStatusCode(resCode);
                }

            } catch (IOException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                moveMethod.releaseConnection();
            }
            return cfp;
        }

        @Override
        public List<?> loadCoreFileList() {
            // Lists the outer manager's rootPath.
            return loadFilesFoldersMetaList(YandexDiskCloudManager.this.rootPath);
        }

        /**
         * Builds host + percent-encoded path and adds a trailing slash for folders, for example
         * "/My Docs" as a folder becomes host + "/My%20Docs/". If encoding fails, the result is
         * the bare host.
         */
        protected String getFullUriFromPath(String cloudPathOrID, boolean isFolder) {
            if ((isFolder) && !cloudPathOrID.endsWith("/")) {
                cloudPathOrID += "/";
            }
            String urlPath = "";
            try {
                urlPath = URIUtil.encodePath(cloudPathOrID);
            } catch (URIException e) {
                e.printStackTrace();
            }
            String pathStr = getHost() + urlPath;
            return pathStr;
        }

        @Override
        public List<WebDAVCommonManager.DavComplexMetaBean> loadFilesFoldersMetaList(String cloudPathOrID) throws ESCloudOperationException {
            List<WebDAVCommonManager.DavComplexMetaBean> davComplexMetaBeanList = new ArrayList<WebDAVCommonManager.DavComplexMetaBean>();
            PropFindMethod propFindMethod = null;
            if (!cloudPathOrID.endsWith("/")) {
                cloudPathOrID += "/";
            }
            try {
                // The path is encoded before the request and the self-entry comparison, so both
                // use the same encoded form.
                cloudPathOrID = URIUtil.encodePath(cloudPathOrID);
            } catch (URIException e) {
                e.printStackTrace();

            }
            try {
                propFindMethod = new PropFindMethod(getHost() + cloudPathOrID, 3, 1);
                HttpClient client = getConfiguredClient();
                client.executeMethod(propFindMethod);
                MultiStatus multiStatus = propFindMethod.getResponseBodyAsMultiStatus();
                MultiStatusResponse[] responses = multiStatus.getResponses();
                for (int i = 0; i < responses.length; i++) {
                    MultiStatusResponse response = responses[i];
                    String resourceURI = response.getHref();
                    if (resourceURI.equalsIgnoreCase(cloudPathOrID)) {
                        continue;
                    }
                    // Only properties the server returned with status 200 are kept for each entry.
                    DavPropertySet properties = response.getProperties(HttpStatus.SC_OK);
                    YandexDavComplexMetaBean davComplexMetaBean = new YandexDavComplexMetaBean(resourceURI, properties);
                    davComplexMetaBeanList.add(davComplexMetaBean);
                }
            } catch (IOException e) {
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } catch (DavException e) {
                if (e.getErrorCode() == 401) {
                    // A 401 first triggers the authorisation-error handling, and the exception is
                    // then converted as usual.
                    throwCloudAuthorisationErrorIntent();
                }
                e.printStackTrace();
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            } finally {
                propFindMethod.releaseConnection();
            }
            return davComplexMetaBeanList;
        }

        @Override
        public List<CloudFileProperties> loadFolderMetaList(String cloudFolderPathOrID, boolean keepCurrentParentPOrID) {
            List<CloudFileProperties> listCloudFileProperties = new ArrayList<CloudFileProperties>();
            List<WebDAVCommonManager.DavComplexMetaBean> davComplexMetaBeanList = loadFilesFoldersMetaList(cloudFolderPathOrID);
            for (WebDAVCommonManager.DavComplexMetaBean davComplexMetaBeanItem : davComplexMetaBeanList) {
                CloudFileProperties cfp = createCloudFilePropertiesFromMeta(davComplexMetaBeanItem);
                listCloudFileProperties.add(cfp);
            }
            return listCloudFileProperties;
        }


        @Override
        public List<WebDAVCommonManager.DavComplexMetaBean> loadAllLevelChildFilesByParentPathOrID(String cloudFolderPathOrID, LoadDataCanceler loadDataCanceler) throws ESCloudOperationException {
            List<WebDAVCommonManager.DavComplexMetaBean> listFilesResult = new ArrayList<WebDAVCommonManager.DavComplexMetaBean>();
            if (loadDataCanceler.isCancelLoad()) {
                return listFilesResult;
            }
            List<WebDAVCommonManager.DavComplexMetaBean> childrenList = loadFilesFoldersMetaList(cloudFolderPathOrID);
            for (WebDAVCommonManager.DavComplexMetaBean davComplexMetaBeanItem : childrenList) {
                if (loadDataCanceler.isCancelLoad()) {
                    return listFilesResult;
                }
                if (davComplexMetaBeanItem.isFolder()) {
                    // Subfolders are recursed into by their decoded path, because the listing
                    // encodes the path again.
                    String folderPath = davComplexMetaBeanItem.getDecodedPath();
                    List<WebDAVCommonManager.DavComplexMetaBean> subFolderFiles = loadAllLevelChildFilesByParentPathOrID(folderPath, loadDataCanceler);
                    listFilesResult.addAll(subFolderFiles);
                } else {
                    listFilesResult.add(davComplexMetaBeanItem);
                }
            }
            return listFilesResult;
        }

        @Override
        public List<CloudFileProperties> loadAllLevelChildCloudFilePropertiesByParentPathOrID(String cloudFolderPathOrID, LoadDataCanceler loadDataCanceler) throws ESCloudOperationException {
            List<CloudFileProperties> listCFPResult = new ArrayList<CloudFileProperties>();
            List<WebDAVCommonManager.DavComplexMetaBean> listFiles = loadAllLevelChildFilesByParentPathOrID(cloudFolderPathOrID, loadDataCanceler);
            for (WebDAVCommonManager.DavComplexMetaBean davComplexMetaBeanItem : listFiles) {
                if (loadDataCanceler.isCancelLoad()) {
                    return listCFPResult;
                }
                CloudFileProperties cloudFileProperties = createCloudFilePropertiesFromMeta(davComplexMetaBeanItem);
                listCFPResult.add(cloudFileProperties);
            }
            return listCFPResult;
        }

        @Override
        public List<WebDAVCommonManager.DavComplexMetaBean> loadFolderMetaListWithChildOnlyDownloadedFiles(String folderPathOrID) throws ESCloudOperationException {
            List<WebDAVCommonManager.DavComplexMetaBean> listChildrenFiles = new ArrayList<WebDAVCommonManager.DavComplexMetaBean>();
            CloudFileProperties cfp = loadFolderMeta(folderPathOrID);
            if (cfp == null || cfp.isDeleted()) {
                throw new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, "folder meta has flag isDeleted = true", false);
            }
            List<CloudFileMetadataORM> childFilesListORM = CloudFileMetadataORM.getAllLevelCloudFilesDownloadedByParentPath(mContext, cloudStorage, folderPathOrID);
            if (childFilesListORM != null && !childFilesListORM.isEmpty()) {
                for (CloudFileMetadataORM item : childFilesListORM) {
                    WebDAVCommonManager.DavComplexMetaBean childMeta = doLoadFileMeta(item.getCloud_path());
                    listChildrenFiles.add(childMeta);
                }
            }
            return listChildrenFiles;
        }

        @Override
        public List<CloudFileProperties> loadFolderCloudFilePropertiesListWithChildOnlyDownloadedFiles(String cloudFolderPath) throws ESCloudOperationException {
            List<CloudFileProperties> listCFPChild = new ArrayList<CloudFileProperties>();
            List<WebDAVCommonManager.DavComplexMetaBean> listFiles = loadFolderMetaListWithChildOnlyDownloadedFiles(cloudFolderPath);
            for (WebDAVCommonManager.DavComplexMetaBean davComplexMetaBeanItem : listFiles) {
                CloudFileProperties cloudFileProperties = createCloudFilePropertiesFromMeta(davComplexMetaBeanItem);
                listCFPChild.add(cloudFileProperties);
            }
            return listCFPChild;
        }

        @Override
        public CloudFileProperties loadItemMeta(String cloudPathOrID, boolean isFolder) throws ESCloudOperationException {
            // The lookup is always sent without an added trailing slash.
            DavComplexMetaBean metaBean = doLoadFileMeta(cloudPathOrID);
            CloudFileProperties cfp = createCloudFilePropertiesFromMeta(metaBean);
            return cfp;
        }

        protected CloudFileProperties loadFolderMeta(String folderPathOrID) throws ESCloudOperationException {
            DavComplexMetaBean metaBean = doLoadFolderMeta(folderPathOrID);
            CloudFileProperties cfp = createCloudFilePropertiesFromMeta(metaBean);
            return cfp;
        }

        /**
         * Fetches one resource's metadata with a depth-1 PROPFIND and keeps only the first
         * multistatus entry, which is taken to be the requested resource. The result is null when
         * an error is converted without throwing.
         */
        private DavComplexMetaBean doLoadFileMeta(String cloudPathOrID) throws ESOperationException {
            PropFindMethod propFindMethod = null;
            YandexDavComplexMetaBean davComplexMetaBean = null;
            try {
                // The caller passes an unencoded path, and encoding happens here. The upload path
                // therefore calls this with the plain destination path.
                cloudPathOrID = URIUtil.encodePath(cloudPathOrID);
            } catch (URIException e) {
                e.printStackTrace();
            }
            try {
                propFindMethod = new PropFindMethod(getHost() + cloudPathOrID, 3, 1);
                HttpClient client = getConfiguredClient();
                client.executeMethod(propFindMethod);
                MultiStatus multiStatus = propFindMethod.getResponseBodyAsMultiStatus();

                MultiStatusResponse[] responses = multiStatus.getResponses();
                MultiStatusResponse response = responses[0];
                String resourceURI = response.getHref();
                DavPropertySet properties = response.getProperties(HttpStatus.SC_OK);
                davComplexMetaBean = new YandexDavComplexMetaBean(resourceURI, properties);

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
                propFindMethod.releaseConnection();
            }
            return davComplexMetaBean;
        }

        private DavComplexMetaBean doLoadFolderMeta(String cloudPathOrID) throws ESOperationException {
            // Collection URIs get a trailing slash before the same lookup is made.
            if (!cloudPathOrID.endsWith("/")) {
                cloudPathOrID += "/";
            }
            return doLoadFileMeta(cloudPathOrID);
        }

        @Override
        protected DownloadUploadResultBean doDownloadFile(String cloudPathOrID) throws ESCloudOperationException {
            // Downloads run through a FileDownloader, whose result bean carries the metadata, byte
            // count and local file.
            YandexDiskCloudManager.FileDownloader fileDownloader = new YandexDiskCloudManager.FileDownloader(this, cloudPathOrID);
            fileDownloader.startOperation();
            return fileDownloader.sendOperationResultToCaller();
        }

        @Override
        public List<CloudFileProperties> loadFolderMetaList(String cloudMirrorOrSearchFolderPathOrID, String searchPath, boolean keepCurrentParentPOrID) throws ESCloudOperationException {
            return loadFolderMetaList(cloudMirrorOrSearchFolderPathOrID, keepCurrentParentPOrID);
        }

        @Override
        public CloudFileProperties loadItemMeta(String cloudPathOrID, String keepCurrentParentPOrID, boolean cloudMirrorOrSearchFolderPathOrID) {
            return loadItemMeta(cloudPathOrID, cloudMirrorOrSearchFolderPathOrID);
        }

        @Override
        public boolean isFileFolderNameExists(String fileName, String parentPath, boolean isLoadCurrentViewFromCloud) {
            // A slash is inserted only when neither side supplies one, so "/docs" + "a.txt" and
            // "/docs/" + "a.txt" both give "/docs/a.txt".
            String path = (!parentPath.endsWith("/") && !fileName.startsWith("/") ? parentPath + "/" : parentPath) + fileName;
            CloudFileProperties cfp = loadItemMeta(path, isLoadCurrentViewFromCloud);
            // The item counts as existing only if it is found, not deleted, and its decoded path
            // equals the requested path ignoring case.
            if (cfp != null && !cfp.isDeleted() && cfp.getPath().equalsIgnoreCase(path))
                return true;
            return false;
        }

        @Override
        public long importFileToCloud(String cloudPathOrID, String localFilePath) {
            return 0;
        }

    }

    /**
     * Uploads one local file with a single PUT when startOperation is called. The server's
     * metadata for the uploaded file is kept in resultCFP, and the bytes sent are read back from
     * the updater.
     */
    class FileUploader implements DownloaderUploader {
        String srsFilePath;
        private String destDir;
        YandexDiskCloudUnit cloudUnit;
        HttpClient client;
        File srcFile;
        CloudFileProperties resultCFP;
        private Runnable uRunnable;
        private PutMethod putMethod;

        public FileUploader(YandexDiskCloudUnit cloudUnit, String srsFilePath, String destDir) {
            this.cloudUnit = cloudUnit;
            this.srsFilePath = srsFilePath;
            this.destDir = destDir;
        }

        @Override
        public void prepareInputStream() {

        }

        @Override
        public void prepareOutputStream() {

        }

        @Override
        public void loadFileMetaBeforeOperation() {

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
        public void startOperation() {
            uploadFileWithRequest(srsFilePath, destDir);
        }

        public long uploadFileWithRequest(String srsFilePath, String dstCloudFolder) {
            // Clears the updater's per-operation values so counts and flags from an earlier
            // transfer do not affect this one.
            cloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();
            if (StringUtils.isEmpty(srsFilePath)) {
                throw new ESCloudOperationException(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS, " local file path is null", false, false);
            }
            srcFile = new File(srsFilePath);
            String filenameFrom = srcFile.getName();
            // The folder is joined to the file name as is, so dstCloudFolder needs a trailing
            // slash, for example "/backup/" + "a.txt" gives "/backup/a.txt".
            String dstCloudFilePath = dstCloudFolder + filenameFrom;
            try {
                dstCloudFilePath = URIUtil.encodePath(dstCloudFilePath);
            } catch (URIException e) {
                e.printStackTrace();
            }
            String pathStr = getHost() + dstCloudFilePath;
            putMethod = new PutMethod(pathStr);
            YandexESRequestEntity requestEntity = new YandexESRequestEntity(srcFile, MimeTypes.getInstance().getMimeType(srcFile.getName(), true),
                    cloudUnit.longOperationUpdater, new CommonCloudOperationsProgressListener(cloudUnit.longOperationUpdater), putMethod, cloudStorage);
            putMethod.setRequestEntity(requestEntity);
            // Uses the upload client with five-minute timeouts and Expect: 100-continue.
            client = getUploadConfiguredClient();
            int resCode = 0;
            boolean successResponse = false;
            Object resMeta = null;
            try {
                resCode = client.executeMethod(putMethod);
                // 200, 204 and 201 count as success. The uploaded file's metadata is then re-read
                // using the unencoded path, which doLoadFileMeta encodes itself.
                if (resCode == HttpStatus.SC_OK || resCode == HttpStatus.SC_NO_CONTENT || resCode == HttpStatus.SC_CREATED) {
                    successResponse = true;
                    resMeta = cloudUnit.doLoadFileMeta(dstCloudFolder + srcFile.getName());
                } else {
                    successResponse = false;
                }
            } catch (HttpException e) {
                convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
            } catch (final IOException e) {
                // An unknown host is reported as no connection. Otherwise an interrupt reason set
                // by the request entity takes precedence over a user cancellation, and anything
                // else goes through the generic conversion.
                if (e instanceof UnknownHostException) {
                    throw new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION, e.getMessage(), true, true);
                } else if (cloudUnit.longOperationUpdater.getInterruptReason() != null) {
                    throw new ESCloudOperationException(cloudUnit.longOperationUpdater.getInterruptReason(), "operation interrupted due to " + cloudUnit.longOperationUpdater.getInterruptReason(), true);
                } else if (cloudUnit.longOperationUpdater.isCanceled()) {
                    throw new ESCloudOperationException(ConflictItem.ConflictReason.OPERATION_CANCELED, "operation canceled by user", true);
                } else {
                    convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
                }
            } finally {
                Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage + " " + cloudUnit.longOperationUpdater.getOperation() +
                        " start canceling of bytes transferring cycle " + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext(), System.currentTimeMillis()));
                // The PUT is aborted and released in every outcome, including success, before the
                // result is examined.
                putMethod.abort();
                Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage + " " + cloudUnit.longOperationUpdater.getOperation() +
                        " SUCCESS canceling of bytes transferring cycle " + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext(), System.currentTimeMillis()));

                putMethod.releaseConnection();
            }
            if (successResponse) {
                resultCFP = createCloudFilePropertiesFromMeta(resMeta);
                Log.i("encryption.cloudfiles", cloudStorage.name() + ": File " + srcFile.getName() + " Uploaded to " + cloudStorage.name() +
                        ", the uploaded file's rev is: " + resultCFP.getRevision());
            } else {
                // A failed status, or a status of 0 left after an HttpException whose conversion
                // did not throw, is turned into an exception by code.
                throw createESCloudExceptionFromStatusCode(resCode);
            }
            // Returns the size the server reports for the uploaded file, or 0 without metadata.
            long processedBytes = (resultCFP != null) ? resultCFP.getSize() : 0;
            return processedBytes;
        }

        @Override
        public long sendOperationResultByBytesToCaller() {
            return cloudUnit.longOperationUpdater.getLastFileBytesProcessed();
        }

        @Override
        public DownloadUploadResultBean sendOperationResultToCaller() {
            // Reports the bytes the request entity recorded on the updater, together with the
            // local source file.
            DownloadUploadResultBean dresult = new DownloadUploadResultBean(resultCFP, cloudUnit.longOperationUpdater.getLastFileBytesProcessed(), srcFile);
            return dresult;
        }

        @Override
        public CloudFileProperties getResultFileMeta() {
            return resultCFP;
        }
    }

    /**
     * Downloads one cloud file into a temp file with a GET and renames it to the local destination
     * once the written byte count equals the server-reported size. Up to two retries resume from
     * the bytes already written.
     */
    public class FileDownloader implements DownloaderUploader {
        /**
         * Holds only the encoded path. The GET is built from it without the host prefix used by
         * the other requests in this file.
         */
        String urlPath = null;
        private String cloudPathOrID;

        DavComplexMetaBean fileMeta;
        private GetMethod getMethod;
        private HttpClient client;
        private CloudFileProperties cfp;

        YandexDiskCloudUnit cloudUnit;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String destFilePath;
        OutputStreamManager outputStreamManager = null;
        private File resultFile;
        boolean operationSuccess = false;
        /**
         * Holds the I/O error from the current copy; it is cleared after each chunk written
         * without error.
         */
        IOException lowLevelOperationException = null;

        public FileDownloader(YandexDiskCloudUnit cloudUnit, String cloudPathOrID) {
            this.cloudUnit = cloudUnit;
            this.cloudPathOrID = cloudPathOrID;
            try {
                urlPath = URIUtil.encodePath(cloudPathOrID);
            } catch (URIException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void startOperation() {
            // Order matters: metadata first so the expected size is known, then the temp output
            // file, then the first GET. Retries reopen only the GET.
            cloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();
            loadFileMetaBeforeOperation();
            prepareOutputStream();
            prepareInputStream();
            Random rand = new Random();
            boolean retryOperation = false;
            // With the count starting at 0, at most three attempts run. A back-off error at counts
            // 0 and 1 sleeps 1000–2000 ms and then 2000–3000 ms, and at count 2 the error is
            // converted instead.
            while (cloudUnit.longOperationUpdater.getRetryCount() <= 2) {
                try {
                    if (retryOperation) {
                        // The output stream is not reopened on a retry, so the next copy skips the
                        // bytes already processed and appends the rest.
                        prepareInputStream();
                    }
                    performOperation();
                    retryOperation = false;
                } catch (ESOperationException e) {
                    // An exception without the back-off flag is not rethrown here. The finally
                    // block then calls onFailedOperation, which throws PARTIAL_FILE_ERROR in its
                    // place.
                    if (e instanceof ESCloudOperationException && ((ESCloudOperationException) e).isUseExpBackOff()) {
                        if (cloudUnit.longOperationUpdater.getRetryCount() != 2) {
                            retryOperation = true;
                            try {
                                Thread.sleep((int) (Math.pow(2, cloudUnit.longOperationUpdater.getRetryCount()) * 1000 + rand.nextInt(1001)));
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                                // An interrupted sleep restores the thread's interrupt flag and
                                // ends the retries.
                                Thread.currentThread().interrupt();
                                retryOperation = false;
                            }
                        } else {
                            retryOperation = false;
                            handleOperationFinish(false, outputStreamManager, cloudUnit.operationTempFilePath);
                            convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
                        }
                    }
                } finally {
                    // Completion handling and the connection release happen only on the last
                    // attempt. A retrying attempt keeps the GET until prepareInputStream replaces
                    // it.
                    if (!retryOperation) {
                        if (operationSuccess) {
                            onSuccessOperation();
                        } else {
                            onFailedOperation();
                        }
                        getMethod.releaseConnection();
                    }
                }
                if (retryOperation) {
                    cloudUnit.longOperationUpdater.incrementRetryCount();
                } else {
                    break;
                }
            }
        }

        @Override
        public void prepareInputStream() {
            String pathStr = urlPath;
            getMethod = new GetMethod(pathStr);
            client = getConfiguredClient();
            try {
                // The body stream is taken only on 200. Any other status leaves inputStream as it
                // was, so performOperation does nothing and the download ends in
                // onFailedOperation.
                client.executeMethod(getMethod);
                if (getMethod.getStatusCode() == HttpStatus.SC_OK) {
                    inputStream = getMethod.getResponseBodyAsStream();
                }
            } catch (IOException e) {
                boolean isNetworkError = e instanceof UnknownHostException;
                // An unknown host is flagged when converting the failure.
                convertCloudExceptionToEsException(e, isNetworkError, cloudUnit.longOperationUpdater);
            }
        }

        @Override
        public void prepareOutputStream() {
            // The temp path is computed only when the unit has none, and the file is opened for
            // overwrite, so each download starts from an empty temp file.
            destFilePath = cloudUnit.makeLocalFilePathFromCloudPathOrID(cloudPathOrID, null);
            if (TextUtils.isEmpty(cloudUnit.operationTempFilePath)) {
                cloudUnit.operationTempFilePath = YandexDiskCloudUnit.getDestDownloadTempFilePath(destFilePath);
            }
            outputStreamManager = new OutputStreamManager(mContext, false);
            try {
                outputStream = outputStreamManager.getWritableStreamFromPathOverwrite(cloudUnit.operationTempFilePath);
            } catch (FileNotFoundException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
            } catch (IOException e) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
            } catch (NullPointerException e) {
                // A NullPointerException while opening, for example from a missing path, is
                // reported as LOCAL_FILE_NOT_EXISTS.
                throw new ESCloudOperationException(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS, " error in creating local file", false, false);
            }
        }

        @Override
        public void loadFileMetaBeforeOperation() {
            // Fetched before any transfer so cfp.getSize is available for the completion check in
            // performOperation.
            fileMeta = cloudUnit.doLoadFileMeta(cloudPathOrID);
            cfp = createCloudFilePropertiesFromMeta(fileMeta);
        }

        @Override
        public void performOperation() throws ESCloudOperationException {
            long totalFileBytesRead = 0;
            if (outputStream != null && inputStream != null) {
                // A cancellation seen here finishes the operation as failed. The copy below still
                // starts and then throws OPERATION_CANCELED from its finally block.
                if (cloudUnit.longOperationUpdater.isCanceled()) {
                    handleOperationFinish(false, outputStreamManager, cloudUnit.operationTempFilePath);
                    resultFile = null;
                }
                // The updater's running total is passed as the start byte, so a retry skips what
                // earlier attempts already wrote.
                totalFileBytesRead = copyInputStreamToOutput(inputStream, cloudUnit.longOperationUpdater.getLastFileBytesProcessed(), outputStream, cfp.getSize(), new CommonCloudOperationsProgressListener(cloudUnit.longOperationUpdater), false);
                try {
                    outputStream.flush();
                    outputStream.close();
                    Log.d("encryption.cloudfiles", getClass().getSimpleName() + " outputStream closed, file path =" + destFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.d("encryption.cloudfiles", getClass().getSimpleName() + " longOperationUpdater total bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());
                Log.d("encryption.cloudfiles", getClass().getSimpleName() + " cfp total file size = " + cfp.getSize());
                Log.d("encryption.cloudfiles", getClass().getSimpleName() + " copyInputStreamToOutput return = " + totalFileBytesRead);
                if (cloudUnit.longOperationUpdater.getLastFileBytesProcessed() == cfp.getSize()) {
                    operationSuccess = true;
                }

            }
        }

        @Override
        public void onSuccessOperation() {
            // A failed rename is logged and the operation fails.
            File tempDownloadedFile = new File(cloudUnit.operationTempFilePath);
            resultFile = new File(destFilePath);

            if (!tempDownloadedFile.renameTo(resultFile)) {
                Log.e("encryption.cloudfiles", getClass().getSimpleName() + " failed tp rename tempDownloadedFile. Storage: " + cloudStorage + " file path:" + resultFile.getPath());
                operationSuccess = false;
                onFailedOperation();
            }
            operationSuccess = true;
            handleOperationFinish(true, outputStreamManager, destFilePath);
            Log.i("encryption.cloudfiles", cloudStorage.name() + ": finished downloading file: " + cloudPathOrID + " The file's rev is: " + cfp.getRevision());
        }

        @Override
        public void onFailedOperation() {
            handleOperationFinish(operationSuccess, outputStreamManager, cloudUnit.operationTempFilePath);
            throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, " local file path is null", false, false);
        }

        @Override
        public long sendOperationResultByBytesToCaller() {
            return cloudUnit.longOperationUpdater.getLastFileBytesProcessed();
        }

        @Override
        public DownloadUploadResultBean sendOperationResultToCaller() {
            // resultFile is set only by onSuccessOperation, so it is null unless the rename step
            // ran.
            DownloadUploadResultBean dresult = new DownloadUploadResultBean(cfp, cloudUnit.longOperationUpdater.getLastFileBytesProcessed(), resultFile);
            return dresult;
        }

        @Override
        public CloudFileProperties getResultFileMeta() {
            return cfp;
        }

        /**
         * Copies the GET body in 64 KB chunks, first skipping startbyte bytes. It returns the
         * bytes copied in this call only when the stream ends without an interrupt or cancel;
         * otherwise it throws, and the count is added to the updater's running total in either
         * case.
         */
        public long copyInputStreamToOutput(InputStream input, long startbyte, OutputStream output, long fileTotalSize, ESProgressListener progressListener, boolean isNeedToCloseOutputStream) throws ESOperationException {
            long totalByteCount = 0;

            BufferedInputStream bufferInputStream = new BufferedInputStream(input, 64 * 1024);
            BufferedOutputStream out = new BufferedOutputStream(output);
            try {
                long totalSkippedBytes = 0;
                // Bytes are skipped on the raw stream before the buffered wrapper reads anything,
                // so no buffered data is lost. skip may return fewer bytes than asked, hence the
                // loop.
                while (totalSkippedBytes < startbyte) {
                    long toSkip = startbyte - totalSkippedBytes;
                    totalSkippedBytes += input.skip(toSkip);
                }
                Log.d("encryption.cloudfiles", cloudStorage.name() + " IS try to skip bytes =  " + startbyte);
                Log.d("encryption.cloudfiles", cloudStorage.name() + " IS skipped bytes = " + totalSkippedBytes);

                byte buffer[] = new byte[64 * 1024];
                int readSize;

                while ((readSize = bufferInputStream.read(buffer)) != -1) {
                    // The link state is checked through the outer manager before each chunk is
                    // written. An unlinked account records ACCOUNT_UNLINKED and aborts the GET.
                    if (!isLinkedToCloud()) {
                        cloudUnit.longOperationUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
                        cloudUnit.longOperationUpdater.setOperationInterrupted(true);
                        if (getMethod != null)
                            getMethod.abort();
                        break;
                    }
                    if (cloudUnit.longOperationUpdater.isCanceled()) {
                        // A cancel marks the operation interrupted and aborts the GET. The finally
                        // block below then turns the cancel into OPERATION_CANCELED.
                        cloudUnit.longOperationUpdater.setOperationInterrupted(true);
                        Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage + " " + cloudUnit.longOperationUpdater.getOperation() +
                                " start canceling of bytes transferring cycle " + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext(), System.currentTimeMillis()));

                        if (getMethod != null) {
                            getMethod.abort();
                            Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage + " " + cloudUnit.longOperationUpdater.getOperation() +
                                    " SUCCESS canceling of bytes transferring cycle " + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext(), System.currentTimeMillis()));
                        } else {
                            Log.d("encryption.connect", getClass().getSimpleName() + " " + cloudUnit.myCloudManager.cloudStorage + " " + cloudUnit.longOperationUpdater.getOperation() +
                                    " start canceling of bytes transferring cycle " + "ERROR, getMethod == null");
                        }
                        break;

                    }
                    totalByteCount += readSize;
                    out.write(buffer, 0, readSize);
                    progressListener.onProgress(readSize, fileTotalSize);
                    // A chunk written without error clears any earlier stored exception.
                    lowLevelOperationException = null;
                }
                // The finally block still runs after this return and throws instead whenever an
                // interrupt reason or cancel flag is set.
                return totalByteCount;
            } catch (IOException e) {
                // The error is kept and classified after the finally block, which runs first and
                // may throw an interrupt or cancel instead.
                lowLevelOperationException = e;
            } finally {
                try {
                    bufferInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    out.flush();
                    // The buffer is always flushed, but the underlying stream is closed only on
                    // request. performOperation passes false and closes it itself after the copy.
                    if (isNeedToCloseOutputStream)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Adding this call's bytes to the running total is what lets the next attempt
                // resume at the right offset.
                cloudUnit.longOperationUpdater.addFileBytesProcessed(totalByteCount);

                Log.i("encryption.cloudfiles", cloudStorage.name() + " copyInputStreamToOutput: bytes transferred per 1 cycle = " + totalByteCount);
                Log.i("encryption.cloudfiles", cloudStorage.name() + " copyInputStreamToOutput: longOperUpdater bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());

                // An interrupt reason takes precedence over a user cancel, and either one replaces
                // both the return value and any stored I/O error.
                if (cloudUnit.longOperationUpdater.getInterruptReason() != null) {
                    throw new ESCloudOperationException(cloudUnit.longOperationUpdater.getInterruptReason(), "operation interrupted due to " + cloudUnit.longOperationUpdater.getInterruptReason(), true);
                } else if (cloudUnit.longOperationUpdater.isCanceled()) {
                    throw new ESCloudOperationException(ConflictItem.ConflictReason.OPERATION_CANCELED, "operation canceled by user", true);
                }
            }
            // reached only after a transfer I/O error
            if (lowLevelOperationException != null) {
                // An SSLException is reported as a lost connection. An I/O error caused by an
                // ErrnoException and any other I/O error are both reported as partial-file errors
                // that differ only in their trailing flags.
                if (lowLevelOperationException instanceof SSLException) {
                    throw new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION, lowLevelOperationException.getMessage(), true, true);
                } else if (lowLevelOperationException.getCause() != null && lowLevelOperationException.getCause() instanceof ErrnoException) {
                    throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, lowLevelOperationException.getMessage(), false, false);
                } else {
                    throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, lowLevelOperationException.getMessage(), false, true);
                }
            } else if (!NetworkConnectionUtils.isInternetAvailable(mContext)) {
                throw new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION, " exception is null, but internet is not available", true, true);
            } else {
                throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, " exception is null", false, true);
            }
        }

    }

    /**
     * Meta bean whose folder test uses the outer manager's DOM-based collection check on its
     * property set.
     */
    protected class YandexDavComplexMetaBean extends DavComplexMetaBean {

        public YandexDavComplexMetaBean(String resourceURI, DavPropertySet properties) {
            super(resourceURI, properties);
        }

        @Override
        public boolean isFolder() {
            return YandexDiskCloudManager.this.isFolder(getPropertiesSet());
        }
    }

    /**
     * Fetches the quota in the background and hands a fresh CloudInfo to onPostExecute, or null on
     * failure.
     */
    private class UpdateCloudInfoTask extends AsyncTask<Void, Void, Object> {

        public UpdateCloudInfoTask() {

        }

        @Override
        protected Object doInBackground(Void... params) {
            // Built separately so mCloudInfo is replaced only on the main thread in onPostExecute.
            CloudInfo tempCloudInfo = new CloudInfo();
            DavMethod davGet = null;
            try {
                DavPropertyNameSet nameSet = new DavPropertyNameSet();
                nameSet.add(DavPropertyName.create(QUOTA_AVAILABLE_BYTES));
                nameSet.add(DavPropertyName.create(QUOTA_USED_BYTES));
                davGet = new PropFindMethod(getHost() + "/", nameSet, 0); //depth 0 for getting properties for current resource
                // Uses the stored token and password explicitly, the same credentials the upload
                // client uses.
                HttpClient httpClient = getConfiguredClient(getUserName(), getPassword());
                httpClient.executeMethod(davGet);
                MultiStatusResponse[] responses = davGet.getResponseBodyAsMultiStatus().getResponses();
                // Only properties returned with status 200 are read. If the server returned none,
                // the unfilled tempCloudInfo is returned.
                DavPropertySet quotaResponsePropertiesSet = responses[0].getProperties(HttpStatus.SC_OK);
                if (quotaResponsePropertiesSet != null) {
                    // A missing quota property or non-numeric value throws. The catch below
                    // handles it, and null is returned, so mCloudInfo is kept.
                    String quotaAvailableStr = quotaResponsePropertiesSet.get(QUOTA_AVAILABLE_BYTES).getValue().toString();
                    String quotaUsedStr = quotaResponsePropertiesSet.get(QUOTA_USED_BYTES).getValue().toString();
                    freeCloudStorageSpace = Long.valueOf(quotaAvailableStr);
                    // Total space is derived as available plus used, for example 7000000000 free
                    // and 3000000000 used give 10000000000.
                    totalCloudStorageSpace = freeCloudStorageSpace + Long.valueOf(quotaUsedStr);
                    tempCloudInfo.setTotalSpace(totalCloudStorageSpace);
                    tempCloudInfo.setUsedSpace(Long.valueOf(quotaUsedStr));
                    tempCloudInfo.setFreeSpace(freeCloudStorageSpace);
                    // The stored token is recorded as the account email.
                    tempCloudInfo.setEmail(getUserName());
                    tempCloudInfo.setInfoValid(true);
                }
            } catch (Exception e) {
                // space values still unset: mark the cloud info as failed
                if (mCloudInfo.getTotalSpace() == CloudInfo.SPACE_UNKNOWN && mCloudInfo.getFreeSpace() == CloudInfo.SPACE_UNKNOWN) {
                    mCloudInfo.setFreeSpace(CloudInfo.SPACE_ERROR);
                    mCloudInfo.setTotalSpace(CloudInfo.SPACE_ERROR);
                    mCloudInfo.setInfoValid(false);
                }
                return null;
            } finally {
                if (davGet != null) {
                    davGet.releaseConnection();
                }
            }
            return tempCloudInfo;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A failed fetch leaves mCloudInfo and the preferences untouched.
            if (result == null) {
                return;
            }
            // mCloudInfo is replaced and a broadcast sent only when CloudInfo.equals reports a
            // change, so repeated identical fetches send nothing.
            if (!mCloudInfo.equals(result)) {
                mCloudInfo = (CloudInfo) result;
                // The account email preference is written only while empty, so the first value
                // stored stays.
                if (TextUtils.isEmpty(PreferenceUtils.getCloudStorageAccountEmail(mContext, cloudStorage))) {
                    PreferenceUtils.setCloudAccountEmail(mContext, cloudStorage, mCloudInfo.getEmail());
                }
                sendCloudInfoBroadcast();
            }
        }
    }
}
