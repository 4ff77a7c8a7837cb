/*
 * Runs the download queue as a process-wide singleton that holds every DownloadSegment in a
 * TaskList, mirrors changes to VideoTaskStore and starts AudioExtractTask workers. Public static
 * calls throw IllegalStateException until init has run, and init needs VideoTaskStore.instance set
 * first because the constructor restores the queue from the database. Each change ends in
 * notifyQueueUpdated, which refills free worker slots and broadcasts queueEvent with a body of
 * {mode, position}. Mode 0 follows a restore or add, 2 a delete and 3 a single-task update. One
 * ReentrantLock guards the list and the worker map, and nested locking works because it is
 * re-entrant.
 */
package com.github.prirodor.bilisound.actions;

import android.database.sqlite.SQLiteDatabase;

import com.github.prirodor.bilisound.history.CloseUtils;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound.model.VideoPage;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@LoggerTag("")
public final class TaskQueue {
    private static TaskQueue instance;
    /**
     * Upper bound on workers running at once.
     */
    private int workerCapacity = 3;
    /**
     * Workers report progress here; the reported position comes from indexOf, which gives -1 for a
     * segment no longer in the queue.
     */
    private AudioExtractTask.Listener workerListener = new AudioExtractTask.Listener() {
        @Override
        public final void onUpdate(DownloadSegment videoTask) {
            notifyQueueUpdated(3, queue.indexOf(videoTask));
        }
    };
    private final ReentrantLock lock = new ReentrantLock();
    private TaskList queue = new TaskList();
    /**
     * Maps each segment to its running worker; a segment with an entry is never dispatched twice.
     */
    private HashMap<DownloadSegment, AudioExtractTask> workers = new HashMap<>();
    public static final Event queueEvent = Event.create("db7be59032d902ceae037d73b4d751d1");

    public static void init() {
        if (instance == null)
            instance = new TaskQueue();
    }

