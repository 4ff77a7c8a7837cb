package im.fir.sdk;

import android.content.Context;

import im.fir.sdk.data.DataClient;
import im.fir.sdk.module.AppInfo;
import im.fir.sdk.utils.CrashReporter;
import im.fir.sdk.utils.DeviceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Entry point of the crash-report SDK. Its key, the app id and the server come from the
 * manifest's meta-data FIR_GENERAL_KEY, FIR_APP_ID and FIR_SERVER.
 */
public final class FIR {
    public static String GENERAL_KEY = "";
    public static String APP_ID = "";
    private static final HashMap<String, String> customizeValue = new HashMap<>();

    /**
     * Saves every uncaught crash as a report under files/crashLog before the previous handler
     * runs, then sends the reports and count reports that earlier runs left.
     */
    public static void init(Context context) {
        final Context appContext = context.getApplicationContext();
        GENERAL_KEY = DeviceUtil.getMetaData(appContext, "FIR_GENERAL_KEY");
        APP_ID = DeviceUtil.getMetaData(appContext, "FIR_APP_ID");
        AppInfo.appName = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
        // FIR_SERVER names the string resource that holds the server's address
        DataClient.server = appContext.getString(Integer.parseInt(DeviceUtil.getMetaData(appContext, "FIR_SERVER")));
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                String requestId = UUID.randomUUID().toString();
                String report = CrashReporter.buildCrashReport(appContext, throwable, requestId, 0);
                if (report != null) {
                    CrashReporter.writeFile(appContext.getFilesDir() + "/crashLog/", requestId, report);
                }
                if (previous != null) previous.uncaughtException(thread, throwable);
            }
        });
        CrashReporter.sendCachedCrashes(appContext);
        CrashReporter.sendCountReports(appContext);
    }

    /**
     * Values sent with every crash report under "customize".
     */
    public static Map<String, String> getCustomizeValue() {
        return customizeValue;
    }
}
