/*
 * Holds back Handler messages until transactions are permitted. Instances start denied:
 * handleMessage asks storeMessage whether each arriving message should be kept, and if so buffers
 * a copy. permitTransactions clears the flag and re-sends the buffered messages in arrival order,
 * after which handleMessage passes them to processMessage.
 */
package com.pridefen.uem.encryption.executors;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pridefen.uem.encryption.log.Log;

import java.util.Vector;

public abstract class TransactionsSafeExecutor extends Handler {
    private boolean isTransactionDenied = true;
    final Vector<Message> messageQueueBuffer = new Vector<Message>();

    public TransactionsSafeExecutor() {
        super();
    }

    public TransactionsSafeExecutor(Callback callback) {
        super(callback);
    }

    public TransactionsSafeExecutor(Looper looper) {
        super(looper);
    }

    public TransactionsSafeExecutor(Looper looper, Callback callback) {
        super(looper, callback);
    }

    public final void permitTransactions() {
        isTransactionDenied = false;
        Message msg ;
        // Each buffered message goes back through the looper's queue rather than straight to
        // processMessage, so it runs after messages already queued. If denyTransactions is called
        // before they are dispatched, these messages go to storeMessage again.
        while(messageQueueBuffer.size() > 0) {
            msg = messageQueueBuffer.elementAt(0);
            messageQueueBuffer.removeElementAt(0);
            this.sendMessage(msg);
            Log.i("pridefen.encryption", this.getClass().getSimpleName() + " transactions permitted, message " + msg.what + " was sent");
        }
    }

    public final void denyTransactions() {
        isTransactionDenied = true;
    }

    @Override
    public final void handleMessage(Message msg) {

        if (isTransactionDenied) {
            if (storeMessage(msg)) {
                // A copy is kept because the Looper recycles the original Message once
                // handleMessage returns.
                Message copy = new Message();
                copy.copyFrom(msg);
                messageQueueBuffer.add(copy);
                Log.i("pridefen.encryption", this.getClass().getSimpleName() + " message " + msg.what + " was postponed");
            }
        } else {
            processMessage(msg);
            Log.i("pridefen.encryption", this.getClass().getSimpleName() + " message " + msg.what + " was handled");
        }
    }

    /**
     * Handle message if transactions allowed
     * @param msg message for handle
     */
    protected abstract void processMessage(Message msg);

    /**
     *
     * @param msg message received while transactions are denied
     * @return true if message must be copied and stored in queue when denyTransactions called, otherwise false
     */
    protected abstract boolean storeMessage(Message msg);
}
