package com.velrotor.reader.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog with a horizontal gallery (R.id.image_gallery_view of its layout) and a caption view
 * showing the selected image's title: either the section front pages of an issue, where a tap
 * opens the issue at that section, or the images of an article with their captions.
 */
public class ImageGalleryDialogFragment extends DialogFragment {

    private static final String TAG = ImageGalleryDialogFragment.class.toString();

    private static final String DIALOG_TAG = "com.velrotor.reader.image_gallery_dialog";

    private ImageGalleryFragment.ImageGalleryAdapter adapter;

    public static void showDialog(FragmentActivity activity, Provisional provisional, int width, int height) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(Keys.PROVISIONAL, provisional);
        show(activity, arguments, R.layout.article_gallery, R.id.article_gallery_caption, width, height);
    }

    /**
     * @param layoutId      the dialog's layout, holding a Gallery R.id.image_gallery_view
     * @param captionViewId the TextView of that layout showing the selected image's caption
     * @param width         the images' width in pixels, 0: their own
     * @param height        the images' height in pixels, 0: their own
     */
    public static void showDialog(FragmentActivity activity, Article article, int layoutId, int captionViewId, int width, int height) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(Keys.ARTICLE, article);
        show(activity, arguments, layoutId, captionViewId, width, height);
    }

    private static void show(FragmentActivity activity, Bundle arguments, int layoutId, int captionViewId, int width, int height) {
        arguments.putInt(Keys.LAYOUT_VALUE, layoutId);
        arguments.putInt(Keys.TITLE_VIEW_ID, captionViewId);
        arguments.putInt(Keys.WIDTH, width);
        arguments.putInt(Keys.HEIGHT, height);
        ImageGalleryDialogFragment fragment = new ImageGalleryDialogFragment();
        fragment.setArguments(arguments);
        fragment.show(activity.getSupportFragmentManager(), DIALOG_TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Provisional provisional = getProvisional();
        Article article = (Article) getArguments().getSerializable(Keys.ARTICLE);
        if (provisional != null) {
            dialog.setTitle(provisional.getTitle(getActivity()));
        } else if (article != null) {
            dialog.setTitle(article.getTitle());
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        View view = inflater.inflate(arguments.getInt(Keys.LAYOUT_VALUE), container, false);
        final TextView captionView = (TextView) view.findViewById(arguments.getInt(Keys.TITLE_VIEW_ID));
        Gallery gallery = (Gallery) view.findViewById(R.id.image_gallery_view);
        adapter = new ImageGalleryFragment.ImageGalleryAdapter(getActivity(), R.layout.kiosk_view_item,
                arguments.getInt(Keys.WIDTH), arguments.getInt(Keys.HEIGHT), false);
        adapter.setImageContainers(getImageContainers());
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (captionView != null) {
                    captionView.setText(adapter.getItem(position).getTitle(getActivity()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (getProvisional() != null) {
            gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ImageViewDialogFragment.openFrontPage(getActivity(), adapter.getItem(position));
                    dismiss();
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    private Provisional getProvisional() {
        return (Provisional) getArguments().getSerializable(Keys.PROVISIONAL);
    }

    private List<ImageContainer> getImageContainers() {
        List<ImageContainer> imageContainers = new ArrayList<ImageContainer>();
        Provisional provisional = getProvisional();
        Article article = (Article) getArguments().getSerializable(Keys.ARTICLE);
        if (provisional != null) {
            imageContainers.addAll(Arrays.asList(provisional.getFrontPages()));
        } else if (article != null) {
            List<String> urls = article.getImageUrls();
            List<String> captions = article.getImageCaptions();
            for (int i = 0; i < urls.size(); i++) {
                imageContainers.add(new ArticleImage(urls.get(i), i < captions.size() ? captions.get(i) : ""));
            }
        }
        return imageContainers;
    }

    /**
     * One image of an article; its title is its caption.
     */
    private static class ArticleImage implements ImageContainer {

        private static final long serialVersionUID = 1L;

        private final String url;
        private final String caption;

        ArticleImage(String url, String caption) {
            this.url = url;
            this.caption = caption;
        }

        @Override
        public String getOnlineLocation(Context context, Bitmaps bitmaps) {
            return url;
        }

        @Override
        public String getLocalLocation(Context context, Bitmaps bitmaps) {
            return "article_images/" + StringHelper.stripNonAlphaNumeric(url) + ".png";
        }

        @Override
        public String getTitle(Context context) {
            return caption;
        }
    }
}
