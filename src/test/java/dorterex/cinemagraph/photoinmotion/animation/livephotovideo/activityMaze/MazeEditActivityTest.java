package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.TestMedia;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.MaskEditor;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.Session;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

@RunWith(RobolectricTestRunner.class)
public class MazeEditActivityTest {
    private MazeEditActivity activity;

    @Before
    public void openPhoto() throws Exception {
        // A 400x200 photo is under the 1080 limit, so the editor keeps it at 400 wide, as asserted
        // further down.
        Uri photo = Uri.fromFile(TestMedia.photo(File.createTempFile("photo", ".png"), 400, 200, Color.GRAY));
        activity = Robolectric.buildActivity(MazeEditActivity.class, new Intent().setData(photo)).setup().get();
    }

    private static List<Handle> handles() {
        return Session.getInstance().getHandles();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Touches the photo at points given in its pixels: down at the first, up at the last. */
    private void touch(float... xy) {
        ImageView view = (ImageView) activity.findViewById(R.id.photoView);
        // mapPoints rewrites its array in place, so a copy is mapped from photo pixels to view
        // coordinates and xy stays untouched.
        float[] points = xy.clone();
        view.getImageMatrix().mapPoints(points);
        for (int i = 0; i < points.length; i += 2) {
            // The first pair becomes ACTION_DOWN, the last ACTION_UP, and any pair between them a
            // move. Two equal pairs, such as 50,50,50,50, therefore make a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The index i serves as the event time, so the times rise through the gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, points[i], points[i + 1], 0));
        }
    }

    private static int maskAlpha(int x, int y) {
        // Reads the alpha of the rendered mask at a photo pixel: above 0 where the brush painted,
        // 0 where nothing is left.
        return Color.alpha(MaskEditor.getRenderedBitmap().getPixel(x, y));
    }

    @Test
    public void motionDragMakesAnArrowAndASequenceLaysArrowsApart() {
        click(R.id.btMovimento);
        // A drag from x 20 to 80 with the motion tool yields one handle whose start and end match
        // the drag ends.
        touch(20, 50, 50, 50, 80, 50);
        assertEquals(1, handles().size());
        assertEquals(80, handles().get(0).getEndX(), 0.5);
        assertEquals(20, handles().get(0).getX(), 0.5);

        click(R.id.btMovSequence);
        // The sequence drag from 10 to 220 is expected to add three handles, the last ending at 10
        // + 3 * 64 = 202.
        touch(10, 150, 100, 150, 220, 150);
        assertEquals(4, handles().size());
        // 64 is the editor's default sequence length.
        assertEquals(64, handles().get(2).distanceTo(handles().get(3)), 0.5);
        assertEquals(10 + 3 * 64, handles().get(3).getEndX(), 0.5);
    }

    @Test
    public void maskBrushPaintsAndEraserTakesItAway() {
        click(R.id.btMask);
        touch(100, 100, 110, 100);
        assertTrue(maskAlpha(100, 100) > 0);
        click(R.id.btApagarMascara);
        touch(100, 100, 110, 100);
        assertEquals(0, maskAlpha(100, 100));

        // Each eraser dab gives back what it took from the mask.
        MaskEditor editor = MaskEditor.getInstance(activity);
        // Paints two separate spots, erases the first, and then checks that erasing the second
        // returns a bitmap still opaque at that spot.
        editor.applyBrushAt(100, 100, 1);
        editor.applyBrushAt(300, 100, 1);
        editor.eraseBrushAt(100, 100, 1);
        assertTrue(Color.alpha(editor.eraseBrushAt(300, 100, 1).getPixel(300, 100)) > 0);
    }

    @Test
    public void aTapOrRectangleSelectsAndDeleteRemovesOnlyThose() {
        click(R.id.btEstabilizar);
        // Three taps with the R.id.btEstabilizar tool add three handles, and none of them starts
        // out selected.
        touch(50, 50, 50, 50);
        touch(60, 60, 60, 60);
        touch(300, 150, 300, 150);
        assertTrue(handles().get(0).isSelected() == false && handles().size() == 3);

        click(R.id.btMask);
        // Entering select mode from the mask tool must leave the mask button visible.
        click(R.id.btSelect);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btMask).getVisibility());
        // A tap selects only the handle under it, here the one at 300,150.
        touch(300, 150, 300, 150);
        assertFalse(handles().get(0).isSelected());
        assertTrue(handles().get(2).isSelected());
        // A drag from 40,40 to 70,70 selects the handles at 50 and 60 and clears the earlier tap
        // selection.
        touch(40, 40, 70, 70);
        assertTrue(handles().get(0).isSelected() && handles().get(1).isSelected());
        assertFalse(handles().get(2).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btDelete).getVisibility());
        // Deleting removes just the selected pair, leaving the handle at x 300.
        click(R.id.btDelete);
        assertEquals(1, handles().size());
        assertEquals(300, handles().get(0).getX(), 0.5);
    }

    @Test
    public void previewPlaysAndNextOpensTheExportScreenKeepingTheMask() {
        click(R.id.btMovimento);
        touch(100, 100, 150, 100);
        // The preview button toggles the speed controls: the first press shows them, the second
        // hides them.
        click(R.id.btPreview);
        View speed = activity.findViewById(R.id.subToolVelocidadePreview);
        assertEquals(View.VISIBLE, speed.getVisibility());
        click(R.id.btPreview);
        assertEquals(View.INVISIBLE, speed.getVisibility());

        click(R.id.btMask);
        touch(200, 100, 200, 100);
        click(R.id.btNext);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MazeSetResolutionActivity.class.getName(), next.getComponent().getClassName());
        // The project comes through the intent as a parcel with the same id as the session's
        // project and the photo's 400 width.
        ExportConfig project = next.getParcelableExtra(MazeSetResolutionActivity.projectExtraName);
        assertEquals(Session.getInstance().getProject().getId(), project.getId());
        assertEquals(400, project.getWidth());

        // Settings chosen on the export screen are still there after back to the editor and next.
        MazeSetResolutionActivity export = Robolectric.buildActivity(MazeSetResolutionActivity.class, next).setup().get();
        // setProgress does not call onStopTrackingTouch, so the test calls it by hand. A duration
        // bar at 1000 reads 9 seconds, matching 10 minus the progress in thousands, as also seen
        // in the resolution test.
        for (int id : new int[] {R.id.seekTempoSave, R.id.seekResolucaoSave}) {
            SeekBar bar = (SeekBar) export.findViewById(id);
            bar.setProgress(1000);
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        }
        String size = ((TextView) export.findViewById(R.id.txResolucaoSave)).getText().toString();
        export.onBackPressed();
        // Back from the export screen starts the editor, and that started intent is used to
        // rebuild it.
        activity = Robolectric.buildActivity(MazeEditActivity.class, shadowOf(export).getNextStartedActivity()).setup().get();
        click(R.id.btNext);
        export = Robolectric.buildActivity(MazeSetResolutionActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("9 seconds", ((TextView) export.findViewById(R.id.txTempoSave)).getText().toString());
        assertEquals(size, ((TextView) export.findViewById(R.id.txResolucaoSave)).getText().toString());

        // An editor opened without a photo still has the session's one handle and the mask painted
        // at 200,100.
        activity = Robolectric.buildActivity(MazeEditActivity.class).setup().get();
        assertTrue(maskAlpha(200, 100) > 0);
        assertEquals(1, handles().size());
        activity.onBackPressed();
        assertEquals(MazeMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
