/*
 * Supplies the Yandex Disk choices to the inherited WebDAV cloud tests: the cloud, the preference
 * key of its server address, and the space text expected for the quota that WebDavServer reports.
 */
package com.pridefen.uem.encryption.cloud;

import com.pridefen.uem.encryption.R;
import com.pridefen.uem.encryption.enums.CloudStorages;
import com.pridefen.uem.encryption.utils.PreferencesKeys;
import com.pridefen.uem.encryption.utils.PridefenFileUtils;

import org.robolectric.RuntimeEnvironment;

public class YandexDiskCloudTest extends WebDavCloudTest {

    @Override
    protected CloudStorages cloud() {
        return CloudStorages.YANDEX_DISK;
    }

    @Override
    protected String addressKey() {
        return PreferencesKeys.YANDEX_DISK_SERVER_ADDRESS;
    }

    /**
     * Built with the app's own string resource and formatter, total first and free second, so it
     * matches whatever format those give.
     */
    @Override
    protected String expectedSpace() {
        // The quota the server reports: 2 GB used and 8 GB free make 10 GB in all.
        return RuntimeEnvironment.getApplication().getString(R.string.total_free_space,
                PridefenFileUtils.humanReadableByteCount(WebDavServer.USED_BYTES + WebDavServer.AVAILABLE_BYTES),
                PridefenFileUtils.humanReadableByteCount(WebDavServer.AVAILABLE_BYTES));
    }
}
