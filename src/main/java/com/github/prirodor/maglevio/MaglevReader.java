/*
 * Reads a whole file into a UTF-8 string, sizing its buffer from the file's length when it is
 * opened.
 */
package com.github.prirodor.maglevio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public final class MaglevReader {
    public static final class IO {
        /**
         * Reads a whole file as UTF-8 text.
         */
        public static String fileToString(String path) throws IOException {
            File file = new File(path);
            // The buffer size is fixed from the length at open time; if the file ends sooner, the
            // loop stops at end of stream and only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < data.length) {
                    // read may return fewer bytes than requested, which is why this runs in a
                    // loop.
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
                return new String(data, 0, read, Charset.forName("UTF-8"));
            } finally {
                in.close();
            }
        }
    }
}
