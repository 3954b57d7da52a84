package com.velrotor.reader.model;

import com.velrotor.reader.R;

/**
 * The kinds of local page files; each value is the string resource with the file name format.
 */
public enum Bitmaps {
    VECTOR(R.string.local_vector_format),
    NO_TEXT_PAGE(R.string.local_no_text_page),
    THUMBNAIL_PAGE(R.string.local_thumbnail_page_small),
    LARGE_THUMBNAIL_PAGE(R.string.local_thumbnail_page),
    ARCHIVE_LARGE(R.string.local_archive_large);

    private final int stringId;

    Bitmaps(int stringId) {
        this.stringId = stringId;
    }

    /**
     * A string resource id of a file name format that takes the page number.
     */
    public int getValue() {
        return stringId;
    }

    public static Bitmaps getBitmap(int stringId) {
        for (Bitmaps bitmaps : values()) {
            if (bitmaps.stringId == stringId) {
                return bitmaps;
            }
        }
        // Null for an id no kind uses.
        return null;
    }
}
