/*
 * Turns progress broadcasts for one long operation into notification requests, which are posted to
 * a PostNotificationsHandler with a 350 ms delay. Each instance is bound to one OperationType. The
 * constructor runs a first update with no intent. Each onReceive reads the operation's start time
 * from the intent, derives a numeric id from it and runs the update again. An update is dropped
 * while the operation manager reports the type canceled; otherwise it picks the notification id
 * and message strings for the type, then posts either a finished message with an optional result
 * message or a throttled progress message. The static getIntent overloads build the broadcasts
 * this receiver consumes.
 */
package com.pridefen.uem.encryption.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.operations.progress.notificationManager.PostNotificationsHandler;
import com.pridefen.uem.encryption.operations.result.report.persist.OperationResultSummary;
import com.pridefen.uem.encryption.utils.ProgressUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;

public class NotificationsUpdateReceiver extends BroadcastReceiver {

	/**
	 * Notification ids, one per operation kind; UPLOAD_AFTER_ENCRYPTION reuses
	 * NOTIFICATION_ENCRYPTING in initNotificationParams, so it shares the encryption notification
	 * slot.
	 */
	public static int NOTIFICATION_ENCRYPTING = 1000000;
	public static int NOTIFICATION_DECRYPTING = 1000001;
	public static int NOTIFICATION_COPYING = 1000002;
	public static int NOTIFICATION_MOVING = 1000003;
	public static int NOTIFICATION_DELETING = 1000004;
	public static int NOTIFICATION_UPLOADING = 1000005;
	public static int NOTIFICATION_DOWNLOADING = 1000006;
	public static int NOTIFICATION_OPENING = 1000007;
	public static int NOTIFICATION_SENDING = 1000008;
	public static int NOTIFICATION_CLOUD_RENAMING = 1000009;
    public static int NOTIFICATION_CLOUD_CREATE_FOLDER = 10000010;
    public static int NOTIFICATION_CLOUD_DELETING = 1000014;

    /**
     * Only the presence of EXTRA_FINISHED is tested (see isOperationComplete), not its boolean
     * value.
     */
    public static final String EXTRA_FINISHED = "extra_operation_finished";
    public static final String EXTRA_SHOW_POSITIVE_RESULT = "positive_result";
    public static final String EXTRA_FILE_OPEN_PATH_ON_DEVICE = "file_open_path_on_device";
    public static final String EXTRA_FILE_STORAGE_TYPE = "file_storage_type";

	private PostNotificationsHandler postRequestsHandler;
	private OperationType operation;
	/**
	 * These three hold what initNotificationParams chose for the latest update; they start at 0
	 * and keep their previous values for types that switch does not handle.
	 */
	private int notificationId = 0;
	private int messageSuccessId = 0;
	private int messageOperationId = 0;
	private Context context;
    /**
     * Start time from the latest intent; it is sent as the message object and is the key for
     * OperationResultSummary lookup.
     */
    private long startTime;
    /**
     * Derived from startTime by ProgressUtils.generateIdFromTime; sent with result messages and
     * stored for OPEN operations.
     */
    private int operationId;

