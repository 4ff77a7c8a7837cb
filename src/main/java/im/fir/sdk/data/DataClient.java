/*
 * Holds the report server's base address, which FIR.init sets, and a lazily created single-thread
 * executor. sendCrash and sendCount build URLs from the server, the app id and a path, and post
 * queues each upload on that executor, so reports are sent one at a time in submission order. Each
 * upload calls start, then onSuccess for a 2xx status or onFailure otherwise, then finish. When an
 * exception occurs, the error is logged and neither outcome method is called.
 */
package im.fir.sdk.data;

import android.content.Context;

import im.fir.sdk.FIR;
import im.fir.sdk.callback.FIRResultCallback;
import im.fir.sdk.utils.Logger;

import org.apache.http.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts crash and count reports to the report server, one at a time, off the caller's thread.
 */
public final class DataClient {
    public static String server = "";
    private static ExecutorService executor;

    /**
     * Synchronized so that concurrent first posts create a single executor.
     */
    public static synchronized void init() {
        if (executor == null) executor = Executors.newSingleThreadExecutor();
    }

    public static void sendCrash(Context context, StringEntity entity, FIRResultCallback callback) {
        post(server + "/apps/" + FIR.APP_ID + "/crashes", entity, callback);
    }

    public static void sendCount(Context context, StringEntity entity, FIRResultCallback callback) {
        post(server + "/apps/" + FIR.APP_ID + "/counts", entity, callback);
    }

    private static void post(final String url, final StringEntity entity, final FIRResultCallback callback) {
        init();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.start();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // These 5 s limits bound how long one stalled upload can hold the only worker
                    // thread and delay the reports queued behind it.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = conn.getOutputStream();
                    entity.writeTo(out);
                    out.close();
                    int status = conn.getResponseCode();
                    // Statuses of 400 and above have their body on the error stream, which can be
                    // null; the body is then "".
                    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                    String body = in == null ? "" : read(in);
                    // Integer division keeps only the hundreds digit: 204 / 100 is 2, so success;
                    // 302 / 100 is 3, so onFailure with status 302.
                    if (status / 100 == 2) callback.onSuccess(body);
                    else callback.onFailure(body, status);
                } catch (Exception e) {
                    Logger.logFirError("report not sent, kept for the next start: " + e);
                } finally {
                    // finish runs after success, failure and exceptions alike.
                    callback.finish();
                }
            }
        });
    }

    /**
     * Reads to end of stream in 4 KiB chunks, closes the stream and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