    public static void enqueue(List<DownloadSegment> tasks) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        instance.addTasks(tasks);
    }

    public static boolean containsCid(int cid) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        return instance.queue.containsCid(cid);
    }

    public static boolean containsTask(DownloadSegment videoTask) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        return instance.queue.containsTask(videoTask);
    }

    public static boolean containsTaskRef(VideoPage videoPage) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        return instance.queue.containsCid(videoPage.cid);
    }

    public static DownloadSegment getTask(int position) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        return instance.queue.get(position);
    }

    public static List<DownloadSegment> getTasks() {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        // Returns the live list rather than a copy, so callers see later changes.
        return instance.queue;
    }

    /**
     * Cancel an existing download
     *
     * @param videoTask an existing download to cancel
     */
    public static void cancel(DownloadSegment videoTask) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        instance.cancelTask(videoTask);
    }

    /**
     * Resume a previously cancelled or failed download.
     *
     * @param videoTask the task to resume
     */
    public static void resume(DownloadSegment videoTask) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        instance.resumeTask(videoTask);
    }

    /**
     * @param videoTask    the task to delete
     * @param logicalDelete when true, the downloaded files are kept
     */
    public static void remove(DownloadSegment videoTask, boolean logicalDelete) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        instance.deleteTask(videoTask, logicalDelete);
    }

    public static void release(DownloadSegment videoTask) {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        instance.releaseTask(videoTask);
    }

    public static int count() {
        if (instance == null) {
            throw new IllegalStateException("");
        }
        return instance.queue.size();
    }

    private TaskQueue() {
        // Restoring first means a new instance starts with the persisted tasks already queued.
        this.restoreQueue();
    }

    /**
     * Restore queue from database.
     */
    private void restoreQueue() {
        if (VideoTaskStore.instance == null) {
            throw new IllegalStateException("");
        }
        // Each loaded row is written back and inserted at the front, which reverses the stored
        // order: rows A, B, C become C, B, A in the queue.
        for (DownloadSegment videoTask : VideoTaskStore.instance.loadAll()) {
            if (!this.queue.containsTask(videoTask)) {
                VideoTaskStore.save(videoTask);
                this.queue.addFirst(videoTask);
            }
        }
        // Mode 0 with position 0 reports a whole-queue change and also starts workers for restored
        // tasks.
        this.notifyQueueUpdated(0, 0);
    }

    private void cancelTask(DownloadSegment videoTask) {
        // Status 4 or flag 1 or 2 leaves the task untouched, so nothing is saved or aborted.
        if (videoTask.getStatus() == 4 || videoTask.getFlag() == 2 || videoTask.getFlag() == 1)
            return;
        lock.lock();
        if (this.queue.containsTask(videoTask)) {
            // abort() terminates the worker, which releases it from the map through releaseTask.
            if (this.workers.containsKey(videoTask)) {
                this.workers.get(videoTask).abort(); // stop the running worker
            }
            // Flag 2 keeps dispatchWorkers from picking the task again, because it only starts
            // tasks with flag 0.
            videoTask.setFlag(2);
            VideoTaskStore.save(videoTask);
        }
        lock.unlock();
    }

    /**
     * Resetting flag to 0 and status to 2 makes the task eligible, and the notification then
     * starts a worker if a slot is free.
     */
    private void resumeTask(DownloadSegment videoTask) {
        if (videoTask.getStatus() == 4)
            return;
        lock.lock();
        if (this.queue.containsTask(videoTask)) {
            videoTask.setFlag(0);
            videoTask.setStatus(2);
            VideoTaskStore.save(videoTask);
            notifyQueueUpdated(3, this.queue.indexOf(videoTask));
        }
        lock.unlock();
    }

    private void notifyQueueUpdated(int mode, int position) {
        lock.lock();
        dispatchWorkers();
        EventBus.broadcast(Event.duplicate(queueEvent).body(new int[]{mode, position}));
        lock.unlock();
    }

    /**
     * Walks the queue from the front, so the most recently added eligible tasks get slots first.
     * For example, with capacity 3 and one worker running, at most two new workers are created.
     */
    private synchronized void dispatchWorkers() {
        lock.lock();
        try {
            if (this.workers.size() < this.workerCapacity) {
                for (DownloadSegment videoTask : this.queue) {
                    if (this.workers.size() >= this.workerCapacity)
                        break;
                    if (!this.workers.containsKey(videoTask) && videoTask.getStatus() == 2 && videoTask.getFlag() == 0) {
                        if (this.workers.size() < this.workerCapacity)
                            workers.put(videoTask, AudioExtractTask.create(videoTask, this.workerListener));
                        if (this.workers.size() >= this.workerCapacity)
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // dispatch errors are ignored
        } finally {
            lock.unlock();
        }
    }

    /**
     * New tasks are inserted at the front one after another, so adding [X, Y] gives Y, X followed
     * by the older tasks.
     */
    private void addTasks(List<DownloadSegment> tasks) {
        this.lock.lock();
        for (DownloadSegment task : tasks) {
            if (!this.queue.containsTask(task))
                this.queue.addFirst(task);
        }
        // The whole list is saved, so rows for tasks already queued are updated as well.
        VideoTaskStore.save(tasks);
        this.notifyQueueUpdated(0, 0);
        this.lock.unlock();
    }

    /**
     * @param videoTask    the task to delete
     * @param logicalDelete when true, the downloaded files are kept
     */
    private void deleteTask(DownloadSegment videoTask, boolean logicalDelete) {
        lock.lock();
        if (!this.queue.containsTask(videoTask)) {
            lock.unlock();
            return;
        }
        if (this.workers.containsKey(videoTask)) {
            // The worker is removed from the map here before interruption, so it no longer counts
            // toward capacity.
            this.workers.remove(videoTask).interrupt();
        }
        // The position is taken before removal so the event reports where the task used to be.
        int position = this.queue.indexOf(videoTask);
        this.queue.removeTask(videoTask);
        if (VideoTaskStore.instance == null) {
            throw new IllegalStateException("");
        }
        VideoTaskStore videoTaskStore = VideoTaskStore.instance;
        // Locks on the same store instance that saveTasks and loadAll synchronize on, keeping this
        // delete apart from their writes.
        synchronized (videoTaskStore) {
            SQLiteDatabase database = null;
            try {
                database = videoTaskStore.helper.getWritableDatabase();
                if (VideoTaskStore.exists(database, videoTask.cid)) {
                    database.execSQL("DELETE FROM VideoTasks WHERE Cid=?", new Object[]{
                            videoTask.cid
                    });
                }
            } catch (Exception e) {
                // delete failures are ignored
            } finally {
                CloseUtils.closeQuietly(database);
            }
        }
        // partial download files are named cid-aid-page.dl
        String base = videoTask.cid + "-" + videoTask.aid + "-" + videoTask.page + ".dl";
        @SuppressWarnings("ConstantConditions")
        File[] files = new File[]{
                new File(DeviceUtils.getDownloadDir(), base),
                new File(DeviceUtils.getDownloadDir(), base + ".mtdl"),
                new File(DeviceUtils.getDownloadDir(), base + ".mtdlcfg")
        };
        // Files are deleted only for a physical delete and only when label holds an output path;
        // otherwise the partial files stay on disk as well.
        if (videoTask.label != null && !logicalDelete) {
            File file = new File(videoTask.label);
            if (file.exists() && file.isFile()) {
                file.delete();
            }
            for (File fragment : files) {
                if (fragment.exists() && fragment.isFile()) {
                    fragment.delete();
                }
            }
        }
        this.notifyQueueUpdated(2, position);
        lock.unlock();
    }

    /**
     * Called when a worker finishes or aborts; dropping its map entry frees a slot that the
     * following notification can refill.
     */
    private void releaseTask(DownloadSegment videoTask) {
        this.lock.lock();
        try {
            if (this.workers.containsKey(videoTask)) {
                this.workers.remove(videoTask);
            }
            this.notifyQueueUpdated(3, this.queue.indexOf(videoTask));
        } catch (Exception e) {
            // release errors are ignored
        } finally {
            this.lock.unlock();
        }
    }
}
