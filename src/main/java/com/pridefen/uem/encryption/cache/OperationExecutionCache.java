/*
 * Contract for objects that hand out prepared operation info as a Bundle.
 */
package com.pridefen.uem.encryption.cache;

import android.os.Bundle;

public interface OperationExecutionCache {

    Bundle getPreparedInfo();

}
