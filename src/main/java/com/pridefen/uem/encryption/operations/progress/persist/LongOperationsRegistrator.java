/*
 * Keeps a table of started long operations in the database through ORMLite's shared helper, and
 * after each change sends a local ACTION_UPDATE_PANEL broadcast so panels can refresh. Each public
 * method wraps its work in a command object and runs it at once on the calling thread. Every
 * command takes the helper, makes one DAO call and releases the helper in a finally block, so each
 * getHelper is paired with a releaseHelper. SQL errors are swallowed, so callers cannot tell
 * whether a row was written or removed. An AsyncTask wrapper can run a command in the background
 * while holding it only through a weak reference.
 */
package com.pridefen.uem.encryption.operations.progress.persist;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.orm.DatabaseHelper;
import com.pridefen.uem.encryption.utils.ProgressUtils.OperationType;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LongOperationsRegistrator implements OperationsRegistrator {

    private LongOperationsRegistrator() {
    }

    /**
     * Each call builds a new instance, and since the class has no fields the instances behave the
     * same.
     */
    public static LongOperationsRegistrator getInstance() {
        return new LongOperationsRegistrator();
    }

    @Override
    public void registerOperation(Context aContext, OperationType aOperation, long aStartTime) {
        // The enum constant's name is what gets stored, so OperationEntry.getOperation can map it
        // back with valueOf; the generated id stays unset until insert.
        OperationEntry operation = new OperationEntry(aOperation.name(), aStartTime);
        RegisterOperationCommand operationCommand = new RegisterOperationCommand(aContext, operation);
        // Runs on the caller's thread, so the write is finished before the broadcast below is
        // sent.
        operationCommand.doRegistratorWork();

        // Panels are told to refresh even when the insert failed, because the command swallows SQL
        // errors.
        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL");
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(intent);
    }

    @Override
    public void unregisterOperation(Context aContext, OperationType aOperation) {
        // The command wraps the single type in a list and deletes every row with that name,
        // whatever its start time.
        UnregisterOperationCommand unregisterOperationCommand = new UnregisterOperationCommand(aContext, aOperation);
        unregisterOperationCommand.doRegistratorWork();

        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL");
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(intent);
    }

    /**
     * Batch form, outside the interface; a null list throws from the ArrayList copy constructor
     * inside the command.
     */
    public void unregisterOperations(Context aContext, List<OperationType> aOperations) {
        UnregisterOperationCommand unregisterOperationCommand = new UnregisterOperationCommand(aContext, aOperations);
        unregisterOperationCommand.doRegistratorWork();

        Intent intent = new Intent("com.pridefen.uem.encryption.broadcast.ACTION_UPDATE_PANEL");
        LocalBroadcastManager.getInstance(aContext).sendBroadcast(intent);
    }

    @Override
    public List<OperationEntry> getRegisteredOperations(Context context) {

        // Fails fast on a null context before any helper is acquired, so no release goes
        // unmatched.
        if (context == null) {
            throw new NullPointerException();
        }

        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        List<OperationEntry> result = new ArrayList<>();
        try {
            // On SQLException the empty list created above is returned, so callers see no
            // operations rather than an error.
            result = helper.getStartedOperations().queryForAll();
        } catch (SQLException e) {
        } finally {
            // Runs even when the query throws, keeping the helper's acquire and release counts
            // balanced.
            OpenHelperManager.releaseHelper();
            Log.d("encryption.DATABASE", "OperationEntry.getStardedOperations released Helper");
        }
        return result;
    }

    /**
     * Runs a command on AsyncTask's background thread; because only a WeakReference is held, a
     * command that nothing else references may be collected and its work skipped.
     */
    private static class AsyncOperationCommandImplementer extends AsyncTask<Void, Void, Void> {

        private WeakReference<OperationRegistratorCommand> command;

        public AsyncOperationCommandImplementer(OperationRegistratorCommand command) {
            this.command = new WeakReference<>(command);
        }

        @Override
        protected Void doInBackground(Void... aVoid) {

            if (command.get() != null) {
                command.get().doRegistratorWork();
            }
            return null;
        }
    }

    public interface OperationRegistratorCommand {
        void doRegistratorWork();
    }

    /**
     * Holds the Context each command needs to obtain the database helper.
     */
    private static abstract class AbstractOperationCommand implements OperationRegistratorCommand {

        protected Context context;

        public AbstractOperationCommand(Context context) {
            this.context = context;
        }
    }

    private static class RegisterOperationCommand extends AbstractOperationCommand {

        private OperationEntry entry;

        public RegisterOperationCommand(Context context, OperationEntry entry) {
            super(context);
            this.entry = entry;
        }

        @Override
        public void doRegistratorWork() {

            // Arguments are checked when the work runs, not in the constructor, and before
            // getHelper so a throw leaves no helper to release.
            if (entry == null) {
                throw new NullPointerException(OperationEntry.class.getSimpleName() + " param is null");
            }
            if (context == null) {
                throw new NullPointerException(Context.class.getSimpleName() + " param is null");
            }
            DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);

            try {
                // Any SQLException is swallowed here, so a failed insert still reaches the
                // broadcast in registerOperation.
                helper.getStartedOperations().createIfNotExists(entry);
            } catch (SQLException e) {

            } finally {
                OpenHelperManager.releaseHelper();
                Log.d("encryption.DATABASE", this.getClass().getSimpleName() + " released Helper");
            }
        }
    }

    private static class UnregisterOperationCommand extends AbstractOperationCommand {

        private ArrayList<OperationType> operations;

        public UnregisterOperationCommand(Context context, List<OperationType> operations) {
            super(context);
            // Copies the caller's list so later changes to it do not alter what gets deleted.
            this.operations = new ArrayList<>(operations);
        }

        public UnregisterOperationCommand(Context context, OperationType operation) {
            super(context);
            operations = new ArrayList<>();
            operations.add(operation);
        }

        @Override
        public void doRegistratorWork() {
            if (context == null) {
                throw new NullPointerException(Context.class.getSimpleName() + " param is null");
            }
            if (operations == null) {
                throw new NullPointerException(OperationType.class.getSimpleName() + " param is null");
            }

            DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            try {
                Dao<OperationEntry, String> dao = helper.getStartedOperations();
                DeleteBuilder<OperationEntry, String> deleteBuilder = dao.deleteBuilder();
                // Matches on operation_name only, so if a type was registered twice with different
                // start times both rows are removed.
                deleteBuilder.where().in(OperationEntry.OPERATION_NAME, operations);
                int rows = deleteBuilder.delete();
                // Zero rows is normal when the type was never registered, so only actual deletions
                // are logged.
                if (rows > 0) {
                    Log.i("encryption.DATABASE", "OperationResultSummary.deleteSummary for " + operations.toString());
                }
            } catch (SQLException e) {
            } finally {
                // Released in finally so a failed delete does not leave the helper held.
                OpenHelperManager.releaseHelper();

            }
        }
    }
}
