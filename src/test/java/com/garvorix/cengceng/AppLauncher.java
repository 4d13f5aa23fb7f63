/*
 * Runs as a JUnit test, or through main, and drives the app's own start-up path in Robolectric
 * with native graphics. The launcher activity named by the manifest is built and shown. The main
 * looper then runs in 50 ms steps until that activity starts another, which is built and shown
 * too. For each of the two screens, show lays the window out at 720 by 1280, writes a PNG under
 * target/screens and prints the text of every visible TextView.
 */
package com.garvorix.cengceng;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: starts the server replacement, launches the manifest's launcher activity under
 * Robolectric with the permissions a user grants, saves a PNG and prints the visible text of each
 * screen that comes to the front, and stops when the first screen after the splash shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // Running the class through JUnitCore lets the Robolectric runner set up the Android
        // environment; the process exits with 0 only when the test passed.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Application app = TestSupport.app();
        // Granted before launch, as if the user had already allowed them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> splash = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(splash, launch).setup().get();
        show(activity, 1);
        Intent next = null;
        // Polls for up to 100 rounds of at least 50 ms each, about 5 s, waiting for the splash to
        // start its successor.
        for (int i = 0; i < 100 && next == null; i++) {
            TestSupport.idle(50);
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("nothing came after the splash");
        }
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        show(Robolectric.buildActivity(cls, next).setup().get(), 2);
    }

    private static void show(Activity activity, int index) throws Exception {
        TestSupport.idle(100);
        View root = activity.getWindow().getDecorView();
        int width = 720;
        int height = 1280;
        // Exact specs force the window to 720 by 1280 before it is drawn into a bitmap of the same
        // size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Names each file by index and then simple class name, so the splash is always the 1-
        // file, and a later run overwrites earlier files.
        File png = new File(dir, index + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + activity.getClass().getName() + " (" + png.getPath() + ")");
        System.out.println(text);
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews, including buttons since they are TextView subclasses, add nothing; a
        // TextView is not a ViewGroup, so the recursion stops there.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
