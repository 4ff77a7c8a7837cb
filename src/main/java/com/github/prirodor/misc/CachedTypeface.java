/*
 * Loads typefaces from the app's assets and caches them by file name, so each file is created once
 * per process.
 */
package com.github.prirodor.misc;

import android.graphics.Typeface;

import com.github.prirodor.bilisound.App;

import java.util.HashMap;

public final class CachedTypeface {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * A typeface from the app's assets, made once per file name.
     */
    public static synchronized Typeface get(String fileName) {
        // The synchronized method makes the lookup and the put one step, so two threads can't both
        // create the same file.
        Typeface typeface = cache.get(fileName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(App.getInstance().getAssets(), fileName);
            cache.put(fileName, typeface);
        }
        return typeface;
    }
}
