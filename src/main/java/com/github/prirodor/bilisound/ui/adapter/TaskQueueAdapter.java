package com.github.prirodor.bilisound.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Lists the task queue in queue order, one row per task with its state; in select mode every row
 * shows a checkbox and items holds the selected tasks.
 */
public final class TaskQueueAdapter extends RecyclerView.Adapter {
    public static final Event selectionChangedEvent = Event.create("task_queue_selection_changed");
    /**
     * The listener is static, so it is shared by every instance and set once for all of them.
     */
    private static OnTaskItemListener taskItemListener;
    private final Context context;
    private final LayoutInflater inflater;
    public final List<DownloadSegment> items = new ArrayList<>();
    public boolean selectMode = false;

    public interface OnTaskItemListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);
    }

    public TaskQueueAdapter(Activity activity) {
        context = activity;
        inflater = LayoutInflater.from(activity);
    }

    public static void setOnTaskItemListener(OnTaskItemListener listener) {
        taskItemListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.view_task_queue_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        DownloadSegment task = TaskQueue.getTask(position);
        itemHolder.titleView.setText(StringEscapeUtils.unescapeHtml4(String.valueOf(task.title)));
        itemHolder.partView.setText(task.page + ". " + ("".equals(task.part) || task.part == null
                ? String.format(context.getString(R.string.part_x), String.valueOf(task.page)) : task.part));
        itemHolder.stateView.setText(stateText(task));
        itemHolder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        itemHolder.checkBox.setChecked(items.contains(task));
    }

    /**
     * A failed or stopped flag wins over the status; the status is the step the task is at.
     */
    private String stateText(DownloadSegment task) {
        if (task.getFlag() == 1) return context.getString(R.string.task_state_failed);
        if (task.getFlag() == 2) return context.getString(R.string.task_state_stopped);
        switch (task.getStatus()) {
            case 0:
                return context.getString(R.string.task_state_downloading, Math.max(task.stateCode, 0));
            case 1:
                return context.getString(R.string.task_state_extracting);
            case 3:
                return context.getString(R.string.task_state_starting);
            case 4:
                return context.getString(R.string.task_state_finished);
            default:
                return context.getString(R.string.task_state_waiting);
        }
    }

    @Override
    public int getItemCount() {
        return TaskQueue.count();
    }

    public void toggleItem(DownloadSegment task) {
        if (!items.remove(task)) items.add(task);
        notifyDataSetChanged();
        EventBus.broadcast(selectionChangedEvent);
    }

    public void clearSelection() {
        items.clear();
        notifyDataSetChanged();
        EventBus.broadcast(selectionChangedEvent);
    }

    final class ItemHolder extends RecyclerView.ViewHolder {
        TextView titleView, partView, stateView;
        CheckBox checkBox;

        ItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.task_queue_item_title);
            partView = (TextView) itemView.findViewById(R.id.task_queue_item_part);
            stateView = (TextView) itemView.findViewById(R.id.task_queue_item_state);
            checkBox = (CheckBox) itemView.findViewById(R.id.task_queue_item_checkbox);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (taskItemListener != null) taskItemListener.onItemClick(getLayoutPosition());
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return taskItemListener != null && taskItemListener.onItemLongClick(getLayoutPosition());
                }
            });
        }
    }
}
