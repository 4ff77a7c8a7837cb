/*
 * Drives TaskQueueActivity end to end under Robolectric in one long test: three tasks are saved,
 * the app is restarted, and the test then taps, long-presses and deletes rows in turn. Each step
 * depends on the queue the step before left, so the steps cannot be reordered or split freely.
 * Rows are read through row and state, which lay the RecyclerView out first. TaskQueue is checked
 * directly for counts and task objects, and the audio file on disk is checked for deletion.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.actions.VideoTaskStore;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TaskQueueScreenTest extends AppTestBase {
    /**
     * Builds a task from cid, status, flag and url; aid, page, part and title are fixed, so tasks
     * differ only in those four values.
     */
    private static DownloadSegment task(int cid, int status, int flag, String url) {
        DownloadSegment task = new DownloadSegment();
        task.cid = cid;
        task.aid = 170001;
        task.page = 1;
        task.part = "Intro";
        task.title = "Test tone";
        task.url = url;
        task.setStatus(status);
        task.setFlag(flag);
        return task;
    }

    private static View row(RecyclerView list, int position) {
        // Measures and lays out at an exact 720x1280 on every call, because
        // findViewHolderForAdapterPosition gives null for a position that has not been laid out,
        // and laying out again picks up adapter changes made since the last call.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String state(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.task_queue_item_state)).getText().toString();
    }

    @Test
    public void listsTasksFollowsThemAndActsOnTheSelection() throws Exception {
        DeviceUtils.prepareDirectories();
        // The name matches the finished task's cid 1, aid 170001 and page 1; createNewFile must
        // return true, so the file is new and its later absence shows the delete removed it.
        File audio = new File(DeviceUtils.getOutputDir(), "1-170001-1.m4a");
        assertTrue(audio.createNewFile());
        DownloadSegment finished = task(1, 4, 0, null);
        finished.label = audio.getAbsolutePath();
        DownloadSegment failed = task(2, 0, 1, null);
        failed.appendLog("download: unexpected failure, boom");
        DownloadSegment waiting = task(170001001, 2, 0, "http://127.0.0.1:8790/media/170001/Intro.mp4");
        VideoTaskStore.save(Arrays.asList(finished, failed, waiting));
        // Ends and recreates the app after saving, so the screen lists what the store wrote.
        endProcess();
        app().onCreate();

        org.robolectric.android.controller.ActivityController<TaskQueueActivity> controller =
                Robolectric.buildActivity(TaskQueueActivity.class).setup();
        TaskQueueActivity activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.task_queue_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());
        // Rows come in reverse of the saved order: position 0 is the waiting task, 1 the failed
        // one and 2 the finished one.
        assertEquals("Failed, tap for the log", state(list, 1));
        assertEquals("Finished", state(list, 2));
        // The waiting task's url points at the local server on 8790, so its row is polled until it
        // too reads Finished.
        waitUntil("the waiting task to finish", () -> "Finished".equals(state(list, 0)));

        // the finished task opens its audio
        row(list, 2).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/*", open.getType());
        // The audio is handed out as a content URI, not as a file path.
        assertEquals("content", open.getData().getScheme());

        // the failed one shows its log, whose feedback button hands the task to the feedback screen
        row(list, 1).performClick();
        MaterialDialog log = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(log.getContentView().getText().toString().contains("boom"));
        log.getActionButton(DialogAction.NEUTRAL).performClick();
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The extra is a key into App.extras, and == checks that the key maps to the very task
        // object in the queue.
        assertTrue(App.extras.get(feedback.getStringExtra("FeedbackActivity/FEEDBACK_TASK_BUCKET_ID")) == TaskQueue.getTask(1));

        // long press: select mode; select all; Back leaves select mode
        row(list, 1).performLongClick();
        View bar = activity.findViewById(R.id.taskMgr_bottom_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        activity.findViewById(R.id.bili_smart_select_all_checkbox).performClick();
        assertEquals(3, activity.adapter.items.size());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, bar.getVisibility());
        // The first Back only ends select mode; the activity keeps running.
        assertFalse(activity.isFinishing());

        // delete the finished task: it leaves the queue and its file goes
        row(list, 2).performLongClick();
        activity.findViewById(R.id.taskMgr_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        // Checked only after idle(). Three tasks minus one gives 2, and the file named in the
        // task's label is gone with it.
        assertEquals(2, TaskQueue.count());
        assertFalse(audio.exists());

        // resume the failed task: it runs again and, having no source, fails again
        final DownloadSegment again = TaskQueue.getTask(1);
        row(list, 1).performLongClick();
        activity.findViewById(R.id.bili_smart_start_button).performClick();
        // The rerun ends with "video file I/O error" in its log and the flag back at 1, the value
        // the failed task was saved with.
        waitUntil("the rerun", () -> again.logBuffer.toString().contains("video file I/O error"));
        assertEquals(1, again.getFlag());

        // delete everything: the placeholder shows
        row(list, 0).performLongClick();
        activity.findViewById(R.id.bili_smart_select_all_checkbox).performClick();
        activity.findViewById(R.id.taskMgr_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.task_queue_nothing_placeholder).getVisibility());
        // a task added while the screen is paused is listed when it comes back
        controller.pause();
        TaskQueue.enqueue(Arrays.asList(task(3, 4, 0, null)));
        controller.resume();
        // After resume the list is shown again, and it holds the new task at position 0.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Finished", state(list, 0));
    }
}
