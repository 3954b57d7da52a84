/*
 * Builds a reflection effect: createReflectedBitmap draws the source, then a vertically flipped
 * slice of its bottom below it after a small gap, and fades that slice with a gradient mask. Every
 * path returns a newly made bitmap, or none for a null source, so the caller may recycle the
 * source.
 */
package com.velrotor.reader.view.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Drawing helpers for the kiosk's images.
 */
public final class BitmapHelper {

    private static final int REFLECTION_GAP = 4;

    private BitmapHelper() {
    }

    /**
     * The bitmap with its lower part mirrored below it, fading out. The result never uses the
     * source bitmap, which the caller recycles.
     */
    public static BitmapDrawable createReflectedBitmap(Resources resources, Bitmap bitmap, float reflectionFraction) {
        if (bitmap == null) {
            return new BitmapDrawable(resources, (Bitmap) null);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The fraction is clamped to 0..1; with height 200 and 0.3 the reflection is 60 px tall
        // and the result 200 + 4 + 60 = 264 px.
        int reflectionHeight = (int) (height * Math.max(0f, Math.min(1f, reflectionFraction)));
        if (reflectionHeight <= 0 || width <= 0) {
            // A zero-height reflection still copies the bitmap, so the result does not reference
            // the source.
            return new BitmapDrawable(resources, bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }

        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        // preScale(1, -1) turns the bottom reflectionHeight rows upside down, so the row at the
        // image's bottom edge sits at the top of the reflection.
        Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height - reflectionHeight, width, reflectionHeight, matrix, false);

        Bitmap result = Bitmap.createBitmap(width, height + REFLECTION_GAP + reflectionHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, height + REFLECTION_GAP, 0, result.getHeight(),
                0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        // DST_IN keeps the reflection's pixels scaled by the gradient's alpha, from 0x70 at the
        // gap down to fully transparent at the bottom; the gradient's white colour itself is not
        // drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height + REFLECTION_GAP, width, result.getHeight(), paint);
        // The flipped slice is only needed for drawing, so it is freed at once.
        reflection.recycle();

        return new BitmapDrawable(resources, result);
    }
}
