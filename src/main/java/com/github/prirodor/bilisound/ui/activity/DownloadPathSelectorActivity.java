/*
 * Lets the user choose where downloads are saved by writing an absolute path under the "dl_path"
 * preference key and then closing. onCreate sorts the app-specific external files directories into
 * one internal and one external choice, and tapping either row saves it and finishes. The custom
 * option swaps the simple panel for a directory browser backed by DirectoryAdapter. In that
 * browser, list taps move the adapter's currentDir and refresh the path label, and OK saves that
 * directory only if it can be read and written.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.ui.adapter.DirectoryAdapter;
import com.github.prirodor.bilisound3.R;

import java.io.File;

public class DownloadPathSelectorActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.dir_selector_btn_ok)
    Button btnOK;
    @BindView(R.id.dir_selector_btn_cancel)
    Button btnCancel;

    @BindView(R.id.dir_selector_list_view)
    ListView listView;
    @BindView(R.id.dir_selector_current_path)
    TextView currentPath;

    @BindView(R.id.dir_selector_internal_storage)
    LinearLayout internalStorage;
    @BindView(R.id.dir_selector_external_storage)
    LinearLayout externalStorage;

    @BindView(R.id.dir_selector_internal_storage_path)
    TextView intStoragePath;
    @BindView(R.id.dir_selector_external_storage_path)
    TextView extStoragePath;

    @BindView(R.id.dir_selector_custom)
    LinearLayout customStorage;
    @BindView(R.id.dir_selector_simple_selector)
    ViewGroup simple;
    @BindView(R.id.dir_selector_complex_selector)
    ViewGroup complex;

    private DirectoryAdapter adapter;

    /**
     * First directory whose volume root is readable and writable; stays null when none qualifies,
     * which makes the internal and custom rows ignore taps.
     */
    private File internalDir;
    /**
     * Receives every other non-null directory, so when several fail the check it ends up holding
     * the last one.
     */
    private File externalDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_path_selector);
        ButterKnife.bind(this);
        File[] dirs = ContextCompat.getExternalFilesDirs(this, null);
        for (File dir:dirs) {
            if(dir!=null){
                // root of the storage volume that holds this app-specific directory
                File parent = dir.getParentFile().getParentFile().getParentFile().getParentFile();
                // With dirs [A, B] where only A's root is readable and writable, A becomes
                // internalDir and B externalDir; if both roots qualify, B still lands in
                // externalDir because internalDir is already set.
                if(internalDir == null && parent.canRead() && parent.canWrite()) {
                    internalDir = dir;
                }else{
                    externalDir = dir;
                }
            }
        }
        // X_X marks a slot that no directory filled; tapping that row then does nothing.
        intStoragePath.setText(internalDir!=null?internalDir.getAbsolutePath():"X_X");
        extStoragePath.setText(externalDir!=null?externalDir.getAbsolutePath():"X_X");

        internalStorage.setOnClickListener(view -> {
            if(internalDir == null) return;
            // commit() writes synchronously, so the path is stored before finish() closes the
            // screen.
            DeviceUtils.getPreferences().edit()
                    .putString("dl_path",internalDir.getAbsolutePath())
                    .commit();
            finish();
        });
        externalStorage.setOnClickListener(view -> {
            if(externalDir == null) return;
            DeviceUtils.getPreferences().edit()
                    .putString("dl_path",externalDir.getAbsolutePath())
                    .commit();
            finish();
        });
        customStorage.setOnClickListener(view -> {
            if(internalDir == null) return;
            hideGroup(simple);
            showViews(complex);
        });

        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        adapter = new DirectoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            adapter.navigateTo(adapter.getEntry(position));
            // The label is refreshed after each navigation so it always shows the adapter's
            // current directory.
            currentPath.setText(adapter.currentDir.getAbsolutePath());
        });
        currentPath.setText(adapter.currentDir.getAbsolutePath());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dir_selector_btn_ok:
                // After a successful save there is no break, so control falls into the cancel case
                // and the activity finishes.
                if(adapter.currentDir.canRead() && adapter.currentDir.canWrite()) {
                    DeviceUtils.getPreferences().edit()
                            .putString("dl_path",adapter.currentDir.getAbsolutePath())
                            .commit();
                }else{
                    new MaterialDialog.Builder(this)
                            .content(R.string.hint_directory_is_not_rw)
                            .negativeText(R.string.ui_retry)
                            .onNegative((dialog, which) -> dialog.dismiss())
                            .cancelable(false)
                            .show();
                    // Returning skips finish(), leaving the browser open on the same directory so
                    // another can be picked.
                    return;
                }
            case R.id.dir_selector_btn_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the AVAnalytics.onPause call below so the analytics session follows the
        // activity's visible time.
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}
