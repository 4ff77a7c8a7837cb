/*
 * Binds the web view in WebViewActivity to its layout view. The constructor assigns the activity's
 * webView field from the inflated source, and unbind clears it again.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.prirodor.bilisound3.R;

public class WebViewActivity_ViewBinding implements Unbinder {
  private WebViewActivity target;

  @UiThread
  public WebViewActivity_ViewBinding(WebViewActivity target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id or the view is not a WebView.
    target.webView = Utils.findRequiredViewAsType(source, R.id.webview_web_view, "field 'webView'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WebViewActivity target = this.target;
    // Calling unbind twice throws, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
  }
}
