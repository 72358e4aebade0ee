/*
 * Connects the app's cloud layer to Dropbox through the Dropbox v2 Java SDK. A lazily created
 * singleton holds one DbxClientV2, built from a stored or newly issued OAuth2 token and rebuilt
 * after sign-in, sign-out, or when the client is found missing. DropboxCloudUnit runs metadata,
 * listing, rename, delete and folder calls against that client and sends SDK failures to
 * convertCloudExceptionToEsException, which always ends by throwing an ESCloudOperationException.
 * FileUploader and FileDownloader stream bytes between a local file and Dropbox, check for cancel
 * and unlink on each buffer, and retry with exponential backoff; they keep byte counts in the
 * unit's shared longOperationUpdater. Account email and quota are fetched on an AsyncTask, and a
 * broadcast is sent only when they change.
 */
package com.pridefen.uem.encryption.cloud.cloudmanagers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.system.ErrnoException;
import android.text.TextUtils;

import com.dropbox.core.BadRequestException;
import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxRequestUtil;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.CreateFolderError;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DeleteError;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.DownloadBuilder;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderError;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.RelocationError;
import com.dropbox.core.v2.files.RelocationErrorException;
import com.dropbox.core.v2.files.UploadError;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionAppendV2Uploader;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishUploader;
import com.dropbox.core.v2.files.UploadSessionStartUploader;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteError;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceUsage;
import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.cloud.CloudFileProperties;
import com.pridefen.uem.encryption.cloud.CloudInfo;
import com.pridefen.uem.encryption.cloud.interfaces.DownloaderUploader;
import com.pridefen.uem.encryption.cloud.interfaces.ESProgressListener;
import com.pridefen.uem.encryption.cloud.interfaces.LoadDataCanceler;
import com.pridefen.uem.encryption.cloud.tasks.progress.CommonCloudOperationsProgressListener;
import com.pridefen.uem.encryption.cloud.tasks.result.DownloadUploadResultBean;
import com.pridefen.uem.encryption.dialog.BaseAlertTextDialog;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.exceptions.ESCloudOperationException;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.navigationpannel.navigationcache.NavigationCacheKey;
import com.pridefen.uem.encryption.navigationpath.UISection;
import com.pridefen.uem.encryption.orm.model.CloudFileMetadataORM;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.MimeTypes;
import com.pridefen.uem.encryption.utils.NetworkConnectionUtils;
import com.pridefen.uem.encryption.utils.OutputStreamManager;
import com.pridefen.uem.encryption.utils.PreferenceUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FilenameUtils;

/**
 * Singleton manager whose sDbxClient is shared by the inner unit, uploader, downloader and tasks.
 * initDropboxClient can replace that client at any time, so code reads the field on each call and
 * does not hold its own copy.
 */
public class DropboxManager2 extends CloudManager {
	/**
	 * App key passed to Auth.startOAuth2Authentication when signInToCloud starts the OAuth2 flow.
	 */
	public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	/**
	 * App-side root path; getRootPathConstant and loadCoreFileList hand it to the rest of the app.
	 */
	public static final String ROOT_PATH = "/";
	/**
	 * The listing methods use this value in place of ROOT_PATH, because Dropbox v2 list calls name
	 * the root folder by an empty path rather than "/".
	 */
	private static final String ROOT_PATH_V2 = "";

	/**
	 * Checked for null before most calls; a null client turns into an ACCOUNT_UNLINKED
	 * ESCloudOperationException instead of a NullPointerException.
	 */
	private DbxClientV2 sDbxClient;
	/**
	 * Kept so that buildRequestConfig can set it; initDropboxClient builds a new config for each
	 * new client.
	 */
	private DbxRequestConfig requestConfig;

	/**
	 * volatile, and written only inside the synchronized getInstance, so every thread sees the
	 * finished instance.
	 */
	private static volatile DropboxManager2 instance;

	/**
	 * Each call returns a new unit bound to this manager, so every unit works through the same
	 * shared client.
	 */
	@Override
	public AbstractCloudManagerUnit getCloudUnit() {
		return new DropboxCloudUnit(this);
	}

	/**
	 * Lazy creation under the class lock. The first call runs the constructor, which reads
	 * preferences, builds the client and may start the cloud-info task.
	 */
	public static synchronized DropboxManager2 getInstance()
	{
		if (instance == null) {
			instance = new DropboxManager2();
		}
		return instance;
	}

	@Override
	protected String getRootPathConstant() {
		return ROOT_PATH;
	}

	/**
	 * The order matters. mContext and cloudStorage are set first because getAccessToken reads the
	 * token preference keyed by both. The client is built before generateCloudInfo, which needs it
	 * to query the account.
	 */
	private DropboxManager2 ()
	{
		this.mContext=EncryptionApplication.getAppContext();
		this.cloudStorage = CloudStorages.DROPBOX;

		initDropboxClient();

		this.rootPath = ROOT_PATH;
		generateCloudInfo();
	}


