/*
 * Binds nine views of the search-result fragment's layout into fields of the fragment and clears
 * them again. The constructor looks up each view by id under the given root view, and casts it
 * where the field has a narrower type. unbind nulls the same nine fields and then the target
 * reference, so a second call to unbind throws. Binding needs the root view to exist, and unbind
 * has to run once before the fragment lets go of that view.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

/**
 * Generated-style binding: each field is looked up by id in the fragment's root view and cast to
 * its declared type.
 */
public class SearchResultFragment_ViewBinding implements Unbinder {
  /**
   * Set only between construction and unbind; null here marks the bindings as already cleared.
   */
  private SearchResultFragment target;

  @UiThread
  public SearchResultFragment_ViewBinding(SearchResultFragment target, View source) {
    this.target = target;

    // The quoted description names the field in the error raised when source has no view with this
    // id.
    target.videoInfoProgressBarContainerLL = Utils.findRequiredView(source, R.id.search_result_progress_bar, "field 'videoInfoProgressBarContainerLL'");
    target.videoInfoResultContainerLL = Utils.findRequiredView(source, R.id.search_result_video_info_container, "field 'videoInfoResultContainerLL'");
    target.searchResultOperationsContainer = Utils.findRequiredView(source, R.id.search_result_operations_container, "field 'searchResultOperationsContainer'");
    // The AsType lookups also check the view's class against the field's type, so a widget-kind
    // change in the layout fails here at bind time and not at first use.
    target.videoInfoRecyclerView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_recyclerView, "field 'videoInfoRecyclerView'", RecyclerView.class);
    target.searchPanelCkbSelectAll = Utils.findRequiredViewAsType(source, R.id.search_result_checkbox_select_all, "field 'searchPanelCkbSelectAll'", CheckBox.class);
    target.fragmentMask = Utils.findRequiredView(source, R.id.search_result_mask, "field 'fragmentMask'");
    target.failedContainer = Utils.findRequiredView(source, R.id.search_result_failed_container, "field 'failedContainer'");
    target.failedRetryButton = Utils.findRequiredViewAsType(source, R.id.search_result_failed_retry_button, "field 'failedRetryButton'", Button.class);
    target.startTaskButton = Utils.findRequiredViewAsType(source, R.id.search_result_tv_dl_n_extract, "field 'startTaskButton'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The local copy lets the fields be cleared after the shared reference is dropped.
    SearchResultFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each field bound in the constructor needs a matching null here, or the fragment keeps
    // holding that view after its layout is gone.
    target.videoInfoProgressBarContainerLL = null;
    target.videoInfoResultContainerLL = null;
    target.searchResultOperationsContainer = null;
    target.videoInfoRecyclerView = null;
    target.searchPanelCkbSelectAll = null;
    target.fragmentMask = null;
    target.failedContainer = null;
    target.failedRetryButton = null;
    target.startTaskButton = null;
  }
}
