package im.fir.sdk.utils;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Runs a task on the thread pool executor on API 11 and above,
 * otherwise with {@link AsyncTask#execute(Object[])}.
 */
public final class AsyncTaskUtil {
    /**
     * Below API 11 the platform's execute() may already run tasks in parallel; from 11 on
     * execute() is serial, so the thread pool is chosen explicitly.
     */
    public static void executeAsync(AsyncTask task, Object... params) {
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
