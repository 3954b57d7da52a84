package com.velrotor.reader.listener.helpers;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Zoom and pan arithmetic of a page view (implemented by AbstractGeometry).
 */
public interface Geometry {

    /**
     * The factor to apply to the current scale to stay within the zoom bounds.
     */
    float calculateScale(float scale);

    /**
     * Like calculateScale(scale) with given bounds; maxZoom comes before minZoom.
     */
    float calculateScale(float scale, float maxZoom, float minZoom);

    void calculateMovementWhenVertical(MotionEvent event, RectF viewRectF, PointF last, PointF movementPt, RectF newDrawingRect);

    void calculateMovementWhenContentIsSmaller(MotionEvent event, RectF viewRectF, PointF last, PointF movementPt, RectF newDrawingRect);

    void calculateMovement(MotionEvent event, RectF viewRect, PointF last, PointF newPoint, RectF newDrawingRect);

    /**
     * Writes into newPoint the movement from last to (x, y), limited so the content stays in the
     * view, and into newDrawingRect the content's rect after the unlimited movement.
     */
    void calculateMovement(float x, float y, RectF viewRect, PointF last, PointF newPoint, RectF newDrawingRect);

    float calculateCurrentWidth();

    void calculateClickPoint(PointF outPoint);

    void calculateClickPoint(RectF viewRect, PointF outPoint);

    float getMinZoomFactor();

    float getMaxZoomFactor();
}
