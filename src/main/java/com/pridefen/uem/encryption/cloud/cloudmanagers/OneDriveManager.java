package com.pridefen.uem.encryption.cloud.cloudmanagers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.system.ErrnoException;
import android.text.TextUtils;

import com.box.androidsdk.content.listeners.ProgressListener;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.interfaces.DownloaderUploader;
import com.pridefen.uem.encryption.cloud.interfaces.ESProgressListener;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.tasks.progress.CommonCloudOperationsProgressListener;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;
import com.pridefen.uem.encryption.dialog.BaseAlertTextDialog;
import com.pridefen.uem.encryption.dialog.CustomDialogProvider;
import com.pridefen.uem.encryption.dialog.CustomTextDialog;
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
import com.microsoft.graph.authentication.IAuthenticationAdapter;
import com.microsoft.graph.authentication.MSAAuthAndroidAdapter;
import com.microsoft.graph.concurrency.ChunkedUploadResponseHandler;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.DefaultClientConfig;
import com.microsoft.graph.core.GraphErrorCodes;
import com.microsoft.graph.core.IClientConfig;
import com.microsoft.graph.extensions.ChunkedUploadRequest;
import com.microsoft.graph.extensions.ChunkedUploadResult;
import com.microsoft.graph.extensions.Drive;
import com.microsoft.graph.extensions.DriveItem;
import com.microsoft.graph.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.extensions.Folder;
import com.microsoft.graph.extensions.GraphServiceClient;
import com.microsoft.graph.extensions.IDriveItemCollectionPage;
import com.microsoft.graph.extensions.IGraphServiceClient;
import com.microsoft.graph.extensions.UploadSession;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.logger.LoggerLevel;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.MsalServiceException;
import com.microsoft.identity.client.MsalUiRequiredException;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;

/**
 * The adapter, the Graph client in mClient and rootPath are shared by every unit, uploader and
 * downloader this manager creates; the inner classes are non-static and use these fields and
 * convertCloudExceptionToEsException directly.
 */
public class OneDriveManager extends CloudManager {

    private static final String CLASS_NAME = "OneDriveManager";
    public static final int ONE_DRIVE_REQUEST_CODE = 1001;
    /**
     * Fallback root id, used when the drive root cannot be fetched or no id is saved;
     * buildPathOnCloud also compares a folder's name against it before adding that name to a
     * request path.
     */
    private static final String ROOT_FOLDER = "root";

    private static final String MSGRAPH_URL = "https://graph.microsoft.com/v1.0/me";

    /**
     * Seconds added to the current time in isAccessTokenExpired; for example a token that expires
     * 240 s from now falls before now plus 300 s, so authenticateRequest refreshes it before
     * sending.
     */
    private static final int DEFAULT_EXPIRATION_BUFFER = 300;

    /**
     * Permissions requested on every token acquisition; both adapter kinds return this same array,
     * so interactive and silent logins ask for identical scopes.
     */
    private static final String[] SCOPES = {"openid",
            "User.Read.All",
            "offline_access",
            "Files.ReadWrite.All"
    };

    /**
     * Intent action that browsers supporting Custom Tabs expose as a service;
     * isExistsChromePackageWithCustomTabSupport queries it to decide whether interactive login can
     * go ahead.
     */
    private static final String CUSTOM_TABS_SERVICE_ACTION =
            "android.support.customtabs.action.CustomTabsService";

    private static final String CHROME_PACKAGE = "com.android.chrome";


    private static final String ONEDRIVE_APP_ID = "YOUR_ONEDRIVE_APP_ID";

    /**
     * Created on demand by getAuthenticationAdapterImpl; UpdateCloudInfoTask reads the account
     * email only when this is non-null, and on devices below API 16 it stays null, so no email is
     * taken from it there.
     */
    public AuthenticationAdapterImpl mAuthenticationAdapterImpl;
    /**
     * The adapter in use: an AuthenticationAdapterImpl from API 16 up, otherwise an
     * MSAAuthAndroidAdapter; createConfig hands it to the Graph client, and finishAuthentication
     * and the logout paths read it.
     */
    private IAuthenticationAdapter mAuthenticationAdapter;
    /**
     * Holds the Graph client built by getGraphServiceClient; a successful logout sets it to null
     * so the next request builds a client over the adapter current at that time.
     */
    private final AtomicReference<IGraphServiceClient> mClient;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile OneDriveManager instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * constructing a manager; construction itself may block in a silent login.
     */
    public static OneDriveManager getInstance() {
        if (instance == null) {
            synchronized (OneDriveManager.class) {
                if (instance == null) {
                    instance = new OneDriveManager();
                }
            }
        }
        return instance;
    }

    /**
     * mContext and cloudStorage are set before initOneDriveClient because isLinkedToCloud reads
     * the link flag through both.
     */
    private OneDriveManager() {

        mClient = new AtomicReference<>();
        mContext = EncryptionApplication.getAppContext();
        cloudStorage = CloudStorages.ONEDRIVE;
        initOneDriveClient();
    }


    /**
     * Runs only for an account already marked linked: it blocks in loginSilent until MSAL answers,
     * then restores rootPath from the saved root folder id; an empty or missing id leaves rootPath
     * as it was.
     */
    private void initOneDriveClient() {
        if (isLinkedToCloud()) {
            getAuthenticationAdapterSilent().loginSilent(new DefaultCallback<Void>() {
                @Override
                public void success(Void unused) {
                    super.success(unused);
                }

                @Override
                public void failure(ClientException error) {
                    super.failure(error);
                    Log.d("encryption.connect", CLASS_NAME + ": error connect to cloud");
                }
            });
            String savedRootFolderID = PreferenceUtils.getCloudStorageRootFolderID(mContext, cloudStorage);
            if (savedRootFolderID != null && !savedRootFolderID.isEmpty()){
                rootPath = savedRootFolderID;
            }
        }
    }

    /**
     * Lazily builds the MSAL adapter with the app id and SCOPES, and returns the same object on
     * later calls while the field stays set.
     */
    public AuthenticationAdapterImpl getAuthenticationAdapterImpl() {
        if (mAuthenticationAdapterImpl == null) {
            mAuthenticationAdapterImpl = new AuthenticationAdapterImpl(mContext, ONEDRIVE_APP_ID, SCOPES);
        }

        return mAuthenticationAdapterImpl;
    }

    /**
     * Gets the implementation of MSA interactive authentication, creating it if needed
     *
     * @return implementation of interactive authentication
     */
    private IAuthenticationAdapter getAuthenticationAdapter() {
        // A new adapter is chosen when none exists yet or the link flag is off, so a sign-in after
        // sign-out starts from a fresh adapter; while linked, the existing one is reused.
        if (mAuthenticationAdapter == null || !PreferenceUtils.isCloudLinked(mContext, cloudStorage)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Interactive MSAL login on this path needs Chrome with Custom Tabs; without it
                // the update dialog is shown and the call fails with OPERATION_NOT_SUPPORTED
                // before any adapter is set.
                if (isExistsChromePackageWithCustomTabSupport(mContext) == null) {
                    goToUpdateGoogleChromeDialog();
                    throw new ESCloudOperationException(
                            ConflictItem.CloudError.OPERATION_NOT_SUPPORTED,
                            "To complete operation you need to install latest version of Google Chrome browser",
                            false
                    );
                }
                // The PublicClientApplication is created now because logout and nativeLoginSilent
                // read the clientApp field directly instead of going through getClientApp.
                getAuthenticationAdapterImpl().getClientApp();
                mAuthenticationAdapter = getAuthenticationAdapterImpl();
            } else {
                // This branch serves devices below API 16; the cast needs mContext to be an
                // Application instance.
                mAuthenticationAdapter = new MSAAuthAndroidAdapter((Application) mContext) {
                    @Override
                    public String[] getScopes() {
                        return SCOPES;
                    }

                    @Override
                    public String getClientId() {
                        return ONEDRIVE_APP_ID;
                    }
                };
            }
        }

