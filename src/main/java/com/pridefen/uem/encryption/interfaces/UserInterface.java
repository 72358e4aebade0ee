/*
 * Refresh hook in two forms, one taking a Bundle of arguments and one taking none.
 */
package com.pridefen.uem.encryption.interfaces;

import android.os.Bundle;

public interface UserInterface {

    void updateInterface(Bundle b);

    void updateInterface();
}
