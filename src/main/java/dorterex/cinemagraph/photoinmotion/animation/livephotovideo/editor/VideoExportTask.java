/*
 * Exports the project as a video on a background thread. The caller sets the duration, maximum
 * size, overlay and listener before calling execute. onPreExecute fixes the frame count from the
 * duration and shows a progress dialog. doInBackground renders each frame at an evenly spaced
 * phase, converts it to jcodec's RGB picture and encodes it, reporting every frame. onPostExecute
 * dismisses the dialog and hands the file, or the error message, to the listener.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

/**
 * Renders one loop of the project's motion and writes it as an H.264 MP4. It is executed with the
 * output path and the logo bitmap, which is drawn on every frame when the overlay is shown.
 */
public class VideoExportTask extends AsyncTask<Object, Integer, File> {
    /**
     * Frames per second of the encoded video, also used to turn the duration into a frame count.
     */
    public static final int fps = 25;

    public interface ExportListener {
        void onTotalFrames(int totalFrames);

        void onFrameSaved(int frame);

        void onComplete(File result);

        void onError(String error);
    }

    private Activity activity;
    private final ExportConfig config;
    private int durationMs;
    private int maxSize;
    private boolean showOverlay;
    private ExportListener listener;
    private ProgressDialog progressDialog;
    /**
     * True from onPreExecute until onPostExecute.
     */
    private boolean running = false;
    private int totalFrames;
    /**
     * Frames encoded so far, kept so that a dialog shown again mid-export starts at the current
     * progress.
     */
    private int framesSaved;
    private String error;

    public VideoExportTask(Activity activity, ExportConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    /** Moves the task to a new activity: the old one's progress dialog goes with it. */
    public void setContext(Activity activity) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        this.activity = activity;
    }

    public boolean isRunning() {
        return running;
    }

    public void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Saving video");
        progressDialog.setCancelable(false);
        // Max and progress come from the counters, so a dialog recreated for a new activity
        // resumes where the export stands.
        progressDialog.setMax(totalFrames);
        progressDialog.setProgress(framesSaved);
        progressDialog.show();
    }

    @Override
    protected void onPreExecute() {
        running = true;
        // Computed on the main thread before the background work starts: 6000 ms at 25 fps gives
        // 150 frames, and integer division turns 6030 ms into 150 as well.
        totalFrames = durationMs * fps / 1000;
        showProgressDialog();
    }

    @Override
    protected File doInBackground(Object... params) {
        File file = new File((String) params[0]);
        Bitmap logo = (Bitmap) params[1];
        SeekableByteChannel channel = null;
        try {
            Bitmap photo = config.getPhoto();
            // The longer side is maxSize, the other keeps the photo's aspect; both are even.
            float longer = Math.max(photo.getWidth(), photo.getHeight());
            // A 4000 x 3000 photo with maxSize 1080 gives 1080 x 810, and & ~1 turns an odd result
            // such as 811 into 810.
            int width = Math.round(maxSize * photo.getWidth() / longer) & ~1;
            int height = Math.round(maxSize * photo.getHeight() / longer) & ~1;
            Session session = HandleRegistry.getSession();
            // Without a session the handle list is empty, so the renderer leaves every pixel still
            // and the video repeats the photo.
            List<Handle> handles = session != null ? session.getHandles() : new ArrayList<Handle>();
            // The renderer scales the handles and the mask from the photo's pixels down to the
            // export size.
            MotionRenderer renderer = new MotionRenderer(photo, handles, MaskEditor.getRenderedBitmap(), width, height);
            // This and onFrameSaved reach the listener on the worker thread, not the main thread.
            listener.onTotalFrames(totalFrames);

            channel = NIOUtils.writableChannel(file);
            SequenceEncoder encoder = new SequenceEncoder(channel, Rational.R(fps, 1), Format.MOV, Codec.H264, null);
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            // The logo takes a quarter of the frame's width, in its bottom right corner.
            int logoWidth = width / 4;
            // The logo keeps its aspect ratio: a 1080-wide frame gets a 270-wide logo, and a 400 x
            // 100 logo becomes 270 x 67 by integer division.
            int logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
            // The logo sits 8 pixels in from the right and bottom edges.
            Rect logoArea = new Rect(width - logoWidth - 8, height - logoHeight - 8, width - 8, height - 8);
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            // Plane 0 holds packed RGB, three bytes per pixel, and the same picture is refilled
            // for every frame.
            byte[] rgb = picture.getPlaneData(0);
            int[] pixels = new int[width * height];
            for (int i = 0; i < totalFrames; i++) {
                // The phase i / totalFrames never reaches 1, so the last frame leads into the
                // first and the video loops without repeating a frame.
                renderer.render(i / (float) totalFrames, frame);
                if (showOverlay) {
                    // The logo is drawn over the rendered frame before its pixels are read back.
                    canvas.drawBitmap(logo, null, logoArea, null);
                }
                frame.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int p = 0; p < pixels.length; p++) {
                    // Each channel is shifted by -128 because jcodec keeps samples as signed
                    // bytes, so 0..255 becomes -128..127; alpha is dropped.
                    rgb[3 * p] = (byte) (((pixels[p] >> 16) & 0xff) - 128);
                    rgb[3 * p + 1] = (byte) (((pixels[p] >> 8) & 0xff) - 128);
                    rgb[3 * p + 2] = (byte) ((pixels[p] & 0xff) - 128);
                }
                encoder.encodeNativeFrame(picture);
                framesSaved = i + 1;
                listener.onFrameSaved(framesSaved);
                // publishProgress hands the count to onProgressUpdate on the main thread, where
                // the dialog is updated.
                publishProgress(framesSaved);
            }
            encoder.finish();
            // The scan registers the finished file with the media store so other apps can list it.
            MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{file.getPath()}, new String[]{"video/mp4"}, null);
            return file;
        } catch (Exception e) {
            // Any failure, from sizing to encoding, ends here; the message is kept for
            // onPostExecute, and the null result marks the failure.
            error = "Unable to save the video: " + e.getMessage();
            return null;
        } finally {
            // The channel is closed on success and on failure alike.
            NIOUtils.closeQuietly(channel);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File result) {
        // Runs on the main thread once the work ends, so the dialog can be dismissed here.
        running = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (result != null) {
            listener.onComplete(result);
        } else {
            listener.onError(error);
        }
    }
}
