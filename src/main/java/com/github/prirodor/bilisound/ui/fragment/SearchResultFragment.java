/*
 * Shows one video's details and its list of pages, lets the user pick pages and queues download
 * segments for them. onCreateView inflates the screen and builds a two-column grid whose adapter
 * carries a header and a footer view. It sizes the list padding from a measured copy of the main
 * search area, wires the click listeners and calls loadVideoInfo. That call starts a fetch, shows
 * progress or failure from the returned code, and fills the header and page list on the UI thread
 * when the result arrives. Selection lives in the adapter's selectedPages, keyed by page index,
 * and updateSelectionState syncs the start button and select-all checkbox with it after every
 * change.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.prirodor.bilisound.api.RemoteConfig;
import com.github.prirodor.bilisound.api.VideoFetcher;
import com.github.prirodor.bilisound.actions.TaskQueue;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound.model.DownloadSegment;
import com.github.prirodor.bilisound.model.VideoMeta;
import com.github.prirodor.bilisound.model.VideoPage;
import com.github.prirodor.bilisound.model.VideoParseResult;
import com.github.prirodor.bilisound.ui.activity.MainActivity;
import com.github.prirodor.bilisound.ui.adapter.SearchPageAdapter;
import com.github.prirodor.bilisound3.R;
import com.github.prirodor.cappuccino.callback.Callback1;
import com.github.prirodor.cappuccino.eventbus.Event;
import com.github.prirodor.cappuccino.eventbus.EventBus;
import com.github.prirodor.cappuccino.eventbus.annotation.BindEventBus;
import com.github.prirodor.cappuccino.logger.LoggerTag;

import java.util.ArrayList;
import java.util.List;

@LoggerTag("")
public class SearchResultFragment extends Fragment {
    private boolean isContentLoaded = false;
    private boolean isExpanded = false;

    /**
     * Shown while a fetch is in progress (return code 0) and hidden as soon as the callback's UI
     * work runs.
     */
    @BindView(R.id.search_result_progress_bar)
    View videoInfoProgressBarContainerLL;
    @BindView(R.id.search_result_video_info_container)
    View videoInfoResultContainerLL;
    @BindView(R.id.search_result_operations_container)
    View searchResultOperationsContainer;
    @BindView(R.id.search_result_video_info_recyclerView)
    RecyclerView videoInfoRecyclerView;
    @BindView(R.id.search_result_checkbox_select_all)
    CheckBox searchPanelCkbSelectAll;
    @BindView(R.id.search_result_mask)
    View fragmentMask;

    /**
     * The list header is inflated separately and handed to the adapter, so its views are bound
     * through headerViewGroup rather than the fragment's own bindings.
     */
    private View headerView;
    private View placeHolderView;
    HeaderViewGroup headerViewGroup;

    @BindView(R.id.search_result_failed_container)
    View failedContainer;
    @BindView(R.id.search_result_failed_retry_button)
    Button failedRetryButton;

    private GridLayoutManager layoutManager;

    private int extraTopOffset = 0;
    private int extraBottomOffset = 0;
    /**
     * Computed once in onCreateView from measured heights and applied as the RecyclerView's top
     * and bottom padding.
     */
    private int listTopPadding = 0;
    private int listBottomPadding = 0;

    private View rootView;

    /**
     * Restored from the arguments in onCreateView; a negative id makes loadVideoInfo return
     * without fetching.
     */
    private int videoId;

    SearchPageAdapter adapter;
    /**
     * Set only by a non-null fetch result; the start button reads its meta, so segments can only
     * be built after a successful load.
     */
    VideoParseResult videoDetail;

    @BindView(R.id.search_result_tv_dl_n_extract)
    ImageButton startTaskButton;

    /**
     * Shared with the adapter and refilled in place on each load, so the adapter sees new pages
     * after a notify.
     */
    List<VideoPage> items;

    public static final Event EVENT_SEARCH_RESULT = Event.create("00a6d56a35799afee045b3d7bbb1e1ae");

    /**
     * Used when the fragment is recreated; videoId then comes back from the arguments bundle.
     */
    public SearchResultFragment() {
    }

    /**
     * The system recreates fragments through the no-argument constructor, so the videoId passed
     * here also goes into the arguments, which onCreateView reads back after recreation.
     */
    @SuppressLint("ValidFragment")
    public SearchResultFragment(int videoId) {
        this.videoId = videoId;
        Bundle arguments = new Bundle();
        arguments.putInt("videoId", videoId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the field keeps its current value, which is 0 for an instance built
        // with the empty constructor.
        if (getArguments() != null) videoId = getArguments().getInt("videoId");
        rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
        ButterKnife.bind(this, rootView);

        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
        items = new ArrayList<>();
        adapter = new SearchPageAdapter(getActivity(), items);
        layoutManager = new GridLayoutManager(getActivity(), 2);

        // With a two-column grid, a span of 2 gives a row to itself, so those items fill the full
        // width and every other type sits two to a row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view types 0 and 2 span both columns
                switch (adapter.getItemViewType(position)) {
                    case 0:
                    case 2:
                        return 2;
                    default:
                        return 1;
                }
            }
        });

        videoInfoRecyclerView.setAdapter(adapter);
        videoInfoRecyclerView.setLayoutManager(layoutManager);
        // Passing the RecyclerView as parent with attach false gives the header layout params for
        // the list without adding it as a child.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.view_search_result_header, videoInfoRecyclerView, false);
        placeHolderView = getActivity().getLayoutInflater().inflate(R.layout.include_place_holder, null);
        headerViewGroup = new HeaderViewGroup(headerView);

        // measure the main search area to offset the list below it
        View cachedLayoutView = getActivity().getLayoutInflater().inflate(R.layout.activity_main, null);
        View searchAreaContainer = cachedLayoutView.findViewById(R.id.main_search_area_container);

        // A size of 0 with UNSPECIFIED lets each view measure its natural height with no
        // constraint from a parent.
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        searchAreaContainer.measure(measureSpec, measureSpec);

        searchResultOperationsContainer.measure(measureSpec, measureSpec);
        // Half the search area height plus, on SDK 19 and above, the status bar height; for
        // example a 120 px area and a 50 px bar give round(60 + 50) = 110 px.
        listTopPadding = Math.round(searchAreaContainer.getMeasuredHeight() * 0.5f + (DeviceUtils.getSdkVersion() >= 19 ? DeviceUtils.getStatusBarHeight() : 0));
        // Half the operations bar height, e.g. 100 px gives 50 px, keeping the last rows clear of
        // the bar.
        listBottomPadding = Math.round(searchResultOperationsContainer.getMeasuredHeight() * 0.5f);

        videoInfoRecyclerView.setPadding(0, listTopPadding, 0, listBottomPadding);

        // The footer gets the same half-height top padding as the list's bottom padding.
        placeHolderView.setPadding(0, Math.round(searchResultOperationsContainer.getMeasuredHeight() * 0.5f), 0, 0);

        // The header's top padding grows by a quarter of the search area height, e.g. 120 px adds
        // 30 px.
        headerView.setPadding(headerView.getPaddingLeft(), headerView.getPaddingTop() +
                        Math.round(searchAreaContainer.getMeasuredHeight() * 0.25f),
                headerView.getPaddingRight(), headerView.getPaddingBottom());

        // The header is inserted at position 0 first, then the footer is set and a full refresh
        // picks up both.
        adapter.headerView = headerView;
        adapter.notifyItemInserted(0);
        adapter.footerView = placeHolderView;
        adapter.notifyDataSetChanged();

        videoInfoRecyclerView.setHasFixedSize(true);

        // Registered through a static method on the adapter class rather than on this adapter
        // instance.
        SearchPageAdapter.setPageClickListener(new SearchPageAdapter.OnPageClickListener() {
            @Override
            public void onPageClick(int position) {
                // Toggles the clicked index: an absent key is added as true and a present one is
                // deleted, so selectedPages only ever holds selected indexes.
                if (adapter.selectedPages.indexOfKey(position) < 0)
                    adapter.selectedPages.put(position, true);
                else
                    adapter.selectedPages.delete(position);
                adapter.notifyDataSetChanged();
                updateSelectionState();
            }
        });

        startTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected only a hint toast is shown; the state update below still
                // runs on both branches.
                if (adapter.selectedPages.size() > 0) {
                    VideoMeta meta = videoDetail.meta;
                    List<VideoPage> selectedPages;
                    // When everything is selected the adapter's selectable pages are used;
                    // otherwise each stored key is an index into adapter.pages.
                    if (adapter.isAllSelected()) {
                        selectedPages = adapter.getSelectablePages();
                    } else {
                        selectedPages = new ArrayList<>();
                        for (int i = 0; i < adapter.selectedPages.size(); i++) {
                            selectedPages.add(adapter.pages.get(adapter.selectedPages.keyAt(i)));
                        }
                    }
                    // Segments are built from the video meta and the chosen pages, then the
                    // selection is cleared so the same pages are not queued twice by a repeat tap.
                    TaskQueue.enqueue(DownloadSegment.toSegments(meta, selectedPages));
                    adapter.clearSelection();
                    Toast.makeText(getActivity(), R.string.task_added, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.select_part, Toast.LENGTH_SHORT).show();
                }
                updateSelectionState();
            }
        });

        searchPanelCkbSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping when all are already selected clears the selection; otherwise the
                // selection is rebuilt from scratch.
                if (adapter.isAllSelected()) {
                    adapter.clearSelection();
                } else {
                    adapter.selectedPages.clear();
                    int position = 0;
                    for (VideoPage page : adapter.pages) {
                        // Pages already referenced by a queued task are skipped; with three pages
                        // where page 1 is queued, the keys become 0 and 2.
                        if (!TaskQueue.containsTaskRef(page)) {
                            adapter.selectedPages.put(position, true);
                        }
                        // The index advances for every page, including skipped ones, so keys stay
                        // aligned with positions in adapter.pages.
                        position++;
                    }
                    adapter.notifyDataSetChanged();
                }
                updateSelectionState();
            }
        });

        failedRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry resets the failure view, selection, button and checkbox before fetching
                // again.
                failedContainer.setVisibility(View.GONE);
                adapter.clearSelection();
                updateSelectionState();
                searchPanelCkbSelectAll.setChecked(false);
                SearchResultFragment.this.loadVideoInfo();
            }
        });

        // The button and checkbox are synced before the first load so they start disabled and
        // unchecked.
        updateSelectionState();

        loadVideoInfo();

        searchPanelCkbSelectAll.setChecked(false);

        return rootView;
    }

    /**
     * Fades the start button to 30% alpha and disables it when no page is selected, and checks the
     * select-all box only when the adapter reports all selected.
     */
    void updateSelectionState() {
        int selectedPageCount = adapter.selectedPages.size();
        startTaskButton.setAlpha(selectedPageCount > 0 ? 1f : 0.3f);
        startTaskButton.setEnabled(selectedPageCount > 0);

        searchPanelCkbSelectAll.setChecked(adapter.isAllSelected());
    }

    /**
     * VideoFetcher.cancelRequests runs at the start of every load, including retries, before the
     * id is checked.
     */
    private void loadVideoInfo() {
        VideoFetcher.cancelRequests();
        if (videoId < 0)
            return;
        // The callback posts its work with runOnUiThread because it changes views; the int it
        // returns drives the progress and failure views below.
        int result = VideoFetcher.fetchVideo(videoId, new Callback1<VideoParseResult>() {
            @Override
            public void onCallback(final VideoParseResult videoParseResult) {
                // getActivity() returns null if the fragment is detached before the callback
                // arrives or before the posted work runs; such a late response is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        // Every container is hidden first, and each branch below then shows
                        // exactly the one it needs.
                        failedContainer.setVisibility(View.GONE);
                        videoInfoResultContainerLL.setVisibility(View.GONE);
                        videoInfoProgressBarContainerLL.setVisibility(View.GONE);
                        if (videoParseResult != null) {
                            videoDetail = videoParseResult;

                            // Tapping the expand label hides it and lifts the line limit so the
                            // full description shows.
                            headerViewGroup.videoInfoExpandDescription.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    headerViewGroup.videoInfoExpandDescription.setVisibility(View.GONE);
                                    headerViewGroup.videoInfoDescriptionTextView.setMaxLines(Integer.MAX_VALUE);
                                }
                            });
                            headerViewGroup.videoInfoTitleTextView.setText(videoParseResult.meta.title);
                            // Joins the type name and id, e.g. type "Music" and id 123 give "Music
                            // AV123".
                            headerViewGroup.videoInfoTypeTextView.setText(videoParseResult.meta.typeName + " AV" + videoParseResult.meta.avId);
                            headerViewGroup.videoInfoAuthorTextView.setText(String.format(getString(R.string.uploaded_by_author), videoParseResult.meta.author));
                            headerViewGroup.videoInfoCreatedAtTextView.setText(String.format(getString(R.string.uploaded_at_time), videoParseResult.meta.createdAt));
                            // Attached before setText so it sees the layout of the new text; a
                            // line count of 0 means no layout yet, so it keeps listening, then
                            // removes itself after the first real count so it acts once.
                            headerViewGroup.videoInfoDescriptionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    int lineCount = headerViewGroup.videoInfoDescriptionTextView.getLineCount();
                                    if (lineCount == 0)
                                        return;
                                    headerViewGroup.videoInfoDescriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                    // Descriptions longer than three lines are cut to three and
                                    // the expand label is shown; shorter ones hide it.
                                    if (lineCount > 3) {
                                        headerViewGroup.videoInfoDescriptionTextView.setMaxLines(3);
                                        headerViewGroup.videoInfoExpandDescription.setVisibility(View.VISIBLE);
                                    } else {
                                        headerViewGroup.videoInfoExpandDescription.setVisibility(View.GONE);
                                    }
                                }
                            });
                            headerViewGroup.videoInfoDescriptionTextView.setText(videoParseResult.meta.description);

                            // A cover URL that fails the check shows the failure view, exactly as
                            // a null result does, even though the header text has already been
                            // set.
                            if (!RemoteConfig.isTrustedUrl(videoParseResult.meta.coverUrl)) {
                                videoInfoResultContainerLL.setVisibility(View.GONE);
                                failedContainer.setVisibility(View.VISIBLE);
                                searchResultOperationsContainer.setVisibility(View.INVISIBLE);
                            } else{
                                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(videoParseResult.meta.coverUrl)).build();
                                // Passing the cover view's current controller as the old one lets
                                // Fresco reuse it for the new request.
                                PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(imageRequest)
                                        .setOldController(headerViewGroup.videoInfoCoverDraweeView.getController())
                                        .build();
                                headerViewGroup.videoInfoCoverDraweeView.setController(controller);

                                headerViewGroup.videoInfoFaceDraweeView.setImageURI(Uri.parse(videoParseResult.meta.authorFace));
                                headerViewGroup.videoInfoVideoLinkBlock.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Opens the video's page for its id in whatever app
                                        // handles a VIEW intent for that URL.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bilibili.com/video/av" + videoParseResult.meta.avId));
                                        startActivity(intent);
                                    }
                                });

                                // Pages are swapped in place and the adapter refreshed before the
                                // result and operation containers are made visible.
                                items.clear();
                                items.addAll(videoParseResult.pages);
                                adapter.notifyDataSetChanged();
                                videoInfoResultContainerLL.setVisibility(View.VISIBLE);
                                failedContainer.setVisibility(View.GONE);
                                searchResultOperationsContainer.setVisibility(View.VISIBLE);
                            }
                        } else {
                            videoInfoResultContainerLL.setVisibility(View.GONE);
                            failedContainer.setVisibility(View.VISIBLE);
                            searchResultOperationsContainer.setVisibility(View.INVISIBLE);
                        }
                        // Runs after success and failure alike, so the checkbox always starts
                        // unchecked after a load.
                        searchPanelCkbSelectAll.setChecked(false);
                    }
                });
            }
        });
        // Results and operations stay hidden while the request is outstanding; the callback shows
        // them again.
        videoInfoResultContainerLL.setVisibility(View.GONE);
        searchResultOperationsContainer.setVisibility(View.INVISIBLE);
        switch (result) {
            // Codes -1 and -2 go straight to the failure view, 0 shows progress, and any other
            // code leaves both views as they were.
            case -2:
            case -1:
                videoInfoProgressBarContainerLL.setVisibility(View.GONE);
                failedContainer.setVisibility(View.VISIBLE);
                break;
            case 0:
                videoInfoProgressBarContainerLL.setVisibility(View.VISIBLE);
                failedContainer.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are received only between onResume and onPause, so focus changes while paused do
        // not touch the mask.
        EventBus.bind(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.unbind(this);
    }

    @BindEventBus
    public void onEvent(Event event) {
        // Search focus shows the mask over the results and losing focus hides it; any other event
        // is ignored.
        if (MainActivity.searchFocusedEvent.equals(event)) {
            fragmentMask.setVisibility(View.VISIBLE);
        } else if (MainActivity.searchUnfocusedEvent.equals(event)) {
            fragmentMask.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views inside the list header, filled in by binding against the header view passed
     * to the constructor.
     */
    class HeaderViewGroup {
        @BindView(R.id.search_result_video_info_author)
        TextView videoInfoAuthorTextView;
        @BindView(R.id.search_result_video_info_created_at)
        TextView videoInfoCreatedAtTextView;
        @BindView(R.id.search_result_video_info_danmaku)
        TextView videoInfoDanmakuTextView;
        @BindView(R.id.search_result_video_info_description)
        TextView videoInfoDescriptionTextView;
        @BindView(R.id.search_result_video_info_favorites)
        TextView videoInfoFavoritesTextView;
        @BindView(R.id.search_result_video_info_play_count)
        TextView videoInfoPlayCountTextView;
        @BindView(R.id.search_result_video_info_title)
        TextView videoInfoTitleTextView;
        @BindView(R.id.search_result_video_info_type)
        TextView videoInfoTypeTextView;
        @BindView(R.id.search_result_video_info_cover)
        SimpleDraweeView videoInfoCoverDraweeView;
        @BindView(R.id.search_result_video_info_face)
        SimpleDraweeView videoInfoFaceDraweeView;
        @BindView(R.id.search_result_video_info_expand_description)
        TextView videoInfoExpandDescription;
        @BindView(R.id.search_result_video_info_video_link_block)
        View videoInfoVideoLinkBlock;

        public HeaderViewGroup(View headerView) {
            ButterKnife.bind(this, headerView);
        }
    }
}
