/*
 * Shows a Provisional's front pages in a Gallery inside a dialog. The provisional lives in a field
 * set by init or update, not in the arguments, so across recreation it survives only through
 * onSaveInstanceState and onCreate. The adapter exists only between onCreateView and
 * onDestroyView, and update refills it while it exists. Subclasses reuse init and can change the
 * layout, gallery id and image containers through the package-private hooks.
 */
package com.velrotor.reader.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.fragments.helper.ImageContainerParent;
import com.velrotor.reader.model.content.Provisional;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The section front pages of an issue in a gallery; a tap goes to the activity's onItemClick, which
 * opens the issue at that page.
 */
public class ImageViewDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {

    private static final String TAG = ImageViewDialogFragment.class.toString();

    Provisional provisional;
    ImageGalleryFragment.ImageGalleryAdapter adapter;

    public static ImageViewDialogFragment newInstance(Provisional provisional, int width, int height) {
        return init(new ImageViewDialogFragment(), new Bundle(), provisional, width, height);
    }

    /**
     * Shared with subclasses: a subclass may pass its own fragment and a bundle already holding
     * Keys.LAYOUT_VALUE, which onCreateView reads. The provisional goes into the field, not into
     * the bundle.
     */
    static <T extends ImageViewDialogFragment> T init(T fragment, Bundle arguments, Provisional provisional, int width, int height) {
        arguments.putInt(Keys.WIDTH, width);
        arguments.putInt(Keys.HEIGHT, height);
        fragment.setArguments(arguments);
        fragment.provisional = provisional;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the field keeps what init put there. After recreation init did not run,
        // so the saved copy is the only source.
        if (savedInstanceState != null) {
            provisional = (Provisional) savedInstanceState.getSerializable(Keys.PROVISIONAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View view = inflater.inflate(arguments.getInt(Keys.LAYOUT_VALUE, R.layout.image_view_dialog), container, false);
        Gallery gallery = (Gallery) view.findViewById(getGalleryId());
        adapter = new ImageGalleryFragment.ImageGalleryAdapter(getActivity(), R.layout.kiosk_view_item,
                arguments.getInt(Keys.WIDTH), arguments.getInt(Keys.HEIGHT), false);
        // Fills the new adapter from the current provisional before the gallery gets it; with no
        // provisional or no front pages the list is empty.
        update(provisional);
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(this);
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks are ignored unless the host activity implements ImageContainerParent.
        if (getActivity() instanceof ImageContainerParent) {
            ((ImageContainerParent) getActivity()).onItemClick(adapter.getItem(position));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(Keys.PROVISIONAL, provisional);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the adapter and clears it, so an update that comes between views only stores
        // the provisional.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    public void update(Provisional provisional) {
        this.provisional = provisional;
        // There is no adapter before onCreateView or after onDestroyView; the next onCreateView
        // picks up the stored provisional.
        if (adapter != null) {
            adapter.setImageContainers(getImageContainers());
        }
    }

    public Provisional getSelection() {
        return provisional;
    }

    int getGalleryId() {
        return R.id.image_sections_view;
    }

    List<? extends ImageContainer> getImageContainers() {
        if (provisional != null && provisional.getFrontPages() != null) {
            return Arrays.asList(provisional.getFrontPages());
        }
        return Collections.emptyList();
    }
}
