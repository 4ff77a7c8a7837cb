/*
 * Robolectric tests of FeedbackActivity sending feedback to the test server held in server, whose
 * feedback list holds each received request as text. Each test notes the list size before sending
 * and reads the entry at that index, so earlier entries do not matter. Success is awaited as the
 * activity finishing; with the server stopped, the activity must stay open, show a failure toast
 * and keep the typed text.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.stubs.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTestBase {
    /**
     * Builds the activity from the given intent and fills in contact and content; the caller does
     * the send click.
     */
    private FeedbackActivity write(Intent intent, String contact, String content) {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_contact)).setText(contact);
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(content);
        return activity;
    }

    @Test
    public void feedbackWithScreenshotArrivesWithAllItsFields() throws Exception {
        final int before = server.feedback.size();
        final FeedbackActivity activity = write(new Intent(app(), FeedbackActivity.class), "me@example.org", "It works");
        activity.findViewById(R.id.feedback_add_screenshot).performClick();
        // The add-screenshot button starts a content picker for a result, and the test answers it
        // with a file Uri of a PNG from the test data.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri png = Uri.fromFile(new File(standin, "videos/170001/cover.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feedback_screenshot_container).getVisibility());
        activity.findViewById(R.id.feedback_send).performClick();
        waitUntil("the feedback", () -> activity.isFinishing());
        assertEquals(activity.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        String received = server.feedback.get(before);
        assertTrue(received.contains("me@example.org"));
        assertTrue(received.contains("It works"));
        // The request is checked as text: it must contain a part named screenshot holding PNG
        // bytes, and no log part, because this activity was not opened from a task.
        assertTrue(received.contains("name=\"screenshot\""));
        assertTrue(received.contains("PNG"));
        assertFalse(received.contains("name=\"log\""));
    }

    @Test
    public void fromATaskLogTheLogArrivesAndWithTheServerDownTheTextStays() throws Exception {
        DownloadSegment task = new DownloadSegment();
        task.appendLog("extract: unexpected failure, got code -2039");
        // The task is handed over through App.extras under a key, and the intent carries only that
        // key.
        App.extras.put("key", task);
        Intent fromLog = new Intent(app(), FeedbackActivity.class).putExtra("FeedbackActivity/FEEDBACK_TASK_BUCKET_ID", "key");
        final int before = server.feedback.size();
        final FeedbackActivity activity = write(fromLog, "", "Failed task");
        // With the screenshot removed, only the text and the task's log are sent.
        activity.findViewById(R.id.feedback_remove_screenshot).performClick();
        activity.findViewById(R.id.feedback_send).performClick();
        waitUntil("the feedback", () -> activity.isFinishing());
        // The line appended to the task's log must reach the server.
        assertTrue(server.feedback.get(before).contains("got code -2039"));

        stopServer();
        try {
            final FeedbackActivity offline = write(new Intent(app(), FeedbackActivity.class), "", "Kept text");
            offline.findViewById(R.id.feedback_send).performClick();
            // Waits on the failure toast rather than on finishing, because the activity must stay
            // open with the typed text kept.
            waitUntil("the failure", () -> offline.getString(R.string.feedback_failed).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(offline.isFinishing());
            assertEquals("Kept text", ((EditText) offline.findViewById(R.id.feedback_content)).getText().toString());
        } finally {
            // Restarts the server on the same port so later tests have it again, even when an
            // assertion above failed.
            server = new StandInServer(standin, StandInServer.PORT).start(StandInServer.PORT);
        }
    }
}
