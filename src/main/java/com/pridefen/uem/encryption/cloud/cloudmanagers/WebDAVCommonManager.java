/*
 * Provides the shared base for WebDAV-backed cloud storages. It builds Commons HttpClient
 * instances aimed at the server from getHost, with username and password credentials for any auth
 * scope, and runs the login flow that saves those credentials in preferences. It also turns
 * WebDAV, SSL and network failures into ESCloudOperationException with a CloudError, and wraps
 * resource URIs with their property sets in DavComplexMetaBean. The constructor builds the shared
 * client only when the storage is already linked; otherwise finishAuthentication builds it after a
 * login. ESRequestEntity streams an upload file in chunks, checking for unlinking and cancellation
 * before each chunk and reporting progress.
 */
package com.pridefen.uem.encryption.cloud.cloudmanagers;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.authentication.CloudAuthenticationDataBean;
import com.pridefen.uem.encryption.cloud.authentication.CloudAuthenticationInputHandlerImpl;
import com.pridefen.uem.encryption.cloud.authentication.CloudAuthenticationUnit;
import com.pridefen.uem.encryption.cloud.interfaces.CloudAuthenticator;
import com.pridefen.uem.encryption.cloud.interfaces.ESProgressListener;
import com.pridefen.uem.encryption.dialog.BaseAuthenticationDialog;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.interfaces.AuthenticationInputHandler;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.client.methods.HttpMove;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

