package com.github.prirodor.meteor;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes a download's .mtdlcfg file.
 */
public class MeteorIO {
    /**
     * Writes the whole config; a failed write leaves the previous file in place.
     */
    public static boolean saveMtdlCfgFile(MtDlConfig config, File file) {
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(temp));
            out.writeObject(config);
            out.close();
            out = null;
            return temp.renameTo(file);
        } catch (Exception e) {
            return false;
        } finally {
            safeClose(out);
        }
    }

    /**
     * Returns null when the file can't be read as a config.
     */
    public static MtDlConfig loadMtdlCfgFile(File file) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (MtDlConfig) in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            safeClose(in);
        }
    }

    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {
        }
    }
}
