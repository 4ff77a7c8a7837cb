/*
 * Abstract support Fragment base. It adds helpers for view visibility, string lookups that go
 * through the application instance instead of the host activity, and a runOnUiThread that checks
 * for an attached activity. Subclasses must implement onCappuccinoDetach.
 */
package com.github.prirodor.cappuccino.ui;

import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.View;

import com.github.prirodor.bilisound.App;

public abstract class CappuccinoFragment extends Fragment {
    /**
     * Strings are resolved through App.getInstance() and not getActivity(), so lookups don't need
     * the fragment to be attached.
     */
    public String string(@StringRes int id) {
        return App.getInstance().getString(id);
    }

    public String string(@StringRes int id, Object... objects) {
        return App.getInstance().getString(id, objects);
    }

    public void runOnUiThread(Runnable runnable) {
        // When the fragment is detached, getActivity() is null and the runnable is dropped
        // silently instead of queued.
        if (getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    public boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public boolean isInvisible(View view) {
        return view.getVisibility() == View.INVISIBLE;
    }

    public boolean isGone(View view) {
        return view.getVisibility() == View.GONE;
    }

    public void visible(View... views) {
        for (View view : views)
            view.setVisibility(View.VISIBLE);
    }

    public void invisible(View... views) {
        for (View view : views)
            view.setVisibility(View.INVISIBLE);
    }

    public void gone(View... views) {
        for (View view : views)
            view.setVisibility(View.GONE);
    }

    public abstract void onCappuccinoDetach();
}
