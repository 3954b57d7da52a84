package com.velrotor.reader.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.fragments.helper.ImageContainerParent.End;
import com.velrotor.reader.utilities.Compatibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A horizontal gallery (the Gallery R.id.image_gallery_view of the gallery layout) of image
 * containers, e.g. the issues' front pages. The parent activity (an ImageContainerParent) draws the
 * downloaded images and is told of clicks and of the selection reaching the first or last item;
 * the update observers are told the selected container.
 */
public class ImageGalleryFragment extends Fragment {

    private static final String TAG = ImageGalleryFragment.class.toString();

    private static final String GALLERY_LAYOUT = "com.velrotor.reader.gallery_layout";
    private static final String ITEM_LAYOUT = "com.velrotor.reader.gallery_item_layout";

    private final List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
    private final List<UpdateObserver> updateObservers = new ArrayList<UpdateObserver>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean initialised = false;
    private int galleryLayoutId;
    private int itemLayoutId;
    private int width;
    private int height;
    private boolean showTitle;
    private boolean reverse;
    private volatile int sourceWidth;
    private volatile int sourceHeight;

    private int selectedPosition = -1;
    /** The position of the last selection seen; a selection event at another edge position is a move onto that end. */
    private int previousPosition = -1;

    private Gallery gallery;
    private ImageGalleryAdapter adapter;

