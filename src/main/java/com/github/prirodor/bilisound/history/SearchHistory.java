/*
 * Keeps a short, most-recent-first list of search queries, stored as one JSON array string under
 * the "query_history" profile key. addQuery reads the stored list through loadQueries, puts the
 * new query at the front and writes the whole list back.
 */
package com.github.prirodor.bilisound.history;

import com.github.prirodor.bilisound.actions.ProfileStore;

import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

public final class SearchHistory {
    public static void addQuery(String query) {
        List<String> queries = loadQueries();
        List<String> newQueries = new ArrayList<>();
        newQueries.add(query);
        // Dropping an earlier copy keeps each query once, so a stored [b, a, c] plus "a" becomes
        // [a, b, c].
        final int existsIndex = queries.indexOf(query);
        if (existsIndex >= 0) queries.remove(existsIndex);
        // The list may now hold four entries; the loop below keeps the newest three, so [a, b, c]
        // plus "d" ends as [d, a, b].
        newQueries.addAll(queries);
        while (newQueries.size() > 3) newQueries.remove(newQueries.size() - 1);
        try {
            ProfileStore.saveProfile("query_history", JSONArray.toJSONString(newQueries));
        } catch (Exception e) {
            // History is left unsaved on failure
        }
    }

    public static List<String> loadQueries() {
        List<String> history = new ArrayList<>();
        String rawContent = ProfileStore.getProfile("query_history");
        // With nothing stored, an empty list is returned.
        if (rawContent == null) return history;
        try {
            JSONArray array = (JSONArray) JSONValue.parse(rawContent);
            for (int i = 0; i < array.size(); i++) {
                final String item = (String) array.get(i);
                history.add(item);
            }
        } catch (Exception e) {
            // Content that does not parse, or an item that is not a string, returns the items read
            // before the failure.
            return history;
        }
        return history;
    }
}
