package com.pridefen.uem.encryption;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridefen.uem.encryption.application.EncryptionApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does: storage permission granted, device storage mounted, the launcher
 * intent sent to MainEncryptionActivity. The app's background executors are real threads, so the
 * waits run the main looper and sleep until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected File storage;
    protected ActivityController<MainEncryptionActivity> controller;
    protected MainEncryptionActivity activity;

    @Before
    public void prepareDevice() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        // A device knows the state of every folder on its storage; Robolectric only when told.
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        // Each test is a fresh start of the app's process: the app keeps its first Application in a
        // static, and FileProvider its roots, which would carry the last test's folders over.
        ReflectionHelpers.setStaticField(EncryptionApplication.class, "context", app);
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    protected MainEncryptionActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainEncryptionActivity.class, launcher).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the main looper and lets the app's worker threads go on for a while. */
    protected void idle() {
        for (int i = 0; i < 8; i++) {
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
            sleep(40);
        }
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    protected void waitUntil(String what, Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                sleep(30);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        idle();
    }

    protected Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The titles that the list in the content area shows. */
    protected List<String> listTitles() {
        List<String> titles = new ArrayList<>();
        View root = content() == null ? null : content().getView();
        RecyclerView list = root == null ? null : (RecyclerView) root.findViewById(R.id.recyclerView);
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_item_title);
                if (title != null) {
                    titles.add(title.getText().toString());
                }
            }
        }
        return titles;
    }

    /** The first view under root whose text is the given one. */
    protected static View findViewWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
