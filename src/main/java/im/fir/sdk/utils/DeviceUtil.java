/*
 * Gathers device, storage, memory, display, network and package facts for reports.
 * collectDeviceInfo is the main path: it calls the private probes, copies each result into the
 * static DeviceInfo fields and then builds the JSON from those fields, so DeviceInfo holds the
 * most recent snapshot. Several probes catch their own failures and return -1, null or false in
 * place of a value. isNetworkConnected, getPackageInfoBundle and getMetaData are standalone
 * helpers for callers elsewhere, isNetworkConnected gating the senders in CrashReporter.
 */
package im.fir.sdk.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import im.fir.sdk.module.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public final class DeviceUtil {
    /**
     * 判断系统是否Root
     */
    private static boolean isRooted() {
        try {
            // Checks only the two fixed su paths; an exception from the check is logged and false
            // is returned.
            return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
        } catch (Exception e) {
            Logger.logInfo(e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取SD卡/内部存储空间，单位：KB
     */
    private static Bundle getStorageInfo() {
        try {
            // 是否存在SD卡
            String storageStatus = Environment.getExternalStorageState();
            // Only the mounted state counts as an SD card; any other state falls through to the
            // internal data directory.
            boolean hasSDCard = storageStatus.equals(Environment.MEDIA_MOUNTED);
            Bundle spaceInfo = new Bundle();
            if (hasSDCard) { // 存在SD卡
                File storageDirectory = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(storageDirectory.getPath());
                long blockSize = sf.getBlockSize();
                long availblocks = sf.getAvailableBlocks();
                // Sizes are block count times block size divided by 1024, e.g. 1000 blocks of 4096
                // bytes give "4000" KB, stored as strings.
                spaceInfo.putString("total_space", sf.getBlockCount() * blockSize / 1024 + "");
                spaceInfo.putString("free_space", availblocks * blockSize / 1024 + "");
                return spaceInfo;
            }
            // 未安装SD卡，则使用内部存储
            File storageDirectory = Environment.getDataDirectory();
            StatFs sf = new StatFs(storageDirectory.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availblocks = sf.getAvailableBlocks();
            spaceInfo.putString("total_space", blockCount * blockSize / 1024 + "");//总空间大小，单位KB
            long available = availblocks * blockSize;//可用block*block大小
            spaceInfo.putString("free_space", available / 1024 + "");//可用空间大小，单位KB
            // The log line shows free space in MB, from two further divisions by 1024.
            Logger.logInfo("可用的block数目：:" + availblocks + ",可用大小:" + available / 1024 / 1024
                    + "M");
            return spaceInfo;
        } catch (Exception e) {
            // Any failure returns null, which collectDeviceInfo treats as no storage data.
            Logger.logFirError(e.toString());
        }
        return null;
    }

    /**
     * Returns available memory in KB from ActivityManager, or -1 if the lookup throws.
     */
    private static long getFreeRam(Context context) {
        long availMemSize = -1;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context
                    .ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            availMemSize = mi.availMem / 1024;

        } catch (Exception e) {
            return availMemSize;
        }
        return availMemSize;
    }

    /**
     * Parses the number between the colon and the first 'k' on the first line of /proc/meminfo,
     * e.g. "MemTotal: 2048000 kB" gives 2048000 (KB); a missing file or read error gives -1.
     */
    private static long getTotalRam() {
        String path = "/proc/meminfo";
        String firstLine = null;
        int totalRam = -1;
        BufferedReader br = null;
        try {
            FileReader fr = new FileReader(path);
            br = new BufferedReader(fr, 8);
            firstLine = br.readLine();
            totalRam = Integer.parseInt(firstLine.substring(firstLine.indexOf(':') + 1,
                    firstLine.indexOf('k')).trim());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return totalRam;
    }


    /**
     * @param context
     * @return true if network isConnected
     */
    public static boolean isNetworkConnected(Context context) {
        // Returns true as soon as any network from getAllNetworkInfo is CONNECTED; a null array or
        // no connected entry gives false.
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断应用是否开启调试模式
     */
    private static boolean isDebuggable() {
        // The build's is_debuggable field is read, whatever the case of its name; each exception is
        // logged and the next field is tried, and false is returned when none can be read.
        for (Field f : android.os.Build.class.getDeclaredFields()) {
            if (!"is_debuggable".equalsIgnoreCase(f.getName())) continue;
            try {
                f.setAccessible(true);
                return Boolean.parseBoolean(f.get("is_debuggable").toString());
            } catch (Exception e) {
                Logger.logError("OsInfoUtil", e.toString());
            }
        }
        return false;
    }

    /**
     * Get current app version name, version code and package name.
     */
    public static Bundle getPackageInfoBundle(Context context) {
        // An empty bundle is returned when the package info is null and null when the lookup
        // fails; a null versionName is stored as the text "null".
        Bundle versionInfo = new Bundle();
        try {
            PackageInfo pInfo = context.getApplicationContext().getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pInfo != null) {
                String versionName = (pInfo.versionName == null) ? "null" : pInfo.versionName;
                String versionCode = pInfo.versionCode + "";
                String packageName = pInfo.applicationInfo.packageName;
                versionInfo.putString("version_Name", versionName);
                versionInfo.putString("version_Code", versionCode);
                versionInfo.putString("package_Name", packageName);
            }
            return versionInfo;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logFirError(e.toString());
            return null;
        }
    }

    /**
     * Get from manifest for fir.
     */
    public static String getMetaData(Context context, String key) {
        // A failed package lookup and an absent key both log the same error and return an empty
        // string, so callers cannot tell the two apart.
        Object obj = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                obj = ai.metaData.get(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logFirError("init FIRSdk error, please edit your secretKey or appid in Manifest");
            return "";
        }
        if (obj == null) {
            Logger.logFirError("init FIRSdk error, please edit your secretKey or appid in Manifest");
            return "";
        }
        return obj.toString();
    }

    /**
     * Calls each probe, stores the results in the static DeviceInfo fields and builds the JSON
     * from those fields, so the fields hold the latest values after the call.
     */
    public static JSONObject collectDeviceInfo(Context context) {

        String osVersion = Build.VERSION.RELEASE;
        boolean rooted = isRooted();
        Bundle storageInfo = getStorageInfo();
        String totalSpace = "";
        String freeSpace = "";
        // When storage info is null the DeviceInfo space fields are left as they were, so the JSON
        // repeats whatever they already held.
        if (storageInfo != null) {
            totalSpace = storageInfo.getString("total_space");
            freeSpace = storageInfo.getString("free_space");
            DeviceInfo.totalSpace = totalSpace;
            DeviceInfo.freeSpace = freeSpace;
        }
        //换算
        long availMem = getFreeRam(context);
        long totalMem = getTotalRam();
        //获取当前屏幕状态
        WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Rotation 0 is reported as "portrait" and 1 as "landscape"; the labels are sent exactly
        // as set here, and other rotations send an empty string.
        int rotation = wmManager.getDefaultDisplay().getOrientation();
        String orientation = "";
        if (rotation == 0) {
            Logger.logInfo("当前手机处于竖屏");
            orientation = "portrait";
        } else if (rotation == 1) {
            Logger.logInfo("当前手机处于横屏");
            orientation = "landscape";
        }
        //获取当前网络状态
        String networkStatus = NetworkUtil.getNetworkType(context);
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String deviceId = tm.getDeviceId();
        DeviceInfo.osVersion = osVersion;
        DeviceInfo.isRooted = rooted;
        DeviceInfo.freeRam = availMem + "";
        DeviceInfo.portrait = orientation;
        DeviceInfo.totalRam = totalMem + "";
        DeviceInfo.networkType = networkStatus;
        DeviceInfo.deviceId = deviceId;
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        StringBuilder sb = new StringBuilder();
        // Resolution is width then height in pixels joined by '*', e.g. "1080*1920".
        sb.append(dm.widthPixels).append("*")
                .append(dm.heightPixels);
        DeviceInfo.resolution = sb.toString();
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        // getRunningTasks may return no entry (no visible task); the class name is then empty.
        String activityName = "";
        if (!runningTaskInfos.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);
            ComponentName currentActivity = runningTaskInfo.topActivity;
            // The short class name is appended directly to the package name, e.g. "com.example"
            // plus ".MainActivity" gives "com.example.MainActivity".
            activityName = currentActivity.getPackageName()
                    + currentActivity.getShortClassName();
        }
        DeviceInfo.className = activityName;
        DeviceInfo.brand = Build.BRAND;
        DeviceInfo.subBrand = Build.MODEL;
        DeviceInfo.isDebuggable = isDebuggable();
        // Keys mirror the DeviceInfo fields; os_type is always "android", the two flags are stored
        // as booleans and the rest as strings.
        Bundle bundle = new Bundle();
        bundle.putString("os_version", DeviceInfo.osVersion);
        bundle.putBoolean("is_rooted", DeviceInfo.isRooted);
        bundle.putString("os_type", "android");
        bundle.putString("brand", DeviceInfo.brand);
        bundle.putString("sub_brand", DeviceInfo.subBrand);
        bundle.putString("total_space", DeviceInfo.totalSpace);
        bundle.putString("free_space", DeviceInfo.freeSpace);
        bundle.putString("free_ram", DeviceInfo.freeRam);
        bundle.putString("portrait", DeviceInfo.portrait);
        bundle.putString("total_ram", DeviceInfo.totalRam);
        bundle.putString("network_type", DeviceInfo.networkType);
        bundle.putString("device_id", DeviceInfo.deviceId);
        bundle.putString("resolution", DeviceInfo.resolution);
        bundle.putString("class_name", DeviceInfo.className);
        bundle.putBoolean("is_debuggable", DeviceInfo.isDebuggable);
        return JsonUtil.bundleToJson(bundle);
    }
}
