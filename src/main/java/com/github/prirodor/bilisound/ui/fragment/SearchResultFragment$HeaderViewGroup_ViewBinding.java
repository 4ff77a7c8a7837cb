/*
 * Looks up each header view by id inside a source view, casts it to its field's type and stores it
 * on the target header group; unbind later drops all those references. The constructor must run
 * before unbind, and unbind works once only: it clears the stored target, so a second call finds
 * null and throws. Every lookup is required, so a layout missing any of these ids fails during
 * construction, with the field's description in the error.
 */
package com.github.prirodor.bilisound.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.prirodor.bilisound3.R;

public class SearchResultFragment$HeaderViewGroup_ViewBinding implements Unbinder {
  /**
   * Points to the bound group until unbind runs; null from then on is the marker that the bindings
   * are already cleared.
   */
  private SearchResultFragment.HeaderViewGroup target;

  @UiThread
  public SearchResultFragment$HeaderViewGroup_ViewBinding(SearchResultFragment.HeaderViewGroup target,
      View source) {
    // The target is stored before the lookups, so unbind can later reach the same group whose
    // fields were filled here.
    this.target = target;

    // findRequiredViewAsType searches below source for the id and casts to the given class; the
    // quoted text names the field in the error raised when the view is absent or of another type.
    target.videoInfoAuthorTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_author, "field 'videoInfoAuthorTextView'", TextView.class);
    target.videoInfoCreatedAtTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_created_at, "field 'videoInfoCreatedAtTextView'", TextView.class);
    target.videoInfoDanmakuTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_danmaku, "field 'videoInfoDanmakuTextView'", TextView.class);
    target.videoInfoDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_description, "field 'videoInfoDescriptionTextView'", TextView.class);
    target.videoInfoFavoritesTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_favorites, "field 'videoInfoFavoritesTextView'", TextView.class);
    target.videoInfoPlayCountTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_play_count, "field 'videoInfoPlayCountTextView'", TextView.class);
    target.videoInfoTitleTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_title, "field 'videoInfoTitleTextView'", TextView.class);
    target.videoInfoTypeTextView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_type, "field 'videoInfoTypeTextView'", TextView.class);
    target.videoInfoCoverDraweeView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_cover, "field 'videoInfoCoverDraweeView'", SimpleDraweeView.class);
    target.videoInfoFaceDraweeView = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_face, "field 'videoInfoFaceDraweeView'", SimpleDraweeView.class);
    target.videoInfoExpandDescription = Utils.findRequiredViewAsType(source, R.id.search_result_video_info_expand_description, "field 'videoInfoExpandDescription'", TextView.class);
    // The link block is bound as a plain View, so only its presence is checked, with no cast to a
    // narrower type.
    target.videoInfoVideoLinkBlock = Utils.findRequiredView(source, R.id.search_result_video_info_video_link_block, "field 'videoInfoVideoLinkBlock'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchResultFragment.HeaderViewGroup target = this.target;
    // Reading the target into a local first lets the field be nulled right away while the header
    // fields are still cleared through the local.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field leaves the header group holding no view references once unbound.
    target.videoInfoAuthorTextView = null;
    target.videoInfoCreatedAtTextView = null;
    target.videoInfoDanmakuTextView = null;
    target.videoInfoDescriptionTextView = null;
    target.videoInfoFavoritesTextView = null;
    target.videoInfoPlayCountTextView = null;
    target.videoInfoTitleTextView = null;
    target.videoInfoTypeTextView = null;
    target.videoInfoCoverDraweeView = null;
    target.videoInfoFaceDraweeView = null;
    target.videoInfoExpandDescription = null;
    target.videoInfoVideoLinkBlock = null;
  }
}
