/*
 * Robolectric test of the smart extract screen. It builds a client download folder of page
 * directories, walks the folder picker to that folder, and expects only completed pages to be
 * listed. The selected page must be queued, and its task must finish by extracting from the local
 * media. clientPage lays out each page, and the chosen path is checked in the bilibili_dl_path
 * preference before the picker's result is returned.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmartExtractTest extends AppTestBase {
    /** A page as the video client keeps it: <aid>/<page>/entry.json beside <type_tag>/ with the media. */
    private static void clientPage(File root, int aid, int page, boolean completed) throws Exception {
        File dir = new File(root, aid + "/" + page);
        // mkdirs creates both the page folder and the media folder named by type_tag.
        new File(dir, "lua.flv").mkdirs();
        // entry.json gives the cid as aid*10+page, so aid 555 yields 5551 for page 1 and 5552 for
        // page 2.
        Files.write(new File(dir, "entry.json").toPath(), ("{\"is_completed\":" + completed + ",\"title\":\"Client video\","
                + "\"type_tag\":\"lua.flv\",\"avid\":" + aid + ",\"page_data\":{\"cid\":" + (aid * 10 + page)
                + ",\"page\":" + page + ",\"part\":\"Part " + page + "\"}}").getBytes());
        // The media is a copy of the test video, saved as 0.blv inside the type_tag folder.
        Files.copy(new File(standin, "videos/170001/Intro.mp4").toPath(), new File(dir, "lua.flv/0.blv").toPath());
    }

    /**
     * Lays out the list at 720 by 1280 before reading a row so its view holder exists; it is
     * called again after each change to see the rebound row.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsCompletedClientPagesAndQueuesTheSelectionForExtraction() throws Exception {
        File client = new File(DeviceUtils.getDefaultDirectory(), "Android/data/tv.danmaku.bili/download");
        // One completed page, one incomplete page and a folder that is not a video; only the first
        // may be listed.
        clientPage(client, 555, 1, true);
        clientPage(client, 555, 2, false);
        new File(client, "notavideo/1").mkdirs();

        BilibiliSmartActivity activity = Robolectric.buildActivity(BilibiliSmartActivity.class).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        BilibiliDownloadPathSelectorActivity picker = Robolectric.buildActivity(BilibiliDownloadPathSelectorActivity.class, pick).setup().get();
        android.widget.ListView folders = (android.widget.ListView) picker.findViewById(R.id.dir_selector_list_view);
        // Walks into each folder by name, clicking the matching item in the current adapter; the
        // break stops at the first match because the list changes after the click.
        for (String name : new String[]{"Android", "data", "tv.danmaku.bili", "download"}) {
            for (int i = 0; i < folders.getAdapter().getCount(); i++) {
                View item = folders.getAdapter().getView(i, null, folders);
                if (((TextView) item).getText().toString().equals(name)) {
                    folders.performItemClick(item, i, i);
                    break;
                }
            }
        }
        // the hint shows in the folder that is to be taken as it is
        assertEquals(picker.getString(R.string.almost_here), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // OK saves the chosen folder under bilibili_dl_path.
        picker.findViewById(R.id.dir_selector_btn_ok).performClick();
        assertEquals(client.getAbsolutePath(), DeviceUtils.getPreferences().getString("bilibili_dl_path", null));
        // The picker's result is delivered to the screen by hand, and the scan of the folder
        // follows it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);

        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.bili_smart_recycler);
        // Waits for exactly one row, the completed page.
        waitUntil("the scan", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertEquals("AV555 Part 1", ((TextView) row(list, 0).findViewById(R.id.bili_smart_item_id)).getText().toString());
        // Clicking the only row selects every row, so select all becomes checked.
        row(list, 0).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.bili_smart_select_all_checkbox)).isChecked());
        activity.findViewById(R.id.bili_smart_start_button).performClick();
        final DownloadSegment task = TaskQueue.getTask(0);
        // The first queued task carries cid 5551, which comes from aid 555 and page 1.
        assertEquals(5551, task.cid);
        CheckBox queued = (CheckBox) row(list, 0).findViewById(R.id.bili_smart_item_extra_checkbox);
        // A queued row is shown checked and disabled.
        assertTrue(queued.isChecked());
        assertFalse(queued.isEnabled());

        // Waits until status is 4 or a flag is set; the log is passed as the assertion message, so
        // a failure shows what the task did.
        waitUntil("the extraction", () -> task.getStatus() == 4 || task.getFlag() != 0);
        assertEquals(task.logBuffer.toString(), 4, task.getStatus());
        // The log must show that the task skipped downloading, so the local media was used.
        assertTrue(task.logBuffer.toString().contains("skipping the download procedure"));
    }
}
