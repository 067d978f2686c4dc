package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import android.graphics.Bitmap;

import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;

/**
 * Draws the photo's motion as one seamless loop, for the export and the editor's preview.
 * <p>
 * The motion at a pixel is the inverse-distance-weighted mean of every handle's vector (end less
 * start; a stabilize anchor counts with a zero vector), and a pixel under the mask does not move.
 * At phase t in [0, 1) a frame blends the photo sampled at p - t*v (weight 1 - t) with the photo
 * sampled at p + (1 - t)*v (weight t), so the last frame runs into the first without a jump. The
 * motion field is computed once, in the constructor.
 */
public class MotionRenderer {
    private final int width;
    private final int height;
    private final int[] source;
    private final float[] flowX;
    private final float[] flowY;
    private final int[] frame;

    /**
     * Handles and mask are in the photo's pixels; they are scaled to width x height, the size of
     * the frames drawn. The mask may be null.
     */
    public MotionRenderer(Bitmap photo, List<Handle> handles, Bitmap mask, int width, int height) {
        this.width = width;
        this.height = height;
        int size = width * height;
        source = new int[size];
        frame = new int[size];
        flowX = new float[size];
        flowY = new float[size];
        // The photo is scaled with filtering for smooth frames.
        Bitmap.createScaledBitmap(photo, width, height, true).getPixels(source, 0, width, 0, 0, width, height);
        int[] maskPixels = null;
        if (mask != null) {
            maskPixels = new int[size];
            // The mask is scaled without filtering, so each scaled pixel takes one source pixel's
            // alpha and the edge stays hard.
            Bitmap.createScaledBitmap(mask, width, height, false).getPixels(maskPixels, 0, width, 0, 0, width, height);
        }
        // These map photo pixels to frame pixels, e.g. a 4000-wide photo and a 720-wide frame give
        // 0.18.
        float sx = width / (float) photo.getWidth();
        float sy = height / (float) photo.getHeight();
        int count = handles.size();
        float[] hx = new float[count], hy = new float[count], vx = new float[count], vy = new float[count];
        for (int i = 0; i < count; i++) {
            Handle handle = handles.get(i);
            hx[i] = handle.getX() * sx;
            hy[i] = handle.getY() * sy;
            vx[i] = (handle.getEndX() - handle.getX()) * sx;
            vy[i] = (handle.getEndY() - handle.getY()) * sy;
        }
        // With no handles every flow stays zero, and render copies the photo unchanged.
        if (count == 0) {
            return;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = y * width + x;
                // Any alpha above zero keeps the pixel still, since its flow stays zero.
                if (maskPixels != null && (maskPixels[p] >>> 24) > 0) {
                    continue;
                }
                float weights = 0, fx = 0, fy = 0;
                for (int i = 0; i < count; i++) {
                    float dx = x - hx[i], dy = y - hy[i];
                    // The 1e-3 keeps the weight finite on a handle's own pixel, where that
                    // handle's vector almost fully sets the mean.
                    float weight = 1f / (dx * dx + dy * dy + 1e-3f);
                    weights += weight;
                    fx += weight * vx[i];
                    fy += weight * vy[i];
                }
                flowX[p] = fx / weights;
                flowY[p] = fy / weights;
            }
        }
    }

    /** Draws the frame at phase t into out (width x height) and returns its pixels. */
    public int[] render(float t, Bitmap out) {
        for (int y = 0, p = 0; y < height; y++) {
            for (int x = 0; x < width; x++, p++) {
                float fx = flowX[p], fy = flowY[p];
                // A still pixel is copied without sampling.
                if (fx == 0 && fy == 0) {
                    frame[p] = source[p];
                    continue;
                }
                int back = sample(x - t * fx, y - t * fy);
                int ahead = sample(x + (1 - t) * fx, y + (1 - t) * fy);
                frame[p] = mix(back, ahead, t);
            }
        }
        if (out != null) {
            out.setPixels(frame, 0, width, 0, 0, width, height);
        }
        return frame;
    }

    /** The photo at a point, bilinear between its four neighbours and clamped to the edges. */
    private int sample(float x, float y) {
        x = Math.max(0, Math.min(width - 1, x));
        y = Math.max(0, Math.min(height - 1, y));
        // e.g. x = 3.25 gives x0 = 3 and ax = 0.25. In the last column x1 equals x0.
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, width - 1), y1 = Math.min(y0 + 1, height - 1);
        float ax = x - x0, ay = y - y0;
        int top = mix(source[y0 * width + x0], source[y0 * width + x1], ax);
        int bottom = mix(source[y1 * width + x0], source[y1 * width + x1], ax);
        return mix(top, bottom, ay);
    }

    /** a weighted 1 - t and b weighted t, channel by channel. */
    private static int mix(int a, int b, float t) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            float channel = ((a >>> shift) & 0xff) * (1 - t) + ((b >>> shift) & 0xff) * t;
            result |= (Math.round(channel) & 0xff) << shift;
        }
        return result;
    }
}
