package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The place downloaded files are kept, chosen by the "storage_location" preference (EXTERNAL,
 * INTERNAL or ONLINE, see the storage_locations_values array). Paths are relative to the storage
 * root, e.g. "north/101/thumb_1.png". When the chosen directory cannot be used the storage is
 * online: files are then read from the server and nothing is kept.
 */
public class Storage {

    private static final String TAG = Storage.class.toString();

    private static final String PREFERENCES_NAME = "reader_preferences";
    private static final String STORAGE_LOCATION_KEY = "storage_location";
    private static final String EXTERNAL = "EXTERNAL";
    private static final String INTERNAL = "INTERNAL";
    private static final String ONLINE = "ONLINE";

    private final File root;

    protected Storage(File root) {
        this.root = root;
    }

    /**
     * The storage the preference names (EXTERNAL by default). External storage falls back to the
     * internal files directory; a directory that cannot be created gives OnlineStorage.
     */
    public static Storage getStorage(Context context) {
        String location = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(STORAGE_LOCATION_KEY, EXTERNAL);
        if (ONLINE.equals(location)) {
            return new OnlineStorage();
        }
        File directory = null;
        if (!INTERNAL.equals(location)) {
            directory = context.getExternalFilesDir(null);
        }
        if (directory == null) {
            directory = context.getFilesDir();
        }
        if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
            Log.w(TAG, "Storage " + location + " is not available, using online storage");
            return new OnlineStorage();
        }
        return new Storage(directory);
    }

    public boolean isStorageWritable() {
        return root != null && root.isDirectory() && root.canWrite();
    }

    /**
     * Writes the stream to the file at relPath (creating its folders) and closes the stream. The
     * file appears only when complete. Returns the number of bytes written, or -1 when the file
     * could not be created; an error while reading or writing is thrown.
     */
    public long writeFile(InputStream inputStream, String relPath) throws IOException {
        try {
            File file = getFilename(relPath);
            if (file == null || !isStorageWritable()) {
                return -1;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                Log.w(TAG, "Could not create " + parent);
                return -1;
            }
            File temporary = new File(file.getPath() + ".part");
            long written = 0;
            OutputStream outputStream = new FileOutputStream(temporary);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    written += read;
                }
            } catch (IOException e) {
                outputStream.close();
                temporary.delete();
                throw e;
            }
            outputStream.close();
            if (file.exists() && !file.delete()) {
                temporary.delete();
                return -1;
            }
            if (!temporary.renameTo(file)) {
                temporary.delete();
                return -1;
            }
            return written;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Deletes the file or folder (with its content) at relPath. True when it is gone afterwards,
     * also when it was not there.
     */
    public boolean deleteFile(String relPath) {
        File file = getFilename(relPath);
        if (file == null) {
            return false;
        }
        delete(file);
        return !file.exists();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * The file at relPath under the storage root.
     */
    public File getFilename(String relPath) {
        return relPath == null ? root : new File(root, relPath);
    }

    public boolean doesFileExists(String relPath) {
        File file = getFilename(relPath);
        return file != null && file.exists();
    }
}
