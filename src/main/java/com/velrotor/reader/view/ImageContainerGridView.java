package com.velrotor.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid of image containers that tells whether its child views still show the adapter's data.
 */
public class ImageContainerGridView extends GridView {

    private static final String TAG = ImageContainerGridView.class.toString();

    public ImageContainerGridView(Context context) {
        super(context);
    }

    public ImageContainerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageContainerGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * False between a new adapter or a data change (both request a layout) and the next layout,
     * while the child views are stale.
     */
    public boolean canUpdateUI() {
        return !isLayoutRequested();
    }
}
