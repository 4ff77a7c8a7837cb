/*
 * Shows the download task queue in a RecyclerView and lets the user inspect, start, stop and
 * delete tasks. A tap opens a finished task's audio file or its log dialog. A long press enters
 * select mode, where taps toggle tasks in the adapter's items collection and a bottom bar acts on
 * that selection. While the activity is resumed, queue changes arrive as EventBus events, and
 * refreshItems turns them into targeted adapter notifications. refreshItems also switches between
 * the list, an empty placeholder and the bottom bar. The adapter's selectMode flag and items
 * collection are shared state that every handler reads and exitSelectMode resets.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.App;
import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound.ui.adapter.TaskQueueAdapter;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.io.File;
import java.util.UUID;

@LoggerTag("")
public class TaskQueueActivity extends BaseActivity {
    /**
     * Created in onCreate; refreshItems treats a null adapter as an empty queue. Its selectMode
     * flag and items collection hold the selection that the bottom-bar buttons act on.
     */
    TaskQueueAdapter adapter;
    @BindView(R.id.task_queue_recycler_view)
    RecyclerView taskQueueRecyclerView;
    private LinearLayoutManager layoutManager;
    @BindView(R.id.task_queue_nothing_placeholder)
    View taskMgrNothing;
    @BindView(R.id.bili_smart_select_all_checkbox)
    CheckBox bottomSelectAllCheckBox;
    @BindView(R.id.bili_smart_start_button)
    ImageButton bottomStart;
    @BindView(R.id.taskMgr_stop)
    ImageButton bottomStop;
    @BindView(R.id.taskMgr_delete)
    ImageButton bottomDelete;
    @BindView(R.id.taskMgr_bottom_bar)
    View bottomBar;
    @BindView(R.id.task_queue_data_section_container)
    ViewGroup dataSectionContainer;

    private float offset = 0.f;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_task_queue);
        ButterKnife.bind(this);
        initToolbar();
        initViews();
        setToolbarTitle(getString(R.string.taskmgr));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Measures the bottom bar with unspecified specs so its natural height is known before the
        // first layout, even while the bar is hidden.
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        bottomBar.measure(w, h);

        // Extends the list's bottom padding by the bar's height so the last rows can scroll clear
        // of the bar. Because clip-to-padding is turned off below, rows still draw through the
        // padded area while scrolling.
        taskQueueRecyclerView.setPadding(0,
                taskQueueRecyclerView.getPaddingTop(),
                0,
                taskQueueRecyclerView.getPaddingBottom() + bottomBar.getMeasuredHeight());

        setupBottomBar(bottomBar);

        taskQueueRecyclerView.setClipToPadding(false);
        adapter = new TaskQueueAdapter(this);
        layoutManager = new LinearLayoutManager(this);
        ((SimpleItemAnimator) taskQueueRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        taskQueueRecyclerView.setAdapter(adapter);
        taskQueueRecyclerView.setLayoutManager(layoutManager);
        // The listener is registered through a static setter on the adapter class rather than on
        // this adapter instance.
        TaskQueueAdapter.setOnTaskItemListener(new TaskQueueAdapter.OnTaskItemListener() {
            @Override
            public void onItemClick(int position) {
                final DownloadSegment task = TaskQueue.getTask(position);
                // In select mode a tap only toggles the task and syncs the select-all box. The box
                // is checked exactly when the selection size equals the queue size, for example 3
                // selected of 3 queued checks it and 2 of 3 unchecks it.
                if (adapter.selectMode) {
                    adapter.toggleItem(task);
                    bottomSelectAllCheckBox.setChecked(adapter.items.size() == TaskQueue.count());
                } else {
                    try {
                        // Status 4 opens the file at task.label with an audio viewer; any other
                        // status shows the task log instead.
                        if (task.getStatus() == 4) {
                            File file = new File(task.label);
                            if (file.exists()) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri uri = FileProvider.getUriForFile(App.getInstance(), "com.github.prirodor.bilisound.FileProvider", file);
                                intent.setDataAndType(uri, "audio/*");
                                startActivity(intent);
                            }
                        } else {
                            // The dialog cannot be cancelled by touching outside it or pressing
                            // back, so one of its three buttons must close it. The refresh button
                            // re-reads the live log buffer into the content.
                            new MaterialDialog.Builder(TaskQueueActivity.this)
                                    .title(R.string.task_log)
                                    .content(task.logBuffer.toString())
                                    .positiveText(R.string.ui_refresh)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            materialDialog.setContent(task.logBuffer.toString());
                                        }
                                    })
                                    .neutralText(R.string.feedback)
                                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                            materialDialog.dismiss();
                                            // The task object is kept in App.extras under a fresh
                                            // random key, and only that key string travels in the
                                            // intent.
                                            String id = UUID.randomUUID().toString();
                                            App.extras.put(id, task);
                                            Intent intent = new Intent(TaskQueueActivity.this, FeedbackActivity.class);
                                            intent.putExtra("FeedbackActivity/FEEDBACK_TASK_BUCKET_ID", id);
                                            startActivity(intent);
                                        }
                                    })
                                    .negativeText(R.string.ui_close)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                            materialDialog.dismiss();
                                        }
                                    })
                                    .cancelable(false)
                                    .show();
                        }
                    } catch (Exception e) {
                    }

                }
            }

            @Override
            public boolean onItemLongClick(int position) {
                // Returns true in both branches so the long press is consumed.
                if (adapter.selectMode) return true;
                else {
                    // Clears any stale selection before switching the adapter into select mode,
                    // then selects the pressed task as the first item.
                    exitSelectMode();
                    adapter.selectMode = true;
                    adapter.notifyDataSetChanged();
                    bottomBar.setVisibility(View.VISIBLE);
                    adapter.toggleItem(TaskQueue.getTask(position));
                    return true;
                }
            }
        });

        bottomStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each selected task is passed to TaskQueue.resume, then the selection is dropped
                // and the bar is hidden.
                for (DownloadSegment task : adapter.items) {
                    TaskQueue.resume(task);
                }
                adapter.clearSelection();
                exitSelectMode();
            }
        });

        bottomStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button roles are swapped from what their placement suggests: the negative
                // button, labelled continue, performs the stop, while the positive one, labelled
                // cancel, only dismisses.
                new MaterialDialog.Builder(TaskQueueActivity.this)
                        .content(R.string.stop_all_task)
                        .negativeText(R.string.ui_continue)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                materialDialog.dismiss();
                                for (DownloadSegment task : adapter.items) {
                                    TaskQueue.cancel(task);
                                }
                                adapter.clearSelection();
                                exitSelectMode();
                            }
                        })
                        .positiveText(R.string.ui_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        })
                        .cancelable(false)
                        .show();
            }
        });
        bottomDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with stop, the negative button performs the action, calling TaskQueue.remove
                // with false for every selected task before leaving select mode.
                new MaterialDialog.Builder(TaskQueueActivity.this)
                        .content(R.string.delete_all_task)
                        .negativeText(R.string.ui_continue)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                materialDialog.dismiss();
                                for (DownloadSegment task : adapter.items) {
                                    TaskQueue.remove(task, false);
                                }
                                adapter.clearSelection();
                                exitSelectMode();
                            }
                        })
                        .positiveText(R.string.ui_cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        })
                        .cancelable(false)
                        .show();
            }
        });
        bottomSelectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click fires after the box has toggled, so isChecked gives the new state.
                // Checked replaces the selection with every queued task; unchecked clears it.
                if (bottomSelectAllCheckBox.isChecked()) {
                    adapter.items.clear();
                    adapter.items.addAll(TaskQueue.getTasks());
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.clearSelection();
                }
            }
        });
        refreshItems(0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the bar, leaves select mode and empties the selection, then notifies a full data
     * change so every row is rebound in normal mode.
     */
    final void exitSelectMode() {
        bottomBar.setVisibility(View.GONE);
        adapter.selectMode = false;
        adapter.items.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        // Events are only received while the activity is resumed, so the list is refreshed here
        // for the changes made while it was paused.
        EventBus.bind(this);
        refreshItems(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        EventBus.unbind(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // In select mode, back only leaves select mode and consumes the key. Otherwise the
                // activity finishes and the key is still passed to the superclass.
                if (adapter.selectMode) {
                    exitSelectMode();
                    return true;
                } else finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The what argument chooses the adapter notification. 0 redraws everything, while 1, 2 and 3
     * insert, remove or change the row at index param, and each is skipped when param is negative.
     * Other values notify nothing. For example, (2, 5) removes row 5 and (3, -1) changes nothing,
     * yet in both cases the visibility below is recomputed.
     */
    public final void refreshItems(int what, int param) {
        try {
            if (adapter != null)
                switch (what) {
                    case 1:
                        if (param >= 0)
                            adapter.notifyItemInserted(param);
                        break;
                    case 2:
                        if (param >= 0)
                            adapter.notifyItemRemoved(param);
                        break;
                    case 3:
                        if (param >= 0)
                            adapter.notifyItemChanged(param);
                        break;
                    case 0:
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            else {
                // Without an adapter the queue is shown as empty and the method stops here.
                taskQueueRecyclerView.setVisibility(View.GONE);
                taskMgrNothing.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                return;
            }
            // An empty list shows only the placeholder. A non-empty list is visible, and the
            // bottom bar appears only while select mode is on.
            boolean listEmpty = true;
            try {
                if (adapter != null)
                    if (adapter.getItemCount() != 0)
                        listEmpty = false;
            } catch (Exception e) {

            }
            taskQueueRecyclerView.setVisibility(listEmpty ? View.GONE : View.VISIBLE);
            taskMgrNothing.setVisibility(listEmpty ? View.VISIBLE : View.GONE);
            bottomBar.setVisibility((listEmpty || !adapter.selectMode) ? View.GONE : View.VISIBLE);
        } catch (Exception e) {

        }
    }

    @Override
    public void finish() {
        super.finish();
        // Both the home button and the back key reach this override, so each exit from here plays
        // the pop-out transition.
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }

    @BindEventBus
    public void onEvent(final Event event) {
        // Queue events carry an int pair {what, param} that is passed straight to refreshItems.
        // Both branches post to the UI thread because they touch views.
        if (TaskQueue.queueEvent.equals(event)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int[] body = (int[]) event.body();
                    refreshItems(body[0], body[1]);
                }
            });
        } else if (TaskQueueAdapter.selectionChangedEvent.equals(event)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bottomSelectAllCheckBox.setChecked(adapter.items.size() == TaskQueue.count());
                }
            });
        }
    }
}
