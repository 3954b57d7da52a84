/*
 * Supplies grid cells that each show an image container's title and an image downloaded at a fixed
 * cell size. Each cell view carries an ImageContainerHolder that records which container it shows,
 * whether its image is in place, and its running download, so a recycled view is reset before
 * reuse. loadImage starts at most one download per holder. The download's callback draws the
 * bitmap through the parent only if the holder still shows the same container.
 * updateImageContainers copies the container list and can follow the copy with a change
 * notification.
 */
package com.velrotor.reader.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.view.ImageContainerGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of an ImageContainerGridView: an image container's title and image (drawn through the
 * parent's createDrawable); each cell view is tagged with its ImageContainerHolder.
 */
public class ImageContainerAdapter extends BaseAdapter {

    private static final String TAG = ImageContainerAdapter.class.toString();

    public static class ImageContainerHolder {
        /** True once the image of the current container is shown. */
        public boolean imageLoaded;
        ImageContainer imageContainer;
        ImageView imageView;
        TextView titleView;
        /**
         * Non-null while a download for imageContainer runs; it is cleared when that download
         * finishes or the cell is reused, and while set it blocks a second start.
         */
        DownloadImageTask downloadImageTask;
    }

    private final ImageContainerParent parent;
    /**
     * A private copy, so later changes to the caller's list do not reach the grid until
     * updateImageContainers is called again.
     */
    private final List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
    private final Context context;
    private final int width;
    private final int height;
    private int itemLayoutID = R.layout.edition_layout_item;
    private int imageViewResourceID = R.id.edition_view_item_image;
    private int textTitleViewID = R.id.edition_title_view;

    /**
     * @param width width in pixels of a cell's image, scaled down (with the height) to the screen
     *              width when wider
     */
    public ImageContainerAdapter(ImageContainerGridView gridView, ImageContainerParent parent, List<ImageContainer> imageContainers, DisplayMetrics displayMetrics, int width, int height) {
        this.parent = parent;
        this.context = gridView.getContext();
        // No notification is sent here, because the adapter cannot be attached to a view while it
        // is still being built.
        updateImageContainers(imageContainers, false);
        // Example: width 800 and height 600 on a 480-pixel-wide screen give height 600*480/800 =
        // 360 and width 480, which keeps the ratio. Without display metrics, or on a wider screen,
        // the size stays as given.
        if (displayMetrics != null && displayMetrics.widthPixels > 0 && width > displayMetrics.widthPixels) {
            height = height * displayMetrics.widthPixels / width;
            width = displayMetrics.widthPixels;
        }
        this.width = width;
        this.height = height;
    }

    public void setItemLayoutID(int itemLayoutID) {
        this.itemLayoutID = itemLayoutID;
    }

    public void setImageViewResourceID(int imageViewResourceID) {
        this.imageViewResourceID = imageViewResourceID;
    }

    public void setTextTitleViewID(int textTitleViewID) {
        this.textTitleViewID = textTitleViewID;
    }

    @Override
    public int getCount() {
        return imageContainers.size();
    }

    @Override
    public Object getItem(int position) {
        return imageContainers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateImageContainers(List<ImageContainer> imageContainers, boolean notifyDataSetChanged) {
        this.imageContainers.clear();
        if (imageContainers != null) {
            this.imageContainers.addAll(imageContainers);
        }
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A view without a holder tag came from somewhere else and is not reused; a fresh cell is
        // inflated and tagged instead.
        if (view == null || !(view.getTag() instanceof ImageContainerHolder)) {
            view = LayoutInflater.from(context).inflate(itemLayoutID, viewGroup, false);
            ImageContainerHolder holder = new ImageContainerHolder();
            holder.imageView = (ImageView) view.findViewById(imageViewResourceID);
            holder.titleView = (TextView) view.findViewById(textTitleViewID);
            // The cell keeps its size while its image is loading.
            holder.imageView.getLayoutParams().width = width;
            holder.imageView.getLayoutParams().height = height;
            view.setTag(holder);
        }
        ImageContainerHolder holder = (ImageContainerHolder) view.getTag();
        ImageContainer imageContainer = imageContainers.get(position);
        if (holder.imageContainer != imageContainer) {
            // A reused cell drops the image of its former container and ignores its running download.
            holder.downloadImageTask = null;
            holder.imageContainer = imageContainer;
            holder.imageLoaded = false;
            holder.imageView.setImageDrawable(null);
        }
        holder.titleView.setText(imageContainer.getTitle(context));
        // Runs on every getView until the image arrives. A failed download (null bitmap) clears
        // the task without setting imageLoaded, so the image is requested again on the next
        // getView.
        if (!holder.imageLoaded) {
            loadImage(holder);
        }
        return view;
    }

    /**
     * Starts no second download for a cell (getView runs often for the same one); an image that
     * arrives after the cell moved to another container is dropped.
     */
    public void loadImage(final ImageContainerHolder holder) {
        if (holder.imageContainer == null || holder.downloadImageTask != null) {
            return;
        }
        // The callback captures this holder rather than the container, so it sees which container
        // the cell shows at the time the image arrives.
        holder.downloadImageTask = new DownloadImageTask(context, new DownloadImageTask.Notify() {
            @Override
            public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
                // If the holder has moved to another container, the newer download stays in place
                // and this result changes nothing.
                if (holder.imageContainer == imageContainer) {
                    holder.downloadImageTask = null;
                    if (bitmap != null) {
                        holder.imageView.setImageDrawable(parent.createDrawable(bitmap));
                        holder.imageLoaded = true;
                    }
                }
            }
        }, holder.imageContainer, width, 0, null);
        Compatibility.get().startTask(holder.downloadImageTask);
    }
}
