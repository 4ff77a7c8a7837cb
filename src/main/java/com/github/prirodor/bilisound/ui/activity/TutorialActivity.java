/*
 * Shows a bundled HTML tutorial in a WebView under a titled toolbar with an up button. onCreate
 * sets the layout, binds the WebView, pads the window's decor view for the system bars and then
 * loads the page. onResume and onPause report the screen to AVAnalytics.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.github.prirodor.bilisound.history.DeviceUtils;
import com.github.prirodor.bilisound3.R;

public class TutorialActivity extends BaseActivity {
    @BindView(R.id.tutorial_webview)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        setToolbarTitle(getString(R.string.tutorial));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ButterKnife.bind(this);

        // Adds status bar height on KitKat and later, and navigation bar height to the bottom
        // padding when hasNavigationBar() returns true, keeping content out from behind system
        // bars.
        getWindow().getDecorView().setPadding(getWindow().getDecorView().getPaddingLeft(),
                getWindow().getDecorView().getPaddingTop() + (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT? DeviceUtils.getStatusBarHeight() : 0),
                getWindow().getDecorView().getPaddingRight(),
                getWindow().getDecorView().getPaddingBottom() + (DeviceUtils.hasNavigationBar() ? DeviceUtils.getNavigationBarHeight() : 0));

        webView.loadUrl("file:///android_asset/tutorial/index.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the activity, but the item is still passed to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }


}