	public NotificationsUpdateReceiver(OperationType operation, Context context) {
		super();
		this.operation = operation;
		this.context = context;
		postRequestsHandler = new PostNotificationsHandler(context);

        // isOperationComplete returns false for a null intent, so this first call posts a progress
        // message unless the type is canceled; startTime is still 0 here because initOperationId
        // has not run.
        updateNotification(null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		long nanoTime = System.nanoTime();
        // Must run before the update so that startTime and operationId are set before any message
        // that carries them is built.
        initOperationId(intent);
        updateNotification(intent);
	}

	private void updateNotification(Intent intent) {
        // A canceled type gets no notification at all, not even a finished one.
        if (isOperationCanceled()) {
            return;
        }

		initNotificationParams(intent);

        if (isOperationComplete(intent)) {
            postResultsNotification(notificationId, messageSuccessId, intent);
        } else {
            postProgressNotification(intent, notificationId, messageOperationId);
        }
	}

	/**
	 * ENCRYPTION and UPLOAD_AFTER_ENCRYPTION share one action; types not in the switch leave
	 * action null. The operationId argument is stored under "start_time", which initOperationId
	 * reads back as startTime.
	 */
	public static Intent getIntent(OperationType operation, long operationId) {
		String action = null;
		switch (operation) {
		case ENCRYPTION:
            case UPLOAD_AFTER_ENCRYPTION:
                action = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_ENCRYPTION";
			break;
		case DECRYPTION:
			action = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_DECRYPTION";
			break;
		case COPY:
			action = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_COPY";
			break;
		case MOVE:
			action = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_MOVE";
			break;
		case UPLOAD:
			action = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_UPLOAD";
			break;
		case DOWNLOAD:
			action = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_DOWNLOAD";
			break;
		case OPEN:
			action = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_OPEN";
			break;
		case DELETION:
			action = "com.pridefen.uem.encryption.broadcast.ACTION_PROGRESS_UPDATE_DELETE";
            break;
        case CLOUD_RENAME:
            action = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_CLOUD_RENAME";
            break;
        case CLOUD_CREATE_FOLDER:
            action = "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_CLOUD_CREATE_FOLDER";
            break;
		}
		Intent intent = new Intent(action);
		intent.putExtra("start_time", operationId);
		return intent;
	}

    /**
     * Because only the key's presence is checked, an intent from this overload counts as finished
     * whether isFinished is true or false.
     */
    public static Intent getIntent(OperationType operation, long operationId, boolean isFinished) {
        Intent intent = getIntent(operation, operationId);
        intent.putExtra(EXTRA_FINISHED, isFinished);
        return intent;
    }

    /**
     * positiveResult selects the OPEN success text and the direct-result path; storageType goes in
     * as a Serializable extra because every Enum is Serializable.
     */
    public static Intent getIntent(OperationType operation, long operationId, boolean isFinished, String decryptedFilePath, boolean positiveResult, Enum storageType) {
        return getIntent(operation, operationId, isFinished).putExtra(EXTRA_SHOW_POSITIVE_RESULT, positiveResult).putExtra(EXTRA_FILE_OPEN_PATH_ON_DEVICE, decryptedFilePath).putExtra(EXTRA_FILE_STORAGE_TYPE, storageType);
    }

    private void initOperationId(Intent intent) {
        // A missing or zero extra falls back to the current time, so such intents get a fresh
        // operationId on every receive.
        startTime = intent.getLongExtra("start_time", 0);
        if(startTime == 0)
            startTime = System.currentTimeMillis();
        operationId = ProgressUtils.generateIdFromTime(startTime);
    }

	private void initNotificationParams(Intent intent) {
        // Maps the operation type to its notification id, its progress text and its completion
        // text.
        switch (operation) {
            case ENCRYPTION:
                notificationId = NOTIFICATION_ENCRYPTING;
                messageSuccessId = R.string.operation_encryption_complete;
                messageOperationId = R.string.operation_encryption;
                break;
            case DECRYPTION:
                notificationId = NOTIFICATION_DECRYPTING;
                messageSuccessId = R.string.operation_decryption_complete;
                messageOperationId = R.string.operation_decryption;
                break;
            case COPY:
                notificationId = NOTIFICATION_COPYING;
                messageSuccessId = R.string.operation_copying_complete;
                messageOperationId = R.string.operation_copying;
                break;
            case MOVE:
                notificationId = NOTIFICATION_MOVING;
                messageSuccessId = R.string.operation_moving_complete;
                messageOperationId = R.string.operation_moving;
                break;
            case UPLOAD:
                messageOperationId = R.string.operation_uploading;
                messageSuccessId = R.string.operation_uploading_complete;
                notificationId = NOTIFICATION_UPLOADING;
                break;
            case UPLOAD_AFTER_ENCRYPTION:
                notificationId = NOTIFICATION_ENCRYPTING;
                messageSuccessId = R.string.operation_encryption_complete;
                messageOperationId = R.string.operation_encryption;
                break;
            case DOWNLOAD:
                notificationId = NOTIFICATION_DOWNLOADING;
                messageOperationId = R.string.operation_downloading;
                messageSuccessId = R.string.operation_downloading_complete;
                break;
            case OPEN:
                notificationId = NOTIFICATION_OPENING;
                messageOperationId = R.string.operation_open;
                if (intent != null) {
                    // A positive result selects the success text. A missing or false extra selects
                    // the plain completion text. With no intent, the previous value is kept.
                    if (intent.hasExtra(EXTRA_SHOW_POSITIVE_RESULT) && intent.getBooleanExtra(EXTRA_SHOW_POSITIVE_RESULT, false)) {
                        messageSuccessId = R.string.operation_opening_complete_success;
                    } else {
                        messageSuccessId = R.string.operation_opening_complete;
                    }

                }
                break;
            case DELETION:
                notificationId = NOTIFICATION_DELETING;
                messageSuccessId = R.string.operation_delete_complete;
                messageOperationId = R.string.operation_delete;
                break;
            case CLOUD_RENAME:
                messageOperationId = R.string.operation_rename;
                messageSuccessId = R.string.operation_renaming_complete;
                notificationId = NOTIFICATION_CLOUD_RENAMING;
                break;
            case CLOUD_CREATE_FOLDER:
                messageOperationId = R.string.operation_create_folder;
                messageSuccessId = R.string.operation_create_folder_complete;
                notificationId = NOTIFICATION_CLOUD_CREATE_FOLDER;
                break;
            default:
                break;
        }
	}

    private boolean isOperationCanceled() {
        // Cancellation is looked up per operation type in the application-wide operation manager,
        // not per receiver instance.
        return ((EncryptionApplication) context.getApplicationContext()).getOperationManager().isOperationCanceled(operation);
    }

    private boolean isOperationComplete(Intent intent) {
        if (intent == null) {
            return false;
        }
        return intent.hasExtra(EXTRA_FINISHED);
    }

    private void postResultsNotification(int notificationId, int messageId, Intent intent) {
        // arg1 carries the notification id, arg2 the type ordinal, and obj the boxed startTime.
        Message message = postRequestsHandler.obtainMessage(PostNotificationsHandler.MESSAGE_PROGRESS_FINISHED,
                notificationId, operation.ordinal(), startTime);
        postRequestsHandler.sendMessageDelayed(message, 350L);

        // For a positive OPEN result the whole intent becomes obj, so the handler gets the path
        // and storage-type extras; otherwise a result message is sent only if a summary was stored
        // under startTime.
        if (intent != null && operation.equals(OperationType.OPEN) && intent.getBooleanExtra(EXTRA_SHOW_POSITIVE_RESULT, false)) {
            Message messageResult = postRequestsHandler.obtainMessage(PostNotificationsHandler.MESSAGE_RESULT,
                    operationId, operation.ordinal(), intent);
            postRequestsHandler.sendMessageDelayed(messageResult, 350L);
        } else {
            OperationResultSummary resultSummary = OperationResultSummary.retrieveResultSummary(context, startTime);
            if (resultSummary != null) {
                Message messageResult = postRequestsHandler.obtainMessage(PostNotificationsHandler.MESSAGE_RESULT,
                        operationId, operation.ordinal(), startTime);
                postRequestsHandler.sendMessageDelayed(messageResult, 350L);
            }
        }

        if (operation.equals(OperationType.OPEN)) {
            // Every finished OPEN records operationId in the cache holder, whether or not a result
            // message was sent.
            EncryptionApplication.getApplication().getOperationManager().getCacheHolder().setOpenReadyFileLastNotificationID(operationId);
        }

    }

    private void postProgressNotification(Intent intent, int notificationId, int messageId) {
        // Throttles updates: while a progress message is still queued on this receiver's handler,
        // new ones are dropped, so at most one is pending per 350 ms delay.
        if (postRequestsHandler.hasMessages(PostNotificationsHandler.MESSAGE_PROGRESS)) {
            return;
        }
        
        Message message = postRequestsHandler.obtainMessage(PostNotificationsHandler.MESSAGE_PROGRESS,
                notificationId, operation.ordinal(), startTime);
        postRequestsHandler.sendMessageDelayed(message, 350L);
    }
}
