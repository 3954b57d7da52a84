package com.velrotor.reader.utilities.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Storage that keeps nothing on the device: page files are read from the server, so every file
 * counts as present, writes are accepted without storing anything and there are no local files.
 */
public class OnlineStorage extends Storage {

    private static final String TAG = OnlineStorage.class.toString();

    public OnlineStorage() {
        super(null);
    }

    /**
     * Writes are accepted (and dropped), so callers go on as with local storage.
     */
    @Override
    public boolean isStorageWritable() {
        return true;
    }

    /**
     * Closes the stream without storing it; 0 bytes written.
     */
    @Override
    public long writeFile(InputStream inputStream, String relPath) throws IOException {
        if (inputStream != null) {
            inputStream.close();
        }
        return 0;
    }

    @Override
    public boolean deleteFile(String relPath) {
        return true;
    }

    @Override
    public File getFilename(String relPath) {
        return null;
    }

    @Override
    public boolean doesFileExists(String relPath) {
        return true;
    }
}
