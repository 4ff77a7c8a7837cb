/*
 * Fills BilibiliSmartActivity's six view fields from the inflated layout by ID and clears them on
 * unbind. Typed fields use the casting lookup, which also fails when the view has another type.
 * Any missing ID throws an exception naming the field, so the layout must provide all six.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

public class BilibiliSmartActivity_ViewBinding implements Unbinder {
  private BilibiliSmartActivity target;

  @UiThread
  public BilibiliSmartActivity_ViewBinding(BilibiliSmartActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.bili_smart_recycler, "field 'recyclerView'", RecyclerView.class);
    // These three fields are plain View, so the lookup only checks presence and does no type cast.
    target.nothingView = Utils.findRequiredView(source, R.id.bili_smart_nothing, "field 'nothingView'");
    target.progressBar = Utils.findRequiredView(source, R.id.bili_smart_progress_bar, "field 'progressBar'");
    target.bottomBar = Utils.findRequiredView(source, R.id.bili_smart_bottom_bar, "field 'bottomBar'");
    target.selectAllCheckbox = Utils.findRequiredViewAsType(source, R.id.bili_smart_select_all_checkbox, "field 'selectAllCheckbox'", CheckBox.class);
    target.startButton = Utils.findRequiredViewAsType(source, R.id.bili_smart_start_button, "field 'startButton'", ImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Nulling this.target first makes a repeated unbind throw rather than silently clear the
    // fields twice.
    BilibiliSmartActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.nothingView = null;
    target.progressBar = null;
    target.bottomBar = null;
    target.selectAllCheckbox = null;
    target.startButton = null;
  }
}
