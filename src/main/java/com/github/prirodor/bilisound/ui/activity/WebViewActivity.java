/*
 * Shows a bundled asset file in a web view under a given toolbar title. If the launching intent
 * lacks either the "toolBarTitle" or the "targetAsset" string extra, the activity finishes at
 * once. Every exit, including the toolbar home button, goes through the overridden finish, so it
 * plays the pop-out animation.
 */
package com.github.prirodor.bilisound.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.prirodor.bilisound3.R;

public class WebViewActivity extends BaseActivity {
    @BindView(R.id.webview_web_view)
    WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ButterKnife.bind(this);
        // Both extras must be present; setup returns early only on that path, and every other path
        // reaches finish below.
        if (getIntent() != null) {
            String titleString = getIntent().getStringExtra("toolBarTitle");
            if (titleString != null) {
                String targetAsset = getIntent().getStringExtra("targetAsset");
                if (targetAsset != null) {
                    setToolbarTitle(titleString);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    webView.loadUrl("file:///android_asset/" + targetAsset);
                    return;
                }
            }
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home arrow closes the screen, and the event then still passes to the base class.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every finish call here, so all exits use the same exit animation.
        overridePendingTransition(R.anim.zero, R.anim.activity_pop_out);
    }
}
