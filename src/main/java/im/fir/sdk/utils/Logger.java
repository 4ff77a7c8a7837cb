/*
 * Wraps android.util.Log: info and debug output under FIR_SDK appear only while debugEnabled is
 * true, and error output is always written.
 */
package im.fir.sdk.utils;

import android.util.Log;

public final class Logger {
    public static boolean debugEnabled;

    public static void logInfo(String info) {
        if (debugEnabled) {
            Log.d("FIR_SDK", info);
        }
    }

    public static void logDebug(String str) {
        if (debugEnabled) {
            Log.d("FIR_SDK", str);
        }
    }

    public static void logError(String aTag, String aMessage) {
        Log.e(aTag, aMessage);
    }

    public static void logFirError(String aMessage) {
        Log.e("FIR_SDK", aMessage);
    }
}
