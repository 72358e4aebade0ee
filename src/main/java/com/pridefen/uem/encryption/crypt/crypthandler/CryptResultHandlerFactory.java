/*
 * Picks the result handler for an operation type, building a new one bound to the stored context
 * on every call.
 */
package com.pridefen.uem.encryption.crypt.crypthandler;

import android.content.Context;

import com.pridefen.uem.encryption.utils.ProgressUtils;

public class CryptResultHandlerFactory {

    private Context context;

    public CryptResultHandlerFactory(Context context) {
        this.context = context;
    }

    public CryptResultHandler getResultHandler(ProgressUtils.OperationType operationType){
       switch (operationType) {
           case ENCRYPTION:
               return new EncryptResultHandler(context);
           case DECRYPTION:
               return new DecryptResultHandler(context);
           // Any other type gets null, and a null type throws NullPointerException at the switch.
           default:
               return null;
       }
    }

}
