package com.velrotor.reader.utilities.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps nothing: files are read from the server, so every file counts as present, and writes are
 * accepted (so callers go on as with local storage) and dropped.
 */
public class OnlineStorage extends Storage {

    public OnlineStorage() {
        super(null);
    }

    @Override
    public boolean isStorageWritable() {
        return true;
    }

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
