/*
 * Taps rows 0 to 10 of UtilitiesActivity's list in one test and checks what each row leaves
 * behind. A row may leave a process kill with MainActivity restarted and a toast, a toast alone, a
 * dialog's text, or a started ApiTestActivity. A task, a search query and a preference are seeded
 * first, so the resets have something to clear. tap clears the recorded dialog and killed
 * processes, so each check sees only the latest row's effects.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.actions.ProfileStore;
import com.github.prirodor.bilisound.actions.VideoTaskStore;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.history.SearchHistory;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilitiesTest extends AppTestBase {
    private UtilitiesActivity activity;

    private void tap(int row) {
        ShadowDialog.reset();
        ShadowProcess.clearKilledProcesses();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // No view is passed; the position and the id are both the row number.
        list.performItemClick(null, row, row);
        idle();
    }

    private String dialogText() throws Exception {
        // tap reset ShadowDialog, so null means this row's dialog has not been shown yet; the wait
        // allows for a dialog that appears later.
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /**
     * Each reset row must kill this process, start MainActivity from the application and leave the
     * given toast.
     */
    private void assertRestarted(String toast) {
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachRowDoesWhatItsCaseSays() throws Exception {
        DownloadSegment task = new DownloadSegment();
        task.cid = 7;
        VideoTaskStore.save(task);
        SearchHistory.addQuery("av1");
        DeviceUtils.getPreferences().edit().putBoolean("notify_on_completion", false).commit();
        activity = Robolectric.buildActivity(UtilitiesActivity.class).setup().get();

        tap(0);
        assertEquals("1", ProfileStore.getProfile("initial"));
        assertRestarted("Profile reset OK");
        tap(1);
        // Reads the VideoTasks table directly from the database, so the task saved above must be
        // gone from the table itself.
        Cursor rows = VideoTaskStore.instance.helper.getReadableDatabase().rawQuery("SELECT * FROM VideoTasks", null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertRestarted("DB reset OK");
        tap(2);
        assertTrue(SearchHistory.loadQueries().isEmpty());
        assertRestarted("Profile reset OK");

        // Row 3 refuses with a toast until "bilibili_dl_path" is set; with the default directory
        // set, it shows entry_count=0.
        tap(3);
        assertEquals("Set the path first, bro", ShadowToast.getTextOfLatestToast());
        DeviceUtils.getPreferences().edit().putString("bilibili_dl_path", DeviceUtils.getDefaultDirectory().getAbsolutePath()).commit();
        tap(3);
        assertEquals("entry_count=0\n", dialogText());

        tap(4);
        // Row 4 starts ApiTestActivity; the test builds that activity from the started intent.
        ApiTestActivity apiTest = Robolectric.buildActivity(ApiTestActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        final TextView output = (TextView) apiTest.findViewById(R.id.api_test_output);
        ((EditText) apiTest.findViewById(R.id.api_test_input)).setText("av170001");
        apiTest.findViewById(R.id.api_test_button).performClick();
        waitUntil("the answer", () -> output.getText().toString().contains("statusCode=1"));
        assertTrue(output.getText().toString().contains("\"title\":\"Test tone\""));
        ((EditText) apiTest.findViewById(R.id.api_test_input)).setText("nothing");
        apiTest.findViewById(R.id.api_test_button).performClick();
        // Checked right after the click with no wait: the input "nothing" gives aid=-1 at once.
        assertEquals("aid=-1\n", output.getText().toString());

        tap(5);
        assertTrue(dialogText().contains("test passed"));
        tap(6);
        assertTrue(dialogText().contains("writeTest, container: "));
        tap(7);
        // The wipe empties every preference, including the two set earlier in this test.
        assertTrue(DeviceUtils.getPreferences().getAll().isEmpty());
        assertEquals("Settings wiped", ShadowToast.getTextOfLatestToast());
        tap(8);
        assertTrue(dialogText().endsWith("Failed to load Avx in native mode.\n"));
        tap(9);
        assertEquals("MediaCodec\n", dialogText());
        tap(10);
        assertEquals("Flags:\n[]\nParser base API:\n[http://127.0.0.1:8790/parser]\nTrusted hosts:\n[127.0.0.1]", dialogText());
    }
}
