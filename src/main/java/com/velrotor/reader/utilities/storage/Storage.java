/*
 * Maps relative paths to files under one root directory and writes, deletes and checks them there.
 * getStorage picks the root from the storage_location preference; "ONLINE", or a directory that
 * cannot be found or created, gives an OnlineStorage instead, so callers use the same methods
 * either way. writeFile streams into a ".part" file and renames it into place, so the real name
 * only ever points at a complete file.
 */
package com.velrotor.reader.utilities.storage;

import android.content.Context;
import android.util.Log;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The place downloaded files are kept (paths relative to its root), chosen by the
 * "storage_location" preference; online when the directory cannot be used.
 */
public class Storage {

    private static final String TAG = Storage.class.toString();

    private final File root;

    protected Storage(File root) {
        this.root = root;
    }

    public static Storage getStorage(Context context) {
        String location = ReaderPreferenceUtilities.getPreferencesString(context, "storage_location", "EXTERNAL");
        if ("ONLINE".equals(location)) {
            return new OnlineStorage();
        }
        // "INTERNAL" skips external storage; "EXTERNAL" (the default) or any other value tries
        // getExternalFilesDir and falls back to internal files when that returns null, for
        // instance with no mounted media.
        File directory = "INTERNAL".equals(location) ? null : context.getExternalFilesDir(null);
        if (directory == null) {
            directory = context.getFilesDir();
        }
        // The directory must already exist or be creatable; mkdirs is only tried when it is not a
        // directory yet.
        if (directory == null || !(directory.isDirectory() || directory.mkdirs())) {
            Log.w(TAG, "Storage " + location + " is not available, using online storage");
            return new OnlineStorage();
        }
        return new Storage(directory);
    }

    public boolean isStorageWritable() {
        return root.isDirectory() && root.canWrite();
    }

    /**
     * Closes the stream; -1 when the file could not be created. Written under a temporary name
     * first, so the file appears only when complete.
     */
    public long writeFile(InputStream inputStream, String relPath) throws IOException {
        try (InputStream in = inputStream) {
            File file = getFilename(relPath);
            File parent = file.getParentFile();
            // Parent folders of relPath are created as needed; -1 is returned before anything is
            // created when the root is not writable.
            if (!isStorageWritable() || !(parent.isDirectory() || parent.mkdirs())) {
                return -1;
            }
            File temporary = new File(file.getPath() + ".part");
            long written = 0;
            try (OutputStream outputStream = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                    written += read;
                }
            } catch (IOException e) {
                // A failed copy leaves no .part file behind, and the exception still reaches the
                // caller.
                temporary.delete();
                throw e;
            }
            // renameTo may not replace an existing file, so the old one is deleted first; when
            // either step fails, the temporary copy is removed and -1 returned.
            if ((file.exists() && !file.delete()) || !temporary.renameTo(file)) {
                temporary.delete();
                return -1;
            }
            return written;
        }
    }

    public boolean deleteFile(String relPath) {
        File file = getFilename(relPath);
        delete(file);
        // Success is judged by the path no longer existing, so deleting a path that was never
        // there also returns true.
        return !file.exists();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion; directories are emptied
        // depth-first because File.delete only removes empty ones.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public File getFilename(String relPath) {
        // A null relPath means the root itself, so deleteFile(null) removes the whole storage
        // directory.
        return relPath == null ? root : new File(root, relPath);
    }

    public boolean doesFileExists(String relPath) {
        return getFilename(relPath).exists();
    }
}
