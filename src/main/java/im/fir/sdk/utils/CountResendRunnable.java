package im.fir.sdk.utils;

import android.content.Context;

import java.io.File;

/**
 * Deletes a saved count report once the server holds it.
 */
final class CountResendRunnable implements Runnable {
    private final Context context;
    private final String fileName;

    CountResendRunnable(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        new File(context.getFilesDir() + "/count", fileName).delete();
    }
}
