/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters,
 * returning null on any exception.
 */
package im.fir.sdk.utils;

import java.security.MessageDigest;

public final class HashUtil {
    /**
     * md5
     *
     * @param src
     * @return md5 string
     */
    public static String md5(String src) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(src.getBytes());
            byte[] bytes = digest.digest();
            if (bytes == null) {
                return null;
            }
            StringBuilder md5Str = new StringBuilder(2 * bytes.length);
            for (byte b : bytes) {
                // Each byte gives two characters, high nibble first, e.g. 0x3a gives "3a"; masking
                // keeps negative bytes within the table.
                md5Str.append("0123456789abcdef".charAt(((b & 0xF0) >> 4)));
                md5Str.append("0123456789abcdef".charAt(b & 0x0F));
            }
            return md5Str.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
