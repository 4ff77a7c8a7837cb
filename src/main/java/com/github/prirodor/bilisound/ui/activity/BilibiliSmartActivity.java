/*
 * Lists downloaded video segments found under the saved download directory and lets the user pick
 * some and queue them as tasks. loadParts reads the "bilibili_dl_path" preference; when it is
 * empty the user is sent to BilibiliDownloadPathSelectorActivity, and loadParts runs again when
 * that screen returns. For a valid directory it starts an asynchronous scan whose callback refills
 * the shared videoParts list and refreshes the adapter, then it wires up the list, the per-item
 * selection toggle, the select-all box and the start button. The selection lives in the adapter's
 * selectedSegments and is emptied once the selected segments are enqueued.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.actions.DownloadScanner;
import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound.ui.adapter.SmartSegmentAdapter;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.callback.Callback1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BilibiliSmartActivity extends BaseActivity {
    @BindView(R.id.bili_smart_recycler)
    RecyclerView recyclerView;
    @BindView(R.id.bili_smart_nothing)
    View nothingView;
    @BindView(R.id.bili_smart_progress_bar)
    View progressBar;
    @BindView(R.id.bili_smart_bottom_bar)
    View bottomBar;
    @BindView(R.id.bili_smart_select_all_checkbox)
    CheckBox selectAllCheckbox;
    @BindView(R.id.bili_smart_start_button)
    ImageButton startButton;
    /**
     * The same list object the adapter renders; the scan callback refills it in place with clear
     * then addAll so the adapter keeps seeing it. Each loadParts call replaces it with a new list.
     */
    List<DownloadSegment> videoParts;
    SmartSegmentAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Results go through runOnUiThread because they touch views and the adapter, so the updates
     * run on the main thread whichever thread the scanner calls back on. The empty view is chosen
     * from the item count after the refill, e.g. a scan finding zero segments shows nothingView.
     */
    private Callback1<List<DownloadSegment>> scanCallback =
        new Callback1<List<DownloadSegment>>() {
            @Override public void onCallback(final List<DownloadSegment> parts) {
                BilibiliSmartActivity.this.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        hideView(progressBar);
                        videoParts.clear();
                        videoParts.addAll(parts);
                        adapter.notifyDataSetChanged();
                        if (adapter.getItemCount() > 0) {
                            hideView(nothingView);
                        } else {
                            showViews(nothingView);
                        }
                    }
                });
            }
        };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bili_smart);
        ButterKnife.bind(this);
        initToolbar();
        initViews();
        showTitle(getString(R.string.smart_extract));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.loadParts();
    }

    /**
     * There are three early exits before the list is set up: no saved path, which shows the
     * first-time dialog; a path that is missing or not a directory; and an exception while
     * building the File. Each shows the empty view, and only the valid-directory path goes on to
     * create the adapter.
     */
    private void loadParts() {
        videoParts = new ArrayList<>();
        String dlPathStr = DeviceUtils.getPreferences().getString("bilibili_dl_path", "");
        // check if directory is set
        if (dlPathStr.length() == 0) {
            hideView(progressBar);
            showViews(nothingView);
            // Neither cancelable nor auto-dismissing, so the dialog stays until a button is
            // pressed and each handler dismisses it itself. Continue opens the selector with
            // request code 270, which onActivityResult watches for, while Cancel closes this
            // screen.
            new MaterialDialog.Builder(this)
                .content(getString(R.string.smart_first_time_hint))
                .cancelable(false)
                .autoDismiss(false)
                .positiveText(R.string.ui_continue)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog,
                        DialogAction which) {
                        dialog.dismiss();
                        BilibiliSmartActivity.this.startActivityForResult(
                            new Intent(BilibiliSmartActivity.this,
                                BilibiliDownloadPathSelectorActivity.class),
                            270);
                    }
                })
                .negativeText(R.string.ui_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog,
                        DialogAction which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .show();
            return;
        }
        try {
            File dlDir = new File(dlPathStr);
            if (!dlDir.exists() || !dlDir.isDirectory()) {
                hideView(progressBar);
                showViews(nothingView);
                return;
            } else {
                showViews(progressBar);
                // Only this branch leaves the progress bar visible; the scan callback hides it
                // when results arrive.
                DownloadScanner.scanDownloadsAsync(dlDir, scanCallback);
            }
        } catch (Exception e) {
            showViews(nothingView);
            return;
        }
        showViews(bottomBar);
        adapter = new SmartSegmentAdapter(this, videoParts);
        layoutManager = new LinearLayoutManager(this);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // The listener is set through a static method on the adapter class, and it is set again on
        // every loadParts call.
        SmartSegmentAdapter.setItemClickListener(new SmartSegmentAdapter.OnItemClickListener() {
            @Override public void onItemClick(int position) {
                DownloadSegment segment = videoParts.get(position);
                // do not select when the task is queued
                if (TaskQueue.containsTask(segment)) {
                    return;
                }
                // Toggles membership: a segment already selected is removed, otherwise it is
                // added. The checkbox is then synced with whether every segment is now selected.
                if (adapter.selectedSegments.contains(segment)) {
                    adapter.selectedSegments.remove(segment);
                } else {
                    adapter.selectedSegments.add(segment);
                }
                adapter.notifyDataSetChanged();
                selectAllCheckbox.setChecked(adapter.isAllSelected());
                // The bar is only shown here when the selection is non-empty; nothing in this
                // handler hides it.
                if (adapter.getSelectedCount() != 0) {
                    showViews(bottomBar);
                }
            }
        });
        // Size 0 in UNSPECIFIED mode, so the bar measures to its natural height before it has been
        // laid out.
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bottomBar.measure(unspecifiedSpec, unspecifiedSpec);
        showViews(bottomBar);
        // Adds the bar's height to the list's bottom padding so the last rows can scroll clear of
        // the bar, e.g. a 56 px bar on a padding of 8 gives 64.
        recyclerView.setPadding(recyclerView.getPaddingLeft(),
            recyclerView.getPaddingTop(),
            recyclerView.getPaddingRight(),
            recyclerView.getPaddingBottom() + bottomBar.getMeasuredHeight());
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With nothing selected only a prompt toast appears. Once enqueued, segments can
                // no longer be toggled, because the item click handler checks
                // TaskQueue.containsTask first.
                if (adapter.getSelectedCount() > 0) {
                    TaskQueue.enqueue(adapter.selectedSegments);
                    adapter.clearSelection();
                    Toast.makeText(BilibiliSmartActivity.this,
                        R.string.task_added,
                        Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BilibiliSmartActivity.this,
                        R.string.select_part, Toast.LENGTH_SHORT).show();
                }
            }
        });
        selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Acts as a toggle: if any segment is unselected, the selection is replaced with
                // every segment in the adapter; if all are already selected, it is cleared.
                if (!adapter.isAllSelected()) {
                    adapter.selectedSegments.clear();
                    adapter.selectedSegments.addAll(adapter.segments);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.clearSelection();
                }
                selectAllCheckbox.setChecked(adapter.isAllSelected());
                if (adapter.getSelectedCount() != 0) {
                    showViews(bottomBar);
                }
            }
        });
    }

    @Override public void finish() {
        super.finish();
        // Swaps in the pop-out exit animation for every close path, including the up arrow and the
        // first-time dialog's Cancel.
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the result code is, because the selector stores the path in preferences
        // itself. If the user left the selector without saving, the path is still empty and the
        // first-time dialog appears again.
        if (requestCode == 270) {
            this.loadParts();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The toolbar up arrow closes the screen, sharing the exit animation set in finish.
        if (i == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

    @Override protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }
}
