/*
 * Binds the views of a TaskQueueActivity. The constructor looks up each required view in the
 * source hierarchy by id, casts it to the field's type and assigns it to the activity's
 * package-visible field. Each lookup passes a field description that names the field in the error
 * when a view is missing or has the wrong type. The binding keeps one reference to its target, and
 * unbind clears that reference first, so a second unbind throws IllegalStateException instead of
 * running twice.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

public class TaskQueueActivity_ViewBinding implements Unbinder {
    private TaskQueueActivity target;

    @UiThread
    public TaskQueueActivity_ViewBinding(TaskQueueActivity target, View source) {
        this.target = target;

        target.bottomSelectAllCheckBox = Utils.findRequiredViewAsType(source, R.id.bili_smart_select_all_checkbox, "field 'bottomSelectAllCheckBox'", CheckBox.class);
        target.bottomStart = Utils.findRequiredViewAsType(source, R.id.bili_smart_start_button, "field 'bottomStart'", ImageButton.class);
        target.bottomStop = Utils.findRequiredViewAsType(source, R.id.taskMgr_stop, "field 'bottomStop'", ImageButton.class);
        target.bottomDelete = Utils.findRequiredViewAsType(source, R.id.taskMgr_delete, "field 'bottomDelete'", ImageButton.class);
        target.bottomBar = Utils.findRequiredView(source, R.id.taskMgr_bottom_bar, "field 'bottomBar'");
        target.taskMgrNothing = Utils.findRequiredView(source, R.id.task_queue_nothing_placeholder, "field 'taskMgrNothing'");
        target.dataSectionContainer = Utils.findRequiredViewAsType(source, R.id.task_queue_data_section_container, "field 'dataSectionContainer'", ViewGroup.class);
        target.taskQueueRecyclerView = Utils.findRequiredViewAsType(source, R.id.task_queue_recycler_view, "field 'taskQueueRecyclerView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TaskQueueActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;


        // Nulls every bound field, so the activity no longer holds these views once unbind
        // returns.
        target.bottomSelectAllCheckBox = null;
        target.bottomStart = null;
        target.bottomStop = null;
        target.bottomDelete = null;
        target.bottomBar = null;
        target.taskMgrNothing = null;
        target.dataSectionContainer = null;
        target.taskQueueRecyclerView = null;
    }
}
