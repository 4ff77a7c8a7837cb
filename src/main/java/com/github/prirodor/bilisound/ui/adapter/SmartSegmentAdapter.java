/*
 * RecyclerView adapter showing DownloadSegment rows, each with a checkbox, the AV id and page
 * number, the part title and the video title. The selection is kept in selectedSegments as segment
 * objects. A segment already in TaskQueue shows checked and disabled. Item clicks go to one static
 * listener with the adapter position, which equals the index into segments because this adapter
 * has no header or footer rows.
 */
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public final class SmartSegmentAdapter extends RecyclerView.Adapter {
    public static final Event event = Event.create("e807f0b3f3488ed3400c82e6f85b9344");
    /**
     * Static, so it is shared by every instance and the last one set wins.
     */
    private static OnItemClickListener itemClickListener;
    private final Context context;
    private final LayoutInflater inflater;
    public final List<DownloadSegment> segments;
    /**
     * Holds segment objects; DownloadSegment does not override equals, so contains matches by
     * reference.
     */
    public List<DownloadSegment> selectedSegments;
    private boolean selectable = true;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SmartSegmentAdapter(Activity activity, List<DownloadSegment> segments) {
        context = activity;
        this.segments = segments;
        inflater = LayoutInflater.from(activity);
        selectedSegments = new ArrayList<>();
    }

    public static void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.view_bili_smart_item, parent, false);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        DownloadSegment segment = segments.get(position);
        // Visibility is set again on every bind because holders are reused across rows.
        itemHolder.checkBox.setVisibility(View.VISIBLE);
        itemHolder.checkBox.setEnabled(!TaskQueue.containsTask(segment));
        // A queued segment shows as checked even when it is not in selectedSegments.
        itemHolder.checkBox.setChecked(TaskQueue.containsTask(segment) || selectedSegments.contains(segment));
        // For aid 170001 and page 2 this shows "AV170001 " followed by part_x filled with "2".
        itemHolder.idView.setText("AV" + segment.aid + " " + String.format(context.getString(R.string.part_x), String.valueOf(segment.page)));
        // An empty part hides the subtitle; a null part keeps it visible.
        itemHolder.segmentTitleView.setVisibility("".equals(segment.part) ? View.GONE : View.VISIBLE);
        itemHolder.segmentTitleView.setText(segment.part);
        // String.valueOf turns a null title into the text "null" instead of throwing.
        itemHolder.titleView.setText(StringEscapeUtils.unescapeHtml4(String.valueOf(segment.title)));
    }

    @Override
    public int getItemCount() {
        return segments.size();
    }

    final class ItemHolder extends RecyclerView.ViewHolder {
        TextView titleView, idView, segmentTitleView;
        CheckBox checkBox;

        ItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.bili_smart_item_title);
            segmentTitleView = (TextView) itemView.findViewById(R.id.bili_smart_item_segment_title);
            idView = (TextView) itemView.findViewById(R.id.bili_smart_item_id);
            checkBox = (CheckBox) itemView.findViewById(R.id.bili_smart_item_extra_checkbox);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The layout position is passed straight through as the index into
                        // segments.
                        itemClickListener.onItemClick(getLayoutPosition());
                    }
                }
            });
        }
    }

    /**
     * Here a segment counts as selectable when its cid is not in TaskQueue, a check by cid, while
     * onBindViewHolder checks by segment. For example, four segments with one cid queued and three
     * selected gives true.
     */
    public boolean isAllSelected() {
        int selectedCount = selectedSegments.size();
        List<DownloadSegment> selectableSegments = new ArrayList<>();
        for (DownloadSegment segment : segments)
            if (!TaskQueue.containsCid(segment.cid)) selectableSegments.add(segment);
        int selectableCount = selectableSegments.size();
        return selectedCount == selectableCount;
    }

    public void clearSelection() {
        // Rows are rebound after the selection is emptied, so no checkbox stays checked except for
        // queued segments.
        selectedSegments.clear();
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedSegments.size();
    }
}
