package com.github.prirodor.bilisound.history;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.github.prirodor.bilisound.App;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import im.fir.sdk.utils.CrashReporter;

public final class DeviceUtils {
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    private static PackageInfo getPackageInfo() {
        try {
            return App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    private static int getSystemDimension(String name) {
        Resources resources = App.getInstance().getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    public static int getNavigationBarHeight() {
        return getSystemDimension("navigation_bar_height");
    }

    /**
     * True when the device shows an on-screen navigation bar, that is, has no hardware keys.
     */
    public static boolean hasNavigationBar() {
        return !ViewConfiguration.get(App.getInstance()).hasPermanentMenuKey()
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + Build.SUPPORTED_ABIS[0]
                + ", app " + getVersionName() + " (" + getVersionCode() + ")";
    }

    /**
     * Written into the ENCODER tag of every extracted file.
     */
    public static String getEncoderName() {
        return "Bilisound " + getVersionName();
    }

    /**
     * The web addresses in the text, in their order.
     */
    public static List<String> extractUrls(String text) {
        List<String> urls = new ArrayList<>();
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /**
     * Registers the device with the crash-report server. The registration is kept under
     * files/count until the server has it, and sent with any earlier ones.
     */
    public static void registerDevice(Context context) {
        String requestId = UUID.randomUUID().toString();
        String request = CrashReporter.buildStatRequest(context, requestId);
        if (request == null) return;
        CrashReporter.writeFile(context.getFilesDir() + "/count/", requestId, request);
        CrashReporter.sendCountReports(context);
    }

    /**
     * The video client keeps one folder per video, named by its number.
     */
    public static boolean isContainerName(String name) {
        return name.matches("\\d+");
    }

    /**
     * Deletes everything under the folder, and the folder itself when deleteSelf is true.
     */
    public static boolean deleteDir(File dir, boolean deleteSelf) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteDir(child, true);
                else child.delete();
            }
        }
        return !deleteSelf || dir.delete();
    }

    public static long getDirSize(File dir) {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.isDirectory() ? getDirSize(child) : child.length();
            }
        }
        return size;
    }

    public static String formatSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The app's own folder on the shared storage, or its private files folder when there is none.
     */
    public static File getDataDirectory() {
        File dir = App.getInstance().getExternalFilesDir(null);
        return dir != null ? dir : App.getInstance().getFilesDir();
    }

    /**
     * Where the folder browsers start.
     */
    public static File getDefaultDirectory() {
        return android.os.Environment.getExternalStorageDirectory();
    }

    /**
     * Where the audio files and the partial downloads go: the "dl_path" setting, or the app's
     * data folder while it is "default" or unset.
     */
    public static File getDownloadDir() {
        String path = getPreferences().getString("dl_path", "default");
        return "default".equals(path) ? getDataDirectory() : new File(path);
    }

    public static File getOutputDir() {
        return getDownloadDir();
    }

    public static File getTempDir() {
        return getDownloadDir();
    }

    public static void prepareDirectories() {
        getDataDirectory().mkdirs();
        getDownloadDir().mkdirs();
    }

    public static void prepareStorage(Activity activity) {
        prepareDirectories();
    }
}
