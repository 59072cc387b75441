/*
 * Starts the app from its launcher activity and follows the chain of activities that each screen
 * starts, up to ten screens. For each screen it builds and sets up the activity, lays the window's
 * decor view out at 1080 by 1920, and draws it into a bitmap with native graphics. It saves that
 * bitmap as a numbered PNG named after the class. It then advances the main looper 300 ms so
 * delayed starts run, and takes the next started intent aimed at this package, skipping all
 * others; the walk ends when there is none.
 */
package com.peltanor.calleridannounce.announcerid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app from its launcher intent as Android would, follows each screen it opens
 * and writes a PNG of each under target/screens/. Not a test (Surefire does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the launcher activity declared by the package; the next line uses its
        // activityInfo, so a package without one fails here.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        File dir = new File("target/screens");
        dir.mkdirs();
        // n numbers the files and caps the walk at ten, so screens that start each other in a loop
        // still end.
        for (int n = 1; intent != null && n <= 10; n++) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("Showing: " + cls.getName());
            View decor = activity.getWindow().getDecorView();
            // EXACTLY fixes the size whatever the views ask for, so every PNG is 1080 by 1920.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(
                    new File(dir, String.format("%02d-%s.png", n, cls.getSimpleName())))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Intent next;
            // Started intents with no component or with another package's component are skipped;
            // null ends the walk.
            do {
                next = shadowOf(activity).getNextStartedActivity();
            } while (next != null && (next.getComponent() == null
                    || !app.getPackageName().equals(next.getComponent().getPackageName())));
            intent = next;
        }
    }
}
