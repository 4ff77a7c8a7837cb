package im.fir.sdk.module;

import android.os.Bundle;

import im.fir.sdk.utils.JsonUtil;

import org.json.JSONObject;

/**
 * App Info.
 */
public final class AppInfo {
    /**
     * App name.
     */
    public static String appName;
    /**
     * 应用版本号: 整数
     */
    public static String buildNumber;
    /**
     * 应用版本: 字符串
     */
    public static String versionName;
    /**
     * App packageName.
     */
    public static String appId;

    /**
     * Convert the app info to {@link JSONObject}
     *
     * @return 返回JSONObject
     */
    public static JSONObject toJson() {
        // Null fields are still put into the bundle; the JSON conversion decides how a missing
        // name, build or version appears. Callers set these static fields right before calling.
        Bundle appInfo = new Bundle();
        appInfo.putString("app_name", appName);
        appInfo.putString("build", buildNumber);
        appInfo.putString("version", versionName);
        appInfo.putString("app_id", appId);
        return JsonUtil.bundleToJson(appInfo);
    }
}
