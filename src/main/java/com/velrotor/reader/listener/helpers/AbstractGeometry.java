/*
 * Computes zoom limits and pan corrections for content drawn through a Matrix, where width and
 * height are the content's unscaled size and start at -1. Each calculation copies the matrix into
 * the static matrixValues array and reads scale and translation from it. Every drawing rectangle
 * comes from GeometryHelper, given that translation, the x scale, the size and a touch delta.
 * Touch handlers pass the new touch point and the last one, and get the delta back in a PointF and
 * the moved content bounds in a RectF, both owned by the caller. Subclasses supply the view
 * rectangle, last touch point and drawing state.
 */
package com.velrotor.reader.listener.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.velrotor.reader.R;

public abstract class AbstractGeometry implements Geometry {

    /**
     * Static, so one buffer serves every instance; each method refills it from its own matrix
     * right before reading it.
     */
    private static float[] matrixValues = new float[9];

    private final Context context;

    protected final boolean debug;

    protected float height = -1;
    protected float width = -1;

    protected Matrix matrix;

    protected float maxZoom;
    protected float minZoom;


    public AbstractGeometry(final Context context) {
        this.matrix = new Matrix();
        this.context = context;
        // Bounds start at a bitmap scale of 1; calculateScaleBounds can recompute them for another
        // bitmap scale.
        calculateScaleBounds(1);
        debug = context.getResources().getBoolean(R.bool.debug);
    }

    /**
     * Both limits are resource fractions multiplied by the bitmap scale; for example a minimum
     * fraction of 0.5 with bitmapScale 2 gives minZoom 1.
     */
    protected void calculateScaleBounds(float bitmapScale) {
        minZoom = context.getResources().getFraction(R.dimen.min_scale_factor, 1, 1) * bitmapScale;
        maxZoom = context.getResources().getFraction(R.dimen.max_scale_factor, 1, 1) * bitmapScale;
    }


    @Override
    public final float calculateScale(float scale) {
        return this.calculateScale(scale, this.maxZoom, this.minZoom);
    }


    @Override
    public final float calculateScale(float scale, float maxZoom, float minZoom) {
        matrix.getValues(matrixValues);
        float currentScale = matrixValues[Matrix.MSCALE_X];

        if (scale * currentScale > maxZoom) { // Check max
            scale = maxZoom / currentScale;
        } else if (scale * currentScale < minZoom && minZoom == 1) {
            scale = minZoom / currentScale;

        } else if (scale * currentScale < minZoom) { // Check min
            scale = minZoom / currentScale;
        }
        return scale;
    }

    @Override
    public final void calculateMovementWhenVertical(MotionEvent event, RectF viewRectF, PointF last, PointF movementPt, RectF newDrawingRect) {
        this.calculateDrawingRect(event.getX(), event.getY(), last, movementPt, newDrawingRect);
        float height = newDrawingRect.bottom - newDrawingRect.top;
        float viewHeight = viewRectF.bottom - viewRectF.top;
        if (viewHeight >= height) { // content fits vertically: keep it centred between equal top and bottom margins
            float margins = (viewHeight - height) / 2;

            float diffUp = Math.min(viewRectF.bottom - margins - newDrawingRect.bottom, viewRectF.top + margins - newDrawingRect.top);
            float diffDown = Math.max(viewRectF.bottom - margins - newDrawingRect.bottom, viewRectF.top + margins - newDrawingRect.top);
            if (diffUp > 0) {
                movementPt.y += diffUp;
            }
            if (diffDown < 0) {
                movementPt.y += diffDown;
            }
        }
    }

    @Override
    public final void calculateMovementWhenContentIsSmaller(MotionEvent event, RectF viewRectF, PointF last, PointF movementPt, RectF newDrawingRect) {
        this.calculateMovementWhenVertical(event, viewRectF, last, movementPt, newDrawingRect);
        float width = newDrawingRect.right - newDrawingRect.left;
        float viewWidth = viewRectF.right - viewRectF.left;

        if (viewWidth >= width) { // content fits horizontally: keep it centred between equal left and right margins
            float margins = (viewWidth - width) / 2;

            float diffLeft = Math.min(viewRectF.right - margins - newDrawingRect.right, viewRectF.left + margins - newDrawingRect.left);
            float diffRight = Math.max(viewRectF.right - margins - newDrawingRect.right, viewRectF.left + margins - newDrawingRect.left);
            if (diffLeft > 0) {
                movementPt.x += diffLeft;
            }
            if (diffRight < 0) {
                movementPt.x += diffRight;
            }
        }
    }


