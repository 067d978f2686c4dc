/*
 * Exports a small edited project end to end and inspects the video file it writes. The setup saves
 * a 160x90 photo, black on the left and white on the right, with maxSize 600 and the default 6000
 * ms. It puts the project in Session with one handle crossing the edge at x 80, and gives
 * MaskEditor a mask over the top-middle strip. The AsyncTask executor runs tasks inline, so a
 * click on save finishes the export before the looper is idled. The tests decode the mp4 with
 * jcodec and check frame count, size, and the brightness inside and outside the mask; they also
 * cover a failed write and a screen recreated during an export.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.TestMedia;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.MaskEditor;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.MediaUtils;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.Session;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ConfigLoader;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

@RunWith(RobolectricTestRunner.class)
public class MazeSetResolutionExportTest {

    @After
    public void restoreExecutor() {
        // Executor overrides are static, so they are reset after each test to keep them from
        // leaking into others.
        ShadowPausedAsyncTask.reset();
    }

    /** Saves a 160x90 photo, black left and white right, with one arrow to the right and a mask. */
    private ActivityController<MazeSetResolutionActivity> editedProject() throws Exception {
        Bitmap photo = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(photo).drawRect(80, 0, 160, 90, white);
        File file = File.createTempFile("photo", ".png");
        photo.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(file));
        ExportConfig project = new ExportConfig(3, "motion", Uri.fromFile(file));
        ConfigLoader loader = ConfigLoader.getInstance(RuntimeEnvironment.getApplication());
        // At 160x90 the photo needs no sampling or scaling, so prepare records 160x90.
        project.prepare(RuntimeEnvironment.getApplication(), loader);
        // A longer side of 600 gives a height of 90 * 600 / 160 = 337.5, written as 338.
        project.setMaxSize(600);
        project.save(loader);
        Session.init(RuntimeEnvironment.getApplication());
        Session.getInstance().setProject(project);
        // A handle at y 60 from x 70 to 100, crossing the black-white edge at x 80.
        Session.getInstance().getHandles().add(new Handle(70, 60, 100, 60));

        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity with the editor layout is enough to get a MaskEditor that holds the
        // mask.
        editor.setContentView(R.layout.maze_edit);
        Bitmap mask = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
        // A default Paint fills opaque black over x 60 to 100 and y 0 to 30. At the 3.75 output
        // scale that covers x 225 to 375 and y 0 to 112.
        new Canvas(mask).drawRect(60, 0, 100, 30, new Paint());
        MaskEditor.getInstance(editor).setSourceBitmap(mask);

        // Runnable::run executes each AsyncTask on the calling thread, so the click runs the whole
        // export.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent().putExtra(MazeSetResolutionActivity.projectExtraName, project);
        return Robolectric.buildActivity(MazeSetResolutionActivity.class, intent).setup();
    }

    private static int luma(Picture picture, int x, int y) {
        // jcodec stores samples as signed bytes offset by 128, so adding 128 gives 0 to 255. Plane
        // 0 is luma.
        return picture.getPlaneData(0)[y * picture.getPlaneWidth(0) + x] + 128;
    }

    @Test
    public void saveWritesTheMotionLoopAndOpensThePlayer() throws Exception {
        MazeSetResolutionActivity activity = editedProject().get();
        activity.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The output is named after the project, motion, in the app's LivePhotoVideo folder.
        File video = new File(MediaUtils.getOrCreateExternalDir("LivePhotoVideo"), "motion.mp4");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MazeVideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getPath(), play.getStringExtra("videourl"));
        assertTrue(activity.isFinishing());

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(video));
        List<Picture> frames = new ArrayList<Picture>();
        // getNativeFrame returns null after the last frame. cloneCropped copies each frame cut to
        // its visible size, so its width and height read 600 and 338.
        for (Picture frame; (frame = grab.getNativeFrame()) != null; ) {
            frames.add(frame.cloneCropped());
        }
        // 6000 ms at 25 frames per second is 150 frames, so frame 75 is halfway through the loop.
        assertEquals(6000 * 25 / 1000, frames.size());
        Picture first = frames.get(0), middle = frames.get(75);
        assertEquals(600, first.getWidth());
        assertEquals(338, first.getHeight());
        // Right of the edge, below the mask, the black half has moved in halfway through the loop.
        assertTrue(luma(first, 320, 280) > 200);
        assertEquals(128, luma(middle, 320, 280), 30);
        // Under the mask the edge stays where it is.
        assertEquals(luma(first, 320, 40), luma(middle, 320, 40), 12);
        assertEquals(luma(first, 280, 40), luma(middle, 280, 40), 12);
    }

    @Test
    public void anOutputThatCannotBeWrittenEndsInAnError() throws Exception {
        MazeSetResolutionActivity activity = editedProject().get();
        // A directory at the output path makes the mp4 impossible to write.
        new File(MediaUtils.getOrCreateExternalDir("LivePhotoVideo"), "motion.mp4").mkdirs();
        activity.findViewById(R.id.btSalvar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to save the video"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // After the failure the requested orientation reads 4, and no player is started.
        assertEquals(4, activity.getRequestedOrientation());
    }

    @Test
    public void aRunningExportMovesToTheRecreatedScreen() throws Exception {
        ActivityController<MazeSetResolutionActivity> screen = editedProject();
        // This executor drops tasks, so the export is still running when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.get().findViewById(R.id.btSalvar).performClick();
        screen.recreate();
        // The first dialog, from the old screen, is no longer showing, and the latest one shows on
        // the recreated screen.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(!ShadowDialog.getShownDialogs().get(0).isShowing() && ShadowDialog.getLatestDialog().isShowing());
    }
}
