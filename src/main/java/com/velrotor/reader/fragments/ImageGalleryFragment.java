/*
 * Shows image containers in a Gallery whose items are sized from the arguments or from a source
 * aspect ratio, with each image downloaded once through the inner adapter. The fragment owns the
 * container list and the selected position, saves both across state loss, and re-applies the
 * selection whenever the view or the list changes. applySelection falls back to the first item, or
 * to the last when the gallery is reversed. Selection changes go to every update observer. Clicks,
 * long clicks and arrival at the first or last item go to the activity when it implements
 * ImageContainerParent. addImageContainers may be called from any thread, because it moves its
 * work to the main thread.
 */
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
import android.widget.ArrayAdapter;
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
 * A gallery of image containers (e.g. issues' front pages). The activity, when an ImageContainerParent,
 * draws the images and is told of clicks and of reaching an end; observers get the selected container.
 */
public class ImageGalleryFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = ImageGalleryFragment.class.toString();

    /**
     * Argument keys for the gallery and item layouts, used only inside this class.
     */
    private static final String GALLERY_LAYOUT = "com.velrotor.reader.gallery_layout";
    private static final String ITEM_LAYOUT = "com.velrotor.reader.gallery_item_layout";

    /**
     * Changed only on the main thread once the fragment is shown; newInstance fills it before the
     * fragment is handed out.
     */
    private final List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
    private final List<UpdateObserver> updateObservers = new ArrayList<UpdateObserver>();

    /**
     * Volatile because setSourceSize may run on any thread while getItemWidth reads these values
     * on the main thread.
     */
    private volatile int sourceWidth;
    private volatile int sourceHeight;
    /**
     * -1 means no choice has been made, and applySelection then picks the default end.
     */
    private int selectedPosition = -1;
    /** Only a move from another item onto the first or last one reaches an end. */
    private int previousPosition = -1;
    private Gallery gallery;
    private ImageGalleryAdapter adapter;

    /** @param reverse the list is oldest first: its first item is the END, and the last is selected by default */
    public static ImageGalleryFragment newInstance(List<? extends ImageContainer> imageContainers, int galleryLayoutId,
                                                   int itemLayoutId, int width, int height, boolean showTitle, boolean reverse) {
        Bundle arguments = new Bundle();
        arguments.putInt(GALLERY_LAYOUT, galleryLayoutId);
        arguments.putInt(ITEM_LAYOUT, itemLayoutId);
        arguments.putInt(Keys.WIDTH, width);
        arguments.putInt(Keys.HEIGHT, height);
        arguments.putBoolean(Keys.SHOW_TITLE, showTitle);
        arguments.putBoolean(Keys.REVERSE_GALLERY, reverse);
        ImageGalleryFragment fragment = new ImageGalleryFragment();
        fragment.setArguments(arguments);
        // Copies under the list's own monitor, so a writer that synchronizes on the list cannot
        // change it in the middle of the copy.
        synchronized (imageContainers) {
            fragment.imageContainers.addAll(imageContainers);
        }
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imageContainers.clear();
            // After recreation the framework builds the fragment without newInstance, so the
            // containers come only from the saved state.
            imageContainers.addAll((List<ImageContainer>) savedInstanceState.getSerializable(Keys.IMAGE_CONTAINER));
            selectedPosition = savedInstanceState.getInt(Keys.SELECTED_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The item width comes from getItemWidth, so a source size set earlier already shapes the
        // first layout.
        View view = inflater.inflate(arguments.getInt(GALLERY_LAYOUT), container, false);
        gallery = (Gallery) view.findViewById(R.id.image_gallery_view);
        adapter = new ImageGalleryAdapter(getActivity(), arguments.getInt(ITEM_LAYOUT), getItemWidth(),
                arguments.getInt(Keys.HEIGHT), arguments.getBoolean(Keys.SHOW_TITLE));
        adapter.setImageContainers(imageContainers);
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(this);
        gallery.setOnItemLongClickListener(this);
        gallery.setOnItemSelectedListener(this);
        // Selects the saved or default item and tells the observers, now that the gallery exists.
        applySelection();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(Keys.SELECTED_POSITION, selectedPosition);
        // Stored as an ArrayList, so the containers must be Serializable for the bundle to be
        // written.
        outState.putSerializable(Keys.IMAGE_CONTAINER, new ArrayList<ImageContainer>(imageContainers));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops running downloads and drops the cached drawables along with the view; the
        // container list stays for the next onCreateView.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        gallery = null;
    }

    /** The items take this aspect ratio (e.g. an issue's page size) at the item height. Any thread. */
    public void setSourceSize(int sourceWidth, int sourceHeight) {
        this.sourceWidth = sourceWidth;
        this.sourceHeight = sourceHeight;
    }

    /** Shows a copy of these containers and selects selectedPosition (-1: the default). Any thread. */
    public void addImageContainers(List<? extends ImageContainer> containers, final int selectedPosition) {
        // The copy is made on the calling thread, so later changes the caller makes to its list do
        // not reach the gallery.
        final List<ImageContainer> copy;
        synchronized (containers) {
            copy = new ArrayList<ImageContainer>(containers);
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread; without a view it only stores the list and the position
                // for onCreateView.
                imageContainers.clear();
                imageContainers.addAll(copy);
                ImageGalleryFragment.this.selectedPosition = selectedPosition;
                if (adapter != null) {
                    // The width is computed again because setSourceSize may have changed since the
                    // adapter was built.
                    adapter.width = getItemWidth();
                    adapter.setImageContainers(imageContainers);
                    applySelection();
                }
            }
        };
        // On the main thread the work runs at once, before this method returns; from any other
        // thread it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public void setSelection(int position) {
        // Positions out of range are ignored, not replaced by the default.
        if (position >= 0 && position < imageContainers.size()) {
            selectedPosition = position;
            applySelection();
        }
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    public void addUpdateObserver(UpdateObserver updateObserver) {
        updateObservers.add(updateObserver);
    }

    /**
     * Unlike onDestroyView, this also removes the observers, so later selections notify no one,
     * and the gallery is left with no adapter.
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
            // Example: with 5 items, reversed, a selectedPosition of -1 gives position 4; an index
            // past the end gets the same fallback.
            if (position < 0 || position >= imageContainers.size()) {
                position = isReverse() ? imageContainers.size() - 1 : 0;
            }
            // Set before setSelection, so that any selection callback this triggers sees no move
            // and reports no end.
            previousPosition = position;
            gallery.setSelection(position);
            // Observers learn of the selection here; the gallery's own selection callback may tell
            // them again.
            notifyUpdateObservers(imageContainers.get(position));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageContainerParent containerParent = getImageContainerParent();
        if (containerParent != null) {
            containerParent.onItemClick(imageContainers.get(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        ImageContainerParent containerParent = getImageContainerParent();
        return containerParent != null && containerParent.onItemLongClick(imageContainers.get(position));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0 || position >= imageContainers.size()) {
            return;
        }
        selectedPosition = position;
        ImageContainer imageContainer = imageContainers.get(position);
        notifyUpdateObservers(imageContainer);
        ImageContainerParent containerParent = getImageContainerParent();
        // Example: with 5 items, not reversed, a move from 3 to 4 reports END and a move from 1 to
        // 0 reports START; when reversed the two swap. A selection that stays on the same position
        // reports nothing.
        if (previousPosition != -1 && previousPosition != position && containerParent != null) {
            if (position == 0) {
                containerParent.reached(isReverse() ? End.END : End.START, imageContainer);
            } else if (position == imageContainers.size() - 1) {
                containerParent.reached(isReverse() ? End.START : End.END, imageContainer);
            }
        }
        previousPosition = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void notifyUpdateObservers(ImageContainer imageContainer) {
        // Iterates over a copy, so an observer may add observers while being notified.
        for (UpdateObserver updateObserver : new ArrayList<UpdateObserver>(updateObservers)) {
            updateObserver.update(imageContainer);
        }
    }

    private int getItemWidth() {
        int height = getArguments().getInt(Keys.HEIGHT);
        if (sourceWidth > 0 && sourceHeight > 0 && height > 0) {
            // Example: height 300 with a 600 x 800 source gives 300*600/800 = 225; the long
            // product keeps large sizes from overflowing an int.
            return (int) ((long) height * sourceWidth / sourceHeight);
        }
        // Without a positive source size in both directions, or without a positive height, the
        // width from the arguments is used.
        return getArguments().getInt(Keys.WIDTH);
    }

    private boolean isReverse() {
        return getArguments().getBoolean(Keys.REVERSE_GALLERY);
    }

    private ImageContainerParent getImageContainerParent() {
        Activity activity = getActivity();
        // Null when the fragment has no activity or the activity does not implement the interface;
        // the events are then dropped.
        return activity instanceof ImageContainerParent ? (ImageContainerParent) activity : null;
    }

    /**
     * Items with the image (downloaded once), the title when asked, and an optional
     * R.id.kiosk_item_alternative view that tells the parent onItemClickAlternative.
     */
    public static class ImageGalleryAdapter extends ArrayAdapter<ImageContainer> implements DownloadImageTask.Notify, View.OnClickListener {

        private final int itemLayoutId;
        private final boolean showTitle;
        /**
         * Not final, because the fragment updates it when the source size changes.
         */
        private int width;
        private final int height;
        /**
         * Keyed by container, so equal containers share one image; the map is cleared only by
         * release.
         */
        private final Map<ImageContainer, Drawable> drawables = new HashMap<ImageContainer, Drawable>();
        /**
         * A container stays here after its download ends, which marks it as tried; only release
         * clears this map.
         */
        private final Map<ImageContainer, DownloadImageTask> downloads = new HashMap<ImageContainer, DownloadImageTask>();

        /** width, height: the images' size in pixels, 0 or less for the image's own. */
        public ImageGalleryAdapter(Activity activity, int itemLayoutId, int width, int height, boolean showTitle) {
            super(activity, itemLayoutId);
            this.itemLayoutId = itemLayoutId;
            this.width = width;
            this.height = height;
            this.showTitle = showTitle;
        }

        public void setImageContainers(List<? extends ImageContainer> containers) {
            // One change notification for the whole swap.
            setNotifyOnChange(false);
            clear();
            addAll(containers);
            // notifyDataSetChanged also turns notify-on-change back on, so later single changes
            // refresh the gallery again.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused as it is, so every part that depends on the item is set
            // again below.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(itemLayoutId, parent, false);
            ImageContainer imageContainer = getItem(position);
            String title = imageContainer.getTitle(getContext());
            ImageView imageView = (ImageView) view.findViewById(R.id.kiosk_item_image);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // A size of 0 or less keeps the layout's own dimension.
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
            // Starts at most one download per container, asking for the adapter's width and
            // height.
            if (drawable == null && !downloads.containsKey(imageContainer)) {
                DownloadImageTask task = new DownloadImageTask(getContext(), this, imageContainer, width, height, null);
                downloads.put(imageContainer, task);
                Compatibility.get().startTask(task);
            }
            TextView titleView = (TextView) view.findViewById(R.id.kiosk_item_title);
            titleView.setText(title);
            titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            View alternativeView = view.findViewById(R.id.kiosk_item_alternative);
            if (alternativeView != null) {
                // The tag carries the container to onClick, because one listener is shared by all
                // items.
                alternativeView.setTag(imageContainer);
                alternativeView.setOnClickListener(this);
            }
            return view;
        }

        @Override
        public void onClick(View alternativeView) {
            // The context is the activity given to the constructor; a tap is ignored when that
            // activity does not implement the interface.
            if (getContext() instanceof ImageContainerParent) {
                ((ImageContainerParent) getContext()).onItemClickAlternative((ImageContainer) alternativeView.getTag());
            }
        }

        @Override
        public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap) {
            // A failed download stays in downloads, so it is not tried again; one not there was released.
            if (bitmap != null && downloads.containsKey(imageContainer)) {
                drawables.put(imageContainer, getContext() instanceof ImageContainerParent
                        ? ((ImageContainerParent) getContext()).createDrawable(bitmap)
                        : new BitmapDrawable(getContext().getResources(), bitmap));
                // Refreshes the gallery so that the item's view picks up its new drawable.
                notifyDataSetChanged();
            }
        }

        public void release() {
            // Cancels every task that was started; a result that still arrives finds its container
            // gone from downloads and is ignored.
            for (DownloadImageTask task : downloads.values()) {
                task.cancel(true);
            }
            downloads.clear();
            drawables.clear();
            // Removes the items as well, so the gallery shows nothing until new containers are
            // set.
            clear();
        }
    }
}
