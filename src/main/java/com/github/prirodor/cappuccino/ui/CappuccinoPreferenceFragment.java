/*
 * Abstract preference fragment base. It adds the same string shortcuts as CappuccinoFragment,
 * resolved through the application instance, so they don't need an attached activity.
 */
package com.github.prirodor.cappuccino.ui;

import android.support.annotation.StringRes;

import com.github.prirodor.bilisound.App;

public abstract class CappuccinoPreferenceFragment extends android.support.v7.preference.PreferenceFragmentCompat {

    public String string(@StringRes int id) {
        return App.getInstance().getString(id);
    }

    public String string(@StringRes int id, Object... objects) {
        return App.getInstance().getString(id, objects);
    }
}
