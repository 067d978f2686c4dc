/*
 * Tests MazeSetResolutionActivity with a 1920x1080 project of id 7 and duration 7000, saved
 * through ConfigLoader and passed as the parcelled extra. The duration bar runs inverted, as the
 * asserted pairs show: progress 3000 is 7 seconds, 2000 is 8 seconds and 4000 is 6 seconds. The
 * size bar tops out at progress 480 for the prepared longer side of 1080. Stopping a drag saves
 * the choice, which load(7) then reads back. The tests also cover the minimum duration, the logo
 * dialog's two answers, and back to the editor.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.TestMedia;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ConfigLoader;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

@RunWith(RobolectricTestRunner.class)
public class MazeSetResolutionActivityTest {
    private ExportConfig project;
    private ConfigLoader loader;

    @Before
    public void saveProject() throws Exception {
        File photo = TestMedia.photo(File.createTempFile("photo", ".png"), 1920, 1080, 0xff3366cc);
        project = new ExportConfig(7, "clip", Uri.fromFile(photo));
        project.setDurationMs(7000);
        loader = ConfigLoader.getInstance(RuntimeEnvironment.getApplication());
        // Only the settings are saved here; the photo is not prepared, so the extra carries a
        // width and height of 0.
        loader.save(project);
    }

    private MazeSetResolutionActivity open() {
        Intent intent = new Intent().putExtra(MazeSetResolutionActivity.projectExtraName, project);
        return Robolectric.buildActivity(MazeSetResolutionActivity.class, intent).setup().get();
    }

    private static String text(MazeSetResolutionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAndSavesDurationAndSize() {
        MazeSetResolutionActivity activity = open();
        SeekBar tempo = (SeekBar) activity.findViewById(R.id.seekTempoSave);
        SeekBar size = (SeekBar) activity.findViewById(R.id.seekResolucaoSave);
        assertEquals(3000, tempo.getProgress());
        assertEquals("7 seconds", text(activity, R.id.txTempoSave));
        // The 1920x1080 photo is loaded at 1080x608, and the default size is the largest.
        assertEquals(480, size.getProgress());
        // 1920/2 = 960 is under 1080, so the photo decodes at full size and then scales by 0.5625
        // to 1080x607.5, shown as 608.
        assertEquals("1080x608", text(activity, R.id.txResolucaoSave));

        size.setProgress(241);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        // Progress 241 gives a longer side of 842. The height keeps the aspect ratio: 842 * 608 /
        // 1080 = 474.02, shown as 474.
        assertEquals("842x474", text(activity, R.id.txResolucaoSave));
        tempo.setProgress(2000);
        shadowOf(tempo).getOnSeekBarChangeListener().onStopTrackingTouch(tempo);
        assertEquals("8 seconds", text(activity, R.id.txTempoSave));
        // Each onStopTrackingTouch has saved its value, so reading the project back gives maxSize
        // 842 and 8000 ms.
        ExportConfig saved = loader.load(7);
        assertEquals(842, saved.getMaxSize());
        assertEquals(8000, saved.getDurationMs());

        // Tapping this label returns the size bar to its maximum of 480.
        activity.findViewById(R.id.txTamanhoIdeal).performClick();
        assertEquals(480, size.getProgress());
    }

    @Test
    public void aDurationUnderTheMinimumSnapsBackToSixSeconds() {
        MazeSetResolutionActivity activity = open();
        SeekBar tempo = (SeekBar) activity.findViewById(R.id.seekTempoSave);
        // 6500 would mean 3.5 seconds, under the 6-second minimum, so the bar is pushed back to
        // 4000 and a toast explains why.
        tempo.setProgress(6500);
        assertEquals(4000, tempo.getProgress());
        assertEquals("6 seconds", text(activity, R.id.txTempoSave));
        assertEquals("A video lasts at least 6 seconds", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoDialogAnswersWithTheAdNoticeOrTheStorePage() {
        MazeSetResolutionActivity activity = open();
        activity.findViewById(R.id.btSalvarSemLogo).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive answer shows the R.string.unloaded toast. The neutral answer, below, opens
        // a view intent for R.string.my_url followed by the package name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unloaded), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btSalvarSemLogo).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.my_url) + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void backReturnsToTheEditor() {
        MazeSetResolutionActivity activity = open();
        // Back starts the editor and finishes this screen.
        activity.onBackPressed();
        assertEquals(MazeEditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
