/*
 * Robolectric test that exports a short video from a black 100x60 photo with VideoExportTask. It
 * then decodes the first frame with JCodec to check the logo overlay and the progress callbacks.
 * export prepares an ExportConfig, makes a plain white 20x20 logo and forces AsyncTask work to run
 * inline on the test thread. It then idles the main looper so every callback is delivered, and
 * returns the decoded frame. The @After hook restores the default executor so this override does
 * not leak into other tests.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.TestMedia;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ConfigLoader;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

@RunWith(RobolectricTestRunner.class)
public class VideoExportTaskTest {

    @After
    public void restoreExecutor() {
        // Undoes the overrideExecutor call made in export.
        ShadowPausedAsyncTask.reset();
    }

    /** Exports 5 frames of a black photo at 100 pixels, with a white logo shown or not. */
    private Picture export(boolean showOverlay, final List<String> events) throws Exception {
        ExportConfig project = new ExportConfig(1, "logo", Uri.fromFile(TestMedia.photo(File.createTempFile("photo", ".png"), 100, 60, Color.BLACK)));
        project.prepare(RuntimeEnvironment.getApplication(), ConfigLoader.getInstance(RuntimeEnvironment.getApplication()));
        Bitmap logo = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        File out = File.createTempFile("video", ".mp4");
        // Runnable::run makes the task's background work run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        VideoExportTask task = new VideoExportTask(Robolectric.buildActivity(Activity.class).setup().get(), project);
        // 200 ms yields the 5 frames asserted below, one every 40 ms.
        task.setDurationMs(200);
        // The doc comment gives a 100-pixel export, so x=85 read below lies inside the frame.
        task.setMaxSize(100);
        task.setShowOverlay(showOverlay);
        task.setListener(new VideoExportTask.ExportListener() {
            public void onTotalFrames(int totalFrames) { events.add("total " + totalFrames); }
            public void onFrameSaved(int frame) { events.add("frame " + frame); }
            public void onComplete(File result) { events.add("complete " + result.getName()); }
            public void onError(String error) { events.add("error"); }
        });
        task.execute(out.getPath(), logo);
        // Delivers the callbacks posted to the main thread before the events are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        // The last event must be completion; an error event instead fails here.
        assertEquals("complete " + out.getName(), events.get(events.size() - 1));
        return FrameGrab.createFrameGrab(NIOUtils.readableChannel(out)).getNativeFrame();
    }

    private static int luma(Picture picture, int x, int y) {
        // Plane 0 holds luma, and JCodec stores 8-bit samples as signed bytes shifted by -128.
        // Adding 128 gives 0 to 255.
        return picture.getPlaneData(0)[y * picture.getPlaneWidth(0) + x] + 128;
    }

    @Test
    public void theLogoIsDrawnInTheCornerOnlyWhenShownAndProgressIsReported() throws Exception {
        List<String> events = new ArrayList<String>();
        // Pixel (85,50) lies near the bottom-right of the 100x60 frame. Luma above 200 means the
        // white logo shows there, and below 40 means only the black photo.
        assertTrue(luma(export(true, events), 85, 50) > 200);
        // Progress comes as the total first, then frames 1 to 5 in order; completion follows them.
        assertEquals("[total 5, frame 1, frame 2, frame 3, frame 4, frame 5]", events.subList(0, 6).toString());
        assertTrue(luma(export(false, new ArrayList<String>()), 85, 50) < 40);
    }
}
