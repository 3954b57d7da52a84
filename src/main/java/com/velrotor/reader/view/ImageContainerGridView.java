package com.velrotor.reader.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid of image containers that tells whether its child views still show the adapter's data:
 * after the adapter is set or its data changes, the children are stale until the grid has laid
 * them out again.
 */
public class ImageContainerGridView extends GridView {

    private static final String TAG = ImageContainerGridView.class.toString();

    private boolean dataChanged = false;
    private ListAdapter observedAdapter;
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
        }
    };

    public ImageContainerGridView(Context context) {
        super(context);
    }

    public ImageContainerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageContainerGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        dataChanged = true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // The children now show the adapter's current data.
        dataChanged = false;
    }

    /**
     * True when the child views show the adapter's current data, so they may be updated in place;
     * false between a data change (or a new adapter) and the next layout.
     */
    public boolean canUpdateUI() {
        return !dataChanged;
    }
}
