package com.pridefen.uem.encryption.cloud;

import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.utils.PreferencesKeys;

public class MagentaCloudTest extends WebDavCloudTest {

    @Override
    protected CloudStorages cloud() {
        return CloudStorages.MAGENTACLOUD;
    }

    @Override
    protected String addressKey() {
        return PreferencesKeys.MAGENTA_SERVER_ADDRESS;
    }

    @Override
    protected String expectedSpace() {
        // The Magenta manager asks for no quota, so the row tells no space.
        return "";
    }
}