	/**
	 * Builds a fresh request config and client each time it is called. Callers use it after the
	 * token changes (sign-in, sign-out) and when sDbxClient is null.
	 */
	private void initDropboxClient() {
		requestConfig = buildRequestConfig();
		// A set server host takes the place of all four Dropbox host names.
		String host = PreferenceUtils.getDropboxServerHost(mContext);
		DbxHost dbxHost = host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host);
		// getAccessToken never returns null, so the client always gets a string token; before
		// sign-in it is empty.
		sDbxClient = new DbxClientV2(requestConfig, getAccessToken(), dbxHost);
	}

	/**
	 * Returns the stored token first. If none is stored, it takes the token left by the last
	 * AuthActivity run and saves it so later calls find it in preferences. If neither exists, it
	 * returns an empty string.
	 */
	private String getAccessToken() {
		String accessToken = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
		if (accessToken == null) {
			// Auth.getOAuth2Token reads the result of the most recent Dropbox auth activity; it is
			// null when no sign-in has finished.
			accessToken = Auth.getOAuth2Token();
			if (accessToken != null) {
				PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, accessToken);
			}
		}
		if (accessToken == null) {
			accessToken = "";
		}
		return accessToken;
	}

	/**
	 * Sets the requestConfig field and also returns it. Requests go through OkHttp3 with the SDK's
	 * default OkHttp client.
	 */
	private DbxRequestConfig buildRequestConfig() {
		requestConfig = DbxRequestConfig.newBuilder("ExampleApp_Cloud_Client")
				.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
				.build();

		return  requestConfig;

	}

	/**
	 * Sign-in needs cloudActivity as the host for the OAuth2 flow. Without one, it only sends the
	 * authorisation-error intent.
	 */
	@Override
	public void signInToCloud() {
		if (cloudActivity != null) {
			// The flow runs either in the Dropbox app or in a browser. When neither is present,
			// the user gets a dialog instead of a flow that cannot start.
			if (checkForDBIntent()) {
				Auth.startOAuth2Authentication(cloudActivity, APP_KEY);
			} else {
				BaseAlertTextDialog.showAlertDialog(cloudActivity.getSupportFragmentManager(),
						mContext.getString(R.string.dialog_title_cloud_sign_in),
						mContext.getString(R.string.cloud_sign_in_dialog_dropbox_browser_error));
			}
		} else {
			throwCloudAuthorisationErrorIntent();
		}
	}

	/**
	 * Revoking the token is network work, so SignOutTask does it off the main thread. Local
	 * sign-out state is cleared only in that task's onPostExecute, and only when the revoke counts
	 * as successful.
	 */
	@Override
	public void signOutFromCloud() {
		if (sDbxClient == null) {
			initDropboxClient();
		}

		if (sDbxClient != null ) {
			// The client is rebuilt above if it was null, so this check fails only if the rebuild
			// left it null.
			new SignOutTask(this).execute(new Object[][] {});
		}
	}

	/**
	 * Lets SignOutTask reach the base sign-out, which this class overrides with the task-starting
	 * version.
	 */
	private void callSuperSignOut() {
		super.signOutFromCloud();
	}
	@Override
	public boolean isLinkedToCloud() {
		return PreferenceUtils.isCloudLinked(mContext, cloudStorage);
	}

	/**
	 * True when the last Dropbox auth activity produced a user id.
	 */
	public boolean isAuthenticationSuccessful() {
		return !TextUtils.isEmpty(Auth.getUid());
	}

	/**
	 * Runs after the auth activity returns. An empty token leaves everything unchanged.
	 */
	@Override
	public void finishAuthentication() {
		String accessToken = Auth.getOAuth2Token();
		if (!TextUtils.isEmpty(accessToken)) {
			// Must run before the new token is stored, because it compares the new token against
			// the one still in preferences.
			cleanPreviousAccountData(accessToken);
			PreferenceUtils.setCloudAuthToken(mContext, cloudStorage, accessToken);
			PreferenceUtils.setCloudStorageIsLinked(mContext, cloudStorage, true);


			// Rebuilt after the token is stored so that getAccessToken picks up the new token.
			// generateCloudInfo comes after the linked flag is set, since it returns early for an
			// unlinked storage.
			initDropboxClient();
			generateCloudInfo();
			throwCloudLinkedIntent();
			// Cleared so that later sign-in calls cannot reuse an activity whose flow has
			// finished.
			cloudActivity = null;
		}
	}

	/**
	 * Wipes local files, metadata and the cached Cloud navigation state when the new token differs
	 * from the stored one, ignoring case. With no stored token, equalsIgnoreCase(null) is false,
	 * so the wipe runs. A null new token never wipes.
	 */
	@Override
	protected void cleanPreviousAccountData(String newToken) {
		String token = PreferenceUtils.getCloudAuthToken(mContext, cloudStorage);
		if (newToken != null && !newToken.equalsIgnoreCase(token)) {
			deleteAllLocalFilesAndMetadata();
			NavigationCacheKey key = NavigationCacheKey.getinstance(UISection.Cloud, cloudStorage);
			EncryptionApplication.getApplication().getNavigationCacheHolder().putStorageState(key,  null);
		}

	}

	/**
	 * Returns early for an unlinked storage. Otherwise it refreshes account data asynchronously;
	 * mCloudInfo is updated later in UpdateCloudInfoTask.onPostExecute.
	 */
	@Override
	protected void generateCloudInfo() {
		if (!PreferenceUtils.isCloudLinked(mContext, cloudStorage)) {
			return;
		}
		// A placeholder is set so that onPostExecute can call equals on a non-null mCloudInfo the
		// first time.
		if (mCloudInfo == null) {
			mCloudInfo = new CloudInfo();
		}

		if (sDbxClient == null) {
			initDropboxClient();
		}

		new UpdateCloudInfoTask()
				.execute();
	}

	/**
	 * doInBackground fills a new CloudInfo off the main thread, and onPostExecute swaps it in on
	 * the main thread. The manager's totalCloudStorageSpace and freeCloudStorageSpace fields are
	 * written from the background thread.
	 */
	private class UpdateCloudInfoTask extends AsyncTask {
		private FullAccount info;
		private SpaceUsage spaceUsage;
		@Override
		protected Object doInBackground(Object[] params) {
			CloudInfo tempCloudInfo = new CloudInfo();
			try {
				if (sDbxClient != null) {
					info = sDbxClient.users().getCurrentAccount();
					spaceUsage = sDbxClient.users().getSpaceUsage();
					Log.i("encryption.connect",  getClass().getSimpleName() + ": updating cloud info, sDbxClient not null, info is " + (info != null ? info.toString() : ""));
				} else {
					Log.i("encryption.connect",  getClass().getSimpleName() + ": updating cloud info, sDbxClient is null");
					throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
				}

				if (info != null) {
					tempCloudInfo.setEmail(info.getEmail());

					if (spaceUsage != null) {
						// Team accounts report the team allocation and individual accounts their
						// own. Either way, the allocated byte count becomes the total.
						if (spaceUsage.getAllocation().isTeam()) {
							totalCloudStorageSpace = spaceUsage.getAllocation().getTeamValue().getAllocated();
						} else {
							totalCloudStorageSpace = spaceUsage.getAllocation().getIndividualValue().getAllocated();
						}
						// Free space is the total minus the used bytes, clamped at 0. Example:
						// allocated 2,147,483,648 and used 2,200,000,000 gives -52,516,352, which
						// is stored as 0.
						freeCloudStorageSpace = totalCloudStorageSpace - spaceUsage.getUsed();
						freeCloudStorageSpace = (freeCloudStorageSpace < 0)? 0:freeCloudStorageSpace;
					}

					// When spaceUsage is null, the manager's previous totals are copied unchanged
					// into the new info.
					tempCloudInfo.setTotalSpace(totalCloudStorageSpace);
					tempCloudInfo.setFreeSpace(freeCloudStorageSpace);
					tempCloudInfo.setInfoValid(true);
				} else {
					// The info is marked as an error only while both values still hold
					// SPACE_UNKNOWN.
					if (tempCloudInfo.getTotalSpace() == CloudInfo.SPACE_UNKNOWN && tempCloudInfo.getFreeSpace() == CloudInfo.SPACE_UNKNOWN) {
						tempCloudInfo.setFreeSpace(CloudInfo.SPACE_ERROR);
						tempCloudInfo.setTotalSpace(CloudInfo.SPACE_ERROR);
						tempCloudInfo.setInfoValid(false);
					}
					Log.i("encryption.connect",  getClass().getSimpleName() + ": updating cloud info, account is null");
				}

			} catch (DbxApiException e) {
				// A DbxApiException is a refusal by the server and marks the info as invalid. Any
				// other DbxException, such as a network failure, is only logged, and the info
				// keeps its initial values.
				if (tempCloudInfo.getTotalSpace() == CloudInfo.SPACE_UNKNOWN && tempCloudInfo.getFreeSpace() == CloudInfo.SPACE_UNKNOWN) {
					tempCloudInfo.setFreeSpace(CloudInfo.SPACE_ERROR);
					tempCloudInfo.setTotalSpace(CloudInfo.SPACE_ERROR);
					tempCloudInfo.setInfoValid(false);
				}
				e.printStackTrace();
			} catch (DbxException e) {
				e.printStackTrace();
			}
			return tempCloudInfo;
		}

		/**
		 * Runs on the main thread. An info that equals the current one is dropped, so unchanged
		 * data sends no broadcast.
		 */
		@Override
		protected void onPostExecute(Object cloudInfo) {
			super.onPostExecute(cloudInfo);
			if (cloudInfo != null && !mCloudInfo.equals(cloudInfo)) {
				mCloudInfo = (CloudInfo) cloudInfo;
				// The email is stored only when none is saved, so an address already in
				// preferences is kept.
				if (TextUtils.isEmpty(PreferenceUtils.getCloudStorageAccountEmail(mContext, cloudStorage))) {
					PreferenceUtils.setCloudAccountEmail(mContext,  cloudStorage, mCloudInfo.getEmail());
				}
				sendCloudInfoBroadcast();
			}

		}
	}


	/**
	 * Revokes the Dropbox token in the background; local sign-out follows in onPostExecute only
	 * when the result is true.
	 */
	private class SignOutTask extends AsyncTask<Object[], Object, Boolean>
	{
		DropboxManager2 cloudManager;

		public SignOutTask(DropboxManager2 cloudManager) {
			this.cloudManager = cloudManager;
		}

		/**
		 * Starts as true, so with no client there is nothing to revoke and sign-out still goes
		 * ahead.
		 */
		@Override
		protected Boolean doInBackground(Object[]... params) {
			boolean result = true;
			try {
				if (sDbxClient != null) {
					sDbxClient.auth().tokenRevoke();
				}
			} catch (DbxException e) {
				// an unreachable host or an already invalid token still counts as signed out
				if (e.getCause() instanceof UnknownHostException || e instanceof BadRequestException
						|| e instanceof InvalidAccessTokenException) {
					result = true;
				} else {
					result = false;
				}
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clearing both the stored token and AuthActivity.result keeps getAccessToken from
			// picking up the finished sign-in's token again. The client is rebuilt at once
			// without a token.
			if (result) {
				PreferenceUtils.setCloudAuthToken(mContext, CloudStorages.DROPBOX, null);
				AuthActivity.result = null;
				cloudManager.callSuperSignOut();
				initDropboxClient();
			}

		}
	}

	/**
	 * Maps a Dropbox SDK exception to an ESCloudOperationException. Every path ends by throwing,
	 * and the last throw gives UNKNOWN for anything not matched. The checks run in order: token,
	 * rate limit, unknown host, then the typed route errors decoded by makeExceptionFromError.
	 */
	@Override
	public void convertCloudExceptionToEsException(Exception e, boolean forceNoInternetmsg, CopyMoveUpdater progressListener) {
		// An interrupted or canceled operation gets an extra log line before the general one.
		if (progressListener != null) {
			if (progressListener.isOperationInterrupted() || progressListener.isCanceled()) {
				Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in  " + progressListener.getOperation() + " " + e.getClass().getName() + " message: " + e.getMessage());
			}
		}

		// A null exception still throws, with HTTP_ERROR.
		if (e == null) {
			throw new ESCloudOperationException(ConflictItem.CloudError.HTTP_ERROR, " exception is null", false);
		} else {
			ProgressUtils.OperationType operation = progressListener != null ? progressListener.getOperation() : null;
			Log.e("encryption.cloudfiles", cloudStorage.name() + ": Error in " + operation + " " + e.getClass().getName() + " Message: " + e.getMessage());
			// A rejected or expired token means the link is gone, so callers get ACCOUNT_UNLINKED.
			if (e instanceof InvalidAccessTokenException) {
				throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, e.getMessage(), false);
			} else if (e instanceof RateLimitException) {
				throw new ESCloudOperationException(ConflictItem.CloudError.RATE_LIMIT_EXCEEDED, e.getMessage(), false, true);
			} else if (e instanceof NetworkIOException && e.getCause() instanceof UnknownHostException) {
				if (e.getCause() instanceof UnknownHostException) {
					if (!NetworkConnectionUtils.isInternetAvailable(mContext)) {
						throw new ESCloudOperationException(ConflictItem.CloudError.NO_INTERNET_CONNECTION, e.getMessage(), true, forceNoInternetmsg);
					}
				}
			} else if (e instanceof GetMetadataErrorException) {
				throw makeExceptionFromError(((GetMetadataErrorException) e).errorValue.getPathValue(), e);
			} else if (e instanceof ListFolderErrorException) {
				ListFolderError error =  ((ListFolderErrorException) e).errorValue;
				// Tags without a case leave the switch and reach the final UNKNOWN throw; the same
				// holds for the other switches below.
				switch (error.tag()) {
					case PATH:
						throw makeExceptionFromError(((ListFolderErrorException) e).errorValue.getPathValue(), e);
					case OTHER:
						throw new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, e.getMessage(), false);
				}
			} else if (e instanceof CreateFolderErrorException) {
				CreateFolderError error = ((CreateFolderErrorException) e).errorValue;
				switch (error.tag()) {
					case PATH:
						throw makeExceptionFromError(((CreateFolderErrorException) e).errorValue.getPathValue(), e);
				}
			} else if (e instanceof UploadErrorException) {
				UploadError error = ((UploadErrorException) e).errorValue;
				switch (error.tag()) {
					case PATH:
						throw makeExceptionFromError(((UploadErrorException) e).errorValue.getPathValue().getReason(), e);
					case OTHER:
						throw new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, e.getMessage(), false);
				}
			} else if (e instanceof DownloadErrorException) {
				DownloadError error = ((DownloadErrorException) e).errorValue;
				switch (error.tag()) {
					case PATH:
						throw makeExceptionFromError(((DownloadErrorException) e).errorValue.getPathValue(), e);
					case OTHER:
						throw new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, e.getMessage(), false);
				}
			} else if (e instanceof DeleteErrorException) {
				DeleteError error = ((DeleteErrorException) e).errorValue;
				switch (error.tag()) {
					case PATH_LOOKUP:
						throw makeExceptionFromError(((DeleteErrorException) e).errorValue.getPathLookupValue(), e);
					case PATH_WRITE:
						throw makeExceptionFromError(((DeleteErrorException) e).errorValue.getPathWriteValue(), e);
					case OTHER:
						throw new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, e.getMessage(), false);
				}
			} else if (e instanceof RelocationErrorException) {
					// The relocation error is decoded recursively: its lookup or write part picks
					// the code.
					throw makeExceptionFromError(((RelocationErrorException) e).errorValue, e);
				}

			// Catch-all for every case that did not throw above.
			throw new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, e.getMessage(), false);
		}
	}

	/**
	 * Turns a Dropbox route error into a CloudError and returns the exception without throwing it;
	 * the caller throws. Example: a move onto an existing name gives RelocationError.to(WriteError
	 * conflict), which recurses once into the WriteError branch and yields ALREADY_EXISTS.
	 */
	private ESCloudOperationException makeExceptionFromError(Object error, Exception e) {
		if (error instanceof LookupError) {
			LookupError lookupError = (LookupError) error;
			if (lookupError.isNotFound()) {
				return new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, e.getMessage(), false);
			} else if (lookupError.isMalformedPath()) {
				return new ESCloudOperationException(ConflictItem.CloudError.BAD_REQUEST, e.getMessage(), false);
			}
		} else if (error instanceof WriteError) {
			WriteError writeError = (WriteError) error;
			if (writeError.isConflict()) {
				return new ESCloudOperationException(ConflictItem.CloudError.ALREADY_EXISTS, e.getMessage(), false);
			} else if (writeError.isInsufficientSpace()) {
				return new ESCloudOperationException(ConflictItem.CloudError.INSUFFICIENT_CLOUD_STORAGE, e.getMessage(), false);
			} else if (writeError.isNoWritePermission()) {
				return new ESCloudOperationException(ConflictItem.CloudError.INSUFFICIENT_PERMISSIONS, e.getMessage(), false);
			} else if (writeError.isMalformedPath()) {
				return new ESCloudOperationException(ConflictItem.CloudError.BAD_REQUEST, e.getMessage(), false);
			} else if (writeError.isDisallowedName()) {
				return new ESCloudOperationException(ConflictItem.CloudError.FILE_NAME_INCORRECT, e.getMessage(), false);
			}
		} else if (error instanceof RelocationError) {
			RelocationError relocationError = (RelocationError) error;
			// Source-side lookup, source-side write and target-side write errors each recurse once
			// with the inner error.
			if (relocationError.isFromLookup()) {
				LookupError lookupError = relocationError.getFromLookupValue();
				return makeExceptionFromError(lookupError, e);
			} else if (relocationError.isFromWrite()) {
				WriteError writeError = relocationError.getFromWriteValue();
				return makeExceptionFromError(writeError, e);
			} else if (relocationError.isTo()) {
				WriteError writeError = relocationError.getToValue();
				return makeExceptionFromError(writeError, e);
			}
		}

		// Reached for error kinds not decoded above, such as a LookupError that is neither
		// not-found nor a malformed path.
		return new ESCloudOperationException(ConflictItem.CloudError.UNKNOWN, e.getMessage(), false);
	}

	/**
	 * The cast makes any non-Metadata argument fail with ClassCastException.
	 */
	@Override
	public CloudFileMetadataORM constructCloudORMItemFromMeta(Object metaData, boolean downloaded, boolean overwrite, File localFile) {
		Metadata metadata = (Metadata) metaData;
		CloudFileProperties cfp = createCloudFilePropertiesFromMeta(metadata);
		CloudFileMetadataORM fileMetadataORM = new CloudFileMetadataORM(downloaded, cloudStorage, cfp, overwrite, localFile );

		return fileMetadataORM;
	}

	/**
	 * Files get their revision, size, server-modified time in milliseconds and a MIME type from
	 * the name. Folders get a null revision, size 0, time 0 and no MIME type. Any other input,
	 * including DeletedMetadata or null, gives null.
	 */
	@Override
	public CloudFileProperties createCloudFilePropertiesFromMeta(Object initialMeta) {
		CloudFileProperties cfp = null;
		if (initialMeta instanceof FileMetadata) {
			FileMetadata entry = (FileMetadata) initialMeta;
			cfp = new CloudFileProperties(entry.getPathDisplay(), entry.getName(), entry.getRev(), entry.getSize(), false,  entry.getServerModified().getTime(),
					MimeTypes.getInstance().getMimeType(entry.getName(), true));
		}

		// FileMetadata and FolderMetadata are separate types, so at most one of the two branches
		// sets cfp.
		if (initialMeta instanceof FolderMetadata) {
			FolderMetadata entry = (FolderMetadata) initialMeta;
			cfp = new CloudFileProperties(entry.getPathDisplay(), entry.getName(), null, 0, true, 0, null);
		}

		return cfp;
	}

	/**
	 * True when sign-in can go through the Dropbox app or, failing that, a browser.
	 */
	public boolean checkForDBIntent() {
		if (isNativeAppExists()) {
			return true;
		}
		return checkForBrowser();
	}

	/**
	 * True only when the Dropbox app's launch intent resolves to exactly one activity; a missing
	 * package gives a null intent and false.
	 */
	public boolean isNativeAppExists() {
		PackageManager packageManager = EncryptionApplication.getAppContext().getPackageManager();
		Intent launchIntent = packageManager.getLaunchIntentForPackage("com.dropbox.android");
		if (launchIntent == null) {
			return false;
		}
		List<ResolveInfo> activities = packageManager.queryIntentActivities(launchIntent, 0);
		// A null list or more than one match both count as no native app.
		return activities != null && activities.size() == 1;
	}

	/**
	 * Only asks whether some activity can open the Dropbox connect page in the current locale;
	 * nothing is launched here.
	 */
	public boolean checkForBrowser() {
		String url = DbxRequestUtil.buildUrlWithParams(Locale.getDefault().toString(), "www.dropbox.com", "/connect", null);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}


	/**
	 * Per-operation worker over the manager's shared client. Failures are thrown, either directly
	 * for a missing client or through convertCloudExceptionToEsException.
	 */
	private class DropboxCloudUnit extends AbstractCloudManagerUnit {

		public DropboxCloudUnit(CloudManager manager) {
			super(manager);
		}

		/**
		 * Returns properties for one path, adding a leading slash when it is missing. A path that
		 * does not exist gives a placeholder marked deleted instead of an exception; other lookup
		 * failures throw.
		 */
		@Override
		public CloudFileProperties loadItemMeta(String cloudFileFullPath, boolean forDownload) {
			// Example: "Docs/a.txt" becomes "/Docs/a.txt"; "/Docs/a.txt" stays as it is.
			String path = !cloudFileFullPath.startsWith("/") ? "/" + cloudFileFullPath : cloudFileFullPath;
			CloudFileProperties cfp = null;
			try {
				if (sDbxClient != null) {
					Metadata meta = sDbxClient.files().getMetadata(path);
					cfp = createCloudFilePropertiesFromMeta(meta);
					cfp.setDeleted(meta instanceof DeletedMetadata);
				} else {
					throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
				}
			} catch (GetMetadataErrorException e) {
				// The placeholder takes its name from the last path segment and has no revision,
				// size 0 and time 0.
				if (e.errorValue.getPathValue().isNotFound()) {
					cfp = new CloudFileProperties(path, FilenameUtils.getName(path), null, 0, false, 0, null);
					cfp.setDeleted(true);
				} else {
					convertCloudExceptionToEsException(e, false, longOperationUpdater);
				}
			} catch (DbxException e) {
				// Network-level failures are converted with forceNoInternetmsg set to true, unlike
				// the lookup failure above.
				convertCloudExceptionToEsException(e, true, longOperationUpdater);
			}

			return cfp;
		}

		/**
		 * Builds the child path and reports true only when the item exists, is not deleted, and
		 * its display path matches the built path ignoring case.
		 */
		@Override
		public boolean isFileFolderNameExists(String fileName, String parentPathOrID, boolean fileAllowed) {
			boolean isExists = false;
			String filePath = parentPathOrID;
			// Exactly one slash joins the parts. Example: parent "/Docs" with name "a.txt" gives
			// "/Docs/a.txt"; parent "/" gives "/a.txt".
			if (!filePath.endsWith("/") && !fileName.startsWith("/")) {
				filePath = filePath + "/";
			}
			filePath = filePath + fileName;

			CloudFileProperties cfp = loadItemMeta(filePath, fileAllowed);

			if (cfp != null && !cfp.isDeleted()) {
				// Dropbox may return a display path with different letter case, so the comparison
				// ignores case.
				if (cfp.getPath().equalsIgnoreCase(filePath)) {
					isExists = true;
				}
			}
			return isExists;
		}

		/**
		 * With deleteFromCloudCacheOnly set, no cloud call is made and only the local delete
		 * handling runs.
		 */
		@Override
		public boolean deleteFile(String fullCloudPath, boolean isDirectory, boolean moveToRubbishBin, boolean deleteFromCloudCacheOnly) throws ESOperationException {
			boolean deletedSuccessufully = false;
			if (!deleteFromCloudCacheOnly) {
				deletedSuccessufully = doDeleteFile(fullCloudPath, isDirectory, moveToRubbishBin);
			} else {
				deletedSuccessufully = true;
			}
			if (deletedSuccessufully) {
				// Runs only after a cloud delete succeeded or was skipped.
				handleFileDeleteSuccess(fullCloudPath);
			}

			return deletedSuccessufully;
		}

		/**
		 * Returns true when Dropbox deletes the path or reports it already missing; every other
		 * failure throws through the converter.
		 */
		@Override
		public boolean doDeleteFile(String fullCloudPath, boolean isDirectory, boolean moveToRubbishBin) throws ESOperationException {
				boolean deletedSuccessufully = false;
				try {
					if (sDbxClient != null) {
						if (moveToRubbishBin) {
							sDbxClient.files().delete(fullCloudPath);
						} else {
							sDbxClient.files().delete(fullCloudPath);
						}
					} else {
						throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
					}
					// Reached only when delete returned without an exception.
					deletedSuccessufully = true;
					Log.i("encryption.cloudfiles", cloudStorage.name() + " " + fullCloudPath + " file deleted ");
				} catch (DeleteErrorException e) {
					if (e.errorValue.isPathLookup() && e.errorValue.getPathLookupValue().isNotFound()) {
						// a file that is already missing on the cloud counts as deleted
						deletedSuccessufully = true;
					} else {
						convertCloudExceptionToEsException(e, false, longOperationUpdater);
					}
				} catch (DbxException e) {
					convertCloudExceptionToEsException(e, false, longOperationUpdater);
				}
			return deletedSuccessufully;
		}

		/**
		 * Moves the item on Dropbox and returns properties built from the item at its new path. On
		 * failure the converter throws, so a returned value always comes from a completed move.
		 */
		@Override
		public CloudFileProperties renameItem(String fullCloudPath, String newFullPath, boolean loadMeta) throws ESCloudOperationException {
			CloudFileProperties cfp = null;
			try {
				if (sDbxClient != null) {
					Metadata metadata = sDbxClient.files().move(fullCloudPath, newFullPath);
					cfp = createCloudFilePropertiesFromMeta(metadata);
				} else {
					throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
				}
			} catch (RelocationErrorException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			} catch (DbxException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			}

			return cfp;
		}

		/**
		 * Lists the root through loadFilesFoldersMetaList, which swaps "/" for the v2 root path.
		 */
		@Override
		public List<Metadata> loadCoreFileList() {
			return loadFilesFoldersMetaList(ROOT_PATH);
		}

		/**
		 * Returns the files and folders from one listFolder call, without deleted entries.
		 * Failures throw through the converter.
		 */
		@Override
		public List<Metadata> loadFilesFoldersMetaList(String parentPathOrID) throws ESCloudOperationException {
			String  path = parentPathOrID;
			// The match ignores case, but "/" has no case, so only the exact root path is swapped.
			if (parentPathOrID.equalsIgnoreCase(ROOT_PATH)) {
				path = ROOT_PATH_V2;
			}
			List<Metadata> fileEntries = new ArrayList<Metadata>();
			try {

				if (sDbxClient != null) {
					ListFolderResult contentResult = sDbxClient.files().listFolder(path);
					if (contentResult != null) {
						List<Metadata> contents = contentResult.getEntries();
						// в contents могут попасть элементы которые были удалены
						for (Metadata entry : contents) {
							if (!(entry instanceof DeletedMetadata)) {
								fileEntries.add(entry);
							}
						}
					} else {
						// A null listing result is reported as a missing folder.
						throw new ESCloudOperationException(ConflictItem.CloudError.PATH_NOT_FOUND, "folder meta has flag isDeleted = true", false);
					}
				} else {
					throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
				}
			} catch (ListFolderErrorException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			} catch (DbxException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			}

			return fileEntries;
		}

		@Override
		public List<CloudFileProperties> loadFolderMetaList(String parentPathOrID, String urlParams, boolean hasNestedFolders) throws ESCloudOperationException {
			return loadFolderMetaList(parentPathOrID, hasNestedFolders);
		}

		/**
		 * Lists a folder as properties. With hasNestedFolders set, each subfolder is listed once
		 * more to fill in its item count and whether it holds a folder. Example: a parent with 3
		 * subfolders makes 4 listFolder calls.
		 */
		@Override
		public List<CloudFileProperties> loadFolderMetaList(String parentPathOrID, boolean hasNestedFolders) {

			List<CloudFileProperties> cfpList = new ArrayList<CloudFileProperties>();

			List<Metadata> metaList = loadFilesFoldersMetaList(parentPathOrID);

			for (Metadata metadata : metaList) {
				CloudFileProperties cfp = createCloudFilePropertiesFromMeta(metadata);
				// A file gives a cfp with isDirectory false, so only folders get the extra
				// listing.
				if (cfp.isDirectory() && hasNestedFolders) {
					// getPathLower is passed here; Dropbox path lookups ignore case, so the
					// lower-case form names the same folder.
					List<Metadata> parentCheckEntries= loadFilesFoldersMetaList(metadata.getPathLower());
					cfp.setItemsCount(parentCheckEntries.size());
					for (Metadata checkEntry : parentCheckEntries) {
						 if (checkEntry instanceof FolderMetadata) {
							 cfp.setHasNestedFolders(true);
							 break;
						}
					}
				}
					cfpList.add((cfp));
			}


			return cfpList;
		}

		@Override
		public CloudFileProperties loadItemMeta(String cloudPathOrID, String urlParams, boolean forDownload) {
			return loadItemMeta(cloudPathOrID, forDownload);
		}

		/**
		 * The cast expects folder metadata; doCreateFolder returns null only when no result was
		 * set, since its failure paths throw.
		 */
		@Override
		public CloudFileProperties createFolder(String parentFolderPath, String folderName) {
			Metadata metadata = (FolderMetadata) doCreateFolder(parentFolderPath, folderName);
			CloudFileProperties cfp = createCloudFilePropertiesFromMeta(metadata);
			return cfp;
		}

		/**
		 * Creates the folder at parentFolderPath through the shared client and returns its
		 * FolderMetadata.
		 */
		@Override
		protected  Object doCreateFolder(String parentFolderPath, String folderName) {
			FolderMetadata metadata = null;

			try {

				if (sDbxClient != null) {
					metadata = sDbxClient.files().createFolder(parentFolderPath);
				} else {
					throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
				}
			} catch (CreateFolderErrorException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			} catch (DbxException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			}

			return metadata;
		}


		/**
		 * Flattens every file under a folder, at any depth, into properties. A cancel seen after
		 * loading returns an empty list, even though entries were fetched.
		 */
		@Override
		public List<CloudFileProperties> loadAllLevelChildCloudFilePropertiesByParentPathOrID(String parentPathOrID, LoadDataCanceler canceler) throws ESCloudOperationException {
			List<CloudFileProperties> cfpList = new ArrayList<CloudFileProperties>();
			List<Metadata> entries = loadAllLevelChildFilesByParentPathOrID(parentPathOrID, canceler);
			// The canceler must be non-null, because it is read without a check.
			if (canceler.isCancelLoad()) {
				return cfpList;
			}
			for (Metadata entry: entries) {
				CloudFileProperties cfp = createCloudFilePropertiesFromMeta(entry);
				cfpList.add(cfp);
			}

			return cfpList;
		}

		/**
		 * One recursive listing with deleted entries left out by the request; only FileMetadata
		 * entries are kept.
		 */
		@Override
		public List<Metadata> loadAllLevelChildFilesByParentPathOrID(String parentPathOrID, LoadDataCanceler canceler) throws ESCloudOperationException {
			List<Metadata> fileEntries = new ArrayList<Metadata>();
			String  path = parentPathOrID;
			if (parentPathOrID.equalsIgnoreCase(ROOT_PATH)) {
				path = ROOT_PATH_V2;
			}

			try {

				if (sDbxClient != null) {
					// withRecursive(true) returns descendants at every depth in one result, so
					// there is no walk over folders here.
					ListFolderResult contentResult = sDbxClient.files().listFolderBuilder(path)
							.withRecursive(true)
							.withIncludeDeleted(false)
							.start();
					List<Metadata> contents = contentResult.getEntries();
					// only files are collected, folders are skipped
					for (Metadata entry : contents) {
						if (entry instanceof FileMetadata) {
							fileEntries.add(entry);
						}
					}
				} else {
					throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
				}
			} catch (ListFolderErrorException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			} catch (DbxException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			}

			return fileEntries;
		}

		/**
		 * Returns current cloud metadata only for files recorded locally as downloaded under a
		 * folder. A stale record whose cloud file is gone is logged and skipped rather than
		 * failing the whole call.
		 */
		@Override
		public List<Metadata> loadFolderMetaListWithChildOnlyDownloadedFiles(String parentPathOrID) throws ESCloudOperationException {
			String  path = parentPathOrID;
			if (parentPathOrID.equalsIgnoreCase(ROOT_PATH)) {
				path = ROOT_PATH_V2;
			}
			List<Metadata> fileEntries = new ArrayList<Metadata>();
			try {
				if (sDbxClient != null) {
					// checks that the parent folder still exists
					sDbxClient.files().getMetadata(path);
					// For the root, the empty v2 path is what the local query receives.
					List<CloudFileMetadataORM> metaList = CloudFileMetadataORM.getAllLevelCloudFilesDownloadedByParentPath(mContext, cloudStorage, path);
					if (metaList != null && !metaList.isEmpty()) {
						for (CloudFileMetadataORM fileMeta : metaList) {
							try {
								Metadata entry = sDbxClient.files().getMetadata(fileMeta.getCloud_path());
								fileEntries.add(entry);
							} catch (GetMetadataErrorException getMetadataErrorException) {
								// A failed lookup for one file does not stop the loop; other
								// DbxExceptions still reach the outer catch and throw.
								Log.e("encryption.cloudfiles", getClass().getSimpleName() + " loadFolderMetaListWithChildOnlyDownloadedFiles error during getting metadata for " + fileMeta.getCloud_path());
							}
						}
					}
				} else {
					throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
				}
			} catch (GetMetadataErrorException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			} catch (DbxException e) {
				convertCloudExceptionToEsException(e, false, longOperationUpdater);
			}

			return fileEntries;
		}

		@Override
		public List<CloudFileProperties> loadFolderCloudFilePropertiesListWithChildOnlyDownloadedFiles(String parentPathOrID) throws ESCloudOperationException {
			List<CloudFileProperties> cfpList = new ArrayList<CloudFileProperties>();
			List<Metadata> difference = loadFolderMetaListWithChildOnlyDownloadedFiles(parentPathOrID);
			for (Metadata entry : difference) {
				cfpList.add(createCloudFilePropertiesFromMeta(entry));
			}
			return cfpList;
		}


		/**
		 * Runs the upload synchronously. startOperation throws on failure, because
		 * onFailedOperation throws, so a result bean is returned only after the upload succeeded.
		 */
		@Override
		public DownloadUploadResultBean uploadFileFromPath(String filePath, String path, String fileName, String fullCloudPathOrId, boolean overwrite, boolean hasPlaceholder) throws ESCloudOperationException {
			DownloadUploadResultBean dataBean = null;
			FileUploader uploader = new FileUploader(this, fullCloudPathOrId, overwrite, filePath, hasPlaceholder);
			uploader.startOperation();
			dataBean = uploader.sendOperationResultToCaller();

			return dataBean;
		}

		@Override
		public long importFileToCloud(String cloudFileFullPath, String filePath) {
			return 0;
		}

		/**
		 * Synchronous download into a local file; as with uploads, failure throws before a bean is
		 * made.
		 */
		@Override
		protected DownloadUploadResultBean doDownloadFile(String filePath) {
			DownloadUploadResultBean dataBean = null;
			FileDownloader downloader = new FileDownloader(this, filePath);
			downloader.startOperation();
			dataBean = downloader.sendOperationResultToCaller();
			return dataBean;
		}

		public long uploadFileWithRequest(String fileFullPath, String parentPathOrID, String fileName, boolean isFileExists) {
			return 0;
		}
	}

	/**
	 * Uploads one local file to cloudPathOrID. startOperation opens a single upload request plus a
	 * FileInputStream, copies the file through performOperation, then finishes the request for its
	 * FileMetadata. Byte progress lives in cloudUnit.longOperationUpdater, which decides both the
	 * skip offset and success.
	 */
	public class FileUploader implements DownloaderUploader {

		DropboxCloudUnit cloudUnit;
		/**
		 * 5 MiB, that is 5,242,880 bytes, read only by copyInputStreamToOutputByChunks.
		 */
		private long chunkSize = 5 * 1024 * 1024;
		OutputStream outputStream;
		/**
		 * Empty until the chunked path finishes its start request. While it is empty,
		 * startOperation finishes through the single-request uploader.
		 */
		private String sessionID;
		String srcLocalFilePath;
		FileMetadata resultFileMeta;
		private CloudFileProperties resultFileCFP;
		private File srcFile;
		private CloudFileProperties cfp;
		private boolean overwrite;
		private UploadSessionFinishUploader uploadFinishSession;
		private UploadSessionAppendV2Uploader uploadSessionAppend;
		private UploadUploader uploader;
		boolean hasPlaceholder = false;
		private String cloudPathOrID;
		private UploadSessionStartUploader uploadSession;
		String urlPath = null;
		InputStream inputStream = null;
		boolean operationSuccess = false;
		/**
		 * Set only by a failed read or write in a copy and cleared after each written buffer; the
		 * copy's finally turns it into PARTIAL_FILE_ERROR.
		 */
		IOException lowLevelOperationException = null;

		/**
		 * If the path cannot be URI-encoded, urlPath stays null and the exception is only printed.
		 */
		public FileUploader(DropboxCloudUnit cloudUnit, String cloudPathOrID, boolean overwrite, String srcLocalFilePath, boolean hasPlaceholder) {
			this.cloudUnit = cloudUnit;
			this.cloudPathOrID = cloudPathOrID;
			this.srcLocalFilePath = srcLocalFilePath;
			this.overwrite = overwrite;
			this.hasPlaceholder = hasPlaceholder;

			try {
				urlPath = URIUtil.encodePath(cloudPathOrID);
			} catch (URIException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Opens both streams once, then loops. Each attempt copies, finishes the upload and checks
		 * that the byte count equals the file length. A failure marked for backoff is retried
		 * while the updater's retry count is below 2; if the count starts at 0, that allows at
		 * most three attempts.
		 */
		@Override
		public void startOperation() {
			// Resets the updater's per-operation values, such as the byte count, before anything
			// is read or sent.
			cloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();

			// With a placeholder already in place, the metadata lookup is skipped; cfp then stays
			// null.
			if (!hasPlaceholder) {
				loadFileMetaBeforeOperation();
			}

			// The output stream is opened before the input stream, so a cloud-side failure is
			// raised before the local file is opened.
			prepareOutputStream();
			prepareInputStream();

			boolean retryOperation = false;

			Random random = new Random();

			// The retry counter lives in the shared updater, so it is counted per operation rather
			// than per uploader.
			while (cloudUnit.longOperationUpdater.getRetryCount() <= 2) {
				try {

					if (retryOperation) {
						// A retry opens a new upload request rather than writing into the one the
						// failed attempt used, so the source is reopened and sent from its first byte.
						prepareOutputStream();
						prepareInputStream();
						cloudUnit.longOperationUpdater.setLastFileBytesProcessed(0);
					}
					performOperation();

					// finish here
					if (TextUtils.isEmpty(sessionID)) {
						// For the single-request path, finish sends the buffered body and returns
						// the stored file's metadata.
						resultFileMeta = uploader.finish();
					} else {

						if (sDbxClient != null) {

							// The commit carries the local file's last-modified time as the
							// client-modified date.
							Date modifyDate = new Date(srcFile.lastModified());

							// The commit overwrites any file at cloudPathOrID. Its offset, in the
							// cursor below, is the updater's byte count; for a fully sent
							// 12,000,000-byte file that is 12,000,000.
							CommitInfo commitInfo = new CommitInfo(cloudPathOrID, WriteMode.OVERWRITE,
									true, modifyDate, false, null, false);
							uploadFinishSession = sDbxClient.files().uploadSessionFinish(new UploadSessionCursor(sessionID,
																	cloudUnit.longOperationUpdater.getLastFileBytesProcessed()),
									commitInfo);

							resultFileMeta =  uploadFinishSession.finish();
						} else {
							throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
						}
					}

					// Must follow the finish call, since resultFileMeta is only set by it;
					// onSuccessOperation logs this object's revision.
					resultFileCFP = createCloudFilePropertiesFromMeta(resultFileMeta);

					// The source is closed after a finished upload; a close error is only printed.
					if (this.inputStream != null) {
						try {
							this.inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					retryOperation = false;

					// Success needs the counted bytes to equal the local file length. Example: a
					// 10,485,760-byte file succeeds only when the updater reports 10,485,760
					// bytes.
					if (cloudUnit.longOperationUpdater.getLastFileBytesProcessed() == srcFile.length()) {
						operationSuccess = true;
					}

					Log.d("encryption.cloudfiles", getClass().getSimpleName() + " resultFileMeta total file size = " + resultFileMeta.getSize());
					Log.d("encryption.cloudfiles", getClass().getSimpleName() + " src File size = " + srcFile.length());
				} catch (ESOperationException e) {
					if (e instanceof ESCloudOperationException && ((ESCloudOperationException) e).isUseExpBackOff()) {
						if (cloudUnit.longOperationUpdater.getRetryCount() != 2) {
							// retry with exponential backoff
							retryOperation = true;
							try {
								// The wait is 2^retryCount seconds plus up to 1000 ms of jitter,
								// since nextInt(1001) gives 0 to 1000. Example: count 0 waits 1000
								// to 2000 ms, and count 1 waits 2000 to 3000 ms.
								Thread.sleep((1 << cloudUnit.longOperationUpdater.getRetryCount()) * 1000 + random.nextInt(1000 + 1));
							} catch (InterruptedException e1) {
								e1.printStackTrace();
								// The interrupt flag is restored and retrying stops, so the
								// finally below reports the outcome.
								Thread.currentThread().interrupt();
								retryOperation = false;
							}
						} else {
							retryOperation = false;
							convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
						}
					} else if (e instanceof ESCloudOperationException) {
						retryOperation = false;
						convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
					}
				} catch (UploadErrorException e) {
						convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
				} catch (DbxException e) {
						convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
				} finally {
					// Runs the final handler only when no retry follows. onFailedOperation throws,
					// and a throw from a finally block replaces any exception leaving the try or
					// catch, so a failed upload reaches the caller as PARTIAL_FILE_ERROR.
					if (!retryOperation) {
						if (operationSuccess) {
							onSuccessOperation();
						} else {
							onFailedOperation();
						}
					}
				}
				// Any outcome other than a pending retry ends the loop; a retry bumps the shared
				// count first.
				if (!retryOperation) {
					break;
				} else {
					cloudUnit.longOperationUpdater.incrementRetryCount();
				}

			}

		}

		/**
		 * loadItemMeta returns a deleted placeholder for a missing path, so uploading a file that
		 * does not exist yet does not throw here.
		 */
		@Override
		public void loadFileMetaBeforeOperation() {
			cfp = cloudUnit.loadItemMeta(cloudPathOrID, false);
		}

		/**
		 * Opens a single-request upload to cloudPathOrID. The body is written through outputStream
		 * and sent when uploader.finish() runs in startOperation.
		 */
		@Override
		public void prepareOutputStream() {
				try {

					if (sDbxClient != null) {
						WriteMode writeMode;
						if (overwrite) {
							writeMode = WriteMode.OVERWRITE;
						} else {
							writeMode = WriteMode.ADD;
						}
						// The request overwrites any file at the path, and autorename is set on
						// the request.
						uploader = sDbxClient.files().uploadBuilder(cloudPathOrID)
								.withMode(WriteMode.OVERWRITE)
								.withAutorename(true)
								.start();
						outputStream = uploader.getOutputStream();
					} else {
						throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
					}
				} catch (UploadErrorException e) {
					convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
				} catch (DbxException e) {
					// Only an unknown-host network failure is converted with forceNoInternetmsg
					// set to true.
					if (e instanceof NetworkIOException && e.getCause() instanceof UnknownHostException) {
						convertCloudExceptionToEsException(e, true, cloudUnit.longOperationUpdater);
					} else {
						convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
					}
				}
		}

		/**
		 * Opens the next request of an upload session. With no session id, it starts a new
		 * session; otherwise it appends at the offset given by the updater's byte count.
		 */
		public void prepareOutputStreamBySessions() {
			try {
				WriteMode writeMode;
				if (overwrite) {
					writeMode = WriteMode.OVERWRITE;
				} else {
					writeMode = WriteMode.ADD;
				}

					// The session id is set by copyInputStreamToOutputByChunks after the first
					// chunk, so only the first call starts a session.
					if (TextUtils.isEmpty(sessionID)) {
						uploadSession = sDbxClient.files().uploadSessionStart();
						outputStream = uploadSession.getOutputStream();
					} else {
						if (sDbxClient != null) {
							// The append offset must equal the bytes Dropbox already holds for the
							// session, and that count is read from the shared updater.
							uploadSessionAppend = sDbxClient.files().uploadSessionAppendV2(new UploadSessionCursor(sessionID, cloudUnit.longOperationUpdater.getLastFileBytesProcessed()));
							outputStream = uploadSessionAppend.getOutputStream();

						} else {
							throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
						}
					}
			} catch (DownloadErrorException e) {
				convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
			} catch (DbxException e) {
				if (e instanceof NetworkIOException && e.getCause() instanceof UnknownHostException) {
					convertCloudExceptionToEsException(e, true, cloudUnit.longOperationUpdater);
				} else {
					convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
				}
			}
		}

		/**
		 * Opens the local source. new File throws NullPointerException for a null path, which
		 * becomes LOCAL_FILE_NOT_EXISTS; a missing or unreadable file raises
		 * FileNotFoundException, an IOException, which becomes CANT_CREATE_LOCAL_FILE.
		 */
		@Override
		public void prepareInputStream() {
			try {
				srcFile = new File(srcLocalFilePath);
				inputStream  = new FileInputStream(srcLocalFilePath);
			} catch (IOException e) {
				throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
			} catch (NullPointerException nullEx) {
				throw new ESCloudOperationException(ConflictItem.CloudError.LOCAL_FILE_NOT_EXISTS, " error in creating local file", false, false);
			}
		}

		/**
		 * Copies the whole source into the open request, starting after the bytes the updater has
		 * already counted. Nothing happens when either stream failed to open.
		 */
		@Override
		public void performOperation() throws ESCloudOperationException {
			long totalBytesSize = 0;
			if (outputStream != null && this.inputStream != null) {
				// After a cancel, the source is closed and the request aborted before the copy
				// runs. The copy's finally still checks isCanceled and throws OPERATION_CANCELED
				// unless an interrupt reason is set.
				if (cloudUnit.longOperationUpdater.isCanceled()) {
					// закрываем входящий поток
					if (this.inputStream != null) {
						try {
							this.inputStream.close();
						} catch (IOException e){
							e.printStackTrace();
						}
					}

					if (uploader != null) {
						uploader.abort();
					}
				}
				// Bytes already counted by longOperationUpdater are skipped in the source. A retry
				// resets that count, as it sends the file again in a new request.
				long bytesSkip = cloudUnit.longOperationUpdater.getLastFileBytesProcessed();

				// The return value is only logged; the updater's count, raised in the copy's
				// finally, is what startOperation checks.
				totalBytesSize = copyInputStreamToOutput(inputStream, bytesSkip, outputStream, srcFile.length(), new CommonCloudOperationsProgressListener(cloudUnit.longOperationUpdater), false);
				Log.d("encryption.cloudfiles", getClass().getSimpleName() + " longOperationUpdater total bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());
				Log.d("encryption.cloudfiles", getClass().getSimpleName() + " copyInputStreamToOutput return = " + totalBytesSize);
			}
		}

		/**
		 * Sends the file as a sequence of chunked session requests until the updater's count
		 * reaches the file length. After the first pass, each pass opens an append request at the
		 * current offset.
		 */
		public void performOperationByChunks() throws ESCloudOperationException {
			long totalBytesProcessed = 0;

			if (outputStream != null && this.inputStream != null) {
				if (cloudUnit.longOperationUpdater.isCanceled()) {
					// закрываем входящий поток
					if (this.inputStream != null) {
						try {
							this.inputStream.close();
						} catch (IOException e){
							e.printStackTrace();
						}
					}

					if (uploader != null) {
						uploader.abort();
					}

				}

				// Each pass sends at most one chunk and adds its bytes to the updater, which moves
				// the loop toward the file length.
				while (cloudUnit.longOperationUpdater.getLastFileBytesProcessed() < this.srcFile.length()) {
					if (!TextUtils.isEmpty(sessionID)) {
						prepareOutputStreamBySessions();
					}
					// The offset passed here is the updater's count; the new BufferedInputStream
					// wrapper skips that many bytes on the source before reading.
					totalBytesProcessed = copyInputStreamToOutputByChunks(inputStream, cloudUnit.longOperationUpdater.getLastFileBytesProcessed(), outputStream, srcFile.length(), new CommonCloudOperationsProgressListener(cloudUnit.longOperationUpdater), false);
				}
				Log.d("encryption.cloudfiles", getClass().getSimpleName() + " longOperationUpdater total bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());
				Log.d("encryption.cloudfiles", getClass().getSimpleName() + " copyInputStreamToOutput return = " + totalBytesProcessed);
			}
		}
		/**
		 * resultFileCFP must already be set, as startOperation does before reaching this handler,
		 * because its revision is logged.
		 */
		@Override
		public void onSuccessOperation() {
			operationSuccess = true;
			Log.i("encryption.cloudfiles", cloudStorage.name() + ": finished uploading file: " + cloudPathOrID
											+ " The file's rev is: " +  resultFileCFP.getRevision());
		}

		/**
		 * Always throws PARTIAL_FILE_ERROR, which ends startOperation's loop with that error.
		 */
		@Override
		public void onFailedOperation() {
			throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, " local file path is null"
					, false, false);

		}

		/**
		 * Returns the local source file, not anything downloaded.
		 */
		public File sendOperationResultFileToCaller() {
			return srcFile;
		}

		@Override
		public CloudFileProperties getResultFileMeta() {
			return resultFileCFP;
		}

		@Override
		public long sendOperationResultByBytesToCaller() {
			return cloudUnit.longOperationUpdater.getLastFileBytesProcessed();
		}

		/**
		 * Bundles the result metadata, the counted bytes and the local source file.
		 */
		@Override
		public DownloadUploadResultBean sendOperationResultToCaller() {
			return new DownloadUploadResultBean(resultFileCFP, cloudUnit.longOperationUpdater.getLastFileBytesProcessed(), srcFile);
		}

		/**
		 * Skips bytesSkip bytes of the source, then copies in 64 KiB buffers until end of stream,
		 * an unlink or a cancel. The processed count is added to the updater in finally, and
		 * finally throws by priority: interrupt reason, then cancel, then a stored I/O failure.
		 */
		public long copyInputStreamToOutput(InputStream in, long bytesSkip, OutputStream out, long totalBytesSize, ESProgressListener progressListener, boolean closeOutputStream) throws ESOperationException {

			long bytesSkipped = 0;
			long totalBytesProcessed = 0;
			int bytesRead = 0;
			// Both wrappers are new on each call. Closing bin in finally closes the underlying
			// source too, while the output is only flushed unless closeOutputStream is set.
			InputStream bin = new BufferedInputStream(in, 64 * 1024);
			OutputStream bos  = new BufferedOutputStream(out);

			try {

				// InputStream.skip may skip fewer bytes than asked, so it repeats until the full
				// offset has been passed. Example: with an offset of 200,000, a first skip of
				// 131,072 leaves 68,928 for the next call.
				while (bytesSkipped < bytesSkip) {
					bytesSkipped += bin.skip(bytesSkip - bytesSkipped);
				}
				Log.d("encryption.cloudfiles", cloudStorage.name() + " IS try to skip bytes =  " + bytesSkip);
				Log.d("encryption.cloudfiles", cloudStorage.name() + " IS skipped bytes = " + bytesSkipped);

				totalBytesProcessed = 0;

				byte[] buf = new byte[64 * 1024];
				while ((bytesRead = bin.read(buf)) != -1) {

					// Unlinking during a copy sets ACCOUNT_UNLINKED as the interrupt reason and
					// aborts the upload request, so nothing partial is committed.
					if (!isLinkedToCloud()) {
						cloudUnit.longOperationUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
						cloudUnit.longOperationUpdater.setOperationInterrupted(true);
						if (uploader != null) {
							uploader.abort();
						}
						break;
					}

					// A cancel aborts the request and stops the loop; the finally block then
					// throws OPERATION_CANCELED.
					if (cloudUnit.longOperationUpdater.isCanceled()) {
						cloudUnit.longOperationUpdater.setOperationInterrupted(true);
						if (uploader != null) {
							uploader.abort();
						}
						break;
					}

					totalBytesProcessed += bytesRead;
					bos.write(buf, 0, bytesRead);

					progressListener.onProgress(bytesRead, totalBytesSize);
					// Clears a failure left by an earlier call, because the field belongs to the
					// uploader and outlives one copy.
					lowLevelOperationException = null;
				}

			} catch (IOException io) {

				// The loop has ended at this point, and the finally block decides what to throw.
				lowLevelOperationException = io;

			} finally {

				try {
					bin.close();
				} catch (IOException io) {
					io.printStackTrace();
				}

				try {
						// Flushes the buffered tail into the request body. The stream stays open
						// unless closeOutputStream is true, and callers here pass false.
						bos.flush();
					if (closeOutputStream) {
						bos.close();
					}

				} catch (IOException io) {
					io.printStackTrace();
				}

				// Partial progress is counted even when the copy fails or is canceled.
				// startOperation resets the count to 0 before a retry, because the retry sends the
				// whole file again.
				cloudUnit.longOperationUpdater.addFileBytesProcessed(totalBytesProcessed);
				Log.i("encryption.cloudfiles", cloudStorage.name() + " copyInputStreamToOutput: bytes transferred per 1 cycle = " + totalBytesProcessed);
				Log.i("encryption.cloudfiles", cloudStorage.name() + " copyInputStreamToOutput: longOperUpdater bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());

				// An interrupt reason takes priority over a plain cancel, so an unlinked account
				// reports ACCOUNT_UNLINKED rather than OPERATION_CANCELED.
				if (cloudUnit.longOperationUpdater.getInterruptReason() != null) {
					throw new ESCloudOperationException(cloudUnit.longOperationUpdater.getInterruptReason(), "operation interrupted due to " + cloudUnit.longOperationUpdater.getInterruptReason(), true);
				} else if (cloudUnit.longOperationUpdater.isCanceled()) {
					// поток прерван пользователем не из-за обрыва интернета или места на локальном носителе
					// а просто по желанию юзверя
					throw new ESCloudOperationException(ConflictItem.ConflictReason.OPERATION_CANCELED, "operation canceled by user", true);
				} else if (lowLevelOperationException != null) {
					// The two PARTIAL_FILE_ERROR forms differ only in the fourth constructor flag.
					// It is false when the IOException wraps an operating-system ErrnoException
					// and true for any other I/O failure.
					if (lowLevelOperationException.getCause() instanceof ErrnoException) {
						throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, lowLevelOperationException.getMessage(), false, false);
					} else {
						throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, lowLevelOperationException.getMessage(), false, true);
					}
				}

			}

			return totalBytesProcessed;
		}

		/**
		 * Same skip-copy-account flow as copyInputStreamToOutput, but it stops once a chunk
		 * exceeds chunkSize, and it finishes the session start on the first chunk so that later
		 * chunks can append.
		 */
		public long copyInputStreamToOutputByChunks(InputStream in, long bytesSkip, OutputStream out, long totalBytesSize, ESProgressListener progressListener, boolean closeOutputStream) throws ESOperationException {

			long bytesSkipped = 0;
			long totalBytesProcessed = 0;
			long bytesProcessedPerChunk = 0;
			int bytesRead = 0;
			InputStream bin = new BufferedInputStream(in, 64 * 1024);
			OutputStream bos  = new BufferedOutputStream(out);

			try {

				while (bytesSkipped < bytesSkip) {
					bytesSkipped += bin.skip(bytesSkip - bytesSkipped);
				}
				Log.d("encryption.cloudfiles", cloudStorage.name() + " IS try to skip bytes =  " + bytesSkip);
				Log.d("encryption.cloudfiles", cloudStorage.name() + " IS skipped bytes = " + bytesSkipped);

				// The loop stops only after the chunk passes chunkSize, so a chunk may run one
				// buffer past it. Example: if every read fills the 64 KiB buffer, the 81st read
				// brings the chunk to 5,308,416 bytes and ends it.
				byte[] buf = new byte[64 * 1024];
				// reads until the chunk is full or the stream ends
				while (bytesProcessedPerChunk <= chunkSize && (bytesRead = bin.read(buf)) != -1) {

					if (!isLinkedToCloud()) {
						cloudUnit.longOperationUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
						cloudUnit.longOperationUpdater.setOperationInterrupted(true);
						if (uploadSession != null) {
							uploadSession.abort();
						}
						if (uploadSessionAppend != null) {
							uploadSessionAppend.abort();
						}
						break;
					}

					if (cloudUnit.longOperationUpdater.isCanceled()) {
						cloudUnit.longOperationUpdater.setOperationInterrupted(true);
						if (uploadSession!= null) {
							uploadSession.abort();
						}
						if (uploadSessionAppend != null) {
							uploadSessionAppend.abort();
						}
						break;
					}

					totalBytesProcessed += bytesRead;
					bytesProcessedPerChunk += bytesRead;
					bos.write(buf, 0, bytesRead);

					progressListener.onProgress(bytesRead, totalBytesSize);
					lowLevelOperationException = null;
				}

			} catch (IOException io) {

				lowLevelOperationException = io;

			} finally {

				try {
					bos.flush();
					if (closeOutputStream) {
						bos.close();
					}
				} catch (IOException io) {
					io.printStackTrace();
				}

				try {
					// The first chunk completes the start request to get the session id; later
					// chunks find the id set and leave it as is. A failure here is only printed.
					if (TextUtils.isEmpty(sessionID)) {
						sessionID = uploadSession.finish().getSessionId();
					}
				} catch (DbxException e) {
					e.printStackTrace();
				}

				// The chunk's bytes are added to the updater, which both the next append offset
				// and the outer loop read.
				cloudUnit.longOperationUpdater.addFileBytesProcessed(totalBytesProcessed);
				Log.i("encryption.cloudfiles", cloudStorage.name() + " copyInputStreamToOutputByChunk: bytes transferred per 1 chunk = " + bytesProcessedPerChunk);
				Log.i("encryption.cloudfiles", cloudStorage.name() +  " copyInputStreamToOutputByChunk: bytes transferred per 1 cycle = " + totalBytesProcessed);
				Log.i("encryption.cloudfiles", cloudStorage.name() +  " copyInputStreamToOutputByChunk: longOperUpdater bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());

				if (cloudUnit.longOperationUpdater.getInterruptReason() != null) {
					throw new ESCloudOperationException(cloudUnit.longOperationUpdater.getInterruptReason(), "operation interrupted due to " + cloudUnit.longOperationUpdater.getInterruptReason(), true);
				} else if (cloudUnit.longOperationUpdater.isCanceled()) {
					// поток прерван пользователем не из-за обрыва интернета или места на локальном носителе
					// а просто по желанию юзверя
					throw new ESCloudOperationException(ConflictItem.ConflictReason.OPERATION_CANCELED, "operation canceled by user", true);
				} else if (lowLevelOperationException != null) {
					if (lowLevelOperationException.getCause() instanceof ErrnoException) {
						throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, lowLevelOperationException.getMessage(), false, false);
					} else {
						throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, lowLevelOperationException.getMessage(), false, true);
					}
				}

			}

			return totalBytesProcessed;
		}
	}


	/**
	 * Downloads one cloud file into a temporary local path, then renames it to the final
	 * destination when the counted bytes match the cloud size. Metadata is loaded first, then the
	 * temp file and the download request are opened, and a failure marked for backoff reopens only
	 * the download request.
	 */
	public class FileDownloader implements  DownloaderUploader {

		DropboxCloudUnit cloudUnit;
		String destFilePath;
		private CloudFileProperties cfp;
		private DbxDownloader<FileMetadata> dbxApiDownloader;
		OutputStream outputStream;
		private DownloadBuilder downloadBuilder;
		FileMetadata resultFileMeta;
		private CloudFileProperties resultCFP;
		OutputStreamManager outputStreamManager;

		private File resultFile;

		String urlPath = null;
		InputStream inputStream = null;
		boolean operationSuccess = false;
		IOException lowLevelOperationException = null;
		private String cloudPathOrID;

		/**
		 * If the path cannot be URI-encoded, urlPath stays null and the exception is only printed.
		 */
		public FileDownloader(DropboxCloudUnit cloudUnit, String cloudPathOrID) {
			outputStreamManager = null;
			this.cloudUnit = cloudUnit;
			this.cloudPathOrID = cloudPathOrID;

			try {
				urlPath = URIUtil.encodePath(cloudPathOrID);
			} catch (URIException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Same retry schedule as the uploader: waits of 2^retryCount seconds plus jitter, while
		 * the shared count is below 2. The final handler runs in finally only when no retry
		 * follows.
		 */
		@Override
		public void startOperation() {

			cloudUnit.longOperationUpdater.resetTempValuesBeforeSimpleOperation();

			// cfp must be loaded first, because performOperation compares the counted bytes with
			// cfp.getSize().
			loadFileMetaBeforeOperation();

			// The temp file is opened before the network request, so a local write problem is
			// raised before anything is downloaded.
			prepareOutputStream();

			prepareInputStream();

			boolean retryOperation = false;

			Random random = new Random();
			while (cloudUnit.longOperationUpdater.getRetryCount() <= 2) {
				try {

					// A retry opens a new download request; performOperation then skips, from its
					// start, the bytes the updater has already counted.
					if (retryOperation) {
						prepareInputStream();
					}
					performOperation();

					// getResult gives the FileMetadata the download request returned, and it
					// becomes the result properties.
					resultFileMeta = dbxApiDownloader.getResult();
					resultCFP = createCloudFilePropertiesFromMeta(resultFileMeta);
					retryOperation = false;
				} catch (ESOperationException e) {

					// Only failures marked for backoff are handled here; other
					// ESOperationExceptions fall through to finally, where onFailedOperation
					// throws.
					if (e instanceof ESCloudOperationException && ((ESCloudOperationException) e).isUseExpBackOff()) {
						if (cloudUnit.longOperationUpdater.getRetryCount() != 2) {
							// retry with exponential backoff
							retryOperation = true;
							try {

								Thread.sleep((1 << cloudUnit.longOperationUpdater.getRetryCount()) * 1000 + random.nextInt(1000 + 1));
							} catch (InterruptedException e1) {
								e1.printStackTrace();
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
					// As in the uploader, a throw from onFailedOperation in this finally block
					// replaces any exception already leaving the try or catch.
					if (!retryOperation) {
						if (operationSuccess) {
							onSuccessOperation();
						} else {
							onFailedOperation();
						}
					}
				}
				if (!retryOperation) {
					break;
				} else {
					cloudUnit.longOperationUpdater.incrementRetryCount();
				}
			}
		}

		/**
		 * A missing cloud file gives a deleted placeholder with size 0 rather than an exception.
		 */
		@Override
		public void loadFileMetaBeforeOperation() {
			this.cfp = cloudUnit.loadItemMeta(cloudPathOrID, true);

		}

		/**
		 * Opens an overwriting stream on the unit's temp download path. Any failure to open it,
		 * including a null path, becomes CANT_CREATE_LOCAL_FILE.
		 */
		@Override
		public void prepareOutputStream() {
			destFilePath = cloudUnit.makeLocalFilePathFromCloudPathOrID(cloudPathOrID, null);
			// The temp path is chosen only when the unit has none, so repeated calls on the same
			// unit write to the same temp file.
			if (TextUtils.isEmpty(cloudUnit.operationTempFilePath)) {
				cloudUnit.operationTempFilePath = cloudUnit.getDestDownloadTempFilePath(destFilePath);
			}
			outputStreamManager = new OutputStreamManager(mContext, false);
			try {
				// Overwrite mode truncates the temp file, so leftover data from an earlier run is
				// not kept.
				outputStream = outputStreamManager.getWritableStreamFromPathOverwrite(cloudUnit.operationTempFilePath);

			} catch (FileNotFoundException e) {
				throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
			} catch (IOException e) {
				throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
			} catch (NullPointerException nullEx) {
				throw new ESCloudOperationException(ConflictItem.CloudError.CANT_CREATE_LOCAL_FILE, " error in creating local file", false, false);
			}
		}

		/**
		 * Starts a download of cloudPathOrID and exposes its response body as inputStream. A
		 * missing client throws ACCOUNT_UNLINKED before any request is made.
		 */
		@Override
		public void prepareInputStream() {

			if (sDbxClient != null) {
				downloadBuilder = sDbxClient.files().downloadBuilder(cloudPathOrID);

				try {
					// start sends the request. Route errors such as a missing path arrive as
					// DownloadErrorException and are converted and thrown.
					dbxApiDownloader = downloadBuilder.start();
					inputStream = dbxApiDownloader.getInputStream();

				} catch (DownloadErrorException e) {
					convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
				} catch (DbxException e) {
					if (e instanceof NetworkIOException && e.getCause() instanceof UnknownHostException) {
						convertCloudExceptionToEsException(e, true, cloudUnit.longOperationUpdater);
					} else {
						convertCloudExceptionToEsException(e, false, cloudUnit.longOperationUpdater);
					}
				}

			} else {
				throw new ESCloudOperationException(ConflictItem.CloudError.ACCOUNT_UNLINKED, " cloudClient == null", true, false);
			}
		}

		/**
		 * Copies the response into the temp file, then closes the file and the download. Success
		 * is set only when the counted bytes equal the size from cfp; nothing happens when either
		 * stream failed to open.
		 */
		@Override
		public void performOperation() throws ESCloudOperationException {
					long totalBytesSize = 0;
					if (outputStream != null && inputStream != null) {
						// A cancel seen before copying cleans up the temp path. The copy's finally
						// still checks isCanceled and throws OPERATION_CANCELED unless an
						// interrupt reason is set.
						if (cloudUnit.longOperationUpdater.isCanceled()) {
							handleOperationFinish(false, outputStreamManager, cloudUnit.operationTempFilePath);
							resultFile = null;
						}
						// After a retry, the bytes already counted are skipped in the new response
						// stream.
						long bytesSkip = cloudUnit.longOperationUpdater.getLastFileBytesProcessed();

						totalBytesSize = copyInputStreamToOutput(inputStream, bytesSkip, outputStream, cfp.getSize(), new CommonCloudOperationsProgressListener(cloudUnit.longOperationUpdater), false);
						try {
							// Flushing and closing here completes the temp file before
							// onSuccessOperation renames it. Close errors are only printed.
							outputStream.flush();
							outputStream.close();
							dbxApiDownloader.close();
							Log.d("encryption.cloudfiles", getClass().getSimpleName() + " outputStream closed, file path =" + destFilePath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.d("encryption.cloudfiles", getClass().getSimpleName() + " longOperationUpdater total bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());
						Log.d("encryption.cloudfiles", getClass().getSimpleName() + " cfp total file size = " + cfp.getSize());
						Log.d("encryption.cloudfiles", getClass().getSimpleName() + " copyInputStreamToOutput return = " + totalBytesSize);
						// Example: a file of 1,048,576 bytes succeeds only when the updater
						// reports exactly 1,048,576 bytes.
						if (cloudUnit.longOperationUpdater.getLastFileBytesProcessed() == cfp.getSize()) {
							operationSuccess = true;
						}
					}
			}


		@Override
		public void onSuccessOperation() {
			boolean fileRenamed = true;
			File tempFile = new File(cloudUnit.operationTempFilePath);
			resultFile = new File(destFilePath);
			// The downloaded data reaches destFilePath only through this rename. A failed rename
			// is logged and the operation fails.
			fileRenamed = tempFile.renameTo(resultFile);
			if (!fileRenamed) {
				Log.e("encryption.cloudfiles", getClass().getSimpleName() +" failed tp rename tempDownloadedFile. Storage: " + cloudStorage + " file path:" + resultFile.getPath());
				operationSuccess = false;
				onFailedOperation();
			}
			operationSuccess = true;
			// On success, handleOperationFinish receives destFilePath; the failure paths pass the
			// temp path instead.
			handleOperationFinish(operationSuccess, outputStreamManager, destFilePath);
			Log.i("encryption.cloudfiles", cloudStorage.name() + ": finished downloading file: " + cloudPathOrID +
					" The file's rev is: " +  cfp.getRevision());
		}

		/**
		 * Hands the temp path to handleOperationFinish, then always throws PARTIAL_FILE_ERROR.
		 */
		@Override
		public void onFailedOperation() {
			handleOperationFinish(operationSuccess, outputStreamManager, cloudUnit.operationTempFilePath);
			throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, " local file path is null"
				, false, false);

		}

		@Override
		public CloudFileProperties getResultFileMeta() {
			return resultCFP;
		}

		@Override
		public long sendOperationResultByBytesToCaller() {
			return cloudUnit.longOperationUpdater.getLastFileBytesProcessed();
		}

		@Override
		public DownloadUploadResultBean sendOperationResultToCaller() {
			return new DownloadUploadResultBean(resultCFP, cloudUnit.longOperationUpdater.getLastFileBytesProcessed(), resultFile);
		}

        /**
         * Like the uploader's copy, but a normal end returns from inside the try, and unlinking
         * does not close the download. The finally block still adds the count and may throw; the
         * code after it runs only when an IOException was caught.
         */
        public long copyInputStreamToOutput(InputStream in, long bytesSkip, OutputStream out, long totalBytesSize,
				ESProgressListener progressListener, boolean closeOutputStream) throws ESOperationException {

			long bytesSkipped = 0;
			long totalBytesProcessed = 0;
			int bytesRead = 0;
			InputStream bin = new BufferedInputStream(in, 64 * 1024);
			OutputStream bos  = new BufferedOutputStream(out);

		 try {

			 // skip may skip fewer bytes than asked, so it repeats until the whole offset of an
			 // earlier attempt has been passed.
			 while (bytesSkipped < bytesSkip) {
				 bytesSkipped += bin.skip(bytesSkip - bytesSkipped);
			 }
				 Log.d("encryption.cloudfiles", cloudStorage.name() + " IS try to skip bytes =  " + bytesSkip);
				 Log.d("encryption.cloudfiles", cloudStorage.name() + " IS skipped bytes = " + bytesSkipped);



				 byte[] buf = new byte[64 * 1024];
				 while ((bytesRead = bin.read(buf)) != -1) {

					 if (!isLinkedToCloud()) {
						 cloudUnit.longOperationUpdater.setInterruptReason(ConflictItem.CloudError.ACCOUNT_UNLINKED);
						 cloudUnit.longOperationUpdater.setOperationInterrupted(true);
						 break;
					 }

					 // A cancel closes the download request before leaving the loop, so no more
					 // data is fetched.
					 if (cloudUnit.longOperationUpdater.isCanceled()) {
						 cloudUnit.longOperationUpdater.setOperationInterrupted(true);
						 if (dbxApiDownloader != null) {
							 dbxApiDownloader.close();
						 }
						 break;
					 }

					 totalBytesProcessed += bytesRead;
					 bos.write(buf, 0, bytesRead);

					 progressListener.onProgress(bytesRead, totalBytesSize);
					 lowLevelOperationException = null;
				 }

				 // Returning here still runs the finally block, which records the byte count and
				 // may throw instead of returning.
				 return totalBytesProcessed;

			} catch (IOException io) {

				lowLevelOperationException = io;


			} finally {
				try {
					bin.close();
				} catch (IOException io) {
					io.printStackTrace();
				}

				try {
						bos.flush();
					if (closeOutputStream) {
						bos.close();
					}

				} catch (IOException io) {
					io.printStackTrace();
				}

				// Bytes are counted even when the copy stopped early, and the caller's success
				// check compares this total with the cloud size.
				cloudUnit.longOperationUpdater.addFileBytesProcessed(totalBytesProcessed);
				Log.i("encryption.cloudfiles", cloudStorage.name() + " copyInputStreamToOutput: bytes transferred per 1 cycle = " + totalBytesProcessed);
				Log.i("encryption.cloudfiles", cloudStorage.name() + " copyInputStreamToOutput: longOperUpdater bytes processed = " + cloudUnit.longOperationUpdater.getLastFileBytesProcessed());

				// As in the uploader, an interrupt reason outranks a plain cancel.
				if (cloudUnit.longOperationUpdater.getInterruptReason() != null) {
					throw new ESCloudOperationException(cloudUnit.longOperationUpdater.getInterruptReason(), "operation interrupted due to " + cloudUnit.longOperationUpdater.getInterruptReason(), true);
				} else if (cloudUnit.longOperationUpdater.isCanceled()) {
					// поток прерван пользователем не из-за обрыва интернета или места на локальном носителе
					// а просто по желанию юзверя
					throw new ESCloudOperationException(ConflictItem.ConflictReason.OPERATION_CANCELED, "operation canceled by user", true);
				}

			}

			// reached only after a low-level I/O failure
			if (lowLevelOperationException == null) {
				throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, " exception is null", false, true);
			} else if (lowLevelOperationException.getCause() instanceof ErrnoException) {
				throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, lowLevelOperationException.getMessage(), false, false);
			} else {
				throw new ESCloudOperationException(ConflictItem.CloudError.PARTIAL_FILE_ERROR, lowLevelOperationException.getMessage(), false, true);
			}
		}

	}

}
