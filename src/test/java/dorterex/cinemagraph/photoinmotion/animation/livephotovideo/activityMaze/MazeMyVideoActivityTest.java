/*
 * Tests MazeMyVideoActivity against TestMedia rows. The setup creates two empty files in the app's
 * external folder and registers four media rows: older, a row for a file that is never created,
 * newer, and a temporary file outside the folder. The tests expect only the two existing files in
 * the app's folder to be listed, with newer first, so the other two rows check the filtering. They
 * also cover playing a video, deleting one behind a confirmation dialog, and going back to the
 * main screen.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.TestMedia;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.MediaUtils;

@RunWith(RobolectricTestRunner.class)
public class MazeMyVideoActivityTest {
    private File older, newer;

    @Before
    public void saveVideos() throws Exception {
        File dir = MediaUtils.getOrCreateExternalDir("LivePhotoVideo");
        older = new File(dir, "older.mp4");
        newer = new File(dir, "newer.mp4");
        older.createNewFile();
        newer.createNewFile();
        // The provider is registered after the files exist, and rows are added in order, so newer
        // gets a larger _id than older.
        TestMedia media = TestMedia.register();
        media.add(older);
        // This row points into the app's folder but its file is never created, so the list must
        // leave it out.
        media.add(new File(dir, "gone.mp4"));
        media.add(newer);
        // This file exists but lies outside the app's folder, so it must not be listed either.
        media.add(new File(File.createTempFile("other", ".mp4").getPath()));
    }

    private MazeMyVideoActivity open() {
        return Robolectric.buildActivity(MazeMyVideoActivity.class).setup().get();
    }

    private static ListAdapter grid(MazeMyVideoActivity activity) {
        return ((GridView) activity.findViewById(R.id.list)).getAdapter();
    }

    @Test
    public void listsTheAppsExistingVideosNewestFirstAndPlaysOne() {
        MazeMyVideoActivity activity = open();
        ListAdapter adapter = grid(activity);
        assertEquals(2, adapter.getCount());
        // Laid out, the grid shows a cell for each video.
        assertEquals(2, ((GridView) activity.findViewById(R.id.list)).getChildCount());
        assertEquals("newer.mp4", ((TextView) adapter.getView(0, null, null).findViewById(R.id.tvName)).getText());

        // Clicking cell 1, which is older, starts the player with that file's absolute path as
        // videourl and finishes the list.
        adapter.getView(1, null, null).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MazeVideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(older.getAbsolutePath(), play.getStringExtra("videourl"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesAVideoOnlyAfterYes() {
        MazeMyVideoActivity activity = open();
        grid(activity).getView(0, null, null).findViewById(R.id.btnDeleteVideo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Answering no must leave the file and the list unchanged. The main looper is idled so
        // that any work posted by the dialog runs before the checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(newer.exists());
        assertEquals(2, grid(activity).getCount());

        grid(activity).getView(0, null, null).findViewById(R.id.btnDeleteVideo).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After yes, the file is gone, the list shrinks to older alone, and the deleted path was
        // passed to the media scanner.
        assertFalse(newer.exists());
        assertEquals(1, grid(activity).getCount());
        assertEquals("older.mp4", ((TextView) grid(activity).getView(0, null, null).findViewById(R.id.tvName)).getText());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newer.getAbsolutePath()));
    }

    @Test
    public void backReturnsToTheMainScreenInAFreshTask() {
        MazeMyVideoActivity activity = open();
        activity.findViewById(R.id.btnbackpress1).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MazeMainActivity.class.getName(), main.getComponent().getClassName());
        // The main screen is started with FLAG_ACTIVITY_CLEAR_TASK set, and the list finishes.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
