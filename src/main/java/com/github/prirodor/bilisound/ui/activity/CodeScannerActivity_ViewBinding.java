/*
 * Binds the scanner activity's viewfinder container by ID, throwing an exception if the layout
 * lacks it, and clears the field on unbind.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

public class CodeScannerActivity_ViewBinding implements Unbinder {
  private CodeScannerActivity target;

  @UiThread
  public CodeScannerActivity_ViewBinding(CodeScannerActivity target, View source) {
    this.target = target;

    target.scannerViewfinder = Utils.findRequiredViewAsType(source, R.id.scanner_view_finder, "field 'scannerViewfinder'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Clearing this.target first makes a second unbind throw.
    CodeScannerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scannerViewfinder = null;
  }
}
