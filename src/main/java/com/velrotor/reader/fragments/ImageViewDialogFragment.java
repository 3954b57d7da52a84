package com.velrotor.reader.fragments;

import android.app.Activity;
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

/**
 * The section front pages of one issue (the kiosk's selected one) in a horizontal gallery; a tap
 * on a section opens the issue at that section's page.
 */
public class ImageViewDialogFragment extends DialogFragment {

    private static final String TAG = ImageViewDialogFragment.class.toString();

    private boolean initialised = false;
    private Provisional provisional;
    private int width;
    private int height;
    private ImageGalleryFragment.ImageGalleryAdapter adapter;

    public static ImageViewDialogFragment newInstance(Provisional provisional, int width, int height) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(Keys.PROVISIONAL, provisional);
        arguments.putInt(Keys.WIDTH, width);
        arguments.putInt(Keys.HEIGHT, height);
        ImageViewDialogFragment fragment = new ImageViewDialogFragment();
        fragment.setArguments(arguments);
        fragment.readArguments(arguments);
        return fragment;
    }

    private void readArguments(Bundle arguments) {
        initialised = true;
        provisional = (Provisional) arguments.getSerializable(Keys.PROVISIONAL);
        width = arguments.getInt(Keys.WIDTH);
        height = arguments.getInt(Keys.HEIGHT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initialised && getArguments() != null) {
            readArguments(getArguments());
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(Keys.PROVISIONAL)) {
            provisional = (Provisional) savedInstanceState.getSerializable(Keys.PROVISIONAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_view_dialog, container, false);
        Gallery gallery = (Gallery) view.findViewById(R.id.image_sections_view);
        adapter = new ImageGalleryFragment.ImageGalleryAdapter(getActivity(), R.layout.kiosk_view_item, width, height, false);
        showFrontPages();
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFrontPage(getActivity(), adapter.getItem(position));
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(Keys.PROVISIONAL, provisional);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * Shows the sections of this issue instead.
     */
    public void update(Provisional provisional) {
        this.provisional = provisional;
        showFrontPages();
    }

    /**
     * The issue whose sections are shown, or null.
     */
    public Provisional getSelection() {
        return provisional;
    }

    private void showFrontPages() {
        if (adapter != null) {
            if (provisional != null && provisional.getFrontPages() != null) {
                adapter.setImageContainers(Arrays.asList(provisional.getFrontPages()));
            } else {
                adapter.setImageContainers(Collections.<ImageContainer>emptyList());
            }
        }
    }

    /**
     * Opens the issue of a section front page at its page, as a click on it in the kiosk does
     * (the activity's onItemClick goes through OpenProvisional, which opens a FrontPage at its page).
     */
    static void openFrontPage(Activity activity, ImageContainer frontPage) {
        if (activity instanceof ImageContainerParent) {
            ((ImageContainerParent) activity).onItemClick(frontPage);
        }
    }
}
