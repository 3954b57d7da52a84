package com.velrotor.reader.utilities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small stored list of file paths with the time each was last updated, kept in a file of the
 * app's files directory (one "time TAB path" line each). Loaded when created; store() writes it.
 */
public class CacheManager {

    private static final String TAG = CacheManager.class.toString();

    private final File file;
    private final Map<String, Long> entries = new LinkedHashMap<String, Long>();

    public CacheManager(Context context, String filename) {
        this.file = new File(context.getFilesDir(), filename);
        load();
    }

    /**
     * Records the path as updated now.
     */
    public synchronized void update(String path) {
        entries.put(path, System.currentTimeMillis());
    }

    /**
     * The paths last updated before the time (milliseconds since the epoch).
     */
    public synchronized List<String> getUrlsOlder(long time) {
        List<String> result = new ArrayList<String>();
        for (Map.Entry<String, Long> entry : entries.entrySet()) {
            if (entry.getValue() < time) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public synchronized void remove(String path) {
        entries.remove(path);
    }

    /**
     * Writes the entries to the file; a failure is logged and the file keeps its old content.
     */
    public synchronized void store() {
        File temporary = new File(file.getPath() + ".tmp");
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8);
            try {
                for (Map.Entry<String, Long> entry : entries.entrySet()) {
                    writer.write(entry.getValue() + "\t" + entry.getKey() + "\n");
                }
            } finally {
                writer.close();
            }
            if (!temporary.renameTo(file)) {
                throw new IOException("Could not rename " + temporary + " to " + file);
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not store the cache file " + file, e);
        }
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    if (tab > 0) {
                        try {
                            entries.put(line.substring(tab + 1), Long.parseLong(line.substring(0, tab)));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Skipping cache line " + line);
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read the cache file " + file, e);
        }
    }
}
