package com.pridefen.uem.encryption;

import com.pridefen.uem.encryption.fragments.FileManagerFragment;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsDeviceStorage() throws Exception {
        new File(storage, "Holiday").mkdirs();
        write(new File(storage, "plan.txt"), "plan".getBytes("UTF-8"));
        launch();
        assertTrue(content() instanceof FileManagerFragment);
        waitUntil("the device list", () -> listTitles().contains("plan.txt") && listTitles().contains("Holiday"), 10000);
    }
}