    /**
     * @param reverse the list is in reverse order (oldest first): its first item is the END of the
     *                list and its last the START, and the last item is selected by default
     */
    public static ImageGalleryFragment newInstance(List<? extends ImageContainer> imageContainers, int galleryLayoutId,
                                                   int itemLayoutId, int width, int height, boolean showTitle, boolean reverse) {
        ArrayList<ImageContainer> containers;
        synchronized (imageContainers) {
            containers = new ArrayList<ImageContainer>(imageContainers);
        }
        Bundle arguments = new Bundle();
        arguments.putSerializable(Keys.IMAGE_CONTAINER, containers);
        arguments.putInt(GALLERY_LAYOUT, galleryLayoutId);
        arguments.putInt(ITEM_LAYOUT, itemLayoutId);
        arguments.putInt(Keys.WIDTH, width);
        arguments.putInt(Keys.HEIGHT, height);
        arguments.putBoolean(Keys.SHOW_TITLE, showTitle);
        arguments.putBoolean(Keys.REVERSE_GALLERY, reverse);
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        fragment.setArguments(arguments);
        fragment.readArguments(arguments);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    private void readArguments(Bundle arguments) {
        initialised = true;
        galleryLayoutId = arguments.getInt(GALLERY_LAYOUT, R.layout.image_gallery);
        itemLayoutId = arguments.getInt(ITEM_LAYOUT, R.layout.kiosk_view_item);
        width = arguments.getInt(Keys.WIDTH);
        height = arguments.getInt(Keys.HEIGHT);
        showTitle = arguments.getBoolean(Keys.SHOW_TITLE);
        reverse = arguments.getBoolean(Keys.REVERSE_GALLERY);
        List<ImageContainer> containers = (List<ImageContainer>) arguments.getSerializable(Keys.IMAGE_CONTAINER);
        if (containers != null) {
            imageContainers.clear();
            imageContainers.addAll(containers);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initialised && getArguments() != null) {
            readArguments(getArguments());
        }
        if (savedInstanceState != null) {
            List<ImageContainer> containers = (List<ImageContainer>) savedInstanceState.getSerializable(Keys.IMAGE_CONTAINER);
            if (containers != null) {
                imageContainers.clear();
                imageContainers.addAll(containers);
            }
            selectedPosition = savedInstanceState.getInt(Keys.SELECTED_POSITION, selectedPosition);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(galleryLayoutId, container, false);
        gallery = (Gallery) view.findViewById(R.id.image_gallery_view);
        adapter = new ImageGalleryAdapter(getActivity(), itemLayoutId, getItemWidth(), height, showTitle);
        adapter.setImageContainers(imageContainers);
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageContainerParent containerParent = getImageContainerParent();
                if (containerParent != null && position < imageContainers.size()) {
                    containerParent.onItemClick(imageContainers.get(position));
                }
            }
        });
        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ImageContainerParent containerParent = getImageContainerParent();
                return containerParent != null && position < imageContainers.size()
                        && containerParent.onItemLongClick(imageContainers.get(position));
            }
        });
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectionChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        applySelection();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Keys.SELECTED_POSITION, selectedPosition);
        outState.putSerializable(Keys.IMAGE_CONTAINER, new ArrayList<ImageContainer>(imageContainers));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        gallery = null;
    }

    /**
     * The size of the images' source (e.g. an issue's page size); the items then take its aspect
     * ratio at the gallery's item height. May be called from any thread.
     */
    public void setSourceSize(int sourceWidth, int sourceHeight) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }

    /**
     * Shows these containers instead of the current ones and selects selectedPosition (-1: the
     * first, or with reverse the last). May be called from any thread; the list is copied.
     */
    public void addImageContainers(List<? extends ImageContainer> containers, final int selectedPosition) {
        final List<ImageContainer> copy;
        synchronized (containers) {
            copy = new ArrayList<ImageContainer>(containers);
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                imageContainers.clear();
                imageContainers.addAll(copy);
                ImageGalleryFragment.this.selectedPosition = selectedPosition;
                if (adapter != null) {
                    adapter.setSize(getItemWidth(), height);
                    adapter.setImageContainers(imageContainers);
                    applySelection();
                }
            }
        });
    }

    public void setSelection(int position) {
        if (position >= 0 && position < imageContainers.size()) {
            selectedPosition = position;
            previousPosition = position;
            if (gallery != null) {
                gallery.setSelection(position);
                notifyUpdateObservers(imageContainers.get(position));
            }
        }
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    public void addUpdateObserver(UpdateObserver updateObserver) {
        updateObservers.add(updateObserver);
    }

    /**
     * Stops the image downloads and lets go of the images, the observers and the gallery's items.
     */
    public void destroy() {
        updateObservers.clear();
        if (adapter != null) {
            adapter.release();
        }
        if (gallery != null) {
            gallery.setAdapter(null);
        }
    }

    private void applySelection() {
        if (gallery != null && !imageContainers.isEmpty()) {
            int position = selectedPosition;
            if (position < 0 || position >= imageContainers.size()) {
                position = reverse ? imageContainers.size() - 1 : 0;
            }
            previousPosition = position;
            gallery.setSelection(position);
            notifyUpdateObservers(imageContainers.get(position));
        }
    }

    private void selectionChanged(int position) {
        if (position < 0 || position >= imageContainers.size()) {
            return;
        }
        selectedPosition = position;
        ImageContainer imageContainer = imageContainers.get(position);
        notifyUpdateObservers(imageContainer);
        // Only a move onto the first or last item counts as reaching an end, not the selection
        // set when the items arrive.
        if (previousPosition != -1 && previousPosition != position) {
            ImageContainerParent containerParent = getImageContainerParent();
            if (containerParent != null) {
                if (position == 0) {
                    containerParent.reached(reverse ? End.END : End.START, imageContainer);
                } else if (position == imageContainers.size() - 1) {
                    containerParent.reached(reverse ? End.START : End.END, imageContainer);
                }
            }
        }
        previousPosition = position;
    }

    private void notifyUpdateObservers(ImageContainer imageContainer) {
        for (UpdateObserver updateObserver : new ArrayList<UpdateObserver>(updateObservers)) {
            updateObserver.update(imageContainer);
        }
    }

    private int getItemWidth() {
        if (sourceWidth > 0 && sourceHeight > 0 && height > 0) {
            return (int) ((long) height * sourceWidth / sourceHeight);
        }
        return width;
    }

    private ImageContainerParent getImageContainerParent() {
        Activity activity = getActivity();
        return activity instanceof ImageContainerParent ? (ImageContainerParent) activity : null;
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Items of image containers in an item layout: the image (R.id.kiosk_item_image) downloaded by
     * DownloadImageTask and drawn by the activity when it is an ImageContainerParent, the title
     * (R.id.kiosk_item_title) when asked, and an optional R.id.kiosk_item_alternative view that
     * tells the parent onItemClickAlternative. Each image is downloaded once.
     */
    public static class ImageGalleryAdapter extends BaseAdapter implements DownloadImageTask.Notify {

        private final Activity activity;
        private final LayoutInflater inflater;
        private final int itemLayoutId;
        private final boolean showTitle;
        private int width;
        private int height;
        private boolean released = false;
        private final List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
        private final Map<ImageContainer, Drawable> drawables = new HashMap<ImageContainer, Drawable>();
        private final Map<ImageContainer, DownloadImageTask> downloads = new HashMap<ImageContainer, DownloadImageTask>();

        /**
         * @param width  the images' width in pixels, 0 or less: the image's own
         * @param height the images' height in pixels, 0 or less: the image's own
         */
        public ImageGalleryAdapter(Activity activity, int itemLayoutId, int width, int height, boolean showTitle) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.itemLayoutId = itemLayoutId;
            this.width = width;
            this.height = height;
            this.showTitle = showTitle;
        }

        public void setImageContainers(List<? extends ImageContainer> containers) {
            imageContainers.clear();
            imageContainers.addAll(containers);
            notifyDataSetChanged();
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getCount() {
            return imageContainers.size();
        }

        @Override
        public ImageContainer getItem(int position) {
            return imageContainers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : inflater.inflate(itemLayoutId, parent, false);
            final ImageContainer imageContainer = getItem(position);
            String title = imageContainer.getTitle(activity);
            ImageView imageView = (ImageView) view.findViewById(R.id.kiosk_item_image);
            if (imageView != null) {
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                if (width > 0) {
                    layoutParams.width = width;
                }
                if (height > 0) {
                    layoutParams.height = height;
                }
                imageView.setLayoutParams(layoutParams);
                imageView.setContentDescription(title);
                Drawable drawable = drawables.get(imageContainer);
                imageView.setImageDrawable(drawable);
                if (drawable == null) {
                    startDownload(imageContainer);
                }
            }
            TextView titleView = (TextView) view.findViewById(R.id.kiosk_item_title);
            if (titleView != null) {
                titleView.setText(title);
                titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            }
            View alternativeView = view.findViewById(R.id.kiosk_item_alternative);
            if (alternativeView != null) {
                alternativeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity instanceof ImageContainerParent) {
                            ((ImageContainerParent) activity).onItemClickAlternative(imageContainer);
                        }
                    }
                });
            }
            return view;
        }

        private void startDownload(ImageContainer imageContainer) {
            if (!released && !downloads.containsKey(imageContainer)) {
                DownloadImageTask task = new DownloadImageTask(activity, this, imageContainer, width, height, null);
                downloads.put(imageContainer, task);
                Compatibility.get().startTask(task);
            }
        }

        @Override
        public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
            // A failed download stays in downloads, so it is not tried again for every layout.
            if (released || bitmap == null) {
                return;
            }
            Drawable drawable;
            if (activity instanceof ImageContainerParent) {
                drawable = ((ImageContainerParent) activity).createDrawable(bitmap);
            } else {
                drawable = new BitmapDrawable(activity.getResources(), bitmap);
            }
            drawables.put(imageContainer, drawable);
            notifyDataSetChanged();
        }

        /**
         * Cancels the running downloads and drops the images.
         */
        public void release() {
            released = true;
            for (DownloadImageTask task : downloads.values()) {
                task.cancel(true);
            }
            downloads.clear();
            drawables.clear();
            imageContainers.clear();
            notifyDataSetChanged();
        }
    }
}
