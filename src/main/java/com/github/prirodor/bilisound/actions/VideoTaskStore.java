/*
 * Persists download segments in the SQLite table VideoTasks, one row per cid, and rebuilds them on
 * load. Static save calls go to the shared instance, which must be assigned before use. Each save
 * checks with exists and then inserts or updates, so writing the same cid twice updates the row
 * instead of adding another. Database work is synchronized on the instance, and TaskQueue's delete
 * takes the same monitor. startTime and url share the VideoSrc column as "T_<startTime>,<url>".
 */
package com.github.prirodor.bilisound.actions;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.github.prirodor.bilisound.history.CloseUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.util.ArrayList;
import java.util.List;

@LoggerTag("")
public final class VideoTaskStore {
    public static VideoTaskStore instance;
    private Context context;
    public DatabaseHelper helper;

    /**
     * Wraps one segment in a list so both overloads go through the same locked write path.
     */
    public static void save(DownloadSegment task) {
        ArrayList<DownloadSegment> tasks = new ArrayList<>();
        tasks.add(task);
        save(tasks);
    }

    public static void save(List<DownloadSegment> tasks) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        instance.saveTasks(tasks);
    }

    public VideoTaskStore(Context context) {
        this.context = context;
        this.helper = new DatabaseHelper(this.context);
    }

    /**
     * Each row is written on its own without a transaction, so an exception stops the loop while
     * earlier rows in the list are already written.
     */
    private void saveTasks(List<DownloadSegment> tasks) {
        synchronized (this) {
            SQLiteDatabase database = null;
            try {
                database = this.helper.getWritableDatabase();
                for (DownloadSegment task : tasks) {
                    if (!exists(database, task.cid)) {
                        // Example: startTime 1500 and url u are stored in VideoSrc as T_1500,u;
                        // selected is stored in BSE as 1 or 0.
                        database.execSQL("INSERT INTO VideoTasks (Cid, Aid, TaskCode, Title, SegmentTitle, SegmentId, VideoSrc, AudioDestination, Log, BSE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
                                task.cid,
                                task.aid,
                                task.flags,
                                task.title,
                                task.part,
                                task.page,
                                "T_" + task.startTime + "," + task.url,
                                task.label,
                                task.logBuffer.toString(),
                                task.selected ? 1 : 0
                        });
                    } else {
                        database.execSQL("UPDATE VideoTasks SET Aid=?,TaskCode=?,Title=?,SegmentTitle=?,SegmentId=?,VideoSrc=?,AudioDestination=?,Log=?,BSE=? WHERE Cid=?", new Object[]{
                                task.aid,
                                task.flags,
                                task.title,
                                task.part,
                                task.page,
                                "T_" + task.startTime + "," + task.url,
                                task.label,
                                task.logBuffer.toString(),
                                task.selected ? 1 : 0,
                                task.cid
                        });
                    }
                }
            } catch (Exception e) {
                // write failures are ignored
            } finally {
                CloseUtils.closeQuietly(database);
            }
        }
    }

    /**
     * Returns an empty or partial list instead of throwing when the read fails partway.
     */
    final List<DownloadSegment> loadAll() {
        synchronized (this) {
            List<DownloadSegment> tasks = new ArrayList<>();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = this.helper.getWritableDatabase();
                cursor = database.rawQuery("SELECT * FROM VideoTasks", new String[]{});
                while (cursor.moveToNext()) {
                    DownloadSegment task = new DownloadSegment();
                    task.flags = cursor.getInt(cursor.getColumnIndex("TaskCode"));
                    task.cid = cursor.getInt(cursor.getColumnIndex("Cid"));
                    task.aid = cursor.getInt(cursor.getColumnIndex("Aid"));
                    task.title = cursor.getString(cursor.getColumnIndex("Title"));
                    task.part = cursor.getString(cursor.getColumnIndex("SegmentTitle"));
                    task.page = cursor.getInt(cursor.getColumnIndex("SegmentId"));
                    task.selected = cursor.getInt(cursor.getColumnIndex("BSE")) != 0;
                    String videoSrc = cursor.getString(cursor.getColumnIndex("VideoSrc"));
                    if (videoSrc.startsWith("T_")) {
                        // A limit of 2 splits only at the first comma, so commas inside the url
                        // survive: T_1500,a,b gives startTime 1500 and url a,b.
                        String[] split = videoSrc.split(",", 2);
                        task.url = split[1];
                        task.startTime = Long.parseLong(split[0].replace("T_", ""));
                    } else {
                        // Values without the T_ prefix are taken whole as the url, with startTime
                        // 0.
                        task.url = videoSrc;
                        task.startTime = 0;
                    }
                    task.label = cursor.getString(cursor.getColumnIndex("AudioDestination"));
                    String logBuffer = cursor.getString(cursor.getColumnIndex("Log"));
                    // The log is cleared before the stored text is appended, so the stored log is
                    // not added to existing content.
                    task.clearLog();
                    task.logBuffer.append(logBuffer);
                    tasks.add(task);
                }
                cursor.close();
            } catch (Exception e) {
                // read failures return what was loaded so far
            } finally {
                if (cursor != null) cursor.close();
                CloseUtils.closeQuietly(database);
            }
            return tasks;
        }
    }

    /**
     * Returns true when at least one row has this cid; the cursor is closed before returning.
     */
    static boolean exists(SQLiteDatabase db, int cid) {
        boolean exists = false;
        Cursor cursor = db.rawQuery("SELECT * FROM VideoTasks  WHERE Cid=?", new String[]{
                String.valueOf(cid)
        });
        while (cursor.moveToNext()) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Version 2 of video_tasks.db already includes the BSE column when the table is first created.
     */
    public static final class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "video_tasks.db", null, 2);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists VideoTasks (Cid integer primary key, Aid integer, TaskCode integer, Title text, SegmentTitle text, SegmentId integer, VideoSrc text, AudioDestination text, Log text, BSE integer)");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            int i = oldVersion;
            while (i < newVersion) {
                // A version 1 database lacks BSE, so the upgrade adds that column.
                if (i == 1) {
                    db.execSQL("alter table VideoTasks add BSE integer");
                    i++;
                }
            }
        }
    }
}
