/*
 * Drives MazeMainActivity: picking a photo starts an image picker for a result, and a returned URI
 * opens MazeEditActivity with that URI. The My Videos button opens MazeMyVideoActivity. The static
 * flag MazeMainActivity.isFromMain is set by the photo path and cleared by the videos path.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;

@RunWith(RobolectricTestRunner.class)
public class MazeMainActivityTest {

    @Test
    public void picksPhotoForEditorAndOpensMyVideos() {
        MazeMainActivity activity = Robolectric.buildActivity(MazeMainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.btnPickPhoto).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri photo = Uri.parse("file:///sdcard/photo.png");
        // Feeding back RESULT_OK with a URI must start the editor with that same URI as its data.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(MazeEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo, edit.getData());
        assertTrue(MazeMainActivity.isFromMain);

        activity.findViewById(R.id.btnMyVideos).performClick();
        assertEquals(MazeMyVideoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // Opening My Videos clears the static flag that the photo path set.
        assertFalse(MazeMainActivity.isFromMain);
    }
}
