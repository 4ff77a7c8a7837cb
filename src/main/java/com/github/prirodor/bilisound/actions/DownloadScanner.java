/*
 * Walks a downloads folder two directory levels deep, reads each entry.json it finds and turns
 * every completed download into a DownloadSegment pointing at a local media file. Top-level
 * folders count only when DeviceUtils.isContainerName accepts their names; under each, every
 * subfolder holding an entry.json file is one candidate. scanDownloadsAsync runs the same scan on
 * a new thread and hands the list to a callback.
 */
package com.github.prirodor.bilisound.actions;

import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.cappuccino.callback.Callback1;
import com.github.prirodor.cappuccino.logger.LoggerTag;
import com.github.prirodor.maglevio.MaglevReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@LoggerTag("")
public final class DownloadScanner {
    /**
     * Returns an empty list, never null, when rootPath is missing, not a directory or unreadable;
     * a candidate that fails any check is skipped without being reported.
     */
    public static List<DownloadSegment> scanDownloads(File rootPath) {
        List<DownloadSegment> list = new ArrayList<>();
        if (!rootPath.exists() || !rootPath.isDirectory()) {
            return list;
        }

        // listFiles() returns null on an I/O error; such a folder is skipped like an empty one.
        File[] containerL1s = rootPath.listFiles();
        if (containerL1s == null) {
            return list;
        }
        for (File containerL1 : containerL1s) {
            if (!DeviceUtils.isContainerName(containerL1.getName()) || !containerL1.isDirectory()) {
                continue;
            }

            File[] containerL2s = containerL1.listFiles();
            if (containerL2s == null) {
                continue;
            }
            for (File containerL2 : containerL2s) {
                if (!containerL2.isDirectory()) {
                    continue;
                }

                File entryJsonFile = new File(containerL2, "entry.json");
                if (!entryJsonFile.exists() || !entryJsonFile.isFile()) {
                    continue;
                }

                try {
                    // An unreadable file, malformed JSON or any missing or mistyped key throws
                    // here, and the empty catch at the end of the loop skips only this entry.
                    JSONObject entryJsonObject = new JSONObject(MaglevReader.IO.fileToString(entryJsonFile.getAbsolutePath()));
                    boolean isCompleted = entryJsonObject.getBoolean("is_completed");
                    String title = entryJsonObject.getString("title");
                    String typeTag = entryJsonObject.getString("type_tag");
                    int avid = entryJsonObject.getInt("avid");
                    JSONObject pageDataJsonObject = entryJsonObject.getJSONObject("page_data");
                    int cid = pageDataJsonObject.getInt("cid");
                    int page = pageDataJsonObject.getInt("page");
                    String part = pageDataJsonObject.getString("part");
                    // Incomplete downloads are dropped without looking at their files.
                    if (isCompleted) {
                        // The download is completed, let's take a look in [typeTag]
                        File finalContainer = new File(containerL2, typeTag);
                        // The largest file in the typeTag folder is taken as the media file,
                        // whatever its extension.
                        File mp4File = findLargestFile(finalContainer);
                        // Null comes back when the typeTag folder is missing or empty, so such
                        // entries are skipped.
                        if (mp4File == null || !mp4File.exists() || !mp4File.isFile()) {
                            continue;
                        }
                        DownloadSegment segment = new DownloadSegment();
                        segment.aid = avid;
                        segment.cid = cid;
                        segment.url = "file://" + mp4File.getAbsolutePath();
                        segment.title = title;
                        segment.page = page;
                        segment.part = part;
                        segment.selected = true;
                        list.add(segment);
                    }
                } catch (Exception ignored) {
                }
            }

        }
        return list;
    }

    public static void scanDownloadsAsync(final File rootPath, final Callback1<List<DownloadSegment>> callback) {
        Thread thread = new Thread() {
            @Override
            public final void run() {
                super.run();
                List<DownloadSegment> list = scanDownloads(rootPath);
                // The callback runs on the scanning thread, not the caller's; with a null callback
                // the list is discarded.
                if (callback != null) {
                    callback.onCallback(list);
                }
            }
        };
        thread.start();
    }

    /**
     * Picks the entry with the largest File.length(), keeping the first listed one on equal sizes
     * because the comparison is strict. Returns null when dir is missing, is a plain file or has
     * no entries; a null from listFiles() throws inside the try and also yields null.
     */
    private static File findLargestFile(File dir) {
        if (!dir.exists() || dir.isFile()) {
            return null;
        }
        File retval = null;
        try {
            for (File testFile : dir.listFiles()) {
                if (retval == null || retval.length() < testFile.length()) {
                    retval = testFile;
                }
            }
        } catch (Exception ignored) {
        }
        return retval;
    }

}