    @Override
    public final void calculateMovement(final MotionEvent event, final RectF viewRect, final PointF last, final PointF newPoint, final RectF newDrawingRect) {
        this.calculateMovement(event.getX(), event.getY(), viewRect, last, newPoint, newDrawingRect);
    }

    @Override
    public final void calculateMovement(float x, float y, final RectF viewRect, final PointF last, final PointF newPoint, final RectF newDrawingRect) {
        this.calculateDrawingRect(x, y, last, newPoint, newDrawingRect);

        float marginTopBottom = GeometryHelper.calculateMarginTopBottom(newDrawingRect, viewRect);
        float marginLeftRight = GeometryHelper.calculateMarginLeftRight(newDrawingRect, viewRect);

        PointF move = GeometryHelper.calculateMovement(x, y, viewRect, last, newDrawingRect, marginLeftRight, marginTopBottom);

        newPoint.set(move);
    }

    /**
     * The delta from the last touch point is both the movement and the offset of the new drawing
     * rectangle: last (100, 100) and touch (110, 95) give (10, -5).
     */
    public final void calculateDrawingRect(float x, float y, final PointF last, final PointF newPoint, final RectF newDrawingRect) {
        final float pointX = x - last.x;
        final float pointY = y - last.y;

        calculateDrawingRect(newDrawingRect,  pointX,  pointY);

        newPoint.x = pointX;
        newPoint.y = pointY;
    }


    @Override
    public final float calculateCurrentWidth() {
        matrix.getValues(matrixValues);
        // The displayed width is the unscaled width times the matrix's x scale.
        return width * matrixValues[Matrix.MSCALE_X];
    }

    @Override
    public void calculateClickPoint(final PointF outPoint) {
        this.calculateClickPoint(this.getViewRectF(), outPoint);
    }

    @Override
    public void calculateClickPoint(final RectF viewRect, final PointF outPoint) {
        final RectF currentDrawingRect = new RectF();

        this.calculateDrawingRect(currentDrawingRect, 0, 0);


        float marginX = GeometryHelper.calculateMarginLeftRight(currentDrawingRect, viewRect);

        float marginY = GeometryHelper.calculateMarginTopBottom(currentDrawingRect, viewRect);

        if (outPoint.x > currentDrawingRect.right) {
            outPoint.x = currentDrawingRect.right;
        } else if (outPoint.x < currentDrawingRect.left) {
            outPoint.x = currentDrawingRect.left;
        }

        if (outPoint.y > currentDrawingRect.bottom) {
            outPoint.y = currentDrawingRect.bottom;
        } else if (outPoint.y < currentDrawingRect.top) {
            outPoint.y = currentDrawingRect.top;
        }

        outPoint.x -= marginX;
        outPoint.y -= marginY;

    }

    @Override
    public float getMinZoomFactor() {
        return minZoom;
    }

    @Override
    public float getMaxZoomFactor() {
        return maxZoom;
    }

    protected void calculateDrawingRect(RectF newDrawingRect, float pointX, float pointY) {
        // Only MSCALE_X is passed as the scale, together with the translation; the result is
        // copied into the caller's rectangle rather than returned.
        matrix.getValues(matrixValues);
        RectF rect = GeometryHelper.calculateDrawingRect(matrixValues[Matrix.MTRANS_X],matrixValues[Matrix.MTRANS_Y],matrixValues[Matrix.MSCALE_X],width,height,pointX,pointY);
        newDrawingRect.set(rect);
    }

    public abstract RectF getDrawingRect();

    public abstract RectF getViewRectF();
    public abstract PointF getLastTouchPoint();

    public abstract PointF getMovementPoint();

}
