/*
 * Builds signed JSON payloads for crashes and app/device stats, appends crash text to files, and
 * resends crash logs stored under the app's crashLog folder. sendCachedCrashes reads every stored
 * crash file into a name-to-content map and posts each one through DataClient with a
 * CrashResendCallback bound to that file name, while sendCountReports only starts a
 * CountReportTask asynchronously. Both senders return early when no network is connected. The
 * build methods overwrite the shared AppInfo fields from the package manager before serializing
 * them, and each payload carries a seconds timestamp, the general key, a request id and a
 * signature over timestamp and key.
 */
package im.fir.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import im.fir.sdk.FIR;
import im.fir.sdk.data.DataClient;
import im.fir.sdk.module.AppInfo;
import im.fir.sdk.module.CrashInfo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理crash相关
 */
public final class CrashReporter {

    /**
     * 发送之前没有发送成功的Crash
     */
    public static void sendCachedCrashes(Context context) {
        //判断网络连接
        if (!DeviceUtil.isNetworkConnected(context)) {
            Logger.logError("CrashUtil", "please check your network");
            return;
        }

        // Keys are file names under files/crashLog and values their UTF-8 text; the file name is
        // passed to the callback so the reply can be tied back to that file.
        HashMap<String, String> crashes = loadCrashLogs(context);
        Set<String> set = crashes.keySet();
        Iterator<String> iterator = set.iterator();
        DataClient.init();
        while (iterator.hasNext()) {
            String fileName = iterator.next();
            String logStr = crashes.get(fileName);
            Logger.logDebug(logStr);
            try {
                // A failure to build the entity or to send one entry is printed, and the loop
                // continues with the next file.
                DataClient.sendCrash(context, new StringEntity(logStr), new CrashResendCallback(context, fileName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送之前没有发送成功的打点信息到FIR
     */
    public static void sendCountReports(Context context) {
        //判断网络连接
        if (!DeviceUtil.isNetworkConnected(context)) {
            Logger.logError("CrashUtil", "please check your network");
            return;
        }

        CountReportTask countReportTask = new CountReportTask(context);
        AsyncTaskUtil.executeAsync(countReportTask);
    }

    /**
     * Saves crash report to file
     *
     * @param pathStr     CrashLog保存路径
     * @param fileName    CrashLog文件名
     * @param crashReport 崩溃报告
     */
    public static void writeFile(String pathStr, String fileName, String crashReport) {
        try {
            File dir = new File(pathStr);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // pathStr is joined to fileName with no separator added, so it must already end with
            // one, e.g. "logs/" + "a.txt" gives "logs/a.txt".
            String fullPath = pathStr + fileName;

            try {
                // The stream opens in append mode, so writing an existing file name adds to that
                // log instead of replacing it; the text is encoded with the platform default
                // charset.
                BufferedOutputStream bos =
                        new BufferedOutputStream(new FileOutputStream(fullPath, true));
                bos.write(crashReport.getBytes());
                bos.flush();
                bos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Exceptions other than the two caught inside are logged through Logger rather than
            // thrown to the caller.
            Logger.logFirError(
                    "an error occured while writing file... "
                            + e);
        }
    }

    /**
     * Prints the throwable and then each cause in turn into one string; the loop stops at the
     * first null cause.
     */
    private static String stackTraceToString(Throwable throwable) {
        StringWriter buffer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(buffer);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        return buffer.toString();
    }

    /**
     * Loads all stored error logs.
     *
     * @param context Application context.
     * @return Crash logs.
     */
    private static HashMap<String, String> loadCrashLogs(Context context) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            // Every file in files/crashLog becomes one map entry; a missing folder gives an empty
            // map, and an IOException ends reading and returns the entries gathered so far.
            String logDir = context.getFilesDir()
                    + "/crashLog";
            File file = new File(logDir);

            if (file.exists()) {
                File[] files = file.listFiles();
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {

                        String fileName = files[i].getName();
                        FileInputStream fis = new FileInputStream(logDir + "/" + fileName);
                        DataInputStream dis = new DataInputStream(fis);
                        byte[] input = new byte[dis.available()];
                        dis.read(input);
                        String crashLog =
                                EncodingUtils.getString(input, "UTF-8");

                        fis.close();
                        hashMap.put(fileName, crashLog);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Loads all stored count logs.
     *
     * @param context Application context.
     * @return Count logs.
     */
    static HashMap<String, String> loadCountLogs(Context context) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        try {
            // Same reading rules as loadCrashLogs, applied to the files/count folder.
            String logDir = context.getFilesDir()
                    + "/count";
            File file = new File(logDir);

            if (file.exists()) {
                File[] files = file.listFiles();
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {

                        String fileName = files[i].getName();
                        FileInputStream fis = new FileInputStream(logDir + "/" + fileName);
                        DataInputStream dis = new DataInputStream(fis);
                        byte[] input = new byte[dis.available()];
                        dis.read(input);
                        String crashLog =
                                EncodingUtils.getString(input, "UTF-8");

                        fis.close();
                        hashMap.put(fileName, crashLog);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return hashMap;
    }

    /**
     * Build crashReport json object.
     *
     * @param context
     * @param e       thr throwable exception instance.
     * @return crashReport json object.
     */
    public static String buildCrashReport(Context context, Throwable e, String requestId, int manualCommit) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            JSONObject deviceJson = DeviceUtil.collectDeviceInfo(context);
            // These assignments refresh the shared AppInfo fields before AppInfo.toJson reads
            // them, so they must come first; appName is not set here and keeps whatever value
            // AppInfo already holds.
            AppInfo.appId = context.getPackageName();
            AppInfo.buildNumber = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode + "";
            AppInfo.versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            JSONObject appJson = AppInfo.toJson();

            // The trace is split into pieces, and the first five are joined with no separator to
            // form the fingerprint input; a trace with fewer pieces uses all of them.
            String stack = stackTraceToString(e);
            String[] crashStack = null;
            if (stack.contains("\\r\\n")) {
                crashStack = stack.split("\\r\\n");
            } else if (stack.contains("\\n")) {
                crashStack = stack.split("\\n");
            } else {
                crashStack = stack.split("\\n\\tat");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5 && i < crashStack.length; i++) {
                sb.append(crashStack[i]);
            }

            // A manualCommit of -1 leaves out the crash object, so only app, device, customize and
            // signing fields are sent; any other value fills CrashInfo and adds it.
            if (manualCommit != -1) {
                //添加crash信息
                CrashInfo.md5 = HashUtil.md5(sb.toString() + AppInfo.buildNumber + AppInfo.versionName);
                CrashInfo.title = e.toString();
                CrashInfo.stack = stack;
                CrashInfo.manualCommit = manualCommit;
                Bundle cInfo = new Bundle();
                cInfo.putString("title", CrashInfo.title);
                cInfo.putString("md5", CrashInfo.md5);
                cInfo.putInt("manual_commit", CrashInfo.manualCommit);
                cInfo.putString("stack", CrashInfo.stack);
                JSONObject crashJson = JsonUtil.bundleToJson(cInfo);

                jsonObject.put("crash", crashJson);
            }
            // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000; it is sent as a
            // string and is also the input to the signature.
            long ts = (System.currentTimeMillis() / 1000);

            // customize is added only when the custom values convert to a non-empty object; a
            // conversion error yields null and the key is left out.
            if (buildCustomizeJson() != null && buildCustomizeJson().length() > 0) {
                jsonObject.put("customize", buildCustomizeJson());
            }
            jsonObject.put("app", appJson);
            jsonObject.put("device", deviceJson);
            jsonObject.put("ts", String.valueOf(ts));
            jsonObject.put("key", FIR.GENERAL_KEY);
            jsonObject.put("request_id", requestId);
            // The signature depends only on the timestamp and the general key, not on the body.
            String sign = SignUtil.sign(String.valueOf(ts), FIR.GENERAL_KEY);
            jsonObject.put("sign", sign);
            return jsonObject.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // null is returned when JSON building fails or the package is not found, so callers must
        // handle a missing report.
        return null;
    }

    /**
     * Converts FIR's custom values to JSON, returning null when any exception is thrown.
     */
    private static JSONObject buildCustomizeJson() {
        try {
            Map extraValue = FIR.getCustomizeValue();
            return JsonUtil.mapToJson(extraValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the signed request json with app and device info.
     *
     * @param context
     * @param requestId
     * @return request json
     */
    public static String buildStatRequest(Context context, String requestId) {
        // Builds the same signed app and device envelope as buildCrashReport, without crash or
        // customize data, and logs it in debug mode; returns null on JSON or package lookup
        // failure.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            JSONObject deviceJson = DeviceUtil.collectDeviceInfo(context);
            AppInfo.appId = context.getPackageName();
            AppInfo.buildNumber = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode + "";
            AppInfo.versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            JSONObject appJson = AppInfo.toJson();

            long ts = (System.currentTimeMillis() / 1000);
            jsonObject.put("app", appJson);
            jsonObject.put("device", deviceJson);
            jsonObject.put("ts", String.valueOf(ts));
            jsonObject.put("key", FIR.GENERAL_KEY);
            jsonObject.put("request_id", requestId);
            String sign = SignUtil.sign(String.valueOf(ts), FIR.GENERAL_KEY);
            jsonObject.put("sign", sign);
            Logger.logDebug(jsonObject.toString());

            return jsonObject.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * Builds the signed request json with app and device info.
     *
     * @param context
     * @param requestId
     * @return request json
     */
    public static String buildStatPayload(Context context, String requestId) {
        //拼json ,返回
        JSONObject jsonObject;
        try {
            // Produces the same fields, in the same order and with the same signing, as
            // buildStatRequest.
            jsonObject = new JSONObject();
            JSONObject deviceJson = DeviceUtil.collectDeviceInfo(context);
            AppInfo.appId = context.getPackageName();
            AppInfo.buildNumber = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode + "";
            AppInfo.versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            JSONObject appJson = AppInfo.toJson();

            long ts = (System.currentTimeMillis() / 1000);

            jsonObject.put("app", appJson);
            jsonObject.put("device", deviceJson);
            jsonObject.put("ts", String.valueOf(ts));
            jsonObject.put("key", FIR.GENERAL_KEY);
            jsonObject.put("request_id", requestId);
            String sign = SignUtil.sign(String.valueOf(ts), FIR.GENERAL_KEY);
            jsonObject.put("sign", sign);
            Logger.logDebug(jsonObject.toString());

            return jsonObject.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        return null;
    }

}
