/*
 * Runs one BatchCipher on an executor thread and signals a shared CountDownLatch when done,
 * whether it succeeded or threw. The caller waits on the latch and then reads the result or the
 * exception kept here.
 */
package com.pridefen.uem.encryption.crypto.engine.internals;

import android.util.Log;

import com.pridefen.uem.encryption.crypto.engine.BatchCipher;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class BatchCipherCallable implements Callable<Boolean> {
    private BatchCipher cipher;
    private Boolean result = null;
    private CountDownLatch latch;
    private Exception exception;



    public BatchCipherCallable(BatchCipher cipher, CountDownLatch latch) {
        this.cipher = cipher;
        this.latch = latch;
    }

    @Override
    public Boolean call() throws Exception {
        try{
            result = cipher.cipher();
        } catch (Exception e){
            Log.w("pridefen.encryption", e);
            exception = e;
        } finally {
            // Counting down in finally releases the waiter even when cipher throws, and the result
            // then stays null.
            latch.countDown();
            Log.w("pridefen.encryption", "Latch count " + latch.getCount());
        }
        return result;
    }

    public BatchCipher getCipher() {
        return cipher;
    }

    public Boolean getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
