/*
 * Wires MainActivity's view fields to the views of an inflated layout and later releases them. The
 * constructor finds each view under the given root by resource id and stores it directly in a
 * field of the activity, so those fields cannot be private. unbind clears the same fields and the
 * stored activity reference. The constructor must run after the layout exists, and unbind may run
 * once per binding.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Holds the bound activity from construction until unbind; a null value marks the binding as
     * already released.
     */
    private MainActivity activity;

  /**
   * Each required lookup throws if the id is absent under the root or the view has the wrong type;
   * the quoted text names the field in that error message.
   */
  @UiThread
  public MainActivity_ViewBinding(MainActivity activity, View view) {
    this.activity = activity;

    activity.mainRootView = Utils.findRequiredViewAsType(view, R.id.main_root, "field 'mainRootView'", RelativeLayout.class);
    activity.mainGeneralFragmentContainer = Utils.findRequiredViewAsType(view, R.id.main_general_fragment_container, "field 'mainGeneralFragmentContainer'", LinearLayout.class);
    activity.searchAreaContainer = Utils.findRequiredViewAsType(view, R.id.main_search_area_container, "field 'searchAreaContainer'", RelativeLayout.class);
    activity.searchAreaCardContainer = Utils.findRequiredViewAsType(view, R.id.main_search_area_card_container, "field 'searchAreaCardContainer'", CardView.class);
    activity.searchAreaInnerContainer = Utils.findRequiredViewAsType(view, R.id.main_search_area_inner_container, "field 'searchAreaInnerContainer'", ViewGroup.class);
    activity.titleAreaLogo = Utils.findRequiredViewAsType(view, R.id.main_title_area_logo, "field 'titleAreaLogo'", TextView.class);
    activity.titleAreaSlogan = Utils.findRequiredViewAsType(view, R.id.main_title_area_slogan, "field 'titleAreaSlogan'", TextView.class);
    // Looked up without a type argument, so the field keeps the view as a plain View with no cast
    // check.
    activity.headerButtonContainer = Utils.findRequiredView(view, R.id.main_header_button_container, "field 'headerButtonContainer'");
    activity.headerButtonTaskQueue = Utils.findRequiredViewAsType(view, R.id.main_header_button_task_queue, "field 'headerButtonTaskQueue'", ImageButton.class);
    activity.headerButtonSettings = Utils.findRequiredViewAsType(view, R.id.main_header_button_settings, "field 'headerButtonSettings'", ImageButton.class);
    activity.headerButtonBiliSmart = Utils.findRequiredViewAsType(view, R.id.main_header_button_bili_smart, "field 'headerButtonBiliSmart'", ImageButton.class);
    activity.headerButtonUtilities = Utils.findRequiredViewAsType(view, R.id.main_header_button_utilities, "field 'headerButtonUtilities'", ImageButton.class);
    // These four lookups also use the untyped form and keep the views as plain View.
    activity.mainHexagonBackground = Utils.findRequiredView(view, R.id.main_background, "field 'mainHexagonBackground'");
    activity.mainBsChanImage = Utils.findRequiredView(view, R.id.main_bschan, "field 'mainBsChanImage'");
    activity.mainTitleArea = Utils.findRequiredView(view, R.id.main_title_area, "field 'mainTitleArea'");
    activity.searchAreaExtraContainer = Utils.findRequiredView(view, R.id.main_search_area_extra_container, "field 'searchAreaExtraContainer'");
    activity.searchAreaExtraHistory = Utils.findRequiredViewAsType(view, R.id.main_search_area_extra_history, "field 'searchAreaExtraHistory'", ListView.class);
    activity.searchAreaExtraHint = Utils.findRequiredViewAsType(view, R.id.main_search_area_extra_hint, "field 'searchAreaExtraHint'", TextView.class);
    activity.searchAreaURLEditText = Utils.findRequiredViewAsType(view, R.id.main_search_area_edit_text, "field 'searchAreaURLEditText'", EditText.class);
    activity.searchAreaRightExtraLogo = Utils.findRequiredViewAsType(view, R.id.main_search_area_right_extra_logo, "field 'searchAreaRightExtraLogo'", TextView.class);
    activity.searchAreaRightExtraBtnClear = Utils.findRequiredViewAsType(view, R.id.main_search_area_right_extra_btn_clear, "field 'searchAreaRightExtraBtnClear'", ImageButton.class);
    activity.searchAreaRightExtraBtnScanCode = Utils.findRequiredViewAsType(view, R.id.main_search_area_right_extra_btn_scan_code, "field 'searchAreaRightExtraBtnScanCode'", ImageButton.class);
  }

  /**
   * Subclasses that override this must call it so these fields are cleared too.
   */
  @Override
  @CallSuper
  public void unbind() {
    MainActivity activity = this.activity;
    // A second call finds the reference already nulled and throws instead of silently running
    // again.
    if (activity == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding counts as released even though the activity's
    // fields are nulled afterwards.
    this.activity = null;

    // Nulling every field lets the activity stop holding views of a layout it no longer uses; each
    // field set in the constructor is cleared here.
    activity.mainRootView = null;
    activity.mainGeneralFragmentContainer = null;
    activity.searchAreaContainer = null;
    activity.searchAreaCardContainer = null;
    activity.searchAreaInnerContainer = null;
    activity.titleAreaLogo = null;
    activity.titleAreaSlogan = null;
    activity.headerButtonContainer = null;
    activity.headerButtonTaskQueue = null;
    activity.headerButtonSettings = null;
    activity.headerButtonBiliSmart = null;
    activity.headerButtonUtilities = null;
    activity.mainHexagonBackground = null;
    activity.mainBsChanImage = null;
    activity.mainTitleArea = null;
    activity.searchAreaExtraContainer = null;
    activity.searchAreaExtraHistory = null;
    activity.searchAreaExtraHint = null;
    activity.searchAreaURLEditText = null;
    activity.searchAreaRightExtraLogo = null;
    activity.searchAreaRightExtraBtnClear = null;
    activity.searchAreaRightExtraBtnScanCode = null;
  }
}
