/*
 * RecyclerView adapter that lists a video's pages as checkboxes, with optional header and footer
 * views around them. Adapter positions shift by one when headerView is set, and both binding and
 * clicks convert back to an index into pages. Pages already referenced by TaskQueue show greyed,
 * checked and disabled. Other pages show checked when their index is in selectedPages or when
 * isAllSelected holds. Clicks go to one static listener.
 */
package com.github.prirodor.bilisound.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.model.VideoPage;
import com.github.prirodor.bilisound3.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public final class SearchPageAdapter extends RecyclerView.Adapter {
    /**
     * Static, so the last listener set applies to every instance.
     */
    private static OnPageClickListener pageClickListener;
    private final Context context;
    private final LayoutInflater inflater;
    public final List<VideoPage> pages;
    /**
     * Keyed by index into pages, not by adapter position.
     */
    public final SparseBooleanArray selectedPages;
    public View footerView, headerView;

    public interface OnPageClickListener {
        void onPageClick(int position);
    }

    public SearchPageAdapter(Activity activity, List<VideoPage> pages) {
        context = activity;
        inflater = LayoutInflater.from(activity);
        selectedPages = new SparseBooleanArray();
        this.pages = pages;
    }

    public static void setPageClickListener(OnPageClickListener listener) {
        pageClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // View types are 0 for the header, 1 for a page row and 2 for the footer. With a header,
        // five pages and a footer there are seven rows: position 0 is the header and 6 the footer.
        if (position == 0 && headerView != null) return 0x0;
        if (position == getItemCount() - 1 && footerView != null) return 0x2;
        return 0x1;
    }

    @Override
    public int getItemCount() {
        // Counts the pages plus one each for a header and a footer when set.
        return pages.size() + (headerView == null ? 0 : 1) + (footerView == null ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (headerView != null && viewType == 0x0)
            return new PageHolder(headerView, 0x0);
        if (footerView != null && viewType == 0x2)
            return new PageHolder(footerView, 0x2);
        View itemView = inflater.inflate(R.layout.view_search_result_segment_item, parent, false);
        return new PageHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageHolder pageHolder = (PageHolder) holder;
        // Header and footer rows have no checkbox, so nothing is bound for them.
        if (getItemViewType(position) == 0x0 || getItemViewType(position) == 0x2) return;
        // Converts the layout position to a page index, so with a header, position 3 maps to pages
        // index 2.
        position = headerView == null ? pageHolder.getLayoutPosition() : pageHolder.getLayoutPosition() - 1;
        boolean dupe = TaskQueue.containsTaskRef(pages.get(position));
        // An empty part falls back to the part_x string filled with the page number, and the text
        // is HTML-unescaped before display.
        pageHolder.checkBox.setText(pages.get(position).page + ". " + StringEscapeUtils.unescapeHtml4(pages.get(position).part.equals("") ? String.format(context.getString(R.string.part_x), pages.get(position).page + "") : pages.get(position).part));
        int fontColor = context.getResources().getColor(dupe ? R.color.black_light : R.color.bs_blue);
        pageHolder.checkBox.setTextColor(fontColor);
        // A dupe page shows as checked even though it is never in selectedPages.
        pageHolder.checkBox.setChecked(isAllSelected() || selectedPages.indexOfKey(position) >= 0 || dupe);
        pageHolder.checkBox.setEnabled(!dupe);
    }

    final class PageHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        PageHolder(View itemView) {
            this(itemView, 0x1);
        }

        PageHolder(View itemView, int type) {
            super(itemView);
            // The header gets a listener with an empty body; the footer gets none and, like the
            // header, has no checkBox.
            if (type == 0x0) itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            else if (type == 0x1) {
                checkBox = (CheckBox) itemView.findViewById(R.id.inc_view_video_page_ckb);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the page index, one less than the layout position when a header
                        // is present.
                        if (pageClickListener != null)
                            pageClickListener.onPageClick(headerView == null ? getLayoutPosition() : (getLayoutPosition() - 1));
                    }
                });
            }
        }
    }

    /**
     * Compares counts only: true when the number of selected indices equals the number of pages
     * not in TaskQueue, including zero selected with zero selectable.
     */
    public boolean isAllSelected() {
        int selectedCount = selectedPages.size();
        int selectableCount = getSelectablePages().size();
        return selectedCount == selectableCount;
    }

    public List<VideoPage> getSelectablePages() {
        List<VideoPage> selectablePages = new ArrayList<>();
        for (VideoPage page : pages)
            if (!TaskQueue.containsTaskRef(page)) selectablePages.add(page);
        return selectablePages;
    }

    public void clearSelection() {
        // notifyDataSetChanged rebinds every row so the checkboxes show the cleared state.
        selectedPages.clear();
        notifyDataSetChanged();
    }
}
