/*
 * Checks crash reporting and device registration against the local report server held by
 * AppTestBase. A crash on a worker thread must leave one file in crashLog. Restarting the app with
 * the server down must keep that file, and restarting with the server up must send it and delete
 * it. The report's fields and its sign are checked. A copy written again must then be deleted
 * without a new entry on the server.
 */
package im.fir.sdk;

import android.app.ActivityManager;
import android.content.Context;

import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CrashReportTest extends AppTestBase {
    private static File[] saved(String folder) {
        File[] files = new File(app().getFilesDir(), folder).listFiles();
        // listFiles gives null for a missing folder; that counts as no files.
        return files == null ? new File[0] : files;
    }

    private static void crash() throws Exception {
        // The uncaught exception ends this thread; join waits so the crash has been handled before
        // the file is counted.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        thread.start();
        thread.join();
    }

    private JSONObject lastReport() throws Exception {
        return new JSONObject(server.reports.get(server.reports.size() - 1));
    }

    @Test
    public void crashIsSavedAndSentAtTheNextStartOrKeptWhileTheServerIsDown() throws Exception {
        // also with no visible task, as on newer systems or in the background
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        crash();
        assertEquals(1, saved("crashLog").length);

        stopServer();
        try {
            endProcess();
            app().onCreate();
            // A fixed wait, since nothing is expected to change while the server is down.
            Thread.sleep(1000);
            assertEquals(1, saved("crashLog").length);
        } finally {
            // Restarted in finally, so the later steps and tests find the server again.
            server = new StandInServer(standin, StandInServer.PORT).start(StandInServer.PORT);
        }

        final int before = server.reports.size();
        endProcess();
        app().onCreate();
        // Both conditions must hold: the file is deleted and the server has a new entry.
        waitUntil("the crash report to be taken", () -> saved("crashLog").length == 0 && server.reports.size() > before);
        JSONObject report = lastReport();
        assertTrue(report.getJSONObject("crash").getString("title").contains("IllegalStateException: boom"));
        assertEquals(app().getPackageName(), report.getJSONObject("app").getString("app_id"));
        assertEquals(app().getString(com.github.prirodor.bilisound3.R.string.app_name), report.getJSONObject("app").getString("app_name"));
        assertEquals("android", report.getJSONObject("device").getString("os_type"));
        assertEquals(FIR.GENERAL_KEY, report.getString("key"));
        // sign is HashUtil.md5 of ts followed by FIR.GENERAL_KEY.
        assertEquals(im.fir.sdk.utils.HashUtil.md5(report.getString("ts") + FIR.GENERAL_KEY), report.getString("sign"));

        // a report the server already holds is answered "request_id repeated", and deleted too
        final int held = server.reports.size();
        im.fir.sdk.utils.CrashReporter.writeFile(app().getFilesDir() + "/crashLog/", "again", report.toString());
        endProcess();
        app().onCreate();
        waitUntil("the repeated report to be deleted", () -> saved("crashLog").length == 0);
        // The server's count stays at held, so the copy was not stored a second time.
        assertEquals(held, server.reports.size());
    }

    @Test
    public void resumingTheHomeScreenRegistersTheDevice() throws Exception {
        final int before = server.reports.size();
        launch();
        // Registration is done once the server has a new report and the count folder is empty.
        waitUntil("the registration", () -> server.reports.size() > before && saved("count").length == 0);
        JSONObject report = lastReport();
        assertTrue(!report.has("crash"));
        assertEquals("bilisound-general-key", report.getString("key"));
        assertTrue(report.getJSONObject("device").getString("class_name").endsWith("MainActivity"));
        // rotation 0, the phone upright
        assertEquals("portrait", report.getJSONObject("device").getString("portrait"));
    }
}
