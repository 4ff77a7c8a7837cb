package im.fir.sdk.module;

/**
 * The crash section of the report being built.
 */
public final class CrashInfo {
    public static String md5;
    public static String title;
    public static String stack;
    public static int manualCommit;
}