        return mAuthenticationAdapter;
    }

    /**
     * Gets the implementation of MSA silent authentication, creating it if needed
     *
     * @return implementation of silent authentication
     */
    private IAuthenticationAdapter getAuthenticationAdapterSilent() {
        // Same choice as getAuthenticationAdapter without the Chrome check, so the silent login
        // started from initOneDriveClient never opens a dialog.
        if (mAuthenticationAdapter == null || !PreferenceUtils.isCloudLinked(mContext, cloudStorage)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getAuthenticationAdapterImpl().getClientApp();
                mAuthenticationAdapter = getAuthenticationAdapterImpl();
            } else {
                mAuthenticationAdapter = new MSAAuthAndroidAdapter((Application) mContext) {
                    @Override
                    public String[] getScopes() {
                        return SCOPES;
                    }

                    @Override
                    public String getClientId() {
                        return ONEDRIVE_APP_ID;
                    }
                };
            }
        }
        return mAuthenticationAdapter;
    }


    /**
     * Uses cloudActivity's fragment manager, so an activity must be attached when it runs; the
     * positive button opens the store listing of the Chrome package.
     */
    private void goToUpdateGoogleChromeDialog() {
        CustomDialogProvider provider = new CustomDialogProvider() {
            @Override
            public void positiveButtonHandler() {
                final Intent intent = new Intent(
                        Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + CHROME_PACKAGE));
                // FLAG_ACTIVITY_NEW_TASK is required because mContext is the application context,
                // not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            }
        };
        provider.setTitleResId(R.string.update_chrome_dialog);
        provider.setMessageResId(R.string.update_chrome_dialog_description);
        provider.setPositiveButtonTitleResId(R.string.update_chrome_dialog_button);
        provider.setNegativeButtonTitleResId(R.string.ok);
        CustomTextDialog.showCustomDialog(cloudActivity.getSupportFragmentManager(), provider);
    }

    /**
     * Returns the Chrome package name when Chrome answers the Custom Tabs action, else null; other
     * browsers with Custom Tabs are ignored, and the caller only tests the result for null.
     */
    private static String isExistsChromePackageWithCustomTabSupport(Context context) {
        final PackageManager pm = context.getPackageManager();
        if (pm == null) return null;
        final Intent serviceIntent = new Intent(CUSTOM_TABS_SERVICE_ACTION);
        final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            for (ResolveInfo info : resolveInfos) {
                final ServiceInfo serviceInfo = info.serviceInfo;
                if (serviceInfo != null && CHROME_PACKAGE.equals(serviceInfo.packageName)) {
                    return serviceInfo.packageName;
                }
            }
        }
        return null;
    }

    /**
     * Gets an http client configuration
     *
     * @return configuration for the http client
     */
    private IClientConfig createConfig() {
        // Goes through the interactive adapter getter, so building the first Graph client can show
        // the Chrome dialog and throw.
        final IClientConfig config = DefaultClientConfig.createWithAuthenticationProvider(getAuthenticationAdapter());
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    /**
     * synchronized so concurrent first requests share one client; that client is reused until a
     * logout clears mClient.
     */
    synchronized IGraphServiceClient getGraphServiceClient() {
        if (mClient.get() == null) {
            final IGraphServiceClient serviceClient = new GraphServiceClient
                    .Builder()
                    .fromConfig(createConfig())
                    .buildClient();
            mClient.set(serviceClient);

        }

        return mClient.get();
    }

    /**
     * A successful interactive login reaches finishAuthentication through LoginCallback; any
     * exception while starting it, such as the missing-Chrome error, removes the cached MSAL users
     * via logoutFromCloud.
     */
    @Override
    public void signInToCloud() {
        try {
            getAuthenticationAdapter().login(cloudActivity, new LoginCallback<Void>());
        } catch (Exception ignored) {
            logoutFromCloud();
        }

    }

    @Override
    public void finishAuthentication() {
        // cleanPreviousAccountData must compare against the old stored token, so it runs before
        // the new token is saved; the linked flag must be set before generateCloudInfo, which
        // returns early for an unlinked account.
        cleanPreviousAccountData(mAuthenticationAdapter.getAccessToken());
        PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, mAuthenticationAdapter.getAccessToken());
        PreferenceUtils.setCloudStorageIsLinked(mContext, cloudStorage, true);
        generateCloudInfo();
        throwCloudLinkedIntent();
        Log.d("pridefen.encryption", CLASS_NAME + ": finishAuthentication()");
    }


    @Override
    public void signOutFromCloud() {
        // Preferences are cleared first so getRootPathConstant below goes to getRootFolderID; that
        // request uses the client still in place and, when it succeeds, saves a root id again,
        // otherwise it yields ROOT_FOLDER.
        PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, null);
        PreferenceUtils.setCloudStorageRootFolderID(mContext, cloudStorage, null);
        rootPath = getRootPathConstant();
        if(mAuthenticationAdapter != null) {
            // The client is dropped only in the success callback; AuthenticationAdapterImpl.logout
            // reports success even after a caught removal error.
            mAuthenticationAdapter.logout(new ICallback<Void>() {
                @Override
                public void success(Void unused) {
                    mClient.set(null);
                    Log.d("encryption.connect", "OneDrive: onLoggedOut.");

                }

                @Override
                public void failure(ClientException error) {
                    Log.d("encryption.connect", "OneDrive: exception during log out." + error.getMessage());
                }
            });
        }
        super.signOutFromCloud();
      }

    /**
     * Logs the user out of the application and clears the token cache.
     */
    private void logoutFromCloud() {
        if(mAuthenticationAdapter != null) {
            mAuthenticationAdapter.logout(new ICallback<Void>() {
                @Override
                public void success(Void unused) {
                    mClient.set(null);
                    Log.d("encryption.connect", "OneDrive: onLoggedOut.");

                }

                @Override
                public void failure(ClientException error) {
                    Log.d("encryption.connect", "OneDrive: exception during log out." + error.getMessage());
                }
            });
        }
    }


    /* проверка на авторизацию */
    public boolean isLinkedToCloud() {
        // Reads only the stored link flag; whether the saved token is still valid is not checked
        // here.
        return PreferenceUtils.isCloudLinked(mContext, cloudStorage);
    }

    /**
     * mCloudInfo must exist before the task starts because the task reads it in the background and
     * compares against it afterwards; quota and email are then fetched off the main thread.
     */
    protected void generateCloudInfo() {
        if (!PreferenceUtils.isCloudLinked(mContext, cloudStorage)) {
            return;
        }

        if (mCloudInfo == null){
            mCloudInfo = new CloudInfo();
        }
        new UpdateCloudInfoTask().execute();
    }

    @Override
    public void convertCloudExceptionToEsException(final Exception ex,
                                                   final boolean useExpBackOff,
                                                   final CopyMoveUpdater operationUpdater) throws ESCloudOperationException {

        ProgressUtils.OperationType opType = operationUpdater != null ? operationUpdater.getOperation() : null;
        Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in  "+ opType +  " " +
                ex.getClass().getName() + " message: " + ex.getMessage());
        if (operationUpdater != null) {
            if (!operationUpdater.isOperationInterrupted() && operationUpdater.isCanceled()) {
            }
        }

        ESCloudOperationException operationException;
        try {
            operationException = getConvertedCloudExceptionToEsException(ex, operationUpdater);
        } catch (RuntimeException runtimeException) {
            operationException = new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN,
                    ex.getMessage(), false);
        }
        // The caller's useExpBackOff value is set on whatever exception the mapping produced;
        // every call in this class passes false.
        operationException.setUseExpBackOff(useExpBackOff);
        throw operationException;
    }

    /**
     * Maps a Graph error code to a CloudError by the first check that matches, and sends non-Graph
     * exceptions to processException. Afterwards a message containing "404 : Not Found" forces
     * PATH_NOT_FOUND, and anything still unmapped becomes UNKNOWN, so the result is never null.
     */
    public ESCloudOperationException getConvertedCloudExceptionToEsException(final Exception ex,
                                                                             final CopyMoveUpdater operationUpdater) {
        ESCloudOperationException operationException = null;
        ProgressUtils.OperationType opType = operationUpdater != null ? operationUpdater.getOperation() : null;
        // A GraphServiceException without a service error skips every code check and ends as
        // UNKNOWN unless its message carries the 404 text.
        if (ex instanceof GraphServiceException) {
            GraphServiceException graphServiceException = (GraphServiceException) ex;
            if (graphServiceException.getServiceError() != null) {

                if (graphServiceException.isError(GraphErrorCodes.AccessDenied)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.INSUFFICIENT_PERMISSIONS,
                            graphServiceException.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.ActivityLimitReached)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.USER_RATE_LIMIT_EXCEEDED,
                            graphServiceException.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.GeneralException)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN,
                            ex.getMessage(), false);
                }
                graphServiceException.isError(GraphErrorCodes.InvalidRange);
                if (graphServiceException.isError(GraphErrorCodes.InvalidRequest)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.BAD_REQUEST,
                            ex.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.ItemNotFound)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND,
                            ex.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.MalwareDetected)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.MALWARE,
                            ex.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.NameAlreadyExists)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.ALREADY_EXISTS,
                            ex.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.NotAllowed)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.NOT_ALLOWED,
                            ex.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.NotSupported)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.OPERATION_NOT_SUPPORTED,
                            ex.getMessage(), false);
                }
                graphServiceException.isError(GraphErrorCodes.ResourceModified);
                // ResyncRequired is only logged; the checks go on, so such an error ends as
                // UNKNOWN unless the 404 text is present.
                if (graphServiceException.isError(GraphErrorCodes.ResyncRequired)) {
                    Log.d("encryption.connect", "ONEDRIVE: ResyncRequired");
                }
                if (graphServiceException.isError(GraphErrorCodes.ServiceNotAvailable)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.CLOUD_SERVER_DOWN,
                            ex.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.QuotaLimitReached)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.QUOTA_EXCEEDED,
                            ex.getMessage(), false);
                }
                if (graphServiceException.isError(GraphErrorCodes.Unauthenticated)) {
                    return new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED,
                            ex.getMessage(), false);
                }

            }
        } else {
            operationException = processException(ex, operationUpdater, opType);
        }
        // This check runs after both branches, so for example a SocketException whose message
        // contains the 404 text is reported as PATH_NOT_FOUND instead of NO_CONNECT_TO_CLOUD.
        if (ex.getMessage() != null && ex.getMessage().indexOf("404 : Not Found") != -1) {
            operationException = new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND,
                    ex.getMessage(), false);
        }
        if (operationException == null) {
            operationException = new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN,
                    ex.getMessage(), false);

        }
        return operationException;
    }

    /**
     * Classifies only IOException subtypes, testing the most specific types first; any other
     * exception type becomes UNKNOWN.
     */
    private ESCloudOperationException processException(final Exception ex,
                                                      final CopyMoveUpdater operationUpdater,
                                                      final ProgressUtils.OperationType opType) {
        ESCloudOperationException operationException = null;
        if (ex != null) {
            if (ex instanceof IOException) {
                if (ex instanceof SSLException) {
                    // A handshake failure caused by certificate checking is reported apart from
                    // other TLS failures, which count as no connection to the cloud.
                    if (ex instanceof SSLHandshakeException
                            && (ex.getCause() instanceof CertificateException
                            || ex.getCause() instanceof CertPathValidatorException)) {

                        operationException = new ESCloudOperationException(
                                ConflictItem.CloudError.CERTIFICATE_VALIDATION_EXCEPTION,
                                ex.getMessage(), false);
                    } else {
                        operationException = new ESCloudOperationException(
                                ConflictItem.CloudError.NO_CONNECT_TO_CLOUD, ex.getMessage(), false);
                    }
                } else if (ex instanceof UnknownHostException) {
                    operationException = new ESCloudOperationException(
                            ConflictItem.CloudError.NO_INTERNET_CONNECTION, ex.getMessage(), true, true);
                } else if (ex instanceof HttpResponseException) {
                    Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in  "+ opType +
                            " HTTP Status code: " + ((HttpResponseException) ex).getStatusCode() +
                            " " + ((HttpResponseException) ex).getStatusMessage());

                    operationException = makeExceptionFromErrorCode(ex, ((HttpResponseException) ex).getStatusCode());
                } else if (ex instanceof SocketException) {
                    operationException = new ESCloudOperationException(
                            ConflictItem.CloudError.NO_CONNECT_TO_CLOUD, ex.getMessage(), false, true);
                } else {
                    operationException = new ESCloudOperationException(
                            ConflictItem.CloudError.NO_CONNECT_TO_CLOUD, ex.getMessage(), false);
                }
            }

        }
        if (operationException == null) {
            operationException = new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN,
                    ex.getMessage(), false);
        }
        return operationException;
    }

    /**
     * Only called with an HttpResponseException, which every branch casts to read the status
     * message. For example 503 gives NO_CONNECT_TO_CLOUD, while an unlisted 418 gives HTTP_ERROR
     * carrying the code; the 5xx cases pass an extra true argument.
     */
    private ESCloudOperationException makeExceptionFromErrorCode(final Exception ex,
                                                                 final int statusCode) {
        switch (statusCode) {
            case 400:
                return new ESCloudOperationException(ConflictItem.CloudError.BAD_REQUEST,
                        ((HttpResponseException) ex).getStatusMessage(), false);

            case 401:
                return new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED,
                        ((HttpResponseException) ex).getStatusMessage(), false);

            case 403:
                return new ESCloudOperationException(ConflictItem.CloudError.INSUFFICIENT_PERMISSIONS,
                        ((HttpResponseException) ex).getStatusMessage(), false);

            case 404:
                return new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND,
                        ((HttpResponseException) ex).getStatusMessage(), false);

            case 409:
                return new ESCloudOperationException(ConflictItem.CloudError.ALREADY_EXISTS,
                        ((HttpResponseException) ex).getStatusMessage(), false);

            case 500:
                return new ESCloudOperationException(ConflictItem.CloudError.CLOUD_SERVER_DOWN,
                        ((HttpResponseException) ex).getStatusMessage(), false, true);

            case 502:
                return new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD,
                        ((HttpResponseException) ex).getStatusMessage(), false, true);

            case 503:
                return new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD,
                        ((HttpResponseException) ex).getStatusMessage(), false, true);

            case 504:
                return new ESCloudOperationException(ConflictItem.CloudError.NO_CONNECT_TO_CLOUD,
                        ((HttpResponseException) ex).getStatusMessage(), false, true);

            default:
                return new ESCloudOperationException(ConflictItem.CloudError.HTTP_ERROR,
                        ((HttpResponseException) ex).getStatusMessage(),
                        ((HttpResponseException) ex).getStatusCode(), false);

        }
    }


    @Override
    public CloudFileProperties createCloudFilePropertiesFromMeta(Object driveItemObj) {
        CloudFileProperties cfp = new CloudFileProperties();

        if (driveItemObj instanceof DriveItem) {
            DriveItem driveItem = (DriveItem) driveItemObj;
            cfp.setPath(driveItem.id);
            cfp.setFile_id(driveItem.id);
            cfp.setTitle(driveItem.name);
            Log.d("encryption.cloudfiles", "Name = " + driveItem.name + " ID: " + driveItem.id);
            //root hasn't parentReference
            if (driveItem.root == null) {
                // The parent id, the cTag as revision, size, modification time and deleted flag
                // are filled only for non-root items, which must carry lastModifiedDateTime.
                cfp.setParent_ids(getParent_Ids(driveItem));
                cfp.setRevision(driveItem.cTag);
                cfp.setSize(driveItem.size);
                cfp.setLastModifDateLong(driveItem.lastModifiedDateTime.getTimeInMillis());
                /*boolean used for fetch deleted file */
                cfp.setDeleted(isDeleted(driveItem));
            }
            // Folders get no MIME type. For files the file facet wins, then a oneNote package gets
            // application/onenote, which isFileSpecificCloudFormat later refuses for download, and
            // otherwise the type is guessed from the name.
            if (driveItem.folder != null) {
                cfp.setDirectory(true);
            } else {
                cfp.setDirectory(false);
                //oneNote item has no file mime type
                if (driveItem.file != null) {
                    cfp.setMIMEType(driveItem.file.mimeType);
                }else if ("oneNote".equals(driveItem.msgraph_package.type)){
                    cfp.setMIMEType("application/onenote");
                } else {
                    cfp.setMIMEType(MimeTypes.getInstance().getMimeType(driveItem.name, true));
                }
            }
        }

        return cfp;
    }


    /**
     * One-element list: a DriveItem has a single parentReference, so the parent list holds one id.
     */
    private static List<String> getParent_Ids(DriveItem driveItem) {
        List<String> parent_Ids = new ArrayList<>();
        parent_Ids.add(driveItem.parentReference.id);
        Log.d("encryption.cloudfiles", "Name = " + driveItem.name + " Parent ID: " + driveItem.parentReference.id);
        return parent_Ids;
    }


    /**
     * An item counts as deleted when its deleted facet is present.
     */
    private static boolean isDeleted(DriveItem driveItem){
        return driveItem.deleted != null;
    }


    @Override
    public AbstractCloudManagerUnit getCloudUnit() {
        return new OneDriveCloudUnit(this);
    }


    @Override
    protected String getRootPathConstant() {
        String rootFolderID = PreferenceUtils.getCloudStorageRootFolderID(mContext, cloudStorage);
        if (rootFolderID != null && !rootFolderID.isEmpty()){
            Log.d("encryption.connect", CLASS_NAME + ":getRootPathConstant() = " + rootPath);
            return rootPath;
        }
        else return  getRootFolderID();
    }

    /**
     * Asks the Graph API for the drive root; on success the id is saved so later calls skip the
     * request, and on a ClientException or a missing id ROOT_FOLDER is returned and nothing is
     * saved.
     */
    private String getRootFolderID (){
        DriveItem oneDriveItem = null;
        try {
            oneDriveItem = getGraphServiceClient().getMe().getDrive().getRoot().buildRequest().get();
        } catch (ClientException ex) {
            Log.w("encryption.connect", this.getClass().getSimpleName() + " Error in getAccountInfo : " + ex.getMessage());

        }

        if (oneDriveItem != null && oneDriveItem.id != null) {
            PreferenceUtils.setCloudStorageRootFolderID(mContext, cloudStorage, oneDriveItem.id);
            Log.d("encryption.connect", CLASS_NAME + ":getRootPathConstant() = " + oneDriveItem.id);
            return oneDriveItem.id;
        }
        else {
            Log.d("encryption.connect", CLASS_NAME + ":getRootPathConstant() = " + ROOT_FOLDER);
            return ROOT_FOLDER;
        }
    }

    /*
    * Compares the new access token with the stored one;
    * if it differs, the local files and metadata of the previous account are removed.
    * */
    @Override
    protected void cleanPreviousAccountData(String newAccessToken) {


        String currentAccessToken =  PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
        if (newAccessToken != null && !newAccessToken.equalsIgnoreCase(currentAccessToken)) {
            deleteAllLocalFilesAndMetadata();

            // The navigation cache entry for this storage is set to null as well, so the cached
            // navigation state of the previous account is dropped.
            NavigationCacheKey cloudCacheKey = NavigationCacheKey.
                    getinstance(UISection.Cloud, cloudStorage);
            EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(cloudCacheKey, null);
        }
    }


    /*
    * Checks whether the file has a cloud-specific format (OneNote) that cannot be downloaded.
    * */
    private boolean isFileSpecificCloudFormat(CloudFileProperties resultFileMeta) {

        if (resultFileMeta.getMIMEType().equals("application/onenote")) {
            return true;
        }
        return false;
    }


    @Override
    public CloudFileMetadataORM constructCloudORMItemFromMeta(Object cloudFileMeta, boolean directory, boolean downloaded, File cacheFile) {
        return null;
    }

    /**
     * MSAL-backed adapter used from API 16: login and loginSilent obtain an AuthenticationResult,
     * and the Graph client calls authenticateRequest on each request to attach its token. The
     * client app, the last result and the pending callback are kept in this object.
     */
    public class AuthenticationAdapterImpl implements IAuthenticationAdapter {
        private String clientId;
        private String[] scopes;
        private ICallback<Void> mCallback;
        private Context context;
        private PublicClientApplication clientApp;
        private AuthenticationResult mAuthenticationResult;

        public AuthenticationAdapterImpl(Context context, String clientId, String[] scopes) {
            this.context = context;
            this.clientId = clientId;
            this.scopes = scopes;
        }

        /**
         * Starts a silent acquisition when no result is cached but does not wait for it, so the
         * value returned is whatever a callback has stored by the time this returns.
         */
        public AuthenticationResult getAuthenticationResult() {
            if (mAuthenticationResult == null) {
                nativeLoginSilent(new DefaultAuthenticationCallback());
            }

            return mAuthenticationResult;
        }

        /**
         * The only place clientApp is assigned; logout and nativeLoginSilent use the field
         * directly and depend on this having run first.
         */
        public PublicClientApplication getClientApp() {
            if (clientApp == null) {
                clientApp = new PublicClientApplication(context, clientId);
            }
            return clientApp;
        }

        @Override
        public void logout(final ICallback<Void> callback) {
            try {
                List<User> userList = clientApp.getUsers();
                if(userList != null) {
                    if(userList.size() == 1) {
                        // One user only
                        clientApp.remove(userList.get(0));
                    } else {
                        for (int i = 0; i<userList.size(); i++) {
                            clientApp.remove(userList.get(i));
                        }
                    }
                }
            } catch(MsalClientException e) {
                Log.d("encryption.connect", "MSAL Exception Generated while getting users: " + e.toString());
            } catch(IndexOutOfBoundsException e) {
                Log.d("encryption.connect", "User at this position does not exist: " + e.toString());
            }
            callback.success(null);
        }

        @Override
        public void login(Activity activity, final ICallback<Void> callback) {
            Log.d("encryption.connect", OneDriveManager.this.getClass().getSimpleName() + ": interactive login");
            getClientApp().acquireToken(activity, scopes, getAuthInteractiveCallback());
            mCallback = callback;
        }

        /*Логин надо выполнять в фоновом потоке*/
        @Override
        public void loginSilent(final ICallback<Void> callback) {
            final AtomicReference<String> b = new AtomicReference<>();
            mCallback = callback;
            Log.d("encryption.connect", OneDriveManager.this.getClass().getSimpleName() + ": try to silent login");
            b.set(null);
            nativeLoginSilent(new DefaultAuthenticationCallback() {
                @Override
                public void onSuccess(AuthenticationResult authenticationResult) {
                    super.onSuccess(authenticationResult);
                    b.set("0");
                }

                @Override
                public void onError(MsalException exception) {
                    super.onError(exception);
                    b.set("1");
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    b.set("2");
                }
            });
            while (b.get() == null) {
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        /**
         * Silent acquisition runs only with exactly one cached user; with zero or several it
         * broadcasts the authorisation error and cancels, and MSAL errors while listing users also
         * cancel, so these failures reach onCancel at once.
         */
        private void nativeLoginSilent(AuthenticationCallback authenticationCallback) {
            try {
                List<User> userList = clientApp.getUsers();
                if (userList != null && userList.size() == 1) {
                    clientApp.acquireTokenSilentAsync(scopes, userList.get(0), authenticationCallback);
                } else {
                    throwCloudAuthorisationErrorIntent();
                    authenticationCallback.onCancel();
                }

            } catch (MsalClientException e) {
                Log.d("encryption.connect", "MSAL Exception Generated while getting users: " + e.toString());
                authenticationCallback.onCancel();
            } catch (IndexOutOfBoundsException e) {
                Log.d("encryption.connect", "User at this position does not exist: " + e.toString());
                authenticationCallback.onCancel();
            }
        }

        @Override
        public String getAccessToken() throws ClientException {
            return getAuthenticationResult().getAccessToken();
        }

        @Override
        public void authenticateRequest(IHttpRequest request) {
            final AtomicReference<String> b = new AtomicReference<>();

            if (request != null)   {
                if (isAccessTokenExpired()) {
                    Log.d("encryption.connect", "The AccessToken is expired. Getting new...");
                    b.set(null);
                    nativeLoginSilent(new DefaultAuthenticationCallback() {
                        @Override
                        public void onSuccess(AuthenticationResult authenticationResult) {
                            super.onSuccess(authenticationResult);
                            b.set("0");
                        }

                        @Override
                        public void onError(MsalException exception) {
                            super.onError(exception);
                            b.set("1");
                        }

                        @Override
                        public void onCancel() {
                            super.onCancel();
                            b.set("3");
                        }
                    });
                    while (b.get() == null) {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                prepareAuthenticateRequest(request);
            }
        }

        /**
         * A request that already carries an Authorization header is left as it is, so the header
         * is not added twice; otherwise the bearer token from the current result is added, and a
         * ClientException is rethrown with the AuthenticationFailure code.
         */
        private void prepareAuthenticateRequest(IHttpRequest request) {
            Log.d("encryption.connect", "Authenticating request, " + request.getRequestUrl());
            for (HeaderOption option : request.getHeaders()) {
                if (option.getName().equals("Authorization")) {
                    Log.d("encryption.connect", "Found an existing authorization header!");
                    return;
                }
            }

            try {
                request.addHeader("Authorization", "bearer " + getAccessToken());
            } catch (ClientException exception) {
                ClientException clientException = new ClientException("Unable to authenticate request, No active account found", exception, GraphErrorCodes.AuthenticationFailure);
                Log.d("encryption.connect", "Unable to authenticate request, No active account found");
                throw clientException;
            }
        }

        /**
         * Counts a token as expired when it ends before now plus the buffer; a result without an
         * expiry date counts as still valid.
         */
        private boolean isAccessTokenExpired() {
            // Expiration buffer: Expire the token if it's valid for less than 5 minutes.
            final Calendar validTime = Calendar.getInstance();
            validTime.add(Calendar.SECOND, DEFAULT_EXPIRATION_BUFFER);
            final Date validTimeDate = validTime.getTime();

            final Date expiration = getAuthenticationResult().getExpiresOn();
            return expiration != null && expiration.before(validTimeDate);
        }

        /**
         * Adds to the default success handling a call to mCallback, which is how an interactive
         * login reports back to its caller; errors and cancel get the default handling only.
         */
        private AuthenticationCallback getAuthInteractiveCallback() {
            return new DefaultAuthenticationCallback() {
                @Override
                public void onSuccess(AuthenticationResult authenticationResult) {
                    super.onSuccess(authenticationResult);
                    if (mCallback != null) {
                        mCallback.success(null);
                    }
                }

            };
        }

        /**
         * Shared handling for MSAL callbacks: success stores the result and fetches the root id,
         * while an error shows a dialog through cloudActivity, so an activity must be attached,
         * and a required UI login also broadcasts an authorisation error.
         */
        private class DefaultAuthenticationCallback implements AuthenticationCallback {

            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                Log.d("encryption.connect", "Successfully authenticated");
                mAuthenticationResult = authenticationResult;
                // The new result is stored first so the Graph request made by getRootFolderID
                // authenticates with the fresh token.
                getRootFolderID();
            }

            @Override
            public void onError(MsalException exception) {
                Log.d("encryption.connect", "Authentication failed: " + exception.toString());
                String message = exception.getMessage();
                if (message != null) {
                    Log.e("encryption.connect", message);
                }
                BaseAlertTextDialog.showAlertDialog(cloudActivity.getSupportFragmentManager(),
                        mContext.getString(R.string.connection_to_cloud_dialog_title),
                        mContext.getString(R.string.connection_to_cloud_dialog_description, cloudStorage.getStorageName(mContext)));

                if (exception instanceof MsalClientException) {
                    /* Exception thrown prior to talking to the token endpoint */
                } else if (exception instanceof MsalServiceException) {
                    /* Error from the token endpoint */
                } else if (exception instanceof MsalUiRequiredException) {
                    /* Tokens expired or no session, interactive login is required */
                    throwCloudAuthorisationErrorIntent();
                }
            }

            @Override
            public void onCancel() {
                Log.d("encryption.connect", "User cancelled login.");
            }
        }
    }


    /**
     * Bridges the Graph ICallback interface to finishAuthentication on success; failure only logs
     * the cause's message.
     */
    private class LoginCallback<T> extends DefaultCallback<T> {
        @Override
        public void success(T t) {
            finishAuthentication();
        }

        @Override
        public void failure(ClientException error) {
            Log.d("encryption.connect", CLASS_NAME + ": error connect to cloud. " + error.getCause().getMessage());
        }
    }

    /**
     * No-op callback base, so subclasses override only the methods they need.
     */
    private class DefaultCallback<T> implements ICallback<T> {

        @Override
        public void success(T t) {
        }

        @Override
        public void failure(ClientException error) {
        }
    }


    /**
     * Loads quota and account email off the main thread, then on the main thread resets rootPath
     * and publishes the info only when it differs from mCloudInfo.
     */
    private class UpdateCloudInfoTask extends AsyncTask<Void, Void, CloudInfo> {

        @Override
        protected CloudInfo doInBackground(Void... params) {
            CloudInfo cloudInfo = new CloudInfo();
            try {
                if (getGraphServiceClient() != null) {
                    // Makes sure a root id is saved before quota is read, so onPostExecute can
                    // take rootPath from preferences.
                    String rootFolderID = PreferenceUtils.getCloudStorageRootFolderID(mContext, cloudStorage);
                    if (rootFolderID == null || rootFolderID.isEmpty()) {
                        PreferenceUtils.setCloudStorageRootFolderID(mContext, cloudStorage, getRootFolderID());
                    }

                    // Quota figures go both to the manager's space fields and to the new
                    // CloudInfo.
                    Drive drive = getGraphServiceClient().getMe().getDrive().buildRequest().get();
                    totalCloudStorageSpace = drive.quota.total;
                    freeCloudStorageSpace = drive.quota.remaining;
                    cloudInfo.setTotalSpace(totalCloudStorageSpace);
                    cloudInfo.setFreeSpace(freeCloudStorageSpace);
                    cloudInfo.setUsedSpace(drive.quota.used);

                    if (mAuthenticationAdapterImpl != null) {
                        List<User> accounts = getAuthenticationAdapterImpl().getClientApp().getUsers();
                        // The email is taken only when MSAL holds exactly one account with a
                        // displayable id; otherwise it is set to an empty string.
                        if (accounts != null && accounts.size() == 1 && accounts.get(0).getDisplayableId() != null) {

                            cloudInfo.setEmail(accounts.get(0).getDisplayableId());
                        } else {
                            cloudInfo.setEmail("");
                        }
                    }
                    cloudInfo.setInfoValid(true);
                } else {
                    // to prevent rewriting old free and total space by no connection information
                    if (cloudInfo.getTotalSpace() == CloudInfo.SPACE_UNKNOWN &&
                            mCloudInfo.getFreeSpace() == CloudInfo.SPACE_UNKNOWN) {
                        cloudInfo.setFreeSpace(CloudInfo.SPACE_ERROR);
                        cloudInfo.setTotalSpace(CloudInfo.SPACE_ERROR);
                    }
                    cloudInfo.setInfoValid(false);
                    Log.i("encryption.connect", getClass().getSimpleName() + ": updating cloud info, account is null");
                }

            } catch (Exception e) {
                // to prevent rewriting old free and total space by no connection information
                if (cloudInfo.getTotalSpace() == CloudInfo.SPACE_UNKNOWN &&
                        mCloudInfo.getFreeSpace() == CloudInfo.SPACE_UNKNOWN) {
                    cloudInfo.setFreeSpace(CloudInfo.SPACE_ERROR);
                    cloudInfo.setTotalSpace(CloudInfo.SPACE_ERROR);
                    cloudInfo.setInfoValid(false);
                }
            }
            return cloudInfo;
        }

        @Override
        protected void onPostExecute(CloudInfo result) {
            super.onPostExecute(result);
            // A missing or empty saved id falls back to ROOT_FOLDER, so rootPath is never left
            // empty after this task.
            rootPath = PreferenceUtils.getCloudStorageRootFolderID(mContext, cloudStorage);
            rootPath = TextUtils.isEmpty(rootPath) ? ROOT_FOLDER : rootPath;
            Log.d("encryption.connect", CLASS_NAME + ":UpdateCloudInfoTask: onPostExecute() rootPath = " + rootPath);
            // Only a changed result is stored and broadcast; the email goes to preferences only
            // when none is stored yet, so an email already saved is kept.
            if (result !=null && !mCloudInfo.equals(result)) {
                mCloudInfo = result;
                if (TextUtils.isEmpty(PreferenceUtils.getCloudStorageAccountEmail(mContext, cloudStorage))) {
                    PreferenceUtils.setCloudAccountEmail(mContext, cloudStorage, mCloudInfo.getEmail());
                }
                sendCloudInfoBroadcast();
            }
        }
    }


    /**
     * Turns cumulative upload progress into the app's progress updates: each call adds the growth
     * since the previous call to global progress and records the running total in
     * longOperationUpdater, which FileUploader later compares with the file length.
     */
    public class FileUploadProgressListener implements ProgressListener {

        /**
         * Running total at the previous callback; for example reports of 3276800 and then 6553600
         * add 3276800 bytes to global progress each time.
         */
        private long uploadedSizeOfLastUpdate = 0;
        private OneDriveCloudUnit cloudUnit;
        private InputStream inputStream;
        private String localFilePath;
        private String fileCloudID;

        public FileUploadProgressListener(OneDriveCloudUnit cloudUnit,
                                          long uploadedSizeOfLastUpdate, InputStream is, String srcLocalFilePath,
                                          String fileCloudID) {

            this.cloudUnit = cloudUnit;
            this.uploadedSizeOfLastUpdate = uploadedSizeOfLastUpdate;
            inputStream = is;
            localFilePath = srcLocalFilePath;
            this.fileCloudID = fileCloudID;

        }

        @Override
        public void onProgressChanged(long uploadedSize, long totalSize) {
            Log.d("encryption.cloudfiles", "OneDrive - onProgressChanged() Uploaded: " + uploadedSize + " b; Total: " + totalSize + " b");
            // An unlinked account interrupts the upload with ACCOUNT_UNLINKED and closes the input
            // stream so the next chunk read fails; this call then records no progress.
            if (!CloudUtils.isLinkedToCloud(cloudStorage)) {
                try {
                    cloudUnit.longOperationUpdater.setOperationInterrupted(true);
                    cloudUnit.longOperationUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
                    inputStream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
                Log.i("encryption.cloudfiles", "Operation progress of " + cloudUnit.longOperationUpdater.getOperation() +
                        " file processing interrupted by unlinked exception, title = " +
                        FilenameUtils.getName(localFilePath));
                return;

            }

            // A cancel also closes the stream, but unlike the unlink case progress is still
            // recorded below.
            if (cloudUnit.longOperationUpdater.isCanceled()) {
                try {
                    cloudUnit.longOperationUpdater.setOperationInterrupted(true);
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                Log.i("encryption.cloudfiles", this.getClass().getSimpleName() + ": " +
                        cloudUnit.longOperationUpdater.getOperation() +
                        " canceled, file: " + localFilePath);
            }

            NotificationsUpdateReceiver.getIntent(cloudUnit.longOperationUpdater.getOperation(), cloudUnit.longOperationUpdater.getStartTime());
            ProgressUtils.addGlobalProgressCompleteByTypeInBytes(mContext, (uploadedSize - uploadedSizeOfLastUpdate),
                    cloudUnit.longOperationUpdater.getOperation());


            // Uploads notify through a local broadcast and encryption through
            // ProgressUpdateMessagesReceiver; other operation types get neither.
            if (cloudUnit.longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.UPLOAD)) {
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                        NotificationsUpdateReceiver.getIntent(cloudUnit.longOperationUpdater.getOperation(),
                                cloudUnit.longOperationUpdater.getStartTime()));
            }

            if (cloudUnit.longOperationUpdater.getOperation().equals(ProgressUtils.OperationType.ENCRYPTION)) {
                ProgressUpdateMessagesReceiver.sendUpdate(mContext, cloudUnit.longOperationUpdater.getOperation(),
                        cloudUnit.longOperationUpdater.getStartTime());
            }
            Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " Upload progress: " +
                    PridefenFileUtils.humanReadableByteCount(uploadedSize));
            cloudUnit.longOperationUpdater.setLastFileBytesProcessed(uploadedSize);
            // Any progress resets the updater's retry count, which the restart limit in
            // FileUploader.startOperation reads.
            cloudUnit.longOperationUpdater.setRetryCount(0);

            uploadedSizeOfLastUpdate = uploadedSize;

        }

    }

    /**
     * Uploads one local file. startOperation opens the file, resolves the cloud folder path from
     * the local metadata database, creates an upload session under the drive root by path and
     * sends the file in chunks; on completion it updates the database and loads the uploaded
     * item's metadata as the result.
     */
    public class FileUploader implements DownloaderUploader {


        /**
         * 3276800 is 10 times 320 KiB (327680), so it passes the provider's multiple-of-320-KiB
         * check and stays under its 60 MiB cap.
         */
        private final int chunkSize = 3276800;
        /**
         * Per-chunk retry count handed to each ChunkedUploadRequest, apart from the whole-upload
         * restarts in startOperation.
         */
        private final int maxRetry = 5;
        CloudFileMetadataORM metaFromDB;
        private boolean createNewFile;
        private String destFileID;
        private String destDirID;
        private String srcLocalFilePath;
        private boolean overwrite;
        private InputStream inputStream;
        private File srcLocalFile;
        private FileUploadProgressListener fileUploadProgressListener;
        private String nameOnDevice;
        private String nameOnCloud;
        private long totalBytesTransferred;
        private int fileSize;
        private CloudFileProperties beforeUploadCFP;
        private String pathOnCloud;
        private String revision;
        private OneDriveCloudUnit cloudUnit;
        private boolean operationSuccess = false;

        /**
         * Id of the cloud file being replaced, taken from its database record; its metadata and
         * references are moved to the uploaded item on success.
         */
        private String deletedFileOldID = "";
        private CloudFileProperties resultFileCFP;

        /**
         * Set when one name is the other plus a .espe suffix; the old item is then deleted after a
         * confirmed upload.
         */
        private boolean deletePrevFileVersionAfterLoading = false;

        public FileUploader(OneDriveCloudUnit cloudUnit,
                            String destDirID,
                            String destFileID,
                            String revision,
                            String srcLocalFilePath,
                            boolean overwrite,
                            boolean createNewFile) {

            this.cloudUnit = cloudUnit;
            this.destFileID = destFileID;
            this.destDirID = destDirID;
            this.revision = revision;
            this.srcLocalFilePath = srcLocalFilePath;
            this.overwrite = overwrite;
            this.createNewFile = createNewFile;

        }

        @Override
        public void performOperation() {
            //пустышка, чтоб не переопределять метод startOperation
        }

        @Override
        public void startOperation() {

            final boolean[] exceptionOrError = {false};

            cloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();

            // Order matters: prepareInputStream sets nameOnDevice and fileSize, which
            // loadFileMetaBeforeOperation needs for naming and the .espe comparison, and the
            // progress listener needs the stream opened here.
            prepareInputStream();
            loadFileMetaBeforeOperation();
            fileUploadProgressListener = new FileUploadProgressListener(cloudUnit, 0, inputStream, srcLocalFilePath, destFileID);

            // Only progress is forwarded; success and failure are handled from the
            // ChunkedUploadResult that upload returns.
            IProgressCallback<DriveItem> callback = new IProgressCallback<DriveItem>() {

                @Override
                public void success(DriveItem itemResult) {
                }

                @Override
                public void failure(ClientException ex) {
                }

                @Override
                public void progress(long current, long max) {
                    fileUploadProgressListener.onProgressChanged(current, max);
                }
            };

            DriveItemUploadableProperties updateSession = new DriveItemUploadableProperties();
            updateSession.getAdditionalDataManager();

            // The option list is passed unchanged with every chunk request.
            final QueryOption option = new QueryOption("@nameOnDevice.conflictBehavior", "replace");
            final List<Option> updateSessionOptions = new ArrayList<>();
            updateSessionOptions.add(option);

            // With createNewFile the whole folder-plus-name path is encoded; otherwise only the
            // name is encoded and the prefix from buildPathOnCloud, already ending in a slash, is
            // added raw. For example pathOnCloud "Docs/" and name "a b.txt" give "Docs/a%20b.txt";
            // on a URIException the text stays unencoded.
            String pathForRequest = createNewFile ? pathOnCloud + nameOnDevice : nameOnDevice;
            try {
                pathForRequest = URIUtil.encodePath(pathForRequest, "UTF-8");
            } catch (URIException ex) {
                ex.printStackTrace();
            }
            pathForRequest = createNewFile ? pathForRequest : pathOnCloud + pathForRequest;

            Log.d("encryption.cloudfiles", "pathForRequest = " + pathForRequest + " before encode = " + pathOnCloud + nameOnCloud);

            try {
                // The session is created for a path relative to the drive root, so the upload
                // lands at that path under nameOnDevice, whatever the replaced item was called.
                UploadSession uploadSession = getGraphServiceClient()
                        .getMe()
                        .getDrive()
                        .getRoot()
                        .getItemWithPath(pathForRequest)
                        .getCreateUploadSession(updateSession)
                        .buildRequest()
                        .post();

                // A fileSize of zero makes the provider throw InvalidParameterException, which the
                // catch below converts like any other failure.
                ChunkedUploadResult<DriveItem> result = new CustomChunkedUploadProvider<>(uploadSession, getGraphServiceClient(),
                        inputStream, fileSize, DriveItem.class).upload(updateSessionOptions, callback, chunkSize, maxRetry);
                // A null result is what upload returns when its loop never runs; onFailedOperation
                // then throws, and the catch below passes that exception through
                // convertCloudExceptionToEsException.
                if (result == null) {
                    onFailedOperation();
                } else {
                    if (result.chunkCompleted()) {
                        try {
                            DriveItem oneDriveItem = result.getItem();
                            if (oneDriveItem != null) {
                                /*Check if operation was interrupted*/
                                if (cloudUnit.longOperationUpdater.getLastFileBytesProcessed() == srcLocalFile.length()) {
                                    if (deletedFileOldID != null) {
                                        // The old metadata is removed, and bookmark and
                                        // decrypted-file records are switched to the uploaded
                                        // item's properties.
                                        CloudFileMetadataORM.deleteMetaByCloudPathOrId(mContext, cloudStorage, deletedFileOldID);

                                        cloudUnit.updateBookmarkAndDecryptedWithNewFileIDAndCloudPathInTheDB(
                                                deletedFileOldID,
                                                false,
                                                createCloudFilePropertiesFromMeta(oneDriveItem),
                                                true
                                        );

                                        Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " MetaInfo was deleted from DB. deletedFileOldID = " + deletedFileOldID);
                                    }

                                    operationSuccess = true;

                                    // The result is reloaded from the server by the new item's id
                                    // rather than built from the upload response.
                                    resultFileCFP = cloudUnit.loadItemMeta(oneDriveItem.id, false);
                                    Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " resultFileMeta total file size = " + oneDriveItem.size);
                                    Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " src File size = " + srcLocalFile.length());

                                }
                            }
                            exceptionOrError[0] = false;
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } finally {
                            // The previous version is deleted only after a confirmed upload, and
                            // before onSuccessOperation runs.
                            if (!exceptionOrError[0] && operationSuccess) {
                                if (deletePrevFileVersionAfterLoading) {
                                    cloudUnit.doDeleteFile(deletedFileOldID, false, false);
                                }

                                onSuccessOperation();
                            }
                        }
                    } else if (result.hasError()) {
                        // The whole upload restarts with a new session and a new stream while the
                        // retry count, after incrementing, is 2 or less; past that the error is
                        // converted and thrown.
                        closeInputStream();
                        cloudUnit.longOperationUpdater.incrementRetryCount();
                        if (cloudUnit.longOperationUpdater.getRetryCount() <= 2) {
                            startOperation();
                        } else {
                            convertCloudExceptionToEsException(result.getError(), false, cloudUnit.longOperationUpdater);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, including the one thrown by onFailedOperation and those from nested
                // restarts, closes the stream and is converted, and the conversion always throws.
                closeInputStream();
                convertCloudExceptionToEsException(ex, false, cloudUnit.longOperationUpdater);
            }
        }

        private void closeInputStream() {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void prepareOutputStream() {
            //ничего не делаем, только для загрузки
        }

        /**
         * The provider takes the size as an int, so files longer than Integer.MAX_VALUE bytes
         * (2147483647) are refused here; the stream is opened through the content resolver from a
         * Uri made for the file.
         */
        @Override
        public void prepareInputStream() {
            try {
                srcLocalFile = new File(srcLocalFilePath);
                long length = srcLocalFile.length();
                if (length > Integer.MAX_VALUE) {
                    throw new ESCloudOperationException(ConflictItem.CloudError.FILE_SIZE_LIMIT,
                            " local file larger than 2 GB", false, false);
                }
                fileSize = (int) length;
                File destFile = new File(srcLocalFilePath);
                nameOnDevice = destFile.getName();
                inputStream = mContext.getContentResolver().openInputStream(PridefenFileUtils.getUri(destFile));
            } catch (FileNotFoundException | ESOperationException e) {
                convertCloudExceptionToEsException(e,
                        false,
                        cloudUnit.longOperationUpdater);
            }
        }

        /**
         * Everything here depends on a database record for destFileID. For a new file the record's
         * first parent is the target folder and the cloud name is the device name; for an
         * overwrite the path and cloud name come from the file itself.
         */
        @Override
        public void loadFileMetaBeforeOperation() {
            metaFromDB = CloudFileMetadataORM.getCloudFileMetaByID(mContext, cloudStorage, destFileID, false);
            if (metaFromDB != null) {

                deletedFileOldID = metaFromDB.getFile_id();

                if (createNewFile) {
                    buildPathOnCloud(metaFromDB.getParentsIDs().get(0), true);
                    nameOnCloud = nameOnDevice;
                } else {

                    buildPathOnCloud(destFileID, false);

                    /*Check save .espe */
                    if (nameOnDevice != null &&
                            nameOnCloud != null) {
                        // For example cloud name report.pdf with device name report.pdf.espe, or
                        // the reverse, sets the flag.
                        if (nameOnCloud.equals(nameOnDevice + ".espe") ||
                                nameOnDevice.equals(nameOnCloud + ".espe")) {
                            deletePrevFileVersionAfterLoading = true;
                        }
                    }
                }
            }
        }

        /**
         * Builds the request prefix from the item's parent path with the /drive/root: prefix
         * removed. Overwrite: a file in Docs has parent path /drive/root:/Docs, giving "Docs/".
         * New file: for folder Docs in the root the parent path reduces to "", and "/Docs/" is
         * then built from the folder's own name.
         */
        public void buildPathOnCloud(final String oneDriveID, boolean isParentId) {
            DriveItem driveItem = cloudUnit.doLoadFileMeta(oneDriveID, isParentId);
            if (driveItem.parentReference.path != null) {
                pathOnCloud = driveItem.parentReference.path.replaceFirst("/drive/root:", "");
            } else pathOnCloud = "";
            if (pathOnCloud.length() > 0) {
                if (pathOnCloud.startsWith("/")) pathOnCloud = pathOnCloud.substring(1);
                if (!createNewFile) pathOnCloud += "/";
            }
            /* for createNewFile */
            if (!createNewFile) {
                nameOnCloud = driveItem.name;
            } else {
                if (!driveItem.name.equals(ROOT_FOLDER))
                    pathOnCloud = pathOnCloud + "/" + driveItem.name + "/";
            }
        }

        /**
         * resultFileCFP is set before this runs, because loadItemMeta either returns properties or
         * throws.
         */
        @Override
        public void onSuccessOperation() {
            operationSuccess = true;
            Log.i("encryption.cloudfiles", cloudStorage.name() + ": finished uploading file: " + destFileID +
                    " The file's rev is: " + resultFileCFP.getRevision());

        }

        @Override
        public void onFailedOperation() {
            throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR,
                    " local file path is null", false, false);
        }

        @Override
        public long sendOperationResultByBytesToCaller() {
            return cloudUnit.longOperationUpdater.getLastFileBytesProcessed();
        }

        @Override
        public DownloadUploadResultBean sendOperationResultToCaller() {
            return new DownloadUploadResultBean(resultFileCFP,
                    cloudUnit.longOperationUpdater.getLastFileBytesProcessed(),
                    srcLocalFile);
        }

        @Override
        public CloudFileProperties getResultFileMeta() {
            return resultFileCFP;
        }
    }

    /* Only for inner OneDriveManager FileUploader */
    public class CustomChunkedUploadProvider<U> {

        /**
         * Per-chunk retries used when upload gets no second size argument.
         */
        private final static int MAXIMUM_RETRY_TIMES = 3;
        /**
         * The required chunk size increments in bytes (320 KiB).
         */
        private final static int REQUIRED_CHUNK_SIZE_INCREMENT = 320 * 1024;
        /**
         * The default chunk size in bytes (5 MiB).
         */
        private final static int DEFAULT_CHUNK_SIZE = 5 * 1024 * 1024;
        /**
         * The maximum chunk size in bytes (60 MiB).
         */
        private final static int MAXIMUM_CHUNK_SIZE = 60 * 1024 * 1024;

        private final ChunkedUploadResponseHandler<U> mResponseHandler;
        private final InputStream mInputStream;
        private final int mStreamSize;
        private final String mUploadUrl;
        private final IGraphServiceClient mClient;
        /**
         * The number of bytes that have been read so far.
         */
        private int mReadSoFar;

        /**
         * Rejects a missing session, client or stream and a size of zero or less, so an empty file
         * cannot be sent this way.
         */
        public CustomChunkedUploadProvider(final UploadSession session,
                                           final IGraphServiceClient client, final InputStream inputStream,
                                           final int streamSize, final Class<U> clazz) {

            if (session == null) {
                throw new InvalidParameterException("Upload session is null.");
            }
            if (client == null) {
                throw new InvalidParameterException("OneDrive client is null.");
            }
            if (inputStream == null) {
                throw new InvalidParameterException("Input stream is null.");
            }
            if (streamSize <= 0) {
                throw new InvalidParameterException("Stream size should larger than 0.");
            }

            mClient = client;
            mReadSoFar = 0;
            mInputStream = inputStream;
            mStreamSize = streamSize;
            mUploadUrl = session.uploadUrl;
            mResponseHandler = new ChunkedUploadResponseHandler<>(clazz);
        }

        /**
         * The varargs hold an optional chunk size and retry count; FileUploader passes 3276800 and
         * 5. A chunk size of 1000000 fails the 320 KiB check, and a multiple such as 200 times 320
         * KiB (62.5 MiB) fails the 60 MiB cap.
         */
        public ChunkedUploadResult<U> upload(final List<Option> options,
                                             final IProgressCallback<U> callback, final int... chunkSizeAndAttempts) throws IOException {
            // The default number of retries per chunk
            int maxRetries = MAXIMUM_RETRY_TIMES;
            // The default chunk size
            int chunkSize = DEFAULT_CHUNK_SIZE;
            // The result to return
            ChunkedUploadResult<U> uploadResult = null;
            // If a chunk size was provided
            if (chunkSizeAndAttempts.length > 0) {
                chunkSize = chunkSizeAndAttempts[0];
            }
            // If a maximum number of retries was provided
            if (chunkSizeAndAttempts.length > 1) {
                maxRetries = chunkSizeAndAttempts[1];
            }

            if (chunkSize % REQUIRED_CHUNK_SIZE_INCREMENT != 0)
            {
                throw new IllegalArgumentException("Chunk size must be a multiple of 320 KiB");
            }

            if (chunkSize > MAXIMUM_CHUNK_SIZE) {
                throw new IllegalArgumentException("Please set chunk size smaller than 60 MiB");
            }

            final byte[] buffer = new byte[chunkSize];

            int read = 0;
            // Each pass sends exactly the bytes read, at offset mReadSoFar, so a short read just
            // makes a smaller chunk; for a 7,000,000-byte file read in full chunks the offsets are
            // 0, 3276800 and 6553600, the last chunk being 446400 bytes.
            while (mReadSoFar < mStreamSize && (read = mInputStream.read(buffer)) != -1) {

                uploadResult = new ChunkedUploadRequest(mUploadUrl, mClient, options, buffer, read, maxRetries, mReadSoFar, mStreamSize)
                        .upload(mResponseHandler);

                // If the upload completed or encountered an error, return the result
                if (uploadResult.uploadCompleted()) {
                    callback.progress(mStreamSize, mStreamSize);
                    callback.success(uploadResult.getItem());
                    break;
                } else if (uploadResult.chunkCompleted()) {
                    // Progress is reported before mReadSoFar grows, so it lags one chunk: after
                    // the second chunk the callback sees 3276800, and only completion reports the
                    // full size.
                    callback.progress(mReadSoFar, mStreamSize);
                } else if (uploadResult.hasError()) {
                    // On error the callback is told and the result returned at once; FileUploader
                    // reads it through hasError.
                    callback.failure(uploadResult.getError());
                    return uploadResult;
                }

                // Add the read bytes to the total
                mReadSoFar += read;
            }

            // Null when the loop never ran, for example when the stream is already at its end.
            return uploadResult;
        }
    }


    /**
     * Performs the item operations for this manager with the shared Graph client, addressing items
     * by id. Each catch hands the error to convertCloudExceptionToEsException, which throws, so
     * these methods either return a value or throw a converted error.
     */
    private class OneDriveCloudUnit extends AbstractCloudManagerUnit {


        public OneDriveCloudUnit(CloudManager cloudManager) {
            super(cloudManager);

        }

        @Override
        public DownloadUploadResultBean uploadFileFromPath(
                final String srcLocalFilePath,
                final String revision,
                final String destDirID,
                final String destFileID,
                final boolean overwrite,
                final boolean createNewFile) throws ESCloudOperationException {

            // startOperation either throws or fills the uploader's result fields, which are then
            // returned.
            FileUploader fileUploader = new FileUploader(this, destDirID, destFileID,
                    revision, srcLocalFilePath, overwrite, createNewFile);
            fileUploader.startOperation();
            return fileUploader.sendOperationResultToCaller();
        }

        @Override
        public CloudFileProperties createFolder(final String name, final String parentFolderID) throws ESCloudOperationException {

            CloudFileProperties cfp = null;
            // A DriveItem with only a name and an empty Folder facet, posted to the parent's
            // children, creates the folder; the response becomes the returned properties.
            DriveItem driveItem = new DriveItem();
            driveItem.name = name;
            driveItem.folder = new Folder();
            try {
                DriveItem result = getGraphServiceClient()
                        .getMe()
                        .getDrive()
                        .getItems(parentFolderID)
                        .getChildren()
                        .buildRequest()
                        .post(driveItem);
                cfp = createCloudFilePropertiesFromMeta(result);
            } catch (ClientException ex) {
                convertCloudExceptionToEsException(ex, false, longOperationUpdater);
            }
            return cfp;
        }

        @Override
        protected DownloadUploadResultBean doDownloadFile(final String cloudPathOrID) {
            FileDownloader fileDownloader = new FileDownloader(this, cloudPathOrID);
            fileDownloader.startOperation();
            return fileDownloader.sendOperationResultToCaller();
        }

        @Override
        public List<?> loadCoreFileList() {
            // Lists the children of the current rootPath, which holds an item id or ROOT_FOLDER.
            return loadFilesFoldersMetaList(rootPath);
        }



        @Override
        public List<DriveItem> loadFilesFoldersMetaList(final String fileID)  throws ESCloudOperationException{

            List<DriveItem> itemList = new ArrayList<>();

            try {
                IDriveItemCollectionPage data = getGraphServiceClient()
                        .getMe()
                        .getDrive()
                        .getItems(fileID)
                        .getChildren()
                        .buildRequest()
                        .get();

                // Collects every page by following getNextPage until none remains, so a large
                // folder costs one request per page.
                List<DriveItem> currentList = data.getCurrentPage();
                itemList.addAll(currentList);

                while (data != null && data.getNextPage() != null) {
                    data = data.getNextPage().buildRequest().get();
                    currentList = data.getCurrentPage();
                    itemList.addAll(currentList);
                }
            } catch (Exception e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }

            return itemList;
        }

        @Override
        public List<CloudFileProperties> loadFolderMetaList(String parentFileID, boolean isParentId) {
            List<CloudFileProperties> cloudfileList = new ArrayList<>();

            List<DriveItem> loadOneDriveMetaList = loadFilesFoldersMetaList(parentFileID);

            for (DriveItem oneDriveItem : loadOneDriveMetaList) {
                CloudFileProperties cfp = createCloudFilePropertiesFromMeta(oneDriveItem);
                // With isParentId each child folder is listed again to count its items and detect
                // subfolders, so a listing with 10 subfolders makes at least 11 listing requests.
                if (oneDriveItem.folder != null && isParentId) {
                    List<DriveItem> itemList = loadFilesFoldersMetaList(oneDriveItem.id);
                    cfp.setItemsCount(itemList.size());
                    for (DriveItem item: itemList) {
                        if(item.folder != null) {
                            cfp.setHasNestedFolders(true);
                            break;
                        }
                    }
                }
                cloudfileList.add(cfp);
            }
            return cloudfileList;
        }

        @Override
        public List<CloudFileProperties> loadFolderMetaList(final String parentFileID,
                                                               final String requestRelativePath, boolean isParentId) throws ESCloudOperationException {
            // Delegates without using requestRelativePath.
            return loadFolderMetaList(parentFileID, isParentId);
        }


        @Override
        public List<DriveItem> loadAllLevelChildFilesByParentPathOrID(String parentFilePathOrID, LoadDataCanceler loadDataCanceler) throws ESCloudOperationException {

            List<DriveItem> cloudParentIDsFileListCFP = new ArrayList<>();

            List<DriveItem> listForParsing = loadFilesFoldersMetaList(parentFilePathOrID);

            for (DriveItem drive : listForParsing) {
                if (!loadDataCanceler.isCancelLoad()) {
                    if (drive.folder != null) {
                        cloudParentIDsFileListCFP.addAll(loadAllLevelChildFilesByParentPathOrID(drive.id, loadDataCanceler));
                    } else {
                        cloudParentIDsFileListCFP.add(drive);
                    }
                } else break;
            }
            return cloudParentIDsFileListCFP;
        }

        @Override
        public List<CloudFileProperties> loadAllLevelChildCloudFilePropertiesByParentPathOrID(String parentFilePathOrID,
                LoadDataCanceler loadDataCanceler) throws ESCloudOperationException {

            List<CloudFileProperties> cloudFilePropertiesList = new ArrayList<>();

            // The whole tree is loaded first; a cancel seen during conversion returns the
            // properties built so far.
            for (DriveItem driveItem : loadAllLevelChildFilesByParentPathOrID(parentFilePathOrID, loadDataCanceler)) {
                if (loadDataCanceler.isCancelLoad()) {
                    return cloudFilePropertiesList;
                }
                cloudFilePropertiesList.add(createCloudFilePropertiesFromMeta(driveItem));
            }
            return cloudFilePropertiesList;
        }


        @Override
        public List<DriveItem> loadFolderMetaListWithChildOnlyDownloadedFiles(String folderPathOrID)
                throws ESCloudOperationException {

            List<DriveItem> folderMetaListWithChildOnlyDownloadedFiles = new ArrayList<>();

            // The folder is fetched first so a deleted folder fails with PATH_NOT_FOUND; its
            // downloaded descendants are then read from the database and each is fetched again
            // from the server, one request per record. The folder itself is not in the list.
            DriveItem folderFileItem = doLoadFileMeta(folderPathOrID, true);
            if (folderFileItem != null && isDeleted(folderFileItem)) {
                throw new ESCloudOperationException(
                        ConflictItem.CloudError.PATH_NOT_FOUND,
                        "folder meta has flag isDeleted = true",
                        false);
            }

            List<CloudFileMetadataORM> allLevelFilesDownloadedORMList =
                    CloudParentIDsORM.getAllLevelChildFileDownloadedMetaORMs(mContext, folderPathOrID);

            if (allLevelFilesDownloadedORMList != null && !allLevelFilesDownloadedORMList.isEmpty()) {
                for (CloudFileMetadataORM cloudFileMetadataORM : allLevelFilesDownloadedORMList) {
                    folderMetaListWithChildOnlyDownloadedFiles.add(
                            doLoadFileMeta(cloudFileMetadataORM.getFile_id(), cloudFileMetadataORM.isDirectory()));
                }
            }

            return folderMetaListWithChildOnlyDownloadedFiles;
        }

        @Override
        public List<CloudFileProperties> loadFolderCloudFilePropertiesListWithChildOnlyDownloadedFiles(
                String folderPathOrID) throws ESCloudOperationException {

            List<CloudFileProperties> treeFolderList = new ArrayList<>();

            List<DriveItem> filesFromCurrentFolder = loadFolderMetaListWithChildOnlyDownloadedFiles(folderPathOrID);

            for (DriveItem driveItem : filesFromCurrentFolder) {
                treeFolderList.add(createCloudFilePropertiesFromMeta(driveItem));
            }

            return treeFolderList;
        }


        @Override
        public CloudFileProperties loadItemMeta(String itemPathOrID, boolean isParentId) throws ESCloudOperationException {

            CloudFileProperties cloudFileProperties = null;

            try {
                DriveItem driveItem = getGraphServiceClient()
                        .getMe()
                        .getDrive()
                        .getItems(itemPathOrID)
                        .buildRequest()
                        .get();
                cloudFileProperties = createCloudFilePropertiesFromMeta(driveItem);

            } catch (Exception e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return cloudFileProperties;
        }

        /**
         * Same request as loadItemMeta but returns the raw DriveItem, which buildPathOnCloud needs
         * for its parentReference.
         */
        public DriveItem doLoadFileMeta(final String itemPathOrID, final boolean isParentId)
                throws ESCloudOperationException {

            DriveItem result = null;

            try {
                result = getGraphServiceClient()
                        .getMe()
                        .getDrive()
                        .getItems(itemPathOrID)
                        .buildRequest()
                        .get();

            } catch (Exception e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return result;
        }

        @Override
        public CloudFileProperties loadItemMeta(String itemPathOrID, String requestRelativePath, boolean isParentId) {
            return loadItemMeta(itemPathOrID, isParentId);
        }

        @Override
        protected Object doCreateFolder(String existingFolderParentPathOrID, String newFolderPath) throws ESCloudOperationException {
            return null;
        }

        @Override
        public long importFileToCloud(String filePathForImportOnCloud, String fileNameOnDevice) {
            return 0;
        }


        @Override
        public boolean deleteFile(String filePathOrID, boolean calculate, boolean unlock, boolean calculate1)
                throws ESCloudOperationException {

            // When calculate1 is true the server delete is skipped and counted as success; either
            // way handleFileDeleteSuccess runs after a success.
            boolean operationResult = (!calculate1) ?
                    doDeleteFile(filePathOrID, calculate, unlock) :
                    true;

            if (operationResult) {
                handleFileDeleteSuccess(filePathOrID);
            }
            return operationResult;
        }

        @Override
        public boolean doDeleteFile(String filePathOrID, boolean calculate, boolean unlock)
                throws ESOperationException {

            boolean operationResult = false;

            try {
                // A DELETE on the item by id; after a ClientException the conversion throws, so
                // this returns true or throws.
                getGraphServiceClient()
                        .getDrive()
                        .getItems(filePathOrID)
                        .buildRequest()
                        .delete();

                operationResult = true;

            } catch (ClientException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }

            return operationResult;
        }

        @Override
        public CloudFileProperties renameItem(String pathID, String itemName, boolean b) throws ESCloudOperationException {

            CloudFileProperties itemMetaList = null;
            // A PATCH carrying only the new name renames the item, and the updated item from the
            // response becomes the result.
            DriveItem driveItem = new DriveItem();
            driveItem.name = itemName;
            try {
                DriveItem response = getGraphServiceClient()
                        .getMe()
                        .getDrive()
                        .getItems(pathID)
                        .buildRequest()
                        .patch(driveItem);
                itemMetaList = createCloudFilePropertiesFromMeta(response);

            } catch (ClientException e) {
                convertCloudExceptionToEsException(e, false, longOperationUpdater);
            }
            return itemMetaList;
        }

        @Override
        public boolean isFileFolderNameExists(final String folderPathID,
                                              final String currentNameFromBookmark,
                                              boolean calculateIsHashEqualsBookmark) {
            return false;
        }



    }



    /**
     * Downloads one item's content into a temporary file, resumes by skipping already-counted
     * bytes when a flagged error is retried, and renames the temp file to the final path only when
     * the byte count matches the cloud size.
     */
    public class FileDownloader implements DownloaderUploader {

        private String cloudPathOrID;
        private CloudFileProperties cfp;
        private CloudFileProperties resultCFP;
        private InputStream inputStream = null;
        OutputStreamManager outputStreamManager = null;
        OutputStream outputStream = null;
        private String destFilePath;
        boolean operationSuccess = false;
        IOException lowLevelOperationException = null;
        OneDriveCloudUnit cloudUnit;
        private File resultFile;

        public FileDownloader(OneDriveCloudUnit cloudUnit, String cloudPathOrID) {
            this.cloudUnit = cloudUnit;
            this.cloudPathOrID = cloudPathOrID;
        }

        @Override
        public void startOperation() {


            cloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();
            loadFileMetaBeforeOperation();

            // Items typed application/onenote are refused with FILE_SPECIFIC_CLOUD_FORMAT before
            // any stream is opened.
            if (isFileSpecificCloudFormat(cfp)) {
                throw new ESCloudOperationException(ConflictItem.CloudError.FILE_SPECIFIC_CLOUD_FORMAT,
                        " file extension is ." + MimeTypes.getInstance().
                                getFileExtension(cfp.getTitle(), true),
                        false, false);
            }

            prepareInputStream();
            prepareOutputStream();

            // Only errors flagged for exponential back-off are retried. Each retry reopens the
            // content stream from the start while the output stays open, and performOperation
            // skips the bytes already counted, so writing resumes where it stopped.
            boolean needRetry = false;

            Random random = new Random();
            long delay;
            while (cloudUnit.longOperationUpdater.getRetryCount() <= /*maxRetryCount*/2) {
                try {
                    if (needRetry) prepareInputStream();
                    performOperation();
                    resultCFP = cloudUnit.loadItemMeta(cloudPathOrID, false);
                    needRetry = false;
                } catch (ESOperationException ex) {
                    if (ex instanceof ESCloudOperationException &&
                            ((ESCloudOperationException) ex).isUseExpBackOff()) {
                            if (cloudUnit.longOperationUpdater.getRetryCount() != /*maxRetryCount*/2) {
                                // The delay is 1000 ms times 2 to the retry count plus up to 1000
                                // ms of jitter: 1000 to 2000 ms at count 0, 2000 to 3000 ms at
                                // count 1; at count 2 the temp file is cleaned up and the error
                                // converted and thrown.
                                delay = (1000 * (1 << cloudUnit.longOperationUpdater.getRetryCount())) +
                                        (random.nextInt(1001));
                                needRetry = true;
                                try {
                                    Thread.sleep(delay);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                    needRetry = false;
                                }
                            } else {
                                needRetry = false;
                                handleOperationFinish(false, outputStreamManager, cloudUnit.operationTempFilePath);
                                convertCloudExceptionToEsException(ex, false, cloudUnit.longOperationUpdater);
                            }
                    }
                } finally {
                    // When no retry follows, the outcome is settled here; onFailedOperation
                    // throws, and an exception thrown from this finally block replaces any
                    // exception already leaving the try.
                    if (!needRetry) {

                        if (operationSuccess) onSuccessOperation();
                        else onFailedOperation();
                    }
                }
                if (!needRetry) {
                    break;
                }
                // The count grows only on the retry path, which the loop condition caps at 2.
                cloudUnit.longOperationUpdater.incrementRetryCount();
            }
        }

        @Override
        public void loadFileMetaBeforeOperation() {
            // cfp supplies title, size, MIME type and revision to the later steps, so it has to be
            // loaded first.
            cfp = cloudUnit.loadItemMeta(cloudPathOrID, false);
        }

        @Override
        public void prepareInputStream() {
            try {
                // Opens the item's content stream through the shared manager's client; it is
                // called again before each retry.
                inputStream = getInstance().getGraphServiceClient()
                        .getMe()
                        .getDrive()
                        .getItems(cloudPathOrID)
                        .getContent()
                        .buildRequest()
                        .get();
            } catch (ClientException ex) {
                convertCloudExceptionToEsException(ex, false, cloudUnit.longOperationUpdater);
            }
        }

        @Override
        public void prepareOutputStream() {

            destFilePath = cloudUnit.makeLocalFilePathFromCloudPathOrID(cloudPathOrID, cfp.getTitle());

            // The temp path is set only when the unit has none yet, so an existing temp path is
            // reused by later attempts.
            if (TextUtils.isEmpty(cloudUnit.operationTempFilePath)) {
                cloudUnit.operationTempFilePath =
                        OneDriveCloudUnit.getDestDownloadTempFilePath(destFilePath);
            }

            // The temp file is opened for overwrite; an IOException or NullPointerException
            // becomes CANT_CREATE_LOCAL_FILE.
            outputStreamManager = new OutputStreamManager(mContext, false);
            try {
                outputStream = outputStreamManager.getWritableStreamFromPathOverwrite(cloudUnit.
                        operationTempFilePath);
            } catch (IOException | NullPointerException ex) {
                throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE,
                        "error in creating local file", false, false);
            }
        }

        @Override
        public void performOperation() {
            // Runs only with both streams open. Success needs the updater's byte total, which
            // builds up over attempts, to equal the cloud size; for a 10 MB item cut off at 4 MB,
            // the retry skips 4 MB and must copy the other 6 MB.
            if (outputStream != null && inputStream != null) {
                // A cancel seen here cleans up first; the copy below still runs and, with the
                // cancel still set, throws OPERATION_CANCELED from its finally block.
                if (cloudUnit.longOperationUpdater.isCanceled()) {
                    handleOperationFinish(false, outputStreamManager, cloudUnit.operationTempFilePath);
                    resultFile = null;
                }
                long recvBytesTotal = copyInputStreamToOutput(inputStream,
                        cloudUnit.longOperationUpdater.getLastFileBytesProcessed(),
                        outputStream, cfp.getSize(),
                        new CommonCloudOperationsProgressListener(cloudUnit.longOperationUpdater),
                        false);
                try {
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " outputStream closed, file path =" + destFilePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " longOperationUpdater total bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());
                Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " cfp total file size = " + cfp.getSize());
                Log.d("encryption.cloudfiles", this.getClass().getSimpleName() + " copyInputStreamToOutput return = " + recvBytesTotal);

                if (cloudUnit.longOperationUpdater.getLastFileBytesProcessed() == cfp.getSize()) {
                    operationSuccess = true;

                }
            }
        }


        @Override
        public long sendOperationResultByBytesToCaller() {
            return cloudUnit.longOperationUpdater.getLastFileBytesProcessed();
        }

        @Override
        public DownloadUploadResultBean sendOperationResultToCaller() {
            return new DownloadUploadResultBean(resultCFP, cloudUnit.longOperationUpdater.getLastFileBytesProcessed(),
                    resultFile);
        }

        @Override
        public void onSuccessOperation() {
            // Falls back to the pre-download metadata when reloading after the copy set no result.
            if (resultCFP == null) resultCFP = cfp;
            File tempDownloadedFile = new File(cloudUnit.operationTempFilePath);
            resultFile = new File(destFilePath);
            operationSuccess = true;
            // The temp file becomes the final file only here. A failed rename is logged and the
            // operation fails.
            boolean isFileRenamed = tempDownloadedFile.renameTo(resultFile);
            if (!isFileRenamed) {
                Log.e("encryption.cloudfiles", this.getClass().getSimpleName() + " failed tp rename tempDownloadedFile. Storage: " +
                        cloudStorage +
                        " file path:" + resultFile.getPath());
                operationSuccess = false;
                onFailedOperation();
            }
            // On success the cleanup is given the final path instead of the temp path.
            handleOperationFinish(operationSuccess, outputStreamManager, destFilePath);

            Log.i("encryption.cloudfiles", cloudStorage.name() +
                    ": finished downloading file: " + cloudPathOrID +
                    " The file's rev is: " + cfp.getRevision());
        }

        @Override
        public void onFailedOperation() {
            // Cleans up with the temp path and then always throws PARTIAL_FILE_ERROR.
            handleOperationFinish(operationSuccess, outputStreamManager, cloudUnit.operationTempFilePath);
            throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR,
                    " local file path is null", false, false);
        }

        /**
         * Copies the content stream to the output after skipping bytesToSkip bytes, checking the
         * link and cancel state before writing each read of up to 64 KiB. The bytes copied in this
         * call are added to the updater in the finally block, even on failure, which is what lets
         * a retry skip them.
         */
        public long copyInputStreamToOutput(final InputStream inputStream, final long bytesToSkip,
                                             final OutputStream fos, long cloudFileSize,
                                             final ESProgressListener progressListener,
                                             final boolean closeOutputStream)
                throws ESOperationException {
            long recvBytesTotal = 0;
            long bytesSkipped;

            BufferedInputStream in = new BufferedInputStream(inputStream, 65536);
            BufferedOutputStream out = new BufferedOutputStream(fos);
            try {
                int read;
                int DEFAULT_BUFFER_SIZE = 64 * 1024;

                bytesSkipped = 0;

                // skip may move fewer bytes than asked, so it repeats until the full count is
                // skipped.
                while (bytesSkipped < bytesToSkip) {
                    bytesSkipped += in.skip(bytesToSkip - bytesSkipped);
                }

                Log.d("encryption.cloudfiles", cloudStorage.name() + " IS try to skip bytes =  " + bytesToSkip);
                Log.d("encryption.cloudfiles", cloudStorage.name() + " IS skipped bytes = " + bytesSkipped);

                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

                while ((read = in.read(buffer)) != -1) {
                    final long bytesProcessedWithReceiver;

                    // The buffer just read is dropped when the account was unlinked or the
                    // operation canceled; the finally block then throws.
                    if (!isLinkedToCloud()) {
                        cloudUnit.longOperationUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
                        cloudUnit.longOperationUpdater.setOperationInterrupted(true);
                        break;
                    }

                    if (cloudUnit.longOperationUpdater.isCanceled()) {
                        cloudUnit.longOperationUpdater.setOperationInterrupted(true);
                        break;
                    }

                    bytesProcessedWithReceiver = read;
                    recvBytesTotal += bytesProcessedWithReceiver;
                    out.write(buffer, 0, read);

                    // The listener gets the size of this read, not the running total.
                    progressListener.onProgress(bytesProcessedWithReceiver,
                            cloudFileSize);

                    lowLevelOperationException = null;
                }
            } catch (IOException ex) {
                lowLevelOperationException = ex;

                // interruption and cancellation checks in finally take precedence over this error
                if (lowLevelOperationException != null) {
                    // An IOException caused by ErrnoException, which a failing system call raises,
                    // is reported with the last argument false; other IO errors pass true.
                    if (lowLevelOperationException.getCause() instanceof ErrnoException) {
                        throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR,
                                lowLevelOperationException.getMessage(), false, false);
                    }
                    throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR,
                            lowLevelOperationException.getMessage(), false, true);
                } else {
                    throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR,
                            " exception is null", false, true);
                }
            } finally {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    out.flush();
                    if (closeOutputStream) out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // Runs even after an IOException, so the updater's total includes the bytes
                // written before the failure.
                cloudUnit.longOperationUpdater.addFileBytesProcessed(recvBytesTotal);

                Log.i("encryption.cloudfiles", cloudStorage.name() +
                        " copyInputStreamToOutput: bytes transferred per 1 cycle = " + recvBytesTotal);

                Log.i("encryption.cloudfiles", cloudStorage.name() +
                        " copyInputStreamToOutput: longOperUpdater bytes processed = " +
                        cloudUnit.longOperationUpdater.getLastFileBytesProcessed());

                // An interrupt reason is checked before cancellation, so an unlinked account
                // reports ACCOUNT_UNLINKED even when the operation was also canceled; either throw
                // replaces a normal return.
                if (cloudUnit.longOperationUpdater.getInterruptReason() != null) {
                    throw new ESCloudOperationException(
                            cloudUnit.longOperationUpdater.getInterruptReason(),
                            "operation interrupted due to " +
                                    cloudUnit.longOperationUpdater.getInterruptReason(), true);
                }

                if (cloudUnit.longOperationUpdater.isCanceled()) {
                    throw new ESCloudOperationException(ConflictItem.ConflictReason.OPERATION_CANCELED,
                            "operation canceled by user", true);
                }
            }

            return recvBytesTotal;
        }

        @Override
        public CloudFileProperties getResultFileMeta() {
            return resultCFP;
        }
    }


}
