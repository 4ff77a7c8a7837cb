/*
 * End-to-end download tests run against the StandInServer. Each search for av170001 waits for
 * three list items, taps position 1 and the start button, and then follows the queued
 * DownloadSegment. The tests treat status 4 as the finished state; flag 2 follows a cancel and
 * flag 1 follows an error. The cases cover a tagged, notified success; stop, resume and reload
 * after restart; a source removed from the server; and a file with no audio track.
 */
package com.github.prirodor.bilisound.actions;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.bilisound3.R;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTaskTest extends AppTestBase {
    /** Searches av170001 and waits for its result screen. */
    private RecyclerView showResult() throws Exception {
        MainActivity activity = launch();
        type(activity, "av170001");
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.search_result_video_info_recyclerView);
        // The wait ends once the adapter holds three items; queueFirstPage then treats position 1
        // as the first page.
        waitUntil("the result", () -> list.getAdapter().getItemCount() == 3);
        return list;
    }

    /** Taps the first page of the result and the start button. */
    private DownloadSegment queueFirstPage(RecyclerView list) {
        // View holders exist only after a layout pass, so the list is measured and laid out at 720
        // by 1280 before position 1 is looked up and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The start button is found from the root view because it sits in the fragment's
        // operations area, outside the list.
        list.getRootView().findViewById(R.id.search_result_tv_dl_n_extract).performClick();
        idle();
        // Index 0 is the new task only because endProcess empties the queue after every test.
        return TaskQueue.getTask(0);
    }

    @Test
    public void queuedPageIsDownloadedExtractedTaggedAndNotified() throws Exception {
        final DownloadSegment task = queueFirstPage(showResult());
        // The cid identifies the page that was tapped, as given in the served answer for av170001.
        assertEquals(170001001, task.cid);
        // The wait also ends on any nonzero flag, so a failed task stops the wait early and the
        // next line shows its log.
        waitUntil("the task to end", () -> task.getStatus() == 4 || task.getFlag() != 0);
        // The log buffer is the assertion message, so a failed run prints the task's own log.
        assertEquals(task.logBuffer.toString(), 4, task.getStatus());
        File audio = new File(task.label);
        // label holds the path of the extracted audio file.
        assertTrue(audio.getName().endsWith(".m4a"));
        Tag tag = AudioFileIO.read(audio).getTag();
        assertEquals("AV170001", tag.getFirst(FieldKey.ALBUM_ARTIST));
        assertEquals("Test tone", tag.getFirst(FieldKey.TITLE));
        // Only the prefix of the encoder tag is checked, which leaves the version suffix free.
        assertTrue(tag.getFirst(FieldKey.ENCODER).startsWith("Bilisound"));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A finished task leaves exactly one notification.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void stoppedTaskStaysStoppedResumesAndComesBackAfterRestart() throws Exception {
        final DownloadSegment task = queueFirstPage(showResult());
        TaskQueue.cancel(task);
        // Both conditions are needed: the flag changes first, and the wait also requires something
        // in the log.
        waitUntil("the stop", () -> task.getFlag() == 2 && !task.logBuffer.toString().isEmpty());
        // Pausing and then running the looper again checks that nothing late restarts the stopped
        // task.
        Thread.sleep(500);
        idle();
        assertEquals(2, task.getFlag());
        assertTrue(task.getStatus() != 4);

        TaskQueue.resume(task);
        waitUntil("the task to end", () -> task.getStatus() == 4 || task.getFlag() != 0);
        assertEquals(task.logBuffer.toString(), 4, task.getStatus());

        // Clearing the queue and rerunning App.onCreate acts as a restart, so the task found
        // afterwards comes only from what the app saved.
        endProcess();
        app().onCreate();
        assertEquals(1, TaskQueue.count());
        assertEquals(task.cid, TaskQueue.getTask(0).cid);
        assertEquals(4, TaskQueue.getTask(0).getStatus());
        assertEquals(task.label, TaskQueue.getTask(0).label);
    }

    @Test
    public void pageWhoseMediaIsGoneFailsWithItsReason() throws Exception {
        // The file is moved away after the result list has loaded, so only the download step sees
        // it missing; finally moves it back because the served copy is shared by every test in the
        // class.
        File media = new File(standin, "videos/170001/Intro.mp4");
        File away = new File(standin, "Intro.mp4.away");
        RecyclerView list = showResult();
        assertTrue(media.renameTo(away));
        try {
            final DownloadSegment task = queueFirstPage(list);
            // Only the flag is awaited because this task is expected to fail.
            waitUntil("the task to end", () -> task.getFlag() != 0);
            assertEquals(1, task.getFlag());
            assertTrue(task.logBuffer.toString(), task.logBuffer.toString().contains("cannot renew the source"));
        } finally {
            away.renameTo(media);
        }
    }

    @Test
    public void videoWithoutAudioFailsAsSuch() throws Exception {
        // Keeps only the tracks whose handler is "vide" and writes them to a new MP4, leaving a
        // file with no audio track.
        Movie videoOnly = new Movie();
        for (Track track : MovieCreator.build(new File(standin, "videos/170001/Intro.mp4").getAbsolutePath()).getTracks()) {
            if ("vide".equals(track.getHandler())) videoOnly.addTrack(track);
        }
        File video = new File(app().getCacheDir(), "silent.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            new DefaultMp4Builder().build(videoOnly).writeContainer(out.getChannel());
        }
        final DownloadSegment task = new DownloadSegment();
        task.cid = 1;
        task.aid = 170001;
        task.page = 1;
        task.title = "Test tone";
        task.url = "file://" + video.getAbsolutePath();
        task.setStatus(2);
        TaskQueue.enqueue(Collections.singletonList(task));
        waitUntil("the task to end", () -> task.getStatus() == 4 || task.getFlag() != 0);
        assertEquals(1, task.getFlag());
        assertTrue(task.logBuffer.toString(), task.logBuffer.toString().contains("No audio stream found."));
    }
}
