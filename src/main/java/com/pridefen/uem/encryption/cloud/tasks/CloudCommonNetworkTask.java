/*
 * Runs one kind of cloud operation (open a file, delete a queue of items, rename, create a folder)
 * on an AsyncTask background thread, surrounded by progress-dialog broadcasts, a notification
 * update receiver, a partial wake lock and long-operation registration. The constructors fix the
 * operation type and, for OPEN, build the operation from the cached open item. onPreExecute then
 * registers the receiver for that type's progress action, picks the notification id, creates the
 * wake lock and a fresh CopyMoveUpdater. doInBackground registers the operation, dispatches by
 * type and releases the wake lock. onPostExecute or onCancelled unregister the operation, clear
 * the working flag and refresh the UI, while removing the receiver and its notification happens
 * only in unregisterUpdateReceiver.
 */
package com.pridefen.uem.encryption.cloud.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.broadcastreceiver.NotificationsUpdateReceiver;
import com.pridefen.uem.encryption.broadcastreceiver.UserInterfaceUpdateReceiver;
import com.pridefen.uem.encryption.cloud.CloudUtils;
import com.pridefen.uem.encryption.cloud.UploadDownloadBuffer;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.CommonCloudOperations;
import com.pridefen.uem.encryption.cloud.tasks.simpleoperations.OpenCloudFileOperation;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.fragments.BaseCPMListFragment;
import com.pridefen.uem.encryption.fragments.BaseListFragment;
import com.pridefen.uem.encryption.item.ProgressItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.operations.progress.persist.LongOperationsRegistrator;
import com.pridefen.uem.encryption.tasks.LongRunningOperationWithService;
import com.pridefen.uem.encryption.updater.CopyMoveUpdater;
import com.pridefen.uem.encryption.utils.OperationUtils;
import com.pridefen.uem.encryption.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

/**
 * Runs common cloud operations (open, delete, rename, create folder)
 */
