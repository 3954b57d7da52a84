/*
 * Keeps an in-memory map from each path to its last update time in milliseconds, loaded from the
 * named preferences. update, remove and getPathsOlder work on that map only, and store replaces
 * the whole preference file with it.
 */
package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored file paths with the time each was last updated (SharedPreferences of that name);
 * changes are written by store().
 */
public class CacheManager {

    private final SharedPreferences preferences;
    private final Map<String, Object> entries;

    public CacheManager(Context context, String filename) {
        preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
        entries = new HashMap<String, Object>(preferences.getAll());
    }

    public synchronized void update(String path) {
        entries.put(path, System.currentTimeMillis());
    }

    public synchronized List<String> getPathsOlder(long time) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            // Strictly older: a path updated at 1000 is returned for time 1001 but not for 1000.
            if ((Long) entry.getValue() < time) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public synchronized void remove(String path) {
        entries.remove(path);
    }

    public synchronized void store() {
        // Clearing first makes paths removed from the map disappear from storage; commit writes
        // synchronously.
        SharedPreferences.Editor editor = preferences.edit().clear();
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            editor.putLong(entry.getKey(), (Long) entry.getValue());
        }
        editor.commit();
    }
}
