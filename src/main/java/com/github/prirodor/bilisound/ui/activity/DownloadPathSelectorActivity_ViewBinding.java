/*
 * Connects DownloadPathSelectorActivity's view fields to the views in its layout. ButterKnife.bind
 * in the activity's onCreate creates this binding. The constructor looks up each view by ID,
 * checks its type and stores it in the matching field. unbind clears those fields and can run only
 * once per binding.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

public class DownloadPathSelectorActivity_ViewBinding implements Unbinder {
  /**
   * Held only until unbind, which sets it to null to mark the binding as cleared.
   */
  private DownloadPathSelectorActivity target;

  @UiThread
  public DownloadPathSelectorActivity_ViewBinding(DownloadPathSelectorActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the ID is missing from source or the view has another type;
    // the quoted field name is used in that error message.
    target.btnOK = Utils.findRequiredViewAsType(source, R.id.dir_selector_btn_ok, "field 'btnOK'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.dir_selector_btn_cancel, "field 'btnCancel'", Button.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.dir_selector_list_view, "field 'listView'", ListView.class);
    target.currentPath = Utils.findRequiredViewAsType(source, R.id.dir_selector_current_path, "field 'currentPath'", TextView.class);
    target.internalStorage = Utils.findRequiredViewAsType(source, R.id.dir_selector_internal_storage, "field 'internalStorage'", LinearLayout.class);
    target.externalStorage = Utils.findRequiredViewAsType(source, R.id.dir_selector_external_storage, "field 'externalStorage'", LinearLayout.class);
    target.intStoragePath = Utils.findRequiredViewAsType(source, R.id.dir_selector_internal_storage_path, "field 'intStoragePath'", TextView.class);
    target.extStoragePath = Utils.findRequiredViewAsType(source, R.id.dir_selector_external_storage_path, "field 'extStoragePath'", TextView.class);
    target.customStorage = Utils.findRequiredViewAsType(source, R.id.dir_selector_custom, "field 'customStorage'", LinearLayout.class);
    target.simple = Utils.findRequiredViewAsType(source, R.id.dir_selector_simple_selector, "field 'simple'", ViewGroup.class);
    target.complex = Utils.findRequiredViewAsType(source, R.id.dir_selector_complex_selector, "field 'complex'", ViewGroup.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadPathSelectorActivity target = this.target;
    // A second unbind finds target already null and fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping every view reference lets the layout be released even if the activity object stays
    // reachable.
    target.btnOK = null;
    target.btnCancel = null;
    target.listView = null;
    target.currentPath = null;
    target.internalStorage = null;
    target.externalStorage = null;
    target.intStoragePath = null;
    target.extStoragePath = null;
    target.customStorage = null;
    target.simple = null;
    target.complex = null;
  }
}