public class CloudCommonNetworkTask extends AsyncTask<String, Integer, Collection<Object>> implements
        LongRunningOperationWithService {

    private static final int RESULT_FAIL = 0;
    private static final int RESULT_SUCCESS = 1;
    /**
     * Wake lock tags, one per operation type, passed to newWakeLock in onPreExecute.
     */
    private static final String TAG_WAKE_LOCK_CLOUD_DELETE = "wake_lock_cloud_delete";
    private static final String TAG_WAKE_LOCK_CLOUD_RENAME = "wake_lock_cloud_rename";
    private static final String TAG_WAKE_LOCK_CLOUD_CREATE_FOLDER = "wake_lock_cloud_create_folder";
    private static final String TAG_WAKE_LOCK_OPEN = "wake_lock_open";

    /**
     * Defaults to the application context; the Context constructor replaces it, but field
     * initializers such as pm below run before any constructor body, so pm always comes from the
     * application context.
     */
    private Context context = EncryptionApplication.getAppContext();
    /**
     * Set only by the Context constructor, or lazily in sendShowProgressDialogIntent when still
     * null.
     */
    private EncryptionApplication app;

    /**
     * the operation that task hold
     */
    private CommonCloudOperations cloudOperation;

    /**
     * list of results for operation
     */
    private List<Object> result;
    /**
     * list of stacked buffers for deletion
     */
    private Queue<CommonCloudOperations> deleteQueue;

    /**
     * Item to open, taken from the cache holder's cloud open item in the Context constructor or
     * set through setopenCloudFileBuffer; doInBackground passes it to doWork for OPEN.
     */
    private UploadDownloadBuffer openCloudFileBuffer;

    /**
     * Selects the branch in every lifecycle method; when null, as after the one-argument
     * constructor, onPreExecute and doInBackground skip all type-specific work and the task
     * returns an empty list.
     */
    private ProgressUtils.OperationType longOperationType;
    
    /**
     * wake lock for current task
     */
    private PowerManager.WakeLock wl;

    /**
     * power manager reference
     */
    private PowerManager pm = (PowerManager) context.getSystemService(context.POWER_SERVICE);

    /**
     * updater that is  used foe processing
     */
    private CopyMoveUpdater commonCloudTaskOperationUpdater;

    /**
     * Created in the two-argument constructor for every type except CLOUD_RENAME and
     * CLOUD_CREATE_FOLDER, and always in the Context constructor; stays null otherwise, which is
     * why the rename and create-folder registrations check it.
     */
    private NotificationsUpdateReceiver nuReceiver;

    /**
     * Filled only in the OPEN branch of the Context constructor, from the open buffer.
     */
    private CloudStorages cloudStorage;
    /**
     * Set in onPreExecute per type and cancelled in unregisterUpdateReceiver; keeps its default of
     * 0 if onPreExecute took no branch.
     */
    private int notification_type_id;

    /**
     * for quick create task
     * @param cloudOperation {@link CommonCloudOperations} to perform
     */
    public CloudCommonNetworkTask(CommonCloudOperations cloudOperation) {
        this();
        this.cloudOperation = cloudOperation;
    }

    /**
     * Rename and create-folder tasks get no receiver here, so their progress action is not
     * listened to; other types get a receiver bound to the application context.
     */
    public CloudCommonNetworkTask(CommonCloudOperations cloudOperation, ProgressUtils.OperationType type) {
        this(cloudOperation);
        this.longOperationType = type;
        if (!type.equals(ProgressUtils.OperationType.CLOUD_RENAME) && !type.equals(ProgressUtils.OperationType.CLOUD_CREATE_FOLDER)) {
            nuReceiver = new NotificationsUpdateReceiver(longOperationType, context);
        }
    }

    /**
     * For OPEN this builds the operation from the cached item; for DELETION it leaves
     * cloudOperation null, because the work comes from the queue given to setDeleteQueue.
     */
    public CloudCommonNetworkTask(Context context, ProgressUtils.OperationType type) {
        this();
        this.context = context;
        app = EncryptionApplication.getApplication(context);
        this.longOperationType = type;
        nuReceiver = new NotificationsUpdateReceiver(longOperationType, context);
        UploadDownloadBuffer buffer;

        switch (type) {
            case OPEN:
                buffer = app.getOperationManager().getCacheHolder().getCloudOpenItem();
                openCloudFileBuffer = buffer;
                if (openCloudFileBuffer != null) {
                    cloudStorage = openCloudFileBuffer.getCloudStorage();

                } else {
                    Log.e("encryption.long_update", "ERROR during Opening, openCloudFileBuffer is null");
                }

                // When the cached buffer was null, cloudStorage stays null and the open operation
                // is built with a null cloud manager.
                if (cloudStorage != null) {
                    cloudOperation = new OpenCloudFileOperation(CloudUtils.getCloudManager(cloudStorage));
                } else {
                    cloudOperation = new OpenCloudFileOperation(null);
                }
                break;
            case DELETION:
                break;
        }
    }

    /**
     * Only used for chaining, so each public constructor starts from the field initializers alone.
     */
    private CloudCommonNetworkTask() {
    }
    
    @Override
    protected void onPreExecute(){
    	if(longOperationType != null) {
            switch (longOperationType) {
                case OPEN:
                    // OPEN shows the generic progress dialog before registering for its progress
                    // action.
                    sendShowProgressDialogIntent(longOperationType);
                    if (context != null) {
                        LocalBroadcastManager.getInstance(context)
                                .registerReceiver(nuReceiver, new IntentFilter(
                                        "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_OPEN"));
                    }
                    notification_type_id = NotificationsUpdateReceiver.NOTIFICATION_OPENING;
                    // The wake lock is only created here; doInBackground acquires it for OPEN and
                    // DELETION only, so rename and create folder hold no lock.
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK_OPEN);
                    break;

                case DELETION:
                   if (context != null) {
                       LocalBroadcastManager.getInstance(context)
                               .registerReceiver(nuReceiver, new IntentFilter(
                                       "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_CLOUD_DELETE"));
                   }
                   notification_type_id = NotificationsUpdateReceiver.NOTIFICATION_CLOUD_DELETING;
					wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK_CLOUD_DELETE);
                    break;

                 case CLOUD_RENAME:
                     // Resets rename progress and conflicts and shows the dialog before the
                     // receiver is registered.
                     prepareCloudRename();

                     if (context != null && nuReceiver != null) {
                         LocalBroadcastManager.getInstance(context)
                                 .registerReceiver(nuReceiver, new IntentFilter(
                                         "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_CLOUD_RENAME"));
                     }
	                 notification_type_id = NotificationsUpdateReceiver.NOTIFICATION_CLOUD_RENAMING;
	                 wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK_CLOUD_RENAME);
                     break;

                 case CLOUD_CREATE_FOLDER:
                     prepareCloudCreateFolder();

                     if (context != null && nuReceiver != null) {
                         LocalBroadcastManager.getInstance(context)
                                 .registerReceiver(nuReceiver, new IntentFilter(
                                         "com.pridefen.uem.encryption,broadcast.ACTION_PROGRESS_UPDATE_CLOUD_CREATE_FOLDER"));
                     }
	                 notification_type_id = NotificationsUpdateReceiver.NOTIFICATION_CLOUD_CREATE_FOLDER;
	                 wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG_WAKE_LOCK_CLOUD_CREATE_FOLDER);
                     break;
            }
    	}
    	super.onPreExecute();
    	// Created after the switch so doInBackground has an updater for every type, bound to the
    	// same context and type.
    	commonCloudTaskOperationUpdater = new CopyMoveUpdater(context, longOperationType);
    }

    @Override
    protected Collection<Object> doInBackground(String... params) {
        List<Object> result;
        result = new ArrayList<Object>();

        if (cloudOperation != null) {
            // Marks the work as running before any branch, so isTaskWorking reports true for the
            // whole background phase.
            cloudOperation.setTaskWorking(true);
        }
        // Registers the operation with the current time; onPostExecute and onCancelled unregister
        // it.
        if (longOperationType != null) LongOperationsRegistrator.getInstance().registerOperation(context, longOperationType, System.currentTimeMillis());
        if (longOperationType != null) switch (longOperationType) {
            case OPEN:
                wl.acquire();

                commonCloudTaskOperationUpdater.setOperation(longOperationType);
                cloudOperation.setOperationUpdater(commonCloudTaskOperationUpdater);
                cloudOperation.doWork(openCloudFileBuffer);

                 break;
            case DELETION: {
                wl.acquire();
                // Broadcasts a progress update with start time 0 so the notification appears
                // before the first item runs.
                Intent intent = NotificationsUpdateReceiver.getIntent(longOperationType, 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent));

                // Each queued operation is peeked, made current and run before it is polled, so
                // while it works cloudOperation points at it and interrupt and isTaskWorking reach
                // the running item; all share one updater.
                while ((deleteQueue != null) && (!deleteQueue.isEmpty())) {
                    cloudOperation = deleteQueue.peek();
                    cloudOperation.setTaskWorking(true);
                    commonCloudTaskOperationUpdater.setOperation(longOperationType);
                    cloudOperation.setOperationUpdater(commonCloudTaskOperationUpdater);
                    cloudOperation.doWork();
                    deleteQueue.poll();
                }
                break;
            }

            case CLOUD_RENAME: {
                Intent  intent = NotificationsUpdateReceiver.getIntent(longOperationType, 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent));

                // One result per path argument, in argument order; create folder below adds a
                // single result from a parameterless doWork.
                for (String path : params) {
                    result.add(cloudOperation.doWork(path));
                }
                break;
            }

            case CLOUD_CREATE_FOLDER: {
                Intent intent = NotificationsUpdateReceiver.getIntent(longOperationType, 0);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent));
                result.add(cloudOperation.doWork());
                break;
            }
        }

        // Releases only a lock that was acquired, which covers rename and create folder where wl
        // exists but was never acquired.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }

        return result;
    }
    
	@Override
    protected void onPostExecute(Collection<Object> result) {
        super.onPostExecute(result);   
        // Kept for getResult; the cast holds because doInBackground always returns an ArrayList.
        this.result = (List<Object>) result;

        if (longOperationType != null) LongOperationsRegistrator.getInstance().unregisterOperation(context, longOperationType);
        if (cloudOperation != null) {
            cloudOperation.setTaskWorking(false);
        }
    	UserInterfaceUpdateReceiver.updateInterfaceLite(EncryptionApplication.getAppContext());

        // Only OPEN and DELETION tell the service the operation finished and refresh the
        // navigation panel operations.
        if (ProgressUtils.OperationType.OPEN.equals(longOperationType)
                || ProgressUtils.OperationType.DELETION.equals(longOperationType)) {
            notifyServiceWhenOperationFinished();
            OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        }
	}

    @Override
    protected void onCancelled(){
    	if(wl.isHeld()){
    		wl.release();
    	}
    	
    	EncryptionApplication application = EncryptionApplication.getApplication(context);
        // Drops every cached item state recorded for this operation type.
        application.getOperationManager().getCacheHolder().getStateCacheHolder().removeAllFor(this.longOperationType);

    	UserInterfaceUpdateReceiver.updateInterfaceLite(application);
        // clear progress and conflicts for open task
        if (longOperationType.equals(ProgressUtils.OperationType.OPEN)){
            ProgressUtils.clearConflictsHistory(context, longOperationType);
        	ProgressUtils.clearGlobalProgressByType(context, longOperationType);
            ProgressUtils.clearGlobalProgressByTypeInBytes(context, longOperationType);
            Log.i("encryption.long_update", longOperationType + " progress and conflicts cleared");
        }
        LongOperationsRegistrator.getInstance().unregisterOperation(context, longOperationType);

        if (cloudOperation != null) {
            cloudOperation.setTaskWorking(false);
        }
       	
    	// The toast reports the unprocessed count: with total 10 and progress 4, getCancelMessage
    	// receives 6 and 10.
    	ProgressItem globalProgress = ProgressUtils.getGlobalProgressByType(context, longOperationType);
    	
    	if(globalProgress != null){
    		long total = globalProgress.getTotalProgress();
    		long currentProgress = globalProgress.getProgress();
    		BaseListFragment.showToast(context,
    		        longOperationType.getCancelMessage(context, total - currentProgress, total));
    	}

        if (longOperationType.equals(ProgressUtils.OperationType.OPEN)
                || longOperationType.equals(ProgressUtils.OperationType.DELETION)) {
            notifyServiceWhenOperationFinished();
            OperationUtils.sendNavigationPanelOperationsUpdateIntent();
        }
    	super.onCancelled();
    }

    public List<Object> getResult() {
        return result;
    }


    /**
     * Forwards to the current operation; during deletion this is the queue head being worked.
     */
    public void interrupt(Enum errorEnum) {
       if (cloudOperation != null ) {
        cloudOperation.interrupt(errorEnum);
       }

    }

    public void unregisterUpdateReceiver() {
        // Cancels the notification id chosen in onPreExecute before removing the receiver.
        NotificationManagerCompat.from(context).cancel(notification_type_id);

        try {
            if (nuReceiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(nuReceiver);
            }
        } catch(IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Consumed only by the DELETION branch, which drains it in order with peek and poll.
     */
    public void setDeleteQueue(Queue<CommonCloudOperations> deleteQueue) {
        this.deleteQueue = deleteQueue;
    }


    /**
     * Sends an ordered broadcast asking for the generic progress dialog, identified by the enum
     * ordinal plus the operation type name; app is resolved lazily because only the Context
     * constructor sets it.
     */
    private void sendShowProgressDialogIntent(ProgressUtils.OperationType type) {
        if (app == null) {
            app = EncryptionApplication.getApplication(context);
        }
        Intent messageToSend = new Intent("com.pridefen.uem.encryption.broadcasts.ACTION_DIALOG_REQUEST");
        messageToSend.putExtra("dialog_request_extra", BaseCPMListFragment.DialogRequests.GenericProgress
                .ordinal());
        messageToSend.putExtra("operation_type", type.name());
        app.sendOrderedBroadcast(messageToSend,null);
    }

    /**
     * Clears old conflicts and progress, shows the dialog, then sets the totals to one item and
     * one byte so the rename counts as a single step.
     */
    private void prepareCloudRename() {
        ProgressUtils.clearConflictsHistory(context, longOperationType);
        ProgressUtils.clearGlobalProgressByType(context, longOperationType);
        ProgressUtils.clearGlobalProgressByTypeInBytes(context, longOperationType);

        sendShowProgressDialogIntent(longOperationType);
        
        ProgressUtils.addGlobalProgressByType(context, 1, longOperationType);
        ProgressUtils.addGlobalProgressByTypeInBytes(context, 1, longOperationType);
        Log.i("encryption.long_update", this.getClass().getSimpleName() + " cloud rename prepared");
    }

    /**
     * Same preparation as rename: cleared history, dialog, and totals of one item and one byte for
     * the single folder creation.
     */
    private void prepareCloudCreateFolder() {
        ProgressUtils.clearConflictsHistory(context, longOperationType);
        ProgressUtils.clearGlobalProgressByType(context, longOperationType);
        ProgressUtils.clearGlobalProgressByTypeInBytes(context, longOperationType);
        
        sendShowProgressDialogIntent(longOperationType);

        ProgressUtils.addGlobalProgressByType(context, 1, longOperationType);
        ProgressUtils.addGlobalProgressByTypeInBytes(context, 1, longOperationType);
        Log.i("encryption.long_update", this.getClass().getSimpleName() + " cloud create folder prepared");
    }

    public void setopenCloudFileBuffer(UploadDownloadBuffer openCloudFileBuffer) {
        this.openCloudFileBuffer = openCloudFileBuffer;
    }

    public UploadDownloadBuffer getOpenCloudFileBuffer() {
        return openCloudFileBuffer;
    }

    public CommonCloudOperations getCloudOperation() {
        return cloudOperation;
    }

    @Override
    public void setStartTime(long time) {

    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public void notifyServiceWhenOperationFinished() {
        // Broadcasts action_operation_finished locally; called only for OPEN and DELETION from
        // onPostExecute and onCancelled.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_operation_finished"));
    }

    @Override
    public void startForegroundService() {

    }

    @Override
    public boolean isTaskWorking() {
        // Delegates to the current operation; returns false when none exists, as with a deletion
        // task whose queue has not yet been taken up.
        if (cloudOperation != null) {
            return cloudOperation.isTaskWorking();
        }
        return false;
    }
}
