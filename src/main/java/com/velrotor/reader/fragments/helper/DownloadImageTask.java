/*
 * Loads a container's image off the main thread and passes it to the Notify on the main thread.
 * doInBackground runs load, which decodes the stored copy, else downloads the online image, keeps
 * its bytes at the local location and decodes them. scale then resizes the result. Every failure
 * ends in a null bitmap, which the listener still receives unless the task was cancelled.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Gets a container's image: the local copy, else the online image, which is then kept locally.
 */
public class DownloadImageTask extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = DownloadImageTask.class.toString();

    public interface Notify {
        void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap);
    }

    private final Context context;
    private final Notify notify;
    private final ImageContainer imageContainer;
    private final int width;
    private final int height;
    private final Bitmaps bitmaps;

    public DownloadImageTask(Context context, Notify notify, ImageContainer imageContainer, int width, int height, Bitmaps bitmaps) {
        // Keeps the application context when there is one, so a running task does not hold on to
        // an Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.notify = notify;
        this.imageContainer = imageContainer;
        this.width = width;
        this.height = height;
        this.bitmaps = bitmaps != null ? bitmaps : Screen.getImageID(context.getResources());
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (imageContainer == null) {
            return null;
        }
        try {
            // IOException and OutOfMemoryError from loading or scaling are logged and give a null
            // bitmap instead of ending the task.
            return scale(load());
        } catch (IOException | OutOfMemoryError e) {
            Log.w(TAG, "Could not get the image of " + imageContainer.getOnlineLocation(context, bitmaps), e);
            return null;
        }
    }

    private Bitmap load() throws IOException {
        Storage storage = Storage.getStorage(context);
        String localLocation = imageContainer.getLocalLocation(context, bitmaps);
        File localFile = localLocation == null ? null : storage.getFilename(localLocation);
        if (localFile != null && localFile.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(localFile.getPath());
            // A stored file that does not decode falls through to the download below.
            if (bitmap != null) {
                return bitmap;
            }
        }
        String onlineLocation = imageContainer.getOnlineLocation(context, bitmaps);
        // A cancelled task, or a container without an online image, stops before any network
        // access.
        if (isCancelled() || onlineLocation == null || onlineLocation.length() == 0) {
            return null;
        }
        byte[] data = StreamHandling.getBytes(URLHelper.getInputStream(onlineLocation));
        if (localLocation != null) {
            try {
                // A failed write only loses the local copy; the downloaded bytes are still decoded
                // and returned.
                storage.writeFile(new ByteArrayInputStream(data), localLocation);
            } catch (IOException e) {
                Log.w(TAG, "Could not keep the image at " + localLocation, e);
            }
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private Bitmap scale(Bitmap bitmap) {
        if (bitmap == null || (width <= 0 && height <= 0)) {
            return bitmap;
        }
        int targetWidth = width;
        int targetHeight = height;
        // A width or height of 0 or less is derived from the other so the aspect ratio is kept.
        // For example, 800x600 with width 400 and height 0 gives round(600*400/800) = 300.
        // Math.max keeps at least 1 pixel.
        if (targetWidth <= 0) {
            targetWidth = Math.max(1, Math.round((float) bitmap.getWidth() * targetHeight / bitmap.getHeight()));
        } else if (targetHeight <= 0) {
            targetHeight = Math.max(1, Math.round((float) bitmap.getHeight() * targetWidth / bitmap.getWidth()));
        }
        if (targetWidth == bitmap.getWidth() && targetHeight == bitmap.getHeight()) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        // The unscaled bitmap is recycled only when a new one was made, since only the scaled one
        // is handed out.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task gets onCancelled instead of this call, so notify hears nothing then.
        if (notify != null) {
            notify.isDoneDownloadingImage(imageContainer, bitmap);
        }
    }
}
