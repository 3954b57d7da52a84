package com.velrotor.reader.listener.helpers;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Rect arithmetic for zooming and panning content of width by height drawn through a scale and a
 * translation inside a view rect.
 */
public final class GeometryHelper {

    private GeometryHelper() {
    }

    /**
     * The gap above (and below) content lower than the view, when centred; else 0.
     */
    public static float calculateMarginTopBottom(RectF drawingRect, RectF viewRect) {
        // E.g. view 1000 high, content 600: margin 200; content 1200 gives -100, taken as 0.
        float margin = (viewRect.height() - drawingRect.height()) / 2;
        return margin > 0 ? margin : 0;
    }

    /**
     * The gap left (and right) of content narrower than the view, when centred; else 0.
     */
    public static float calculateMarginLeftRight(RectF drawingRect, RectF viewRect) {
        float margin = (viewRect.width() - drawingRect.width()) / 2;
        return margin > 0 ? margin : 0;
    }

    /**
     * The movement from last to (x, y), corrected so that larger content leaves no gap at an edge
     * and smaller content stays centred; drawingRect is the content after the uncorrected move.
     */
    public static PointF calculateMovement(float x, float y, RectF viewRect, PointF last, RectF drawingRect,
                                           float marginLeftRight, float marginTopBottom) {
        PointF move = new PointF(x - last.x, y - last.y);
        // drawingRect is after the raw move, so the correction is added on top of it.
        move.x += correction(drawingRect.left, drawingRect.right, viewRect.left, viewRect.right, marginLeftRight);
        move.y += correction(drawingRect.top, drawingRect.bottom, viewRect.top, viewRect.bottom, marginTopBottom);
        return move;
    }

    /**
     * The shift along one axis that brings the content [start, end] to its place in the view.
     */
    private static float correction(float start, float end, float viewStart, float viewEnd, float margin) {
        // Content no larger than the view: start goes to viewStart + margin. E.g. view 0..1000,
        // content 50..650, margin 200: shift 150.
        if (end - start <= viewEnd - viewStart) {
            return viewStart + margin - start;
        } else if (start > viewStart) {
            // Larger content with a gap at the start edge is pulled back to it.
            return viewStart - start;
        } else if (end < viewEnd) {
            // Likewise a gap at the end edge.
            return viewEnd - end;
        }
        // Larger content covering the view stays where the finger put it.
        return 0;
    }

    /**
     * The rect of the content drawn at scale from (transX, transY), moved by (pointX, pointY).
     */
    public static RectF calculateDrawingRect(float transX, float transY, float scale, float width, float height,
                                             float pointX, float pointY) {
        float left = transX + pointX;
        float top = transY + pointY;
        // E.g. trans 10, point 5, scale 2, width 300: left 15, right 615.
        return new RectF(left, top, left + width * scale, top + height * scale);
    }
}
