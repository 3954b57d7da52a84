/*
 * Shows the child editions of one folder edition as a grid of thumbnails and passes taps on to the
 * hosting activity. onCreateView reads the folder from the launching intent or saved state.
 * onActivityCreated tries again if no adapter was built. setupAdapter then fills an
 * ImageContainerAdapter with the folder's editions and restores the saved grid position.
 * dataStructureChanged refreshes the adapter and reloads the visible images through updatePages. A
 * tap on an edition with subfolders opens another structure level; any other edition opens the
 * kiosk, either directly or after a dialog that handleDialogClick answers.
 */
package com.velrotor.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velrotor.reader.R;
import com.velrotor.reader.StructureEditionActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.StructureFragment;
import com.velrotor.reader.fragments.dialogs.SaveFolderIDDialogFragment;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.view.ImageContainerGridView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class StructureGridViewFragment extends DialogFragment implements StructureFragment, ImageContainerParent {

    private ImageContainerGridView editionSelectorView;
    /**
     * Set in onCreateView and read back through get() wherever the activity is needed; get()
     * yields null once the reference has been cleared.
     */
    private SoftReference<StructureEditionActivity> activitySoftReference = null;
    private ImageContainerAdapter adapter;
    private Edition folder = null;
    private Context context;
    /**
     * Grid position to restore; setupAdapter applies it once and then resets it to 0, so later
     * rebuilds start at the top.
     */
    private int selection;
    /**
     * Edition tapped last in onItemClick, kept so handleDialogClick can open it and save its
     * folder id once the dialog is answered.
     */
    private Edition clickedEdition = null;
    private int layoutId = R.layout.structure_edition_grid_fragment;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray styledAttributes = activity.obtainStyledAttributes(attrs, R.styleable.StructureGridArguments);
        // When the attribute is absent the default grid layout is kept.
        layoutId = styledAttributes.getResourceId(R.styleable.StructureGridArguments_structureGridLayout, layoutId);
        styledAttributes.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is not attached here; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(layoutId, container, false);
        final StructureEditionActivity activity = (StructureEditionActivity) getActivity();
        activitySoftReference = new SoftReference<StructureEditionActivity>(activity);
        context = activity.getApplicationContext();

        // With a null intent the position comes only from saved state, so a first start begins at
        // 0.
        selection = ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.selected_position", 0);
        editionSelectorView = (ImageContainerGridView) view.findViewById(R.id.edition_grid);

        // Uses the same key that onSaveInstanceState writes, so a recreated fragment gets back the
        // folder it was showing.
        folder = (Edition) ActivityUtility.get(activity.getIntent(), savedInstanceState, "com.velrotor.reader.model.content.edition");
        setupEditionView();

        return view;
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("com.velrotor.reader.model.content.edition", folder);
        // Stores the grid's current position, which onCreateView and setSavedInstanceState later
        // read back as selection.
        savedInstanceState.putInt("com.velrotor.reader.selected_position", editionSelectorView.getSelectedItemPosition());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The folder is resolved and the view set up here only when onCreateView built no
        // adapter, so a rebuild does not undo the saved position it applied.
        if (adapter == null) {
            folder = (Edition) ActivityUtility.get(getActivity().getIntent(), savedInstanceState, "com.velrotor.reader.model.content.edition");
            setupEditionView();
        }
    }

    /**
     * Without a folder nothing is built and adapter stays null, which onActivityCreated and
     * dataStructureChanged both test for.
     */
    private void setupEditionView() {
        if (folder != null) {
            setupAdapter(activitySoftReference.get());
        }
    }

    /**
     * Column width is the page_size integer, and thumbnail height is that width times the ratio
     * from UIHelper, truncated; for example width 200 with ratio 1.41 gives 282.
     */
    private void setupAdapter(AbstractServerActivity activity) {
        final int pageWidth = context.getResources().getInteger(R.integer.page_size);
        float ratio = UIHelper.calculateThumbHWRatio(context.getResources());
        final int pageHeight = (int) (pageWidth * ratio);
        adapter = new ImageContainerAdapter(editionSelectorView, this, getEditionImageContainers(folder), activity.getDisplayMetrics(), pageWidth, pageHeight);
        adapter.setItemLayoutID(R.layout.edition_layout_item);
        adapter.setImageViewResourceID(R.id.edition_view_item_image);
        adapter.setTextTitleViewID(R.id.edition_title_view);
        editionSelectorView.setAdapter(adapter);
        editionSelectorView.setColumnWidth(pageWidth);

        editionSelectorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Resolves the position through the adapter and hands the container to
                // onItemClick, the same entry point that onItemClickAlternative uses.
                StructureGridViewFragment.this.onItemClick((ImageContainer) adapter.getItem(position));
            }
        });

        // The saved position is applied only when it lies inside the new data; with 3 items,
        // selection 2 is applied and reset to 0, while selection 5 stays pending for a later
        // rebuild.
        if (adapter.getCount() > 0 && selection < adapter.getCount()) {
            editionSelectorView.setSelection(selection);
            selection = 0;
        }
    }

    /**
     * Only stores the folder; the grid shows it after the next dataStructureChanged.
     */
    @Override
    public void setFolder(Edition folder) {
        this.folder = folder;
    }

    @Override
    public void dataStructureChanged() {
        // The adapter can still be missing when data arrives before setup, for example before any
        // folder was known; setup then builds it with the data, or none while there is no folder.
        if (adapter == null) {
            setupEditionView();
        } else {
            adapter.updateImageContainers(getEditionImageContainers(folder), true);
        }
        // Passing true reloads every visible image, not just those still unloaded.
        updatePages(true);
    }

    @Override
    public void setSavedInstanceState(Bundle savedInstanceState) {
        // Unlike onCreateView, reads both values only from the bundle with no intent fallback;
        // they take effect on the next setupAdapter.
        selection = ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.selected_position", 0);
        folder = (Edition) ActivityUtility.get(null, savedInstanceState, "com.velrotor.reader.model.content.edition");
    }

    @Override
    public boolean handleDialogClick(String tag, boolean positiveClick) {
        if ("SAVE_FOLDER_ID_DIALOG".equals(tag)) {
            final StructureEditionActivity activity = activitySoftReference.get();
            activity.startNext(activity, clickedEdition, StructureEditionActivity.Action.OpenKiosk);

            if (positiveClick) {
                saveFolderIDAsDefault(clickedEdition.getFolderId());
            }

            // Dismiss the dialog
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SAVE_FOLDER_ID_DIALOG");
            dialog.dismiss();
            return true;
        }

        return false;
    }

    /**
     * Always returns a new list, empty for a null folder; the resource flag decides between the
     * non-empty editions and all editions.
     */
    private List<ImageContainer> getEditionImageContainers(Edition folder) {
        List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
        boolean removeEmptyFolders = context.getResources().getBoolean(R.bool.remove_empty_folders_structure_edition);

        if (folder != null) {
            if (removeEmptyFolders) {
                imageContainers.addAll(folder.getNonEmptyEditions());
            } else {
                imageContainers.addAll(folder.getEditions());
            }
        }
        return imageContainers;
    }

    /**
     * Each position is used as a child index of the grid, and each child's tag must be an
     * ImageContainerHolder; with updateAllImages false, only holders not yet loaded are reloaded.
     */
    public void updatePages(boolean updateAllImages) {
        for (int position = 0; position < editionSelectorView.getCount(); ++position) {
            // If adapter data have changed while updating the edition view we must skip the rest of the pages since the data will be updated in dataStructureChanged.
            if (position >= adapter.getCount() || !editionSelectorView.canUpdateUI()) {
                break;
            }
            final View view = editionSelectorView.getChildAt(position);
            if (view != null) {
                ImageContainerAdapter.ImageContainerHolder holder = (ImageContainerAdapter.ImageContainerHolder) view.getTag();
                // If the image is already loaded it's ok to skip it
                if (!holder.imageLoaded || updateAllImages) {
                    holder.imageLoaded = false; // Set to false so it can be updated.
                    adapter.loadImage(holder);
                }
            }
        }
    }

    @Override
    public void reached(End end, ImageContainer basePage) {
        // Do nothing;
    }

    @Override
    public Drawable createDrawable(Bitmap bitmap) {
        // Building the drawable with the context's resources makes it use the display density of
        // those resources.
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    @Override
    public void onItemClick(ImageContainer imageContainer) {
        StructureEditionActivity activity = activitySoftReference.get();
        if (activity != null) {
            clickedEdition = (Edition) imageContainer;
            // Editions with subfolders go one structure level deeper; other editions open the
            // kiosk, first through the save-folder dialog when edition_enable_selection_save is
            // true.
            if (clickedEdition.hasSubFolders()) {
                activity.startNext(activity, clickedEdition, StructureEditionActivity.Action.OpenStructure);
            } else if (context.getResources().getBoolean(R.bool.edition_enable_selection_save)) {
                DialogFragment fragment = SaveFolderIDDialogFragment.newInstance();
                // This tag must match the one that handleDialogClick checks and then looks up to
                // dismiss.
                fragment.show(activity.getSupportFragmentManager(), "SAVE_FOLDER_ID_DIALOG");
            } else {
                activity.startNext(activity, clickedEdition, StructureEditionActivity.Action.OpenKiosk);
            }
        }
    }

    @Override
    public void onItemClickAlternative(ImageContainer imageContainer) {
        onItemClick(imageContainer);
    }

    @Override
    public boolean onItemLongClick(ImageContainer imageContainer) {
// Not used in this context
        return false;
    }

    /**
     * Does nothing once the activity is gone; the value is stored under the same key that
     * hasDefaultFolderID reads.
     */
    private void saveFolderIDAsDefault(String folderID) {
        AbstractServerActivity activity = activitySoftReference.get();
        if (activity != null) {
            ReaderPreferenceUtilities.setPreferenceValue(activity.getApplicationContext(), "com.velrotor.reader.default_folder_id", folderID);
        }
    }

    /**
     * True only while the activity is reachable and some string is stored under the default folder
     * key.
     */
    private boolean hasDefaultFolderID() {
        AbstractServerActivity activity = activitySoftReference.get();
        return (activity != null) && ReaderPreferenceUtilities.getPreferencesString(activity.getApplicationContext(), "com.velrotor.reader.default_folder_id") != null;
    }
}