public abstract class WebDAVCommonManager extends CloudManager implements AuthenticationInputHandler,
        CloudAuthenticator {

    /**
     * Size of each read and write in ESRequestEntity.writeRequest: 8 * 1024 = 8192 bytes, so a
     * 20000-byte file goes out as chunks of 8192, 8192 and 3616.
     */
    protected static final int UPLOAD_BUFFER_SIZE = 8 * 1024;

    /**
     * Value a server reports in getcontenttype for a folder; DavComplexMetaBean.isFolder compares
     * against it ignoring case.
     */
    protected static final String FOLDER_MIME_TYPE = "httpd/unix-directory";

    /**
     * PUT body that copies the file itself so it can stop between chunks. writeRequest
     * dereferences longOperationsUpdater in every loop pass and in finally, so the entity must be
     * built with an updater before it is written.
     */
    public static class ESRequestEntity extends FileRequestEntity {

		/**
		 * Running count of bytes written; copied into the updater whenever writing ends, including
		 * an early return.
		 */
		protected int transferredBytes = 0;
        ESProgressListener progressor;
        File file;
		CopyMoveUpdater longOperationsUpdater;
		PutMethod putMethod;
        CloudStorages cloudStorage;


        public ESRequestEntity(File file, String contentType) {
			super(file, contentType);
			this.file = file;
		}
		
		protected ESRequestEntity(File file, String contentType, CopyMoveUpdater updater) {
			this(file, contentType);
			this.longOperationsUpdater = updater;
		}
		
		/**
		 * Constructor for uploads: progressor may be null, putMethod is what gets aborted on
		 * cancel or unlink, and cloudStorage selects whose link state is checked.
		 */
		public ESRequestEntity(File file, String contentType, CopyMoveUpdater updater, ESProgressListener optionalProgressor, PutMethod putMethod, CloudStorages cloudStorage) {
			this(file, contentType, updater);
			this.progressor = optionalProgressor;
			this.putMethod = putMethod;
            this.cloudStorage = cloudStorage;
		}

		@Override
		public void writeRequest(OutputStream out) throws IOException {
			byte[] tmp = new byte[UPLOAD_BUFFER_SIZE];

			int i;
			// A new stream is opened on each call, so writing the entity again starts from the
			// first byte; the finally block closes it.
			InputStream instream = new FileInputStream(this.file);
			try {
				// read returns -1 only at end of file, so a read of 0 bytes keeps the loop going.
				while ((i = instream.read(tmp)) >= 0) {
					// Checked before every chunk, so an account unlinked mid-upload stops within
					// one chunk: the reason is recorded, the request aborted and the rest of the
					// file never sent.
					if (!CloudUtils.isLinkedToCloudLoclaCheck(cloudStorage)){
						longOperationsUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
						longOperationsUpdater.setOperationInterrupted(true);
						if(putMethod != null){
							putMethod.abort();
						}
						return;
					}
					// Cancellation differs from unlinking in leaving the interrupt reason unset
					// and logging timestamps around the abort.
					if(longOperationsUpdater.isCanceled()){
						longOperationsUpdater.setOperationInterrupted(true);
                        Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudStorage + " "
                                + longOperationsUpdater.getOperation() + " start canceling of bytes transferring cycle " + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext(), System.currentTimeMillis()));
						if(putMethod != null){
							putMethod.abort();
                            Log.i("encryption.connect", getClass().getSimpleName() + " " + cloudStorage + " "
                                    + longOperationsUpdater.getOperation() + " SUCCESS canceling of bytes transferring cycle " + PridefenFileUtils.formatDateWithMilliSeconds(EncryptionApplication.getAppContext(), System.currentTimeMillis()));
						}else{
                            Log.d("encryption.connect", getClass().getSimpleName() + " " + cloudStorage + " "
                                    + longOperationsUpdater.getOperation() + " start canceling of bytes transferring cycle ERROR, putMethod == null");
                        }
						return;
					}
					out.write(tmp, 0, i);

                    // Counting stops once the total reaches the file length. For a 10000-byte file
                    // the count goes 8192 then 10000, and the listener gets each chunk size (8192,
                    // 1808) rather than the running total.
                    if(transferredBytes < file.length()){
                        transferredBytes += i;
                        if (progressor != null) {
                            progressor.onProgress(i, file.length());
                        }
                    }
				}
				
			} finally {
				instream.close();
				
				// Runs on every exit from the loop, normal end, abort or a write failure, so the
				// updater learns how many bytes were sent.
				longOperationsUpdater.setLastFileBytesProcessed(transferredBytes);
			}
		}
	}

    /**
     * The server address, scheme://host[:port] without a trailing slash, read from the settings.
     * Request URIs are this address plus an encoded path.
     */
    abstract String getHost();
    /**
     * Together with getUserName, supplies the credentials read each time a client is built here; a
     * client already built keeps the ones it got.
     */
    abstract String getPassword();
    abstract String getUserName();
    /**
     * Null until configureClient runs, which happens in the constructor only when linked, or in
     * finishAuthentication.
     */
    protected HttpClient client;
    /**
     * Login in progress, exposed through getAuthenticationUnit and cleared once
     * finishAuthentication(bean) completes.
     */
    private CloudAuthenticationUnit authenticationUnit;
    /**
     * Called from the base constructor, so it runs before any subclass field initializers.
     */
    protected abstract void initCloudType();
    /**
     * Socket read timeout in milliseconds (60 s) set on every client built here.
     */
    protected final int RESPONSE_TIMEOUT = 60000;
    /**
     * Connection cap per host for the multi-threaded connection manager, keyed to the host
     * configuration from setServer.
     */
    protected final int MAX_HOST_CONNECTIONS = 20;
    HttpMove client1;
    String host;

    /**
     * mContext is assigned before isLinkedToCloud, which reads preferences through it; rootPath
     * comes last from getRootPathConstant, which returns null here unless overridden.
     */
    protected WebDAVCommonManager() {
        super();
        //TODO: remove leak Context from EncryptionApplication
        mContext = EncryptionApplication.getAppContext();
        initCloudType();
        if (isLinkedToCloud()) {
           configureClient();
        }
        rootPath = getRootPathConstant();
    }

    /**
     * Builds the shared client and stores it in client, replacing any earlier one, with
     * credentials from getUserName and getPassword offered for any host, realm and scheme
     * (AuthScope.ANY).
     */
    protected void configureClient() {
        
        HostConfiguration config = new HostConfiguration();
        setServer(config);

        HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        params.setMaxConnectionsPerHost(config, MAX_HOST_CONNECTIONS);
        params.setSoTimeout(RESPONSE_TIMEOUT);

        connectionManager.setParams(params);

        client = new HttpClient(connectionManager);
        client.setHostConfiguration(config);
        
        Credentials defaultCreds = new UsernamePasswordCredentials(getUserName(), getPassword());

        client.getState().setCredentials(AuthScope.ANY, defaultCreds);
    }

    /**
     * Points the configuration at the scheme, host and port of getHost(), so a request with a
     * path-only URI goes to the same server as the full URIs.
     */
    void setServer(HostConfiguration config) {
        URI address = URI.create(getHost());
        config.setHost(address.getHost(), address.getPort(), address.getScheme());
    }

    /**
     * Same setup as configureClient, but the new client, with its own connection manager, is
     * returned instead of stored.
     */
    protected HttpClient getConfiguredClient() {
        HttpClient tmpClient;

        HostConfiguration config = new HostConfiguration();
        setServer(config);

        HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = new HttpConnectionManagerParams();

        params.setSoTimeout(RESPONSE_TIMEOUT);
        params.setMaxConnectionsPerHost(config, MAX_HOST_CONNECTIONS);
        connectionManager.setParams(params);

        tmpClient = new HttpClient(connectionManager);
        tmpClient.setHostConfiguration(config);

        Credentials defaultCreds = new UsernamePasswordCredentials(
                getUserName(), getPassword());

        tmpClient.getState().setCredentials(AuthScope.ANY, defaultCreds);

        return tmpClient;
    }


    /**
     * Like getConfiguredClient() but with the given credentials instead of getUserName and
     * getPassword; the server still comes from getHost.
     */
    protected HttpClient getConfiguredClient(String userName, String password) {
        HttpClient tempClient;

        HostConfiguration config = new HostConfiguration();

        setServer(config);

        HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

        HttpConnectionManagerParams params = new HttpConnectionManagerParams();

        params.setMaxConnectionsPerHost(config, MAX_HOST_CONNECTIONS);
        params.setSoTimeout(RESPONSE_TIMEOUT);
        connectionManager.setParams(params);

        tempClient = new HttpClient(connectionManager);
        tempClient.setHostConfiguration(config);

        Credentials defaultCreds = new UsernamePasswordCredentials(userName, password);

        tempClient.getState().setCredentials(AuthScope.ANY, defaultCreds);

        return tempClient;
    }

    @Override
    public void signInToCloud() {
        // Needs cloudActivity to be set, since the dialog is shown on its fragment manager; the
        // typed login goes to a CloudAuthenticationInputHandlerImpl for this storage.
        CloudAuthenticationInputHandlerImpl loginDataInputHandler = new CloudAuthenticationInputHandlerImpl(cloudStorage);
        BaseAuthenticationDialog.showAuthenticationDialog(cloudActivity.getSupportFragmentManager(), loginDataInputHandler,
                cloudStorage.getStorageName(mContext));
    }

	@Override
	public void signOutFromCloud() {
		// delete stored password
		PreferenceUtils.setCloudPassword(mContext, cloudStorage, null);
		// Needs client to be non-null; clears its credentials after the saved password is removed
		// and before the base class completes sign-out.
		client.getState().clearCredentials();
		super.signOutFromCloud();
	}

    @Override
    public void handleAuthenticationInput(String login, String password) {

        CloudAuthenticationDataBean authDataBean = new CloudAuthenticationDataBean(login, password);

        // Each input starts a new unit with this manager as authenticator, replacing any earlier
        // unit.
        authenticationUnit = new CloudAuthenticationUnit(this, authDataBean);
        authenticationUnit.startAuthentication();
    }

    @Override
    public void finishAuthentication(CloudAuthenticationDataBean authenticationDataBean) {

        // Must run before the token is overwritten, because cleanPreviousAccountData compares the
        // new login with the stored token.
        cleanPreviousAccountData(authenticationDataBean.getLogin());
        // The login is saved both as the auth token and as the account email.
        PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, authenticationDataBean.getLogin());
        PreferenceUtils.setCloudAccountEmail(mContext, cloudStorage, authenticationDataBean.getLogin());
        PreferenceUtils.setCloudPassword(mContext, cloudStorage, authenticationDataBean.getPassword());
        PreferenceUtils.setCloudStorageIsLinked(mContext, cloudStorage, true);
        // Built after the preferences are written, so the client gets whatever getUserName and
        // getPassword return at this point.
        configureClient();
        generateCloudInfo();
        throwCloudLinkedIntent();
        // Dropping the activity and the unit marks the login as finished.
        cloudActivity = null; //clear activity reference
        authenticationUnit = null;
    }

	@Override
	public boolean isLinkedToCloud() {
		return PreferenceUtils.isCloudLinked(mContext, cloudStorage);
	}

    @Override
    protected void generateCloudInfo() {

    }

    @Override
    protected String getRootPathConstant() {
        return null;
    }

    @Override
    public void convertCloudExceptionToEsException(Exception e, boolean autoResolveIp, CopyMoveUpdater copyMoveUpdater) throws ESCloudOperationException {
        ProgressUtils.OperationType operationType = null;
        if (copyMoveUpdater != null) {
            if (!copyMoveUpdater.isOperationInterrupted()) {
                // If copyMoveUpdater is null, operationType stays null and the log line shows
                // "null".
                copyMoveUpdater.isCanceled();
            }
            operationType = copyMoveUpdater.getOperation();
        }

        Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in " + operationType + " " + e.getClass().getName() + " Message: " + e.getMessage());
        if (e instanceof DavException) {
            DavException davE = (DavException) e;
            if (davE.getErrorCode() == HttpStatus.SC_UNAUTHORIZED) {
                throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, e.getMessage(), davE.getErrorCode(), false);
            } else if (davE.getErrorCode() == HttpStatus.SC_NOT_FOUND) {
                throw new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, e.getMessage(), davE.getErrorCode(), false);
            }
        }
        if (e instanceof IOException) {
            // we should add check for credential exceptions, too.
            if(e instanceof SSLHandshakeException && e.getCause() instanceof CertificateException
               && e.getCause().getCause() instanceof  CertPathValidatorException) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CERTIFICATE_VALIDATION_EXCEPTION, e.getMessage(), false);
            }
            // UnknownHostException becomes NO_CONNECT_TO_CLOUD and other SSLException becomes
            // NO_INTERNET_CONNECTION, both passing autoResolveIp. Any other IOException, such as a
            // socket timeout, reaches the final NO_CONNECT_TO_CLOUD.
            if (e instanceof UnknownHostException) {
                throw new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD, e.getMessage(), false, autoResolveIp);
            } else if (e instanceof SSLException) {
                throw new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION, e.getMessage(), true, autoResolveIp);
            }
            throw new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD, e.getMessage(), autoResolveIp);
        } else {
            // Every exception that is not an IOException, if not already matched above, becomes
            // UNKNOWN with both flags false.
            throw new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, e.getMessage(), false, false);
        }
    }

    /**
     * Returns the exception for the caller to throw. 302 is treated as path not found, 405 as a
     * bad request, and any other code, for example 500, as UNKNOWN with message "HttpStatus 500".
     */
    protected ESCloudOperationException createESCloudExceptionFromStatusCode(int httpStatus){
        ESCloudOperationException esCloudOperationException;
        switch (httpStatus) {
            case HttpStatus.SC_NOT_FOUND:
                esCloudOperationException = new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, "HttpStatus.SC_NOT_FOUND", httpStatus, false);
                break;
            case HttpStatus.SC_MOVED_TEMPORARILY:
                esCloudOperationException = new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, "HttpStatus.SC_MOVED_TEMPORARILY", httpStatus, false);
                break;
            case HttpStatus.SC_METHOD_NOT_ALLOWED:
                esCloudOperationException = new ESCloudOperationException(ConflictItem.CloudError.BAD_REQUEST, "HttpStatus.SC_METHOD_NOT_ALLOWED", httpStatus, false);
                break;
            default:
                esCloudOperationException = new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, "HttpStatus " + httpStatus, false, false);
        }
        return esCloudOperationException;
    }

    @Override
    public CloudFileMetadataORM constructCloudORMItemFromMeta(Object meta, boolean isFolder, boolean isRootPath, File localFile) {
        // meta must be a DavComplexMetaBean, otherwise the cast throws ClassCastException; the
        // file properties come from createCloudFilePropertiesFromMeta, which returns null here
        // unless overridden.
        DavComplexMetaBean complexMeta = (DavComplexMetaBean) meta;
        return new CloudFileMetadataORM(isFolder, cloudStorage,
                createCloudFilePropertiesFromMeta(complexMeta), isRootPath, localFile);
    }

    @Override
    public abstract com.pridefen.uem.encryption.cloud.cloudmanagers.AbstractCloudManagerUnit getCloudUnit();

    @Override
    protected void cleanPreviousAccountData(String newAccountName) {
        // finishAuthentication stores the login as the auth token, so this compares account names
        // ignoring case: the same account keeps its local files, and a null new name changes
        // nothing.
        String oldAccountName = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
        if (newAccountName != null && !newAccountName.equalsIgnoreCase(oldAccountName)) {
            deleteAllLocalFilesAndMetadata();
            //null already interrupted and freed cache
            NavigationCacheKey cacheKey = NavigationCacheKey.getinstance(UISection.Cloud, cloudStorage);
            EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(cacheKey, null);
        }
    }

    public CloudAuthenticationUnit getAuthenticationUnit() {
        return authenticationUnit;
    }

    @Override
    public CloudFileProperties createCloudFilePropertiesFromMeta(Object meta) {
        return null;
    }

    @Override
    public void finishAuthentication() {

    }

    /**
     * Inner class, so each instance needs an enclosing manager; holds a resource URI as received
     * together with its property set.
     */
    protected class DavComplexMetaBean {
        public DavComplexMetaBean(String resourceUri, DavPropertySet propertiesSet) {
            this.resourceUri = resourceUri;
            this.propertiesSet = propertiesSet;
        }

        public String getResourceUri() {
            return resourceUri;
        }

        /**
         * Falls back to the raw URI if decoding fails; otherwise "/dav/My%20File.txt" becomes
         * "/dav/My File.txt".
         */
        public String getDecodedPath() {
            String decodedPath = resourceUri;
            try {
                decodedPath = URIUtil.decode(resourceUri);
            } catch (URIException e) {
                e.printStackTrace();
            }
            return decodedPath;
        }

        public void setResourceUri(String resourceUri) {
            this.resourceUri = resourceUri;
        }

        private String resourceUri;

        public DavPropertySet getPropertiesSet() {
            return propertiesSet;
        }

        public void setPropertiesSet(DavPropertySet propertiesSet) {
            this.propertiesSet = propertiesSet;
        }

        /**
         * propertiesSet must be non-null. A missing property or value is treated as "text/plain",
         * so a resource with no content type counts as a file.
         */
        public boolean isFolder() {
            DavProperty davProperty = propertiesSet.get("getcontenttype");
            String mimeType = davProperty != null && davProperty.getValue() != null ? davProperty.getValue().toString() : "text/plain";
            if (mimeType.equalsIgnoreCase(FOLDER_MIME_TYPE)) {
                return true;
            }
            return false;
        }

        private DavPropertySet propertiesSet;
    }
}
