package com.velrotor.reader.listener.helpers;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * The geometry of the reader's page view: the page image drawn through the matrix into the view,
 * fitted and centred at first; zoom stays within the bounds around that fit.
 */
public class PageGeometry extends AbstractGeometry {

    private final RectF viewRect = new RectF();
    private final PointF lastTouchPoint = new PointF();
    private final PointF movementPoint = new PointF();
    private final RectF drawingRect = new RectF();

    public PageGeometry(final Context context) {
        super(context);
    }

    /**
     * Fits the content into the view, centred; the fitting scale is the base of the zoom bounds.
     */
    public void setSizes(final float contentWidth, final float contentHeight, final float viewWidth,
                         final float viewHeight) {
        width = contentWidth;
        height = contentHeight;
        viewRect.set(0, 0, viewWidth, viewHeight);
        // Whole page visible: content 1000x2000 in view 500x800 gives fit min(0.5, 0.4) = 0.4,
        // drawn 400x800 at x offset 50. Sizes must be > 0.
        float fit = Math.min(viewWidth / contentWidth, viewHeight / contentHeight);
        calculateScaleBounds(fit);
        matrix.reset();
        matrix.setScale(fit, fit);
        matrix.postTranslate((viewWidth - contentWidth * fit) / 2, (viewHeight - contentHeight * fit) / 2);
    }

    public boolean hasSizes() {
        // False until setSizes was given positive sizes.
        return width > 0 && height > 0 && viewRect.width() > 0 && viewRect.height() > 0;
    }

    public void startMove(final float x, final float y) {
        lastTouchPoint.set(x, y);
    }

    /**
     * Pans by the finger's movement from the last point to (x, y), keeping the page in the view.
     */
    public void move(final float x, final float y) {
        calculateMovement(x, y, viewRect, lastTouchPoint, movementPoint, drawingRect);
        matrix.postTranslate(movementPoint.x, movementPoint.y);
        // Stored after the move so the next move is relative to this point.
        lastTouchPoint.set(x, y);
    }

    /**
     * Zooms by factor around the focus within the scale bounds, keeping the page in the view.
     */
    public void zoom(final float factor, final float focusX, final float focusY) {
        float scale = calculateScale(factor);
        matrix.postScale(scale, scale, focusX, focusY);
        // Focus as both target and last point makes the raw move zero, so after the scale only the
        // keep-in-view correction applies.
        PointF still = new PointF(focusX, focusY);
        calculateMovement(focusX, focusY, viewRect, still, movementPoint, drawingRect);
        matrix.postTranslate(movementPoint.x, movementPoint.y);
    }

    public Matrix getMatrix() {
        // The live matrix, not a copy; changing it changes the geometry.
        return matrix;
    }

    @Override
    public RectF getDrawingRect() {
        RectF rect = new RectF();
        calculateDrawingRect(rect, 0, 0);
        return rect;
    }

    @Override
    public RectF getViewRectF() {
        // Returned directly, so changes to it reach the geometry.
        return viewRect;
    }

    @Override
    public PointF getLastTouchPoint() {
        return lastTouchPoint;
    }

    @Override
    public PointF getMovementPoint() {
        return movementPoint;
    }
}
