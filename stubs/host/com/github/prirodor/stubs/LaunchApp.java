/*
 * The README's start command (mvn test -Dtest=LaunchApp): starts the stand-in server on
 * src/test/resources/standin, launches the manifest's launcher activity in Robolectric through
 * the real App, saves a screenshot of the screen and prints its path.
 */
package com.github.prirodor.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The screenshot measures and lays out the window at 720 by 1280 both before and after idling the
 * main looper for a second, so views changed by posted work are drawn at their settled size. The
 * server is stopped in the finally block even when launching the activity throws.
 */
@RunWith(HostTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        StandInServer server = new StandInServer(new File("src/test/resources/standin"), StandInServer.PORT).start(StandInServer.PORT);
        try {
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup().get();
            File shot = screenshot(activity, new File("target/screenshot.png"));
            System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + shot.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Lays the window out at a phone's size and draws it, past any running animation.
     */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
