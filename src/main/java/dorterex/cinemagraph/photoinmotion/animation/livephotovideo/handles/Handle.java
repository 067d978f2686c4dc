package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A point on the photo with an arrow from its start to its end, in the photo's pixels. A motion
 * handle moves the image along the arrow; a stabilize anchor has its end at its start.
 */
public class Handle {
    /**
     * These sizes are screen pixels; drawing divides them by the zoom.
     */
    private static final float dotRadius = 5f;
    private static final float strokeWidth = 2f;
    private static final float headLength = 6f;

    private final float x1, y1, x2, y2;
    private boolean selected = false;

    public Handle(float x1, float y1, float x2, float y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public float getX() {
        return x1;
    }

    public float getY() {
        return y1;
    }

    public float getEndX() {
        return x2;
    }

    public float getEndY() {
        return y2;
    }

    /**
     * An anchor has a zero-length arrow.
     */
    private boolean isAnchor() {
        return x1 == x2 && y1 == y2;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only the start points count; ends are ignored.
     */
    public double distanceTo(Handle other) {
        return Math.hypot(other.x1 - x1, other.y1 - y1);
    }

    public boolean isNear(Handle other, double radius) {
        return distanceTo(other) <= radius;
    }

    private Paint paint(int alpha, Paint.Style style, float scale) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        // e.g. at zoom 2 the width is 1 photo pixel, which shows as 2 on screen.
        paint.setStrokeWidth(strokeWidth / scale);
        // Selected handles are drawn in yellow, anchors in blue and motion handles in red.
        paint.setColor(selected ? Color.YELLOW : isAnchor() ? Color.BLUE : Color.RED);
        paint.setAlpha(alpha);
        return paint;
    }

    /** Draws the dot at the start; sizes are divided by scale so they look the same when zoomed. */
    public void drawFill(Canvas canvas, int alpha, float scale) {
        canvas.drawCircle(x1, y1, dotRadius / scale, paint(alpha, Paint.Style.FILL, scale));
    }

    /** Draws the arrow from the start to the end, with its head at the end. */
    public void drawStroke(Canvas canvas, int alpha, float scale) {
        if (isAnchor()) {
            // An anchor is drawn as a ring twice the dot's radius.
            canvas.drawCircle(x1, y1, 2 * dotRadius / scale, paint(alpha, Paint.Style.STROKE, scale));
            return;
        }
        Paint paint = paint(alpha, Paint.Style.STROKE, scale);
        canvas.drawLine(x1, y1, x2, y2, paint);
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // The head's two lines leave the end at 0.5 radians either side of the shaft, pointing
        // back.
        for (double side : new double[]{-0.5, 0.5}) {
            canvas.drawLine(x2, y2, (float) (x2 - headLength / scale * Math.cos(angle + side)),
                    (float) (y2 - headLength / scale * Math.sin(angle + side)), paint);
        }
    }
}
