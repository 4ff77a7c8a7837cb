package com.github.prirodor.bilisound.history;

import android.database.sqlite.SQLiteDatabase;

public final class CloseUtils {
    /**
     * Closes the database if there is one; a failure while closing is ignored.
     */
    public static void closeQuietly(SQLiteDatabase db) {
        try {
            if (db != null) db.close();
        } catch (Exception ignored) {
        }
    }
}
