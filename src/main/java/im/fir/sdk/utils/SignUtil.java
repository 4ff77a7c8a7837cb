package im.fir.sdk.utils;

public final class SignUtil {
    /**
     * The request's signature: the md5 of the timestamp joined to the key.
     */
    public static String sign(String timestamp, String key) {
        return HashUtil.md5(timestamp + key);
    }
}
