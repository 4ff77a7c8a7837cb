package im.fir.sdk.utils;

import android.content.Context;

import java.io.File;

/**
 * Deletes a saved crash report once the server holds it.
 */
final class CrashResendRunnable implements Runnable {
    private final Context context;
    private final String fileName;

    CrashResendRunnable(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        new File(context.getFilesDir() + "/crashLog", fileName).delete();
    }
}
