/*
 * Keeps download segments in a list where each cid appears at most once, with new entries placed
 * at the front. A SparseIntArray is used only as a set of cids held in the list; its stored values
 * are ignored. The index matches the list only while changes go through add, addFirst, clear and
 * removeTask.
 */
package com.github.prirodor.bilisound.actions;

import android.util.SparseIntArray;

import com.github.prirodor.bilisound.model.DownloadSegment;

import java.util.ArrayList;

public final class TaskList extends ArrayList<DownloadSegment> {
    /**
     * Keys are the cids present in the list; every value is 0, so only key presence is checked.
     */
    private SparseIntArray cidIndex;

    public TaskList() {
        this.cidIndex = new SparseIntArray();
    }

    /**
     * Redirected so that a plain add also inserts at index 0 and rejects a repeated cid.
     */
    @Override
    public final boolean add(DownloadSegment videoTask) {
        return addFirst(videoTask);
    }

    public final boolean addFirst(DownloadSegment videoTask) {
        // A segment whose cid is already indexed is refused, even if it is a different object.
        if (this.cidIndex.indexOfKey(videoTask.cid) >= 0) {
            return false;
        }
        this.cidIndex.put(videoTask.cid, 0);
        super.add(0, videoTask);
        return true;
    }

    @Override
    public final void clear() {
        super.clear();
        this.cidIndex.clear();
    }

    /**
     * The cid key is dropped before the list removal, which uses ArrayList's own equality lookup.
     */
    public final boolean removeTask(DownloadSegment videoTask) {
        int indexOfKey = this.cidIndex.indexOfKey(videoTask.cid);
        if (indexOfKey >= 0) {
            this.cidIndex.removeAt(indexOfKey);
        }
        return super.remove(videoTask);
    }

    public final boolean containsTask(DownloadSegment videoTask) {
        return this.cidIndex.indexOfKey(videoTask.cid) >= 0;
    }

    public final boolean containsCid(int cid) {
        return this.cidIndex.indexOfKey(cid) >= 0;
    }
}
