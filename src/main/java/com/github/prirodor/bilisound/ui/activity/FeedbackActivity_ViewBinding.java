/*
 * Connects FeedbackActivity's view fields to the feedback form's views: the scroll container, the
 * contact and content inputs, the screenshot buttons, image and container, and the send button.
 * The constructor must run before the activity reads any of these fields. unbind nulls all of them
 * and rejects a repeated call.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.prirodor.bilisound3.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  @UiThread
  public FeedbackActivity_ViewBinding(FeedbackActivity target, View source) {
    this.target = target;

    // Each lookup is required, so a layout without one of these IDs fails at bind time rather than
    // leaving a null field.
    target.scrollContainer = Utils.findRequiredViewAsType(source, R.id.feedback_scroll_container, "field 'scrollContainer'", ScrollView.class);
    target.contactEditText = Utils.findRequiredViewAsType(source, R.id.feedback_contact, "field 'contactEditText'", EditText.class);
    target.contentEditText = Utils.findRequiredViewAsType(source, R.id.feedback_content, "field 'contentEditText'", EditText.class);
    target.addScreenshot = Utils.findRequiredViewAsType(source, R.id.feedback_add_screenshot, "field 'addScreenshot'", Button.class);
    target.removeScreenshot = Utils.findRequiredViewAsType(source, R.id.feedback_remove_screenshot, "field 'removeScreenshot'", Button.class);
    // The screenshot image is a Fresco SimpleDraweeView, so the layout must declare that class for
    // this lookup's type check to pass.
    target.draweeScreenshot = Utils.findRequiredViewAsType(source, R.id.feedback_screenshot, "field 'draweeScreenshot'", SimpleDraweeView.class);
    target.screenshotContainer = Utils.findRequiredViewAsType(source, R.id.feedback_screenshot_container, "field 'screenshotContainer'", ViewGroup.class);
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.feedback_send, "field 'sendButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedbackActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes a later unbind throw.
    this.target = null;

    target.scrollContainer = null;
    target.contactEditText = null;
    target.contentEditText = null;
    target.addScreenshot = null;
    target.removeScreenshot = null;
    target.draweeScreenshot = null;
    target.screenshotContainer = null;
    target.sendButton = null;
  }
}
