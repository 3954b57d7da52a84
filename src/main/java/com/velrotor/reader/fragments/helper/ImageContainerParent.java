package com.velrotor.reader.fragments.helper;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * The owner of a list of image containers: draws their images, is told of clicks and of the
 * list's ends being reached.
 */
public interface ImageContainerParent {

    /**
     * Which end of the list reached reports.
     */
    enum End {
        START, END
    }

    void reached(End end, ImageContainer imageContainer);

    Drawable createDrawable(Bitmap bitmap);

    /**
     * DemoButtonClickListener also calls this, on its handler, to open a demo issue.
     */
    void onItemClick(ImageContainer imageContainer);

    void onItemClickAlternative(ImageContainer imageContainer);

    boolean onItemLongClick(ImageContainer imageContainer);
}
