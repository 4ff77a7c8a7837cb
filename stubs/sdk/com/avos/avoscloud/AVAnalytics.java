/*
 * Stand-in for the analytics SDK (com.avos.avoscloud), which no package registry serves. It
 * keeps the calls the app makes (events and screen sessions) in memory instead of sending them.
 */
package com.avos.avoscloud;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class AVAnalytics {
    /** Every call in order: "event:<name>", "resume:<screen>" or "pause:<screen>". */
    public static final List<String> calls = new ArrayList<>();

    public static synchronized void onEvent(Context context, String event) {
        calls.add("event:" + event);
    }

    public static synchronized void onResume(Context context) {
        calls.add("resume:" + context.getClass().getSimpleName());
    }

    public static synchronized void onPause(Context context) {
        calls.add("pause:" + context.getClass().getSimpleName());
    }
}
