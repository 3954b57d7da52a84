/*
 * Shows a gallery dialog of either an issue's sections or an article's images, and keeps the
 * selected image's caption in a TextView. The static showDialog methods store the layout and
 * caption view ids in the arguments, add the article for the second kind, and pass the provisional
 * to init before showing the dialog under one fixed tag. In article mode, getImageContainers turns
 * the article's URL and caption lists into ArticleImage items; otherwise it uses the superclass's
 * list. Only the sections kind passes clicks on, and it then closes the dialog.
 */
package com.velrotor.reader.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.Keys;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSImageItem;
import com.velrotor.reader.model.content.RSSListItem;
import com.velrotor.reader.utilities.StringHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageViewDialogFragment as a dialog with the selected image's caption: an issue's sections, or an
 * article's images.
 */
public class ImageGalleryDialogFragment extends ImageViewDialogFragment {

    private static final String TAG = ImageGalleryDialogFragment.class.toString();

    /**
     * Issue sections in the default gallery layout; the provisional goes to init, and the
     * arguments hold no article.
     */
    public static void showDialog(FragmentActivity activity, Provisional provisional, int width, int height) {
        show(activity, provisional, new Bundle(), R.layout.article_gallery, R.id.article_gallery_caption, width, height);
    }

    /** layoutId holds a Gallery R.id.image_gallery_view and the caption TextView captionViewId. */
    public static void showDialog(FragmentActivity activity, Article article, int layoutId, int captionViewId, int width, int height) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(Keys.ARTICLE, article);
        // With no provisional the dialog runs in article mode: it shows captions only and ignores
        // clicks.
        show(activity, null, arguments, layoutId, captionViewId, width, height);
    }

    private static void show(FragmentActivity activity, Provisional provisional, Bundle arguments, int layoutId,
                             int captionViewId, int width, int height) {
        arguments.putInt(Keys.LAYOUT_VALUE, layoutId);
        arguments.putInt(Keys.TITLE_VIEW_ID, captionViewId);
        init(new ImageGalleryDialogFragment(), arguments, provisional, width, height)
                .show(activity.getSupportFragmentManager(), "com.velrotor.reader.image_gallery_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Article article = getArticle();
        // A provisional takes precedence over an article; with neither, the title is not set here.
        if (provisional != null) {
            dialog.setTitle(provisional.getTitle(getActivity()));
        } else if (article != null) {
            dialog.setTitle(article.getTitle());
        }
        return dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The caption view is looked up on each selection by the id stored in the arguments, so a
        // layout without that view shows no caption.
        TextView captionView = (TextView) getView().findViewById(getArguments().getInt(Keys.TITLE_VIEW_ID));
        if (captionView != null) {
            captionView.setText(adapter.getItem(position).getTitle(getActivity()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only an issue's sections open something.
        if (provisional != null) {
            super.onItemClick(parent, view, position, id);
            dismiss();
        }
    }

    @Override
    int getGalleryId() {
        return R.id.image_gallery_view;
    }

    @Override
    List<? extends ImageContainer> getImageContainers() {
        Article article = getArticle();
        // Article mode applies only when there is no provisional and there is an article; in every
        // other case the superclass's containers are used.
        if (provisional != null || article == null) {
            return super.getImageContainers();
        }
        List<ImageContainer> images = new ArrayList<ImageContainer>();
        List<String> urls = article.getImageUrls();
        List<String> captions = article.getImageCaptions();
        // Example: three URLs and two captions give three images, the third with an empty caption;
        // captions beyond the number of URLs are dropped.
        for (int i = 0; i < urls.size(); i++) {
            images.add(new ArticleImage(urls.get(i), i < captions.size() ? captions.get(i) : ""));
        }
        return images;
    }

    private Article getArticle() {
        return (Article) getArguments().getSerializable(Keys.ARTICLE);
    }

    /** One image of an article (stored apart from the RSS images); its title is its caption. */
    private static class ArticleImage extends RSSImageItem {

        private static final long serialVersionUID = 1L;

        ArticleImage(String url, String caption) {
            // Built from the caption and the URL alone; the other fields of the list item are left
            // null.
            super(new RSSListItem(caption, null, null, null, url));
        }

        @Override
        public String getLocalLocation(Context context, Bitmaps bitmaps) {
            // The cache path is derived only from the URL, with characters other than letters and
            // digits removed, so it is the same on every call for one image.
            return "article_images/" + StringHelper.stripNonAlphaNumeric(getImageUrl()) + ".png";
        }
    }
}
