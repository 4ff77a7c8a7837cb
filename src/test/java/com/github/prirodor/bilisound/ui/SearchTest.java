/*
 * Robolectric tests of searching for a video from the home screen: a typed aid, the result
 * surviving recreation, refused input, failure and retry, and two cases driven by the remote
 * config (an untrusted cover host and a suspended service). Results come from files under standin.
 * Tests that rename those files or add a config.json undo the change in a finally block, so later
 * tests see the same data. Loading is asynchronous, so each test waits with waitUntil on a view's
 * visibility or an adapter count before asserting.
 */
package com.github.prirodor.bilisound.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.api.RemoteConfig;
import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.bilisound3.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {
    /**
     * Measures and lays out the list at a fixed 720 by 1280 so the RecyclerView binds its view
     * holders; without a layout pass findViewHolderForAdapterPosition has nothing to return. It is
     * called again after changes so rows are rebound.
     */
    private RecyclerView list(MainActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.search_result_video_info_recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typedAidShowsTheVideoAndItsPagesWhichCanBeQueued() throws Exception {
        final MainActivity activity = launch();
        type(activity, "av170001");
        // Waits for the info container to become visible before reading any of its fields.
        waitUntil("the result", () -> activity.findViewById(R.id.search_result_video_info_container).getVisibility() == View.VISIBLE);
        assertEquals("Test tone", text(activity, R.id.search_result_video_info_title));
        assertEquals("Music AV170001", text(activity, R.id.search_result_video_info_type));
        assertEquals("Uploaded by Stand-in", text(activity, R.id.search_result_video_info_author));
        assertEquals("Uploaded at 2026-12-18 12:00", text(activity, R.id.search_result_video_info_created_at));
        assertEquals("A two-second tone made for the tests.", text(activity, R.id.search_result_video_info_description));
        // Only checks that a controller was attached to the cover view, not that an image finished
        // loading.
        assertTrue(((com.facebook.drawee.view.SimpleDraweeView) activity.findViewById(R.id.search_result_video_info_cover)).hasController());
        RecyclerView list = list(activity);
        // Position 1 holds the first page's checkbox, labelled with its index and part name.
        assertEquals(3, list.getAdapter().getItemCount());
        CheckBox page = (CheckBox) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.inc_view_video_page_ckb);
        assertEquals("1. Intro", page.getText().toString());

        // select all, start: the page is queued and then shown disabled, and select all skips it
        activity.findViewById(R.id.search_result_checkbox_select_all).performClick();
        // Selecting all enables the download-and-extract button.
        assertTrue(activity.findViewById(R.id.search_result_tv_dl_n_extract).isEnabled());
        activity.findViewById(R.id.search_result_tv_dl_n_extract).performClick();
        // Starting confirms with a toast and puts the page's cid into TaskQueue.
        assertEquals(activity.getString(R.string.task_added), ShadowToast.getTextOfLatestToast());
        assertTrue(TaskQueue.containsCid(170001001));
        // Lays out again so the row is rebound in its queued state.
        list = list(activity);
        page = (CheckBox) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.inc_view_video_page_ckb);
        assertFalse(page.isEnabled());
        assertTrue(page.isChecked());
        // Select all and start a second time: the queued page is skipped, so the count stays at
        // one instead of becoming two.
        activity.findViewById(R.id.search_result_checkbox_select_all).performClick();
        activity.findViewById(R.id.search_result_tv_dl_n_extract).performClick();
        assertEquals(1, TaskQueue.count());
    }

    @Test
    public void recreatedResultShowsTheSameVideo() throws Exception {
        // Uses the launcher intent and keeps the controller, so that recreate() can rebuild the
        // activity from its saved state.
        android.content.Intent start = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, start).setup();
        final MainActivity activity = controller.get();
        type(activity, "av170001");
        waitUntil("the result", () -> activity.findViewById(R.id.search_result_video_info_container).getVisibility() == View.VISIBLE);
        final MainActivity recreated = controller.recreate().get();
        // After recreation the new instance's list must reach three items again, which shows that
        // the result was restored.
        waitUntil("the result again", () -> list(recreated).getAdapter().getItemCount() == 3);
        assertEquals("Test tone", text(recreated, R.id.search_result_video_info_title));
    }

    @Test
    public void textWithoutAidIsRefusedAndTheLastQueryRestored() throws Exception {
        final MainActivity activity = launch();
        // A valid address is searched first, so that it becomes the query restored after the
        // refusal.
        type(activity, "http://www.bilibili.com/video/av170001/");
        type(activity, "no number here");
        // Text without an aid is refused with a toast, and the field goes back to the previous
        // query.
        assertEquals(activity.getString(R.string.input_format_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals("http://www.bilibili.com/video/av170001/",
                ((EditText) activity.findViewById(R.id.main_search_area_edit_text)).getText().toString());
    }

    @Test
    public void unknownAidShowsTheFailureAndRetryAsksAgain() throws Exception {
        final MainActivity activity = launch();
        type(activity, "av999");
        final View failed = activity.findViewById(R.id.search_result_failed_container);
        waitUntil("the failure", () -> failed.getVisibility() == View.VISIBLE);
        // Renaming the data folder makes aid 999 resolvable, so the retry succeeds; the finally
        // block renames it back for the other tests.
        new File(standin, "videos/170001").renameTo(new File(standin, "videos/999"));
        try {
            activity.findViewById(R.id.search_result_failed_retry_button).performClick();
            // The progress bar must be visible right after the retry click, before the result
            // arrives.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_progress_bar).getVisibility());
            waitUntil("the result", () -> activity.findViewById(R.id.search_result_video_info_container).getVisibility() == View.VISIBLE);
        } finally {
            new File(standin, "videos/999").renameTo(new File(standin, "videos/170001"));
        }
    }

    @Test
    public void coverFromAnUntrustedHostIsRefused() throws Exception {
        File config = new File(standin, "config.json");
        try (FileWriter writer = new FileWriter(config)) {
            // Only covers.example is trusted, so the local cover address used by the result is
            // not.
            writer.write("{\"trusted_hosts\": [\"covers.example\"]}");
        }
        try {
            RemoteConfig.load(app());
            // The config is loaded without blocking, so the test waits until the local address
            // stops being trusted before it searches.
            waitUntil("the config", () -> !RemoteConfig.isTrustedUrl("http://127.0.0.1/x.png"));
            final MainActivity activity = launch();
            type(activity, "av170001");
            waitUntil("the failure", () -> activity.findViewById(R.id.search_result_failed_container).getVisibility() == View.VISIBLE);
            // An untrusted cover fails the whole result: the failure view shows and the info stays
            // hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.search_result_video_info_container).getVisibility());
        } finally {
            // Deleting the config keeps the restriction away from later tests.
            config.delete();
        }
    }

    @Test
    public void suspendedServiceShowsItsMessage() throws Exception {
        File config = new File(standin, "config.json");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("{\"suspended\": true}");
        }
        try {
            RemoteConfig.load(app());
            // Waits for the suspended flag from the loaded config before searching.
            waitUntil("the config", () -> RemoteConfig.instance.serviceSuspended);
            MainActivity activity = launch();
            type(activity, "av170001");
            // A suspended service refuses the search with a toast and never shows the result
            // container.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Service is not available"));
            assertEquals(View.GONE, activity.findViewById(R.id.main_general_fragment_container).getVisibility());
        } finally {
            config.delete();
        }
    }
}
