/*
 * Process-wide static slots for the device details of a crash report; because they are static,
 * every report built in the process reads and writes these same values.
 */
package im.fir.sdk.module;

/**
 * The device section of the report being built.
 */
public final class DeviceInfo {
    public static String osVersion;
    public static boolean isRooted;
    public static String brand;
    public static String subBrand;
    public static String totalSpace;
    public static String freeSpace;
    public static String freeRam;
    public static String totalRam;
    public static String portrait;
    public static String networkType;
    public static String deviceId;
    public static String resolution;
    public static String className;
    public static boolean isDebuggable;
}
