/*
 * Base AppCompat activity that gathers shared helpers. It holds a Handler created with the
 * activity and has visibility checks and setters for views. It also sets up a toolbar found by
 * R.id.toolbar, makes the status bar translucent and tinted, and gives shortcuts for string
 * resources.
 */
package com.github.prirodor.cappuccino.ui;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import com.github.prirodor.bilisound3.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class CappuccinoActivity extends AppCompatActivity {
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the activity,
     * so posted work runs on that thread.
     */
    private final Handler handler = new Handler();

    public Handler getHandler() {
        return handler;
    }

    public boolean isViewVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public boolean isInvisible(View view) {
        return view.getVisibility() == View.INVISIBLE;
    }

    public boolean isGone(View view) {
        return view.getVisibility() == View.GONE;
    }

    /**
     * The varargs loops throw NullPointerException if any element is null, and views before it
     * have already changed.
     */
    public void showViews(View... views) {
        for (View view : views)
            view.setVisibility(View.VISIBLE);
    }

    public void invisible(View... views) {
        for (View view : views)
            view.setVisibility(View.INVISIBLE);
    }

    public void hideView(View... views) {
        for (View view : views)
            view.setVisibility(View.GONE);
    }

    public void initToolbar() {
        initToolbar(getTitle(), null);
    }

    /**
     * Repeats the full setup, so the navigation icon and support action bar are set again. Passing
     * null leaves the current subtitle as it was.
     */
    public void setToolbarTitle(CharSequence title) {
        initToolbar(title, null);
    }

    public void initToolbar(@NonNull CharSequence title, CharSequence subtitle) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no view with id toolbar, every toolbar method does nothing.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.vic_clear_light);
            toolbar.setTitle(title);
            if (subtitle != null)
                toolbar.setSubtitle(subtitle);
            setSupportActionBar(toolbar);
        }
    }

    public void applyStatusBarTranslucent() {
        // FLAG_TRANSLUCENT_STATUS only exists from KitKat (API 19), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public void applyStatusBarTint() {
        // A new tint manager is made on each call and not kept. It paints the status bar
        // background with R.color.primary_dark.
        SystemBarTintManager systemBarTintManager = new SystemBarTintManager(this);
        systemBarTintManager.setStatusBarTintEnabled(true);
        systemBarTintManager.setStatusBarTintResource(R.color.primary_dark);
    }

    public String string(@StringRes int id) {
        return getString(id);
    }

    public String string(@StringRes int id, Object... objects) {
        return getString(id, objects);
    }
}
