/*
 * Fills the selector activity's four view fields by looking up their IDs in the inflated layout,
 * and clears them again on unbind. Each lookup throws an exception naming the field when the
 * layout lacks that ID or the view has another type, so the layout and the bound fields must stay
 * in step.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

public class BilibiliDownloadPathSelectorActivity_ViewBinding implements Unbinder {
  private BilibiliDownloadPathSelectorActivity target;

  @UiThread
  public BilibiliDownloadPathSelectorActivity_ViewBinding(BilibiliDownloadPathSelectorActivity target, View source) {
    this.target = target;

    target.btnOK = Utils.findRequiredViewAsType(source, R.id.dir_selector_btn_ok, "field 'btnOK'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.dir_selector_btn_cancel, "field 'btnCancel'", Button.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.dir_selector_list_view, "field 'listView'", ListView.class);
    target.currentPath = Utils.findRequiredViewAsType(source, R.id.dir_selector_current_path, "field 'currentPath'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is taken into a local and the field nulled first, so a second unbind hits the
    // null check and throws instead of clearing twice.
    BilibiliDownloadPathSelectorActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnOK = null;
    target.btnCancel = null;
    target.listView = null;
    target.currentPath = null;
  }
}
