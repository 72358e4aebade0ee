/*
 * Process-wide holder of a single skip-busy flag, created lazily and false until it is set.
 */
package com.pridefen.uem.encryption.operations.engines.delete;

public class DeleteFlagsHolder {


    private static volatile DeleteFlagsHolder instance = null;

    private boolean skipBusy;

    private DeleteFlagsHolder(){

    }

    public static DeleteFlagsHolder getInstance() {
        if (instance == null) {
            instance = new DeleteFlagsHolder();
        }
        return instance;
    }


    public void setSkipBusy(boolean skipBusy){
        this.skipBusy = skipBusy;
    }

    public boolean doSkipBusy(){
        return skipBusy;
    }
}
