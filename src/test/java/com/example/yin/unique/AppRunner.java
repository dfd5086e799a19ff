/*
 * Resolves the launch intent of the app's own package and builds that activity with its full
 * lifecycle setup. It then advances the main looper in 100 ms steps for app.runSeconds seconds and
 * draws the decor view into a bitmap. main wraps this in JUnitCore so it can run as a plain
 * program, exiting with 0 only on success.
 */
package com.example.yin.unique;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric the way the launcher does, against the stand-in server named by
 * bmob.host / bmob.port / bmob.im.port, and saves what it shows to target/run/launch.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppRunner.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // app.runSeconds defaults to 1, so the loop below runs about ten steps.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.runSeconds", 1);
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper clock by 100 ms and runs the tasks that fall due; the
            // real sleep gives network threads wall-clock time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        // Native graphics mode makes this drawing produce real pixels; the bitmap takes the decor
        // view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/run/launch.png");
        // Creates target/run if it is missing; an existing PNG is overwritten.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
