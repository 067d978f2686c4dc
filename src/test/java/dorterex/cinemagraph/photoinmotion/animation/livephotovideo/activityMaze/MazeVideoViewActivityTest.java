/*
 * Robolectric tests for the video player screen, driven through Robolectric's shadow VideoView.
 * Before each test an empty clip file is created, and its size is given to the shadow metadata
 * retriever. The activity is then launched with the clip's path in the "videourl" extra. The tests
 * check that a duration set before the prepared callback sizes the seek bar and end label, and
 * that the three controls play and pause. They also check that only user seeks move the video and
 * that playback resumes at its place after the background. Time formatting, the share intents and
 * back navigation chosen by the static MazeMainActivity.isFromMain flag are covered too; that flag
 * is shared state, so a test must set it before opening.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.MediaUtils;

@RunWith(RobolectricTestRunner.class)
public class MazeVideoViewActivityTest {
    /**
     * Rebuilt before every test.
     */
    private File video;

    @Before
    public void saveVideo() throws Exception {
        // The share test expects the provider path to end in /LivePhotoVideo/clip.mp4, so this
        // folder and file name are tied to that assertion.
        video = new File(MediaUtils.getOrCreateExternalDir("LivePhotoVideo"), "clip.mp4");
        // The file stays empty: only its path matters, because width and height come from the
        // shadow retriever below.
        video.createNewFile();
        // These values are what the activity reads for this path; the first test expects them back
        // as videoWidth 600 and videoHeight 338.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "600");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "338");
    }

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle itself;
     * setup() has already run create, start and resume.
     */
    private ActivityController<MazeVideoViewActivity> start() {
        Intent intent = new Intent().putExtra("videourl", video.getPath());
        return Robolectric.buildActivity(MazeVideoViewActivity.class, intent).setup();
    }

    private MazeVideoViewActivity open() {
        return start().get();
    }

    @Test
    public void playsAndPausesFromEachControlAndSeeks() {
        MazeVideoViewActivity activity = open();
        VideoView videoView = activity.findViewById(R.id.video1);
        ShadowVideoView player = shadowOf(videoView);
        assertEquals(video.getPath(), player.getVideoPath());
        assertEquals(600, activity.videoWidth);
        assertEquals(338, activity.videoHeight);

        // The shadow has no real media, so the duration must be set before the prepared callback
        // fires. Null stands in for the MediaPlayer there.
        player.setDuration(125000);
        player.getOnPreparedListener().onPrepared(null);
        SeekBar seekBar = activity.findViewById(R.id.sbVideo);
        assertEquals(125000, seekBar.getMax());
        // 125000 ms is 125 s, that is 2 minutes 5 seconds, hence "02:05".
        assertEquals("02:05", ((TextView) activity.findViewById(R.id.tvEndVideo)).getText().toString());

        activity.findViewById(R.id.btnPlayVideo).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // play5 pauses; frame then toggles, starting the paused player and pausing it again.
        activity.findViewById(R.id.play5).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        activity.findViewById(R.id.frame).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        activity.findViewById(R.id.frame).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());

        // A user change to 65000 ms sets the start label to 1 minute 5 seconds and seeks the video
        // there.
        activity.onProgressChanged(seekBar, 65000, true);
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.tvStartVideo)).getText().toString());
        assertEquals(65000, videoView.getCurrentPosition());
        // A change not made by the user leaves the position at 65000, so progress updates from
        // playback never seek.
        activity.onProgressChanged(seekBar, 3000, false);
        assertEquals(65000, videoView.getCurrentPosition());
    }

    @Test
    public void playbackGoesOnFromItsPlaceAfterTheBackground() {
        ActivityController<MazeVideoViewActivity> controller = start();
        MazeVideoViewActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.video1);
        shadowOf(videoView).setDuration(125000);
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        activity.findViewById(R.id.btnPlayVideo).performClick();
        videoView.seekTo(30000);
        // Sends the activity to the background after playback reached 30000 ms.
        controller.pause().stop();
        // The platform releases the player with its surface.
        videoView.stopPlayback();
        // Runs main-thread work posted for up to one second before the activity comes back.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.start().resume();
        // After resume the seek bar must show the saved 30000 ms and the player must be started
        // again.
        assertEquals(30000, ((SeekBar) activity.findViewById(R.id.sbVideo)).getProgress());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }

    @Test
    public void formatsMinutesAndSeconds() {
        // 3900000 ms is 3900 s, that is 65 minutes and 0 seconds; minutes keep counting past 59
        // rather than rolling into hours.
        assertEquals("65:00", MazeVideoViewActivity.formatTime(3900000));
    }

    @Test
    public void sharesTheVideoThroughTheProviderToEachApp() {
        MazeVideoViewActivity activity = open();
        // The two arrays run in parallel; "more" has a null package, so its share intent is not
        // bound to one app.
        int[] buttons = {R.id.facebook, R.id.whatsapp, R.id.instagram, R.id.more};
        String[] packages = {"com.facebook.katana", "com.whatsapp", "com.instagram.android", null};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each call takes the next started intent off the queue, so every loop pass sees the
            // intent of its own click.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(packages[i], share.getPackage());
            assertEquals("video/*", share.getType());
            Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", stream.getScheme());
            // The content URI's authority is the app's package name plus ".provider".
            assertEquals(activity.getPackageName() + ".provider", stream.getAuthority());
            assertTrue(stream.getPath().endsWith("/LivePhotoVideo/clip.mp4"));
        }
    }

    @Test
    public void backGoesWhereThePlayerWasReachedFrom() {
        // With the flag true, the on-screen back button must open MazeMainActivity.
        MazeMainActivity.isFromMain = true;
        MazeVideoViewActivity activity = open();
        activity.findViewById(R.id.btnback1).performClick();
        assertEquals(MazeMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        MazeMainActivity.isFromMain = false;
        // A fresh activity is opened after the flag changes.
        activity = open();
        activity.onBackPressed();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MazeMyVideoActivity.class.getName(), list.getComponent().getClassName());
        // With the flag false, system back opens the video list on a cleared task and finishes
        // this screen.
        assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }
}
