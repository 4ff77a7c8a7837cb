/*
 * Binds the list view in UtilitiesActivity to the list in the inflated layout. The constructor
 * looks the view up and assigns it to the activity's field, and unbind clears it.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

public class UtilitiesActivity_ViewBinding implements Unbinder {
  private UtilitiesActivity target;

  @UiThread
  public UtilitiesActivity_ViewBinding(UtilitiesActivity target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id or the view is not a ListView.
    target.listView = Utils.findRequiredViewAsType(source, R.id.listView, "field 'listView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UtilitiesActivity target = this.target;
    // A second unbind is rejected, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
