package com.github.prirodor.bilisound.ui.activity;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.cappuccino.ui.CappuccinoActivity;

/**
 * Parent of every screen of the app.
 */
public class BaseActivity extends CappuccinoActivity {
    public void bind() {
        ButterKnife.bind(this);
    }

    /**
     * Lets the window draw under a tinted translucent status bar and moves the view's content
     * below it.
     */
    public void applyTranslucentStatusBarPatch(View view) {
        applyStatusBarTranslucent();
        applyStatusBarTint();
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + DeviceUtils.getStatusBarHeight(),
                view.getPaddingRight(), view.getPaddingBottom());
    }

    public void applyTypeface(TextView textView, Typeface typeface) {
        textView.setTypeface(typeface);
    }

    public void hideGroup(ViewGroup group) {
        hideView(group);
    }

    public void showTitle(CharSequence title) {
        setToolbarTitle(title);
    }

    public void setupToolbar() {
        initToolbar();
    }

    public void setupWindow() {
        initViews();
    }

    /**
     * Gives the content view a tinted translucent status bar.
     */
    public void initViews() {
        applyTranslucentStatusBarPatch(findViewById(android.R.id.content));
    }

    /**
     * The bottom bar stays hidden until a selection shows it.
     */
    public void setupBottomBar(View bottomBar) {
        hideView(bottomBar);
    }
}
