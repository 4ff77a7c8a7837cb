/*
 * Keeps string key/value settings in a one-table SQLite database named bs_profile.db. The static
 * saveProfile and getProfile throw IllegalStateException until the public instance field is set,
 * and the constructor stores its helper in a static field that every call uses. Each call opens
 * the database, checks the key with hasKey, then inserts, updates or reads, and closes it again;
 * both paths lock the same instance object so a save and a read never interleave. Database errors
 * are swallowed.
 */
package com.github.prirodor.bilisound.actions;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.github.prirodor.bilisound.history.CloseUtils;
import com.github.prirodor.cappuccino.logger.LoggerTag;

@LoggerTag("")
public final class ProfileStore {
    private static ProfileDbHelper dbHelper;
    public static ProfileStore instance = null;

    /**
     * Upsert: a new key gets a row, an existing key has its value replaced; the NULL Id lets
     * SQLite assign the integer primary key. A failure is dropped, so callers get no sign that a
     * value was not stored.
     */
    public static void saveProfile(String key, String value) {
        if (instance == null) throw new IllegalStateException("");
        synchronized (instance) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (!hasKey(db, key)) {
                    db.execSQL("INSERT INTO Profile VALUES (NULL, ?, ?)", new Object[]{key, value});
                } else {
                    db.execSQL("UPDATE Profile SET Profile_Value=? WHERE Profile_Key=?", new Object[]{value, key});
                }
            } catch (Exception ignored) {
            } finally {
                CloseUtils.closeQuietly(db);
            }
        }
    }

    /**
     * Returns null for an unknown key or on any database error.
     */
    public static String getProfile(String key) {
        if (instance == null) throw new IllegalStateException("");
        return instance.readValue(key);
    }

    public ProfileStore(Context context) {
        dbHelper = new ProfileDbHelper(context);
    }

    private String readValue(String key) {
        synchronized (this) {
            SQLiteDatabase db = null;
            Cursor cursor;
            String value = null;
            try {
                db = dbHelper.getWritableDatabase();
                // Returning inside the try still runs the finally, so the database is closed on
                // this path too.
                if (!hasKey(db, key)) return null;
                cursor = db.rawQuery("SELECT * FROM Profile  WHERE Profile_Key=?", new String[]{key});
                // Only the first matching row is read; saveProfile inserts only when no row has
                // the key, so there is at most one.
                cursor.moveToNext();
                value = cursor.getString(cursor.getColumnIndex("Profile_Value"));
                cursor.close();
            } catch (Exception ignored) {
            } finally {
                CloseUtils.closeQuietly(db);
            }
            return value;
        }
    }

    /**
     * True when at least one row has the key, counted by stepping through the cursor.
     */
    private static boolean hasKey(SQLiteDatabase db, String key) {
        Cursor cursor = db.rawQuery("SELECT * FROM Profile  WHERE Profile_Key=?", new String[]{key});
        int count = 0;
        while (cursor.moveToNext()) {
            count++;
        }
        cursor.close();
        return count != 0;
    }

    public static final class ProfileDbHelper extends SQLiteOpenHelper {
        public ProfileDbHelper(Context context) {
            super(context, "bs_profile.db", null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists Profile (Id integer primary key, Profile_Key text, Profile_Value text)");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising the version passed to the constructor runs this, which drops the table and
            // every stored value.
            db.execSQL("DROP TABLE IF EXISTS Profile");
            onCreate(db);
        }
    }
}
