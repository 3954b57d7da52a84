package com.velrotor.reader.fragments.helper;

import android.content.Context;

import com.velrotor.reader.model.Bitmaps;

import java.io.Serializable;

/**
 * Something shown as an image: its image on the server, its local copy (relative to the storage
 * root) and its title.
 */
public interface ImageContainer extends Serializable {

    /**
     * Null or empty: nothing is downloaded.
     */
    String getOnlineLocation(Context context, Bitmaps bitmaps);

    /**
     * Null: no local copy is read or kept.
     */
    String getLocalLocation(Context context, Bitmaps bitmaps);

    String getTitle(Context context);
}
