/*
 * Robolectric tests of the settings screen: preference summaries and click handlers, the two
 * folder pickers and the reset, and the update check against update.json served by the test
 * server. The helpers keep the current SettingsActivity and its preference fragment in fields, so
 * open() has to run before click(), started() or any fragment read, and each open() replaces both.
 * click() calls the preference's listener directly and then idles, so dialogs and started intents
 * are in place when the test reads them.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.content.Intent;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.prirodor.avx.Avx;
import com.github.prirodor.bilisound.AppTestBase;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.stubs.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings_preference_container);
    }

    /**
     * Calls the preference's own click listener instead of clicking a view, so a preference with
     * no listener makes this throw.
     */
    private Preference click(String key) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
        return preference;
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the latest dialog cast to MaterialDialog; it is null when none has been shown since
     * the last ShadowDialog.reset().
     */
    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Writes update.json with the same channel under both rel and beta, so the outcome does not
     * depend on which channel is asked for; only versionCode changes between calls.
     */
    private void versionOnServer(int versionCode) throws Exception {
        String channel = "{\"version_name\":\"9.9\",\"version_code\":" + versionCode + ",\"whats_new\":\"\","
                + "\"download_url\":\"http://127.0.0.1/new.apk\",\"download_url_aux\":\"http://127.0.0.1/aux.apk\"}";
        Files.write(new File(standin, "update.json").toPath(),
                ("{\"code\":200,\"channels\":{\"rel\":" + channel + ",\"beta\":" + channel + "}}").getBytes());
    }

    @Test
    public void preferencesShowTheirValuesAndDoWhatTheirHandlersSay() throws Exception {
        open();
        assertEquals("3.0", fragment.findPreference("version").getSummary());
        assertEquals(Avx.getVersion(), fragment.findPreference("avx_version").getSummary());
        assertEquals(DeviceUtils.getDataDirectory().getAbsolutePath(), fragment.findPreference("dl_path").getSummary());

        // A 2048-byte cache file should read as 2.0 KB; the screen is opened again after writing
        // so that the summary counts the new file.
        File cached = new File(app().getCacheDir(), "x");
        Files.write(cached.toPath(), new byte[2048]);
        open();
        assertEquals("2.0 KB", fragment.findPreference("clear_cache").getSummary());
        Preference clear = click("clear_cache");
        // The negative button confirms the clearing in this dialog; the file must be gone and the
        // summary must drop to 0 B.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(cached.exists());
        assertEquals("0 B", clear.getSummary());

        click("open_source_license");
        Intent page = started();
        // The started intent is run through WebViewActivity to find which asset URL it loads.
        WebView web = (WebView) Robolectric.buildActivity(WebViewActivity.class, page).setup().get().findViewById(R.id.webview_web_view);
        assertEquals("file:///android_asset/html/open_source_license.html", shadowOf(web).getLastLoadedUrl());
        // The html asset folder must hold exactly two files.
        assertTrue(app().getAssets().list("html").length == 2);
        click("privacy_policy");
        assertEquals("html/privacy_policy.html", started().getStringExtra("targetAsset"));

        click("feedback");
        assertEquals(FeedbackActivity.class.getName(), started().getComponent().getClassName());
        // The donate dialog is opened twice, because each of its two buttons starts a view of a
        // different address.
        click("donate");
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("https://www.paypal.me/exampledonor", started().getDataString());
        click("donate");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("https://qr.alipay.com/YOUR_QR_CODE", started().getDataString());
    }

    @Test
    public void bothFoldersAreChosenSavedShownAndReset() {
        // A Music folder under the default directory is created so the picker has it to choose;
        // the test expects it at list position 1.
        File chosen = new File(DeviceUtils.getDefaultDirectory(), "Music");
        chosen.mkdirs();
        open();
        click("dl_path");
        DownloadPathSelectorActivity picker = Robolectric.buildActivity(DownloadPathSelectorActivity.class, started()).setup().get();
        picker.findViewById(R.id.dir_selector_custom).performClick();
        android.widget.ListView folders = (android.widget.ListView) picker.findViewById(R.id.dir_selector_list_view);
        folders.performItemClick(null, 1, 1);
        picker.findViewById(R.id.dir_selector_btn_ok).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is delivered to the fragment by hand, with the code the fragment
        // expects for this picker; the summary and the download dir are then read back.
        fragment.onActivityResult(701, 0, null);
        assertEquals(chosen.getAbsolutePath(), fragment.findPreference("dl_path").getSummary());
        assertEquals(chosen, DeviceUtils.getDownloadDir());

        click("bilibili_dl_path");
        BilibiliDownloadPathSelectorActivity clientPicker = Robolectric.buildActivity(BilibiliDownloadPathSelectorActivity.class, started()).setup().get();
        // Confirming without choosing a folder keeps the default directory.
        clientPicker.findViewById(R.id.dir_selector_btn_ok).performClick();
        fragment.onActivityResult(702, 0, null);
        assertEquals(DeviceUtils.getDefaultDirectory().getAbsolutePath(), fragment.findPreference("bilibili_dl_path").getSummary());

        click("dl_path_reset");
        // The negative button confirms the reset, which returns the download dir to the data
        // directory.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(DeviceUtils.getDataDirectory(), DeviceUtils.getDownloadDir());
    }

    @Test
    public void updateCheckTellsNewLatestOrFailure() throws Exception {
        try {
            versionOnServer(31);
            // Launching the home screen runs a check without being asked; these assertions treat
            // 31 as newer, so a dialog appears, and it is cleared before the manual checks.
            launch();
            waitUntil("the silent check's dialog", () -> ShadowDialog.getLatestDialog() != null);
            ShadowDialog.reset();

            open();
            click("check_for_update");
            waitUntil("the new-version dialog", () -> ShadowDialog.getLatestDialog() != null);
            assertTrue(dialog().getContentView().getText().toString().startsWith("Version 9.9 is available."));
            // The positive button opens the main download address; that start goes through the
            // application, so the application's shadow is read.
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("http://127.0.0.1/new.apk", shadowOf(app()).getNextStartedActivity().getDataString());
            click("check_for_update");
            waitUntil("the dialog", () -> dialog() != null && dialog().isShowing());
            // The neutral button opens the auxiliary download address.
            dialog().getActionButton(DialogAction.NEUTRAL).performClick();
            assertEquals("http://127.0.0.1/aux.apk", shadowOf(app()).getNextStartedActivity().getDataString());

            versionOnServer(30);
            ShadowDialog.reset();
            launch();
            // The sleep and the idle give the launch check time to finish; with version 30 on the
            // server no dialog may appear.
            Thread.sleep(500);
            idle();
            assertEquals(null, ShadowDialog.getLatestDialog());
            click("check_for_update");
            waitUntil("the latest dialog", () -> dialog() != null && dialog().isShowing());
            assertEquals(activity.getString(R.string.update_agent_latest), dialog().getContentView().getText().toString());

            // With the server down, the manual check must show the failure text.
            stopServer();
            ShadowDialog.reset();
            click("check_for_update");
            waitUntil("the failure dialog", () -> dialog() != null && dialog().isShowing());
            assertEquals(activity.getString(R.string.update_agent_failed), dialog().getContentView().getText().toString());
        } finally {
            // Restarts the server and restores update.json from the test resources, so later tests
            // see the original file even when an assertion failed.
            server = new StandInServer(standin, StandInServer.PORT).start(StandInServer.PORT);
            Files.copy(new File("src/test/resources/standin/update.json").toPath(), new File(standin, "update.json").toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
