/*
 * Holds one downloadable page of a video with its selection state, log text and a packed
 * status/flag word. toSegments builds one instance per VideoPage and copies the video-wide aid and
 * title from the VideoMeta into each.
 */
package com.github.prirodor.bilisound.model;

import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.util.ArrayList;
import java.util.List;

@LoggerTag("")
public final class DownloadSegment {
    public boolean selected = false;
    public int cid;
    public int page;
    public String url;
    public String title;
    public String part;
    public String label;
    public int aid;
    // Low four bits hold the status, the next four bits the flag
    public int flags = 2;
    public long startTime = 0L;
    public StringBuilder logBuffer = new StringBuilder();
    public int stateCode = -1;

    public void appendLog(String log) {
        // Each entry gets a trailing newline, so the buffer reads as one line per call.
        logBuffer.append(log).append("\n");
    }

    public void clearLog() {
        logBuffer.setLength(0);
    }

    @Override
    public String toString() {
        return "Cid: " + cid + "\nAid: " + aid + "\nStatus: " + getStatus() + "\nFlag: " + getFlag();
    }

    public int getFlag() {
        return (flags >> 4) & 0xf;
    }

    public void setFlag(int flag) {
        // The current status stays in the low bits: with flags 2, setFlag(3) stores 0x32, so
        // getFlag returns 3 and getStatus still 2.
        flags = (flag << 4) | getStatus();
    }

    public int getStatus() {
        return (flags >> 0) & 0xf;
    }

    public void setStatus(int status) {
        // The flag is read from the old word before it is replaced, so flag 3, status 2 and
        // setStatus(5) give 0x35.
        flags = (status << 0) | (getFlag() << 4);
    }

    /**
     * Output follows the order of pages; an empty list gives an empty result.
     */
    public static List<DownloadSegment> toSegments(VideoMeta meta, List<VideoPage> pages) {
        List<DownloadSegment> segments = new ArrayList<>();
        for (VideoPage page : pages) {
            DownloadSegment segment = new DownloadSegment();
            segment.aid = meta.avId;
            segment.cid = page.cid;
            segment.part = page.part;
            segment.page = page.page;
            segment.url = page.url;
            segment.title = meta.title;
            segments.add(segment);
        }
        return segments;
    }
}
