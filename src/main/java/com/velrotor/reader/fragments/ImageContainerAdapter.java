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
 * Cells of an ImageContainerGridView: each shows an image container's title and its image, which
 * is loaded with DownloadImageTask and drawn through the parent's createDrawable. Every cell view
 * is tagged with its ImageContainerHolder.
 */
public class ImageContainerAdapter extends BaseAdapter {

    private static final String TAG = ImageContainerAdapter.class.toString();

    /**
     * The views of one cell and the image container it shows.
     */
    public static class ImageContainerHolder {
        /** True once the image of the current container is shown. */
        public boolean imageLoaded;
        public ImageContainer imageContainer;
        public ImageView imageView;
        public TextView titleView;
        private DownloadImageTask downloadImageTask;
    }

    private final ImageContainerParent parent;
    private final List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
    private final Context context;
    private final int width;
    private final int height;
    private int itemLayoutID = R.layout.edition_layout_item;
    private int imageViewResourceID = R.id.edition_view_item_image;
    private int textTitleViewID = R.id.edition_title_view;

    /**
     * @param gridView the grid the cells are shown in (its context inflates them)
     * @param width  width in pixels of a cell's image; a cell wider than the screen is scaled
     *               down to the screen width, its height alike
     * @param height height in pixels of a cell's image
     */
    public ImageContainerAdapter(ImageContainerGridView gridView, ImageContainerParent parent, List<ImageContainer> imageContainers, DisplayMetrics displayMetrics, int width, int height) {
        this.parent = parent;
        this.context = gridView.getContext();
        if (imageContainers != null) {
            this.imageContainers.addAll(imageContainers);
        }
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

    /**
     * Replaces the shown image containers (null shows none).
     *
     * @param notifyDataSetChanged whether the grid is told at once to show the new data
     */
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        ImageContainerHolder holder;
        if (view == null || !(view.getTag() instanceof ImageContainerHolder)) {
            view = LayoutInflater.from(context).inflate(itemLayoutID, viewGroup, false);
            holder = new ImageContainerHolder();
            holder.imageView = (ImageView) view.findViewById(imageViewResourceID);
            holder.titleView = (TextView) view.findViewById(textTitleViewID);
            if (holder.imageView != null) {
                // The cell keeps its size while its image is loading.
                holder.imageView.getLayoutParams().width = width;
                holder.imageView.getLayoutParams().height = height;
            }
            view.setTag(holder);
        } else {
            holder = (ImageContainerHolder) view.getTag();
        }

        ImageContainer imageContainer = imageContainers.get(position);
        if (holder.imageContainer != imageContainer) {
            // A reused cell drops the image of the container it showed before; a download still
            // running for that one is ignored when it ends.
            holder.downloadImageTask = null;
            holder.imageContainer = imageContainer;
            holder.imageLoaded = false;
            if (holder.imageView != null) {
                holder.imageView.setImageDrawable(null);
            }
        }
        if (holder.titleView != null) {
            holder.titleView.setText(imageContainer.getTitle(context));
        }
        if (!holder.imageLoaded) {
            loadImage(holder);
        }
        return view;
    }

    /**
     * Loads the image of the holder's container and shows it in the holder's image view, unless
     * the cell shows another container by the time the image is there. Nothing new starts while a
     * download for the holder's container is running; that one shows the image.
     */
    public void loadImage(ImageContainerHolder holder) {
        if (holder.imageContainer == null || holder.imageView == null || holder.downloadImageTask != null) {
            return;
        }
        HolderNotify notify = new HolderNotify(holder);
        notify.downloadImageTask = new DownloadImageTask(context, notify, holder.imageContainer, width, 0, null);
        holder.downloadImageTask = notify.downloadImageTask;
        Compatibility.get().startTask(holder.downloadImageTask, new Void[0]);
    }

    private class HolderNotify implements DownloadImageTask.Notify {
        private final ImageContainerHolder holder;
        private DownloadImageTask downloadImageTask;

        HolderNotify(ImageContainerHolder holder) {
            this.holder = holder;
        }

        @Override
        public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
            // A cell reused for another container meanwhile has forgotten this download.
            if (holder.downloadImageTask == downloadImageTask) {
                holder.downloadImageTask = null;
                if (bitmap != null) {
                    holder.imageView.setImageDrawable(parent.createDrawable(bitmap));
                    holder.imageLoaded = true;
                }
            }
        }
    }
}
