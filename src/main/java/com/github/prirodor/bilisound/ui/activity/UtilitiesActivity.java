/*
 * Shows a list of maintenance tools and runs the one whose row is tapped. The row position is the
 * only link between a label in toolNames and its case in onItemClick. Some tools write to profile
 * storage, the task database or preferences and then call App.restartApp(). Others only gather
 * diagnostics, such as storage write tests, native library loading, core lists and remote config
 * values, and show them as text through showDialog. The helpers writeTest, loadAvxLibraries and
 * listAvxCores each build and return a log string instead of showing anything themselves.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.avx.AvxCompatHelper;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.actions.DownloadScanner;
import com.github.prirodor.bilisound.actions.ProfileStore;
import com.github.prirodor.bilisound.actions.VideoTaskStore;
import com.github.prirodor.bilisound.api.RemoteConfig;
import com.github.prirodor.bilisound.history.CloseUtils;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class UtilitiesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Row labels, in display order; index i of this array is case i in onItemClick, so inserting
     * or reordering an entry changes which tool each row runs unless the switch is renumbered the
     * same way.
     */
    private static final String[] toolNames = new String[]{
            "reset_first_run_flag",
            "wipe_tasks",
            "wipe_query_history",
            "scan_bilibili",
            "api_test",
            "test_download_container",
            "test_file_containers",
            "wipe_all_settings",
            "avx_native_load_test",
            "avx_available_cores",
            "cloud_config_flags"
    };
    @BindView(R.id.listView)
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utilities);
        ButterKnife.bind(this);
        // The stock one-line item layout shows each raw label string as it is, with no translation
        // or formatting.
        listView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, toolNames));
        listView.setOnItemClickListener(this);
        Toast.makeText(this, "For professional users only. Use at your own risk!", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with AVAnalytics.onPause in onPause so the analytics session matches the time
        // this screen is in the foreground.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the adapter position, not on the label text; a position with no case does
        // nothing.
        switch (position) {
            case 0: {
                // Writes "1" under the "initial" profile key and then restarts the app so the
                // value takes effect on the next launch.
                ProfileStore.saveProfile("initial", "1");
                App.restartApp();
                Toast.makeText(this, "Profile reset OK", Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                // The task store must already exist; when it is null, tapping this row throws
                // instead of doing nothing.
                if (VideoTaskStore.instance == null) {
                    throw new IllegalStateException("");
                }
                VideoTaskStore store = VideoTaskStore.instance;
                // Locking the store means code that also synchronizes on this store cannot run
                // between the drop and the re-creation of the table.
                synchronized (store) {
                    SQLiteDatabase database = null;
                    // Any failure in the drop or the re-creation is swallowed, so the restart and
                    // toast still follow even when the table was not rebuilt.
                    try {
                        // Drop the task table and let the helper create it again
                        database = store.helper.getWritableDatabase();
                        database.execSQL("DROP TABLE IF EXISTS VideoTasks");
                        // Calls the helper's own schema-creation method on the open database, so
                        // the table comes back empty but with the helper's current layout.
                        store.helper.onCreate(database);
                    } catch (Exception ignored) {
                    } finally {
                        CloseUtils.closeQuietly(database);
                    }
                }
                App.restartApp();
                Toast.makeText(this, "DB reset OK", Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: {
                // Replaces the stored query history with an empty array string rather than
                // deleting the key.
                ProfileStore.saveProfile("query_history", "[]");
                App.restartApp();
                Toast.makeText(this, "Profile reset OK", Toast.LENGTH_SHORT).show();
                break;
            }
            case 3: {
                // The default of "" stands for "no path set", which the length check below turns
                // into a prompt instead of a scan.
                String path = DeviceUtils.getPreferences().getString("bilibili_dl_path", "");
                if (path.length() == 0) {
                    Toast.makeText(this, "Set the path first, bro", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Scanning", Toast.LENGTH_SHORT).show();
                    // The scan runs asynchronously, and the callback builds the report once the
                    // segment list is delivered.
                    DownloadScanner.scanDownloadsAsync(new File(path), new Callback1<List<DownloadSegment>>() {
                        @Override
                        public void onCallback(List<DownloadSegment> downloadSegments) {
                            StringBuilder sbuild = new StringBuilder();
                            // For example, two segments give "entry_count=2" followed by two
                            // "cid=<cid> <url>" lines, one per segment in list order.
                            sbuild.append("entry_count=" + downloadSegments.size() + "\n");
                            for (DownloadSegment downloadSegment : downloadSegments) {
                                sbuild.append("cid=" + downloadSegment.cid + " " + downloadSegment.url + "\n");
                            }
                            // The scanner calls back on its own thread; the dialog is shown on the UI
                            // thread.
                            final String report = sbuild.toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(report);
                                }
                            });
                        }
                    });
                }
                break;
            }
            case 4: {
                Intent intent = new Intent(this, ApiTestActivity.class);
                startActivity(intent);
                break;
            }
            case 5: {
                Log.w("Utilities", "hasPermission: " + hasStoragePermission());
                String info = "hasPermission: " + hasStoragePermission() + "\n";
                // Writes a test file in the app data directory and shows the permission state
                // above that write log.
                showDialog(info + writeTest(DeviceUtils.getDataDirectory()));
                break;
            }
            case 6: {
                StringBuilder log = new StringBuilder();
                // Storage is prepared before probing, so the write tests run against directories
                // set up by DeviceUtils.
                DeviceUtils.prepareStorage(this);
                Log.w("Utilities", "hasPermission: " + hasStoragePermission());
                log.append("hasPermission: " + hasStoragePermission() + "\n");
                // A typical entry is /storage/emulated/0/Android/data/<pkg>/files: four parents up
                // gives /storage/emulated/0, and two parents up gives Android/data, beside which
                // the tv.danmaku.bili directory is tested.
                for (File container : ContextCompat.getExternalFilesDirs(this, null)) {
                    // an unmounted volume's entry is null
                    if (container == null) continue;
                    File externalStorage = container.getParentFile().getParentFile().getParentFile().getParentFile();
                    File bilibiliStorage = new File(container.getParentFile().getParentFile(), "tv.danmaku.bili");
                    log.append(writeTest(externalStorage)).append(writeTest(container)).append(writeTest(bilibiliStorage));
                }
                showDialog(log.toString());
                break;
            }
            case 7: {
                // Clears every key in the shared preferences with a synchronous commit; unlike the
                // other reset tools, this one does not restart the app.
                DeviceUtils.getPreferences().edit().clear().commit();
                Toast.makeText(this, "Settings wiped", Toast.LENGTH_SHORT).show();
                break;
            }
            case 8: {
                showDialog(loadAvxLibraries());
                break;
            }
            case 9: {
                showDialog(listAvxCores());
                break;
            }
            case 10: {
                // Builds three sections in order (client flags, parser servers, trusted hosts),
                // each printed as an Arrays.toString list such as "[a, b]".
                StringBuilder log = new StringBuilder("Flags:\n");
                if (RemoteConfig.instance == null) {
                    throw new IllegalStateException("");
                } else {
                    log.append(Arrays.toString(RemoteConfig.instance.getClientFlags()));
                }
                log.append("\nParser base API:\n");
                if (RemoteConfig.instance == null) {
                    throw new IllegalStateException("");
                } else {
                    log.append(Arrays.toString(RemoteConfig.instance.getParserServers()));
                }
                log.append("\nTrusted hosts:\n");
                if (RemoteConfig.instance == null) {
                    throw new IllegalStateException("");
                } else {
                    log.append(Arrays.toString(RemoteConfig.instance.getTrustedHosts()));
                }
                showDialog(log.toString());
                break;
            }
        }
    }

    /**
     * Reports the directory's read and write flags, then tries to create, write and close a small
     * file inside it; every step is both logged and appended to the returned text.
     */
    private static String writeTest(File container) {
        StringBuilder log = new StringBuilder();
        Log.w("Utilities", "writeTest, container: " + container.getAbsolutePath() + " r:" + container.canRead() + ", w:" + container.canWrite());
        log.append("writeTest, container: " + container.getAbsolutePath() + " r:" + container.canRead() + ", w:" + container.canWrite() + "\n");
        // Naming the file after the current millisecond gives each call a fresh name, so an
        // earlier leftover file does not affect the result.
        File fileTest = new File(container, System.currentTimeMillis() + ".temp");
        FileOutputStream fileOutputStream = null;
        try {
            Log.w("Utilities", "test writing to " + fileTest.getAbsolutePath());
            log.append("test writing to " + fileTest.getAbsolutePath() + "\n");
            fileOutputStream = new FileOutputStream(fileTest);
            fileOutputStream.write("Bilisound".getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            // "test passed" means opening, writing, flushing and closing all succeeded; the return
            // value of delete is not checked.
            fileTest.delete();
            Log.w("Utilities", "test passed");
            log.append("test passed\n");
        } catch (Exception e) {
            // Any exception, such as a missing directory or a denied permission, is reported as
            // "test failed" and the stack trace is printed.
            Log.w("Utilities", "test failed");
            log.append("test failed\n");
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return log.toString();
    }


    /**
     * True only when the read and write permissions are in the same state and read is granted,
     * which means both are granted.
     */
    private boolean hasStoragePermission() {
        return ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Each step is written to the log before its load call, so the last "loading ..." line shows
     * which library failed.
     */
    private String loadAvxLibraries() {
        StringBuilder log = new StringBuilder();
        log.append("device_info: " + DeviceUtils.getDeviceInfo() + "\n");
        log.append("trying to load libAvx in default path ...\n");
        try {
            log.append("loading libavx.so ...\n");
            // The four libraries load in this fixed order; the first failure skips the rest and
            // moves to the fallback.
            System.loadLibrary("avx");
            log.append("loading libavcodec-56.so ...\n");
            System.loadLibrary("avcodec-56");
            log.append("loading libavformat-56.so ...\n");
            System.loadLibrary("avformat-56");
            log.append("loading libavutil-54.so ...\n");
            System.loadLibrary("avutil-54");
            log.append("Done loading Avx in native mode.");
        } catch (Throwable e) {
            log.append("failed to load libAvx in default path.\n");
            log.append("trying to load libAvx in application path ...\n");
            log.append("deprecated\n");
            try {
                log.append("loading libavx.so ...\n");
                // The fallback loads only libavx.so, by absolute path, from the app's private
                // files directory.
                System.load(new File(getFilesDir(), "libavx.so").getAbsolutePath());
                log.append("Done loading Avx in native mode.");
            } catch (Throwable ne) {
                log.append("failed to load libAvx in application path.\n");
                log.append("Failed to load Avx in native mode.\n");
            }
        }
        return log.toString();
    }

    private static String listAvxCores() {
        StringBuilder log = new StringBuilder();
        // Writes one line per core returned for the application context, using each core's
        // toString.
        for (AvxCompatHelper.AvxCore core : AvxCompatHelper.getCompatibleCores(App.getInstance())) {
            log.append(core + "\n");
        }
        return log.toString();
    }

    private void showDialog(String text) {
        // Shows the text in a dialog whose OK button dismisses it; cancelable also lets back or an
        // outside tap close it.
        new MaterialDialog.Builder(this)
                .content(text)
                .positiveText(R.string.ui_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(true)
                .show();
    }
}
