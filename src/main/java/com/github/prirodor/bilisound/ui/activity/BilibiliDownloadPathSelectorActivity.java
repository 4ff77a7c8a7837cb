/*
 * Lets the user walk the file system and pick a directory, which becomes the download path that
 * BilibiliSmartActivity scans. A DirectoryAdapter holds the browsing state: tapping an entry moves
 * the adapter into it, and the path label is then refreshed from the adapter's currentDir. OK
 * writes that path to shared preferences under "bilibili_dl_path" and closes the screen, while
 * Cancel closes it without writing anything.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.ui.adapter.DirectoryAdapter;
import com.github.prirodor.bilisound3.R;

public class BilibiliDownloadPathSelectorActivity extends BaseActivity implements View.OnClickListener {
    @BindView(R.id.dir_selector_btn_ok)
    Button btnOK;
    @BindView(R.id.dir_selector_btn_cancel)
    Button btnCancel;
    @BindView(R.id.dir_selector_list_view)
    ListView listView;
    @BindView(R.id.dir_selector_current_path)
    TextView currentPath;

    /**
     * Single source of the browsing state; its currentDir feeds both the path label and the value
     * saved on OK.
     */
    private DirectoryAdapter pathAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bilibili_download_path_selector);
        ButterKnife.bind(this);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        pathAdapter = new DirectoryAdapter(this);
        listView.setAdapter(pathAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a hint: when the tapped entry's path ends in the Bilibili app's download
                // folder a toast appears, but navigation below still happens exactly as for any
                // other entry.
                if (pathAdapter.getEntry(position).getAbsolutePath()
                    .endsWith("/Android/data/tv.danmaku.bili/download")) {
                    Toast.makeText(BilibiliDownloadPathSelectorActivity.this, R.string.almost_here,
                        Toast.LENGTH_LONG).show();
                }
                pathAdapter.navigateTo(pathAdapter.getEntry(position));
                // Read after navigateTo so the label shows the directory just entered rather than
                // the one left behind.
                currentPath.setText(pathAdapter.currentDir.getAbsolutePath());
            }
        });
        // Shows the adapter's starting directory before the user has tapped anything.
        currentPath.setText(pathAdapter.currentDir.getAbsolutePath());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dir_selector_btn_cancel:
                finish();
                break;
            case R.id.dir_selector_btn_ok:
                // Readability is the only check before saving; an unreadable directory keeps the
                // selector open and shows a dialog instead.
                if (pathAdapter.currentDir.canRead()) {
                    // commit writes synchronously, so the new path is already stored when finish
                    // returns to the caller, whose onActivityResult rereads the preference.
                    DeviceUtils.getPreferences().edit()
                        .putString("bilibili_dl_path",
                            pathAdapter.currentDir.getAbsolutePath())
                        .commit();
                    finish();
                } else {
                    // Back and outside taps can't close this dialog; its only button just
                    // dismisses it, leaving the user in the selector to pick another directory.
                    new MaterialDialog.Builder(this)
                        .content(R.string.hint_directory_is_not_rw)
                        .negativeText(R.string.ui_retry)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog,
                                DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .cancelable(false)
                        .show();
                }
                break;
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics SDK sees when this screen is
        // visible.
        AVAnalytics.onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}
