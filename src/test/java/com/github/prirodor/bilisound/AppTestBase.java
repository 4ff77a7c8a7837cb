/*
 * JUnit base for whole-app tests. Once per class, it copies the test resource tree into a new temp
 * directory and starts the StandInServer on that copy, so tests can move served files without
 * touching the sources. After each test it cancels every queued task and resets the TaskQueue
 * singleton, as a fresh process would start. The helpers launch MainActivity through the launcher
 * intent, type a search, and run the main looper until a condition holds.
 */
package com.github.prirodor.bilisound;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.stubs.HostTestRunner;
import com.github.prirodor.stubs.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: launched from its launcher, against the stand-in server, which
 * serves a copy of src/test/resources/standin.
 */
@RunWith(HostTestRunner.class)
public abstract class AppTestBase {
    protected static File standin;
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        standin = Files.createTempDirectory("standin").toFile();
        Path from = new File("src/test/resources/standin").toPath();
        // Files.walk visits a directory before its contents, so each target directory exists
        // before its files are copied into it.
        Files.walk(from).forEach(p -> {
            try {
                Files.copy(p, standin.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // Copy errors on directories are ignored, while an error on a file fails the class
                // setup.
                if (!Files.isDirectory(p)) throw new RuntimeException(e);
            }
        });
        server = new StandInServer(standin, StandInServer.PORT).start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The queue is the process's; a new test is a new process. */
    @After
    public void endProcess() throws Exception {
        // The tasks are copied to an array first so that cancelling cannot alter the collection
        // being iterated.
        for (Object task : TaskQueue.getTasks().toArray()) TaskQueue.cancel((com.github.prirodor.bilisound.model.DownloadSegment) task);
        Field instance = TaskQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // "instance" is a static field, so no object is passed, and nulling it makes the next
        // TaskQueue use start from scratch.
        instance.set(null, null);
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup drives the activity through its start-up lifecycle until it is visible, as a
        // launcher start would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Types the text into the search field and presses Enter. */
    protected void type(MainActivity activity, String text) {
        EditText field = (EditText) activity.findViewById(R.id.main_search_area_edit_text);
        field.requestFocus();
        field.setText(text);
        // Only key-down is sent, so the field's listener has to act on ACTION_DOWN for the search
        // to start.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    protected static void idle() {
        // Runs the tasks that are due on the main looper; work posted from background threads runs
        // only when this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            // The short sleep gives background threads time to post results between looper runs.
            Thread.sleep(20);
        }
        // Reaching the deadline fails the test with a message naming what it waited for.
        fail("timed out waiting for " + what);
    }
}
