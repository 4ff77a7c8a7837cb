/*
 * Robolectric tests of the home screen in MainActivity: the first-run tutorial, the header
 * buttons, typed commands that start with '#', the search field's focus and history list, and text
 * shared into the app. Each test builds activities through launch() or an ActivityController.
 * Outcomes are read through Robolectric shadows: the class of the next started activity, the
 * latest toast text, the latest dialog, and view visibility. AVAnalytics.calls is read as the list
 * of analytics calls the screen made. Reading nextStarted consumes a queued start, so tests also
 * call it just to drain a start they do not check.
 */
package com.github.prirodor.bilisound.ui;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.bilisound.ui.activity.SettingsActivity;
import com.github.prirodor.bilisound.ui.activity.TaskQueueActivity;
import com.github.prirodor.bilisound.ui.activity.TutorialActivity;
import com.github.prirodor.bilisound.ui.activity.UtilitiesActivity;
import com.github.prirodor.bilisound.ui.activity.BilibiliSmartActivity;
import com.github.prirodor.bilisound3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends AppTestBase {
    /**
     * Returns the class name of the activity this one started next, or null when none is queued;
     * getNextStartedActivity pops the intent, so two calls in a row see different starts.
     */
    private String nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void firstRunShowsTheTutorialOnceAndHeaderButtonsOpenTheirScreens() {
        MainActivity activity = launch();
        // The first launch must start the tutorial, and the second launch below must start
        // nothing, so the first-run state has to carry over between launches within one test.
        assertEquals(TutorialActivity.class.getName(), nextStarted(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_title_area).getVisibility());
        // The analytics record must hold a resume entry named after the activity.
        assertTrue(AVAnalytics.calls.contains("resume:MainActivity"));

        MainActivity again = launch();
        assertNull(nextStarted(again));
        // The tutorial is built separately because the shadow only records the started intent and
        // does not run it.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // this device has hardware keys, so no navigation bar to keep the tutorial above
        assertEquals(0, tutorial.getWindow().getDecorView().getPaddingBottom());

        // Buttons and screens are parallel arrays, so the i-th button must start the i-th screen;
        // the start is read right after each click, and a button that starts nothing yields null
        // and fails the check.
        int[] buttons = {R.id.main_header_button_settings, R.id.main_header_button_task_queue,
                R.id.main_header_button_utilities, R.id.main_header_button_bili_smart};
        Class[] screens = {SettingsActivity.class, TaskQueueActivity.class, UtilitiesActivity.class, BilibiliSmartActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            again.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(again));
        }
    }

    @Test
    public void typedCommandsOpenTheirScreensOrDialog() {
        MainActivity activity = launch();
        // Drains the tutorial start from the first launch, so the loop below sees only starts
        // caused by commands.
        nextStarted(activity);
        // Each of these commands must open its screen and also leave the search field empty
        // afterwards.
        String[] commands = {"#st", "#tq", "#utils"};
        Class[] screens = {SettingsActivity.class, TaskQueueActivity.class, UtilitiesActivity.class};
        for (int i = 0; i < commands.length; i++) {
            type(activity, commands[i]);
            assertEquals(screens[i].getName(), nextStarted(activity));
            assertEquals("", ((EditText) activity.findViewById(R.id.main_search_area_edit_text)).getText().toString());
        }
        // #smartExtract is checked outside the loop, without the empty-field assertion.
        type(activity, "#smartExtract");
        assertEquals(BilibiliSmartActivity.class.getName(), nextStarted(activity));
        // #beta starts nothing and only shows a toast; #thx must leave a MaterialDialog as the
        // latest dialog.
        type(activity, "#beta");
        assertEquals("Beta channel is no longer available.", ShadowToast.getTextOfLatestToast());
        type(activity, "#thx");
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }

    @Test
    public void focusingTheFieldShowsTheHistoryWhichListsTheLastThreeQueriesAndItsLastRowClearsThem() {
        MainActivity activity = launch();
        EditText field = (EditText) activity.findViewById(R.id.main_search_area_edit_text);
        assertFalse(field.hasFocus());
        field.requestFocus();
        // The main looper is idled for a second after the focus change, so posted view updates run
        // before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(field.hasFocus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_search_area_extra_hint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_title_area).getVisibility());
        // Back pressed while the field has focus clears the focus and brings the title back,
        // instead of leaving the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(field.hasFocus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_title_area).getVisibility());

        // Five searches where av3 repeats: the list keeps the three most recent distinct queries,
        // newest first (av3, av4, av2), and the repeat moves av3 to the top instead of adding a
        // row. A clear row follows them, which gives four adapter items.
        for (String query : new String[]{"av1", "av2", "av3", "av4", "av3"}) type(activity, query);
        field.requestFocus();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_search_area_extra_container).getVisibility());
        ListView history = (ListView) activity.findViewById(R.id.main_search_area_extra_history);
        assertEquals(4, history.getAdapter().getCount());
        assertEquals("av3", ((java.util.Map) history.getAdapter().getItem(0)).get("text"));
        assertEquals("av2", ((java.util.Map) history.getAdapter().getItem(2)).get("text"));
        // Position 3 is the clear row; clicking it empties the list and brings the hint back.
        history.performItemClick(null, 3, 3);
        assertEquals(0, history.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_search_area_extra_hint).getVisibility());
    }

    @Test
    public void sharedTextPutsItsFirstAddressInTheFieldAndSearchesOnceTheWindowIsUpButOnlyUntilASearch() {
        // The shared text holds two addresses, and only the first must end up in the field.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look http://www.bilibili.com/video/av170001/ and https://example.org/x");
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, share).setup();
        MainActivity activity = controller.get();
        assertEquals("http://www.bilibili.com/video/av170001/",
                ((EditText) activity.findViewById(R.id.main_search_area_edit_text)).getText().toString());
        // the first resume comes before the window is up; as on a device, the shown window then
        // gets the input focus, and coming back (here from the tutorial) resumes it again
        Object viewRoot = activity.getWindow().getDecorView().getViewRootImpl();
        // ViewRootImpl is hidden API, so windowFocusChanged is called by reflection; any
        // reflection failure is rethrown as a test failure rather than skipped.
        try {
            viewRoot.getClass().getMethod("windowFocusChanged", boolean.class).invoke(viewRoot, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The search for the shared address is expected only after this resume, which follows the
        // window focus; it shows in the visible fragment container and the sharing event.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_general_fragment_container).getVisibility());
        assertTrue(AVAnalytics.calls.contains("event:SearchBySharing"));

        // a later search is not replaced by the shared address on the next resume
        type(activity, "av3");
        controller.pause().resume();
        idle();
        assertEquals("av3", ((EditText) activity.findViewById(R.id.main_search_area_edit_text)).getText().toString());
    }
}
