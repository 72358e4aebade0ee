/*
 * Seeds the shared storage with two folders and a text file, starts MainEncryptionActivity from
 * the package's launcher intent and runs the main looper in rounds of idling and sleeping. It then
 * walks the decor view recursively, writing one indented line per visible view to standard output
 * and view-tree.txt, and renders the window into a PNG beside it.
 */
package com.pridefen.uem.encryption;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app from its launcher intent in Robolectric, as a user
 * would on a device whose storage holds a few files, prints the visible screen as text and saves a PNG
 * of the window under target/app-launch. It is the host's part only: no assertions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLaunch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both grants and the mounted state are set before the activity starts, so storage checks
        // made during setup already succeed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "Documents").mkdirs();
        new File(storage, "Pictures").mkdirs();
        try (FileWriter w = new FileWriter(new File(storage, "notes.txt"))) {
            w.write("A note on the device.\n");
        }

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(MainEncryptionActivity.class, launcher).setup().get();
        // Twenty rounds of idling plus a 100 ms sleep give about two seconds for work on other
        // threads to post results back to the main thread; the last idle runs whatever the final
        // sleep let in.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();

        // The app.launch.dir system property can move the output folder.
        File dir = new File(System.getProperty("app.launch.dir", "target/app-launch"));
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        StringWriter tree = new StringWriter();
        dump(root, new PrintWriter(tree), 0);
        System.out.println(tree);
        try (FileWriter w = new FileWriter(new File(dir, "view-tree.txt"))) {
            w.write(tree.toString());
        }
        // The bitmap takes the decor view's laid-out size from setup(); a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "MainEncryptionActivity.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, "MainEncryptionActivity.png").getAbsolutePath());
    }

    private static void dump(View view, PrintWriter out, int depth) {
        // A view that is invisible or gone is skipped together with its whole subtree, so the dump
        // lists only what is on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids created at runtime have no resource entry, so the lookup throws and the raw
            // number is printed instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out, depth + 1);
            }
        }
    }
}
