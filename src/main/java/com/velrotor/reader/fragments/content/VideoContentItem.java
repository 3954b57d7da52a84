/*
 * One list row for a YouTube video entry, built from its JSON. The constructor copies the title,
 * description, video id, formatted publish date and one thumbnail URL from the snippet. getView
 * fills whichever text views the row layout has and starts a thumbnail download. The holder for
 * that download is stored as the ImageView's tag, which lets isDoneDownloadingImage ignore results
 * for a row that has been reused. getData exposes the video id.
 */
package com.velrotor.reader.fragments.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.DownloadImageTask;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.utilities.Compatibility;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.video.YouTubeUtilities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoContentItem implements GenericContentItem, DownloadImageTask.Notify {
    private final String title;
    private final String description;
    private final String videoImageThumb;
    private final String videoId;
    private final String date;
    /**
     * Set only when parsing fails, from the empty string resource; ensureValue substitutes it for
     * each field that is still null.
     */
    private String empty;
    private int parentPositionId;
    private int layoutId;

    /**
     * The constant names are used as keys into the thumbnails object, so they must match those
     * JSON keys.
     */
    public enum ThumbnailSize {medium, high};

    /**
     * Pairs a thumbnail URL with the ImageView it is meant for; the local location is the URL
     * stripped to alphanumerics and placed in the local_url_video_images format.
     */
    private class VideoHolder implements ImageContainer {

        private String url;
        private final ImageView imageView;

        public VideoHolder(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public String getOnlineLocation(Context context, Bitmaps bitmaps) {
            return url;
        }

        @Override
        public String getLocalLocation(Context context, Bitmaps bitmaps) {
            String file = StringHelper.stripNonAlphaNumeric(url);
            return context.getString(R.string.local_url_video_images, file);
        }

        @Override
        public String getTitle(Context context) {
            return null;//no use for title
        }
    }

    public VideoContentItem(Context context, int layoutId, JSONObject video, int parentPositionId) {
        // Uses the medium thumbnail.
        this(context,layoutId,video,parentPositionId,ThumbnailSize.medium);
    }

    public VideoContentItem(Context context, int layoutId, JSONObject video, int parentPositionId, ThumbnailSize thumbnailSize) {
        String title = null;
        String description = null;
        String videoImageThumb = null;
        String videoId = null;
        String date = null;

        this.layoutId = layoutId;
        this.parentPositionId = parentPositionId;

        // Fields are read in order, and a failure keeps the values read so far; for example,
        // missing thumbnails keep title, description, id and date, and only the thumbnail falls
        // back.
        try {
            JSONObject snippet = video.getJSONObject("snippet");
            title = snippet.getString("title");
            description = snippet.getString("description");
            videoId = snippet.getJSONObject("resourceId").getString("videoId");
            // publishedAt goes through a YouTubeUtilities helper rather than getString and is
            // reformatted as day.month.year.
            date = YouTubeUtilities.getFormattedDate(YouTubeUtilities.getStringOrEmpty(context, video, "snippet", "publishedAt"), "dd.MM.yyyy");
            videoImageThumb = snippet.getJSONObject("thumbnails").getJSONObject(thumbnailSize.name()).getString("url");
        } catch (JSONException ignore) {
            empty = context.getString(R.string.empty);
            title = ensureValue(title);
            description = ensureValue(description);
            videoImageThumb = ensureValue(videoImageThumb);
            videoId = ensureValue(videoId);
            date = ensureValue(date);
        }

        this.title = title;
        this.description = description;
        this.videoImageThumb = videoImageThumb;
        this.videoId = videoId;
        this.date = date;
    }

    private String ensureValue(String value){
        if(value==null) return empty;
        return value;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public View getView(Context context, View convertView, ViewGroup parent) {
        View view = convertView;
        // A convert view that is not a LinearLayout is not reused; a fresh row is inflated from
        // layoutId instead.
        if (view == null || !(view instanceof LinearLayout)) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(layoutId, parent, false);
        }


        TextView title = (TextView) view.findViewById(R.id.video_title);
        if (title != null) {
            title.setText(this.title);
        }

        TextView description = (TextView) view.findViewById(R.id.video_description);
        if (description != null) {
            description.setText(this.description);
        }

        TextView date = (TextView) view.findViewById(R.id.video_date);
        if (date != null) {
            date.setText(this.date);
        }

        ImageView imageThumb = (ImageView) view.findViewById(R.id.video_image_thumb);
        if (imageThumb != null && videoImageThumb.length() > 0) {
            VideoHolder videoHolder = (VideoHolder) imageThumb.getTag();

            // Starts a download only when the ImageView has no holder or holds one for another
            // URL, so binding the same video again reuses the request already made.
            if (videoHolder == null || !videoImageThumb.equals(videoHolder.url)) {
                videoHolder = new VideoHolder(videoImageThumb, imageThumb);
                imageThumb.setTag(videoHolder);

                // This item is the Notify target, so the bitmap comes back through
                // isDoneDownloadingImage.
                final DownloadImageTask downloadImageTask = new DownloadImageTask(context, this, videoHolder, -1, 0, null);
                Compatibility.get().startTask(downloadImageTask);
            }
        }

        return view;
    }

    @Override
    public Serializable getData() {
        return videoId;
    }

    @Override
    public int getParentPosition() {
        return parentPositionId;
    }

    @Override
    public int getItemColor(Context context) {
        return 0;
    }

    /**
     * The tag is compared by reference, so only the exact holder that started this download may
     * set the bitmap.
     */
    @Override
    public void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap resultBitmap) {
        VideoHolder videoHolder = (VideoHolder) imageContainer;
        // A recycled row that shows another video by now keeps its own thumbnail.
        if (videoHolder.imageView.getTag() == videoHolder) {
            videoHolder.imageView.setImageBitmap(resultBitmap);
        }
    }
}
