package com.velrotor.reader.fragments.helper;

import android.content.Context;

import com.velrotor.reader.model.Bitmaps;

import java.io.Serializable;

/**
 * Something shown as an image: where its image is on the server, where the local copy is kept
 * (relative to the storage root) and its title.
 */
public interface ImageContainer extends Serializable {

    String getOnlineLocation(Context context, Bitmaps bitmaps);

    String getLocalLocation(Context context, Bitmaps bitmaps);

    String getTitle(Context context);
}
