/*
 * Plays one saved video file named by the "videourl" extra, with a seek bar, elapsed and total
 * time labels, a banner ad, a preloaded interstitial ad, and four views that share the file as a
 * FileProvider content URI. onCreate wires the views, reads the video's size from its metadata and
 * registers listeners; once the player is prepared, the bar's maximum becomes the duration in
 * milliseconds. Three click handlers toggle play and pause around the shared isPlaying flag, and
 * during playback the progressUpdater runnable is reposted every 200 ms to move the bar and the
 * elapsed label. Lifecycle callbacks stop and restart that poll and pass pause, resume and destroy
 * on to the banner, while back navigation picks one of two screens from a static flag in
 * MazeMainActivity.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.concurrent.TimeUnit;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;

public class MazeVideoViewActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

    ImageButton playButton, backButton, playVideoButton;
    VideoView videoView;
    FrameLayout videoFrame;
    SeekBar seekBar;
    TextView startTimeView, endTimeView;
    /**
     * Length of the clip in milliseconds, 0 until onPrepared fills it in; it is also the seek
     * bar's maximum, so bar progress and player positions share one unit.
     */
    int videoDuration = 0;
    int[] videoSize = new int[2];
    /**
     * Built while the activity is constructed, so its posted runnables run on the main thread,
     * where the views may be updated.
     */
    Handler handler = new Handler();
    /**
     * Shared by the three play/pause handlers, the completion listener and onPause/onResume; it is
     * true from a start until the next pause or completion.
     */
    boolean isPlaying = false;

    AdView adView;
    private InterstitialAd interstitialAd;
    MediaController mediaController;
    int videoWidth, videoHeight;
    String videoPath;
    String shareText;
    ImageView facebookView, whatsappView, instagramView, moreView;

    /**
     * Whole minutes, then the seconds left over after them; 125000 ms gives 2 minutes and 125 -
     * 120 = 5 seconds, so "02:05". Minutes are not wrapped at an hour: 3725000 ms gives "62:05".
     */
    public static String formatTime(long millis) {
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis), TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    private void initAds() {
        adView=findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
        // Asks for an interstitial only when none is already loading or waiting, so a second call
        // does not start a second request.
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void onBackPressed() {
        // The static flag chooses the screen to return to; both branches start it as the root of a
        // fresh task and finish this one, so back never lands on screens left underneath.
        if (MazeMainActivity.isFromMain) {
            Intent intent = new Intent(this, MazeMainActivity.class);
            // CLEAR_TASK only works with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, MazeMyVideoActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maze_videoview);

        initAds();

        playButton=findViewById(R.id.play5);
        backButton=findViewById(R.id.btnback1);
        videoView=findViewById(R.id.video1);
        videoFrame=findViewById(R.id.frame);
        seekBar=findViewById(R.id.sbVideo);
        seekBar.setOnSeekBarChangeListener(this);
        startTimeView=findViewById(R.id.tvStartVideo);
        endTimeView=findViewById(R.id.tvEndVideo);
        playVideoButton=findViewById(R.id.btnPlayVideo);

        facebookView = findViewById(R.id.facebook);
        whatsappView = findViewById(R.id.whatsapp);
        instagramView = findViewById(R.id.instagram);
        moreView = findViewById(R.id.more);

        // Built once here and reused as the EXTRA_TEXT of every share intent below.
        shareText = "Create Awesome Motion Videos using : "+getResources().getString(R.string.app_name)+" ::: "+getResources().getString(R.string.my_url)+getPackageName();

        backButton.setOnClickListener(new BackClickListener());
        facebookView .setOnClickListener(new FacebookShareClickListener());
        whatsappView .setOnClickListener(new WhatsAppShareClickListener());
        instagramView .setOnClickListener(new InstagramShareClickListener());
        moreView .setOnClickListener(new GenericShareClickListener());

        mediaController = new MediaController(this);
        // The launching intent must carry extras with a "videourl" string holding a file path; the
        // same path feeds the player, the metadata reader and every share.
        videoPath = getIntent().getExtras().getString("videourl");
        videoView.setVideoPath(videoPath);
        // Sets a starting position of 100 ms before any playback; the first play still seeks to
        // the bar's progress, which is 0 until the user drags it.
        videoView.seekTo(100);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        // extractMetadata returns a string, parsed here with Integer.valueOf; a file with no video
        // track yields no value and the parse throws.
        videoSize[0] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        videoSize[1] = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try { retriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
        videoView.setOnPreparedListener(new VideoPreparedListener());
        videoFrame.setOnClickListener(new VideoFrameClickListener());
        videoView.setOnCompletionListener(new PlaybackCompletionListener());
        // This field-held listener is already assigned here because field initializers run when
        // the activity is constructed, before onCreate.
        playVideoButton.setOnClickListener(playPauseClickListener);
        playButton.setOnClickListener(new PlayPauseClickListener());
    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        // The player is released with the screen's surface, so the poll stops here and the bar
        // keeps the position for onResume to play on from.
        if (isPlaying) {
            handler.removeCallbacks(progressUpdater);
            seekBar.setProgress(videoView.getCurrentPosition());
        }
        super.onPause();
    }

    /**
     * Only user drags (fromUser is true) seek the player; progress set by progressUpdater is
     * ignored here so the poll does not seek the video back onto itself.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            videoView.seekTo(progress);
            try {
                // Shows the dragged position right away; progress 65000 is shown as "01:05".
                startTimeView.setText(formatTime(progress));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        if (isPlaying) {
            // Resumes from the position onPause saved in the bar and restarts the 200 ms poll that
            // onPause removed.
            videoView.seekTo(seekBar.getProgress());
            videoView.start();
            handler.postDelayed(progressUpdater, 200);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Same toggle as PlayPauseClickListener, attached to the overlay button instead of playButton.
     */
    View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.e("","play status "+isPlaying);
            playButton.setBackground(null);
            if (isPlaying) {
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setBackgroundResource(R.drawable.play);
            }
            else {
                // Starts from the bar's position, so playback picks up where the user dragged or
                // where the last pause left off.
                videoView.seekTo(seekBar.getProgress());
                videoView.start();
                handler.postDelayed(progressUpdater, 200);
                videoView.setVisibility(View.VISIBLE);
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setBackgroundResource(R.drawable.pause);
            }
            // Flipped last in both branches, so the flag always matches the branch just taken.
            isPlaying = !isPlaying;
        }
    };

    //This is a runnable that is called every 200 milliseconds to update SeekBar position
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The poll reposts itself only while the player is running; any other state ends the
            // chain, so exactly one post must come from a start call.
            if (videoView.isPlaying()) { //If your video is still playing
                int position = videoView.getCurrentPosition();
                seekBar.setProgress(position); //Set Seekbar position to videoView current position
                try {
                    startTimeView.setText(formatTime(position)); //Set this to startTimeView
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Stops only on an exact match with the prepared duration; otherwise it keeps
                // polling until the player stops.
                if (position == videoDuration) { //If video reaches end
                    seekBar.setProgress(0);
                    startTimeView.setText("00:00");
                    handler.removeCallbacks(progressUpdater);
                } else { //If video is still playing and hasn't reached the end, run this runnable again after 200 milliseconds.
                    handler.postDelayed(progressUpdater, 200);
                }
            } else { //If video is paused
                // Once the player has stopped, the bar and label jump to the full duration and no
                // further post is made.
                seekBar.setProgress(videoDuration);
                try {
                    startTimeView.setText(formatTime(videoDuration));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                handler.removeCallbacks(progressUpdater);
            }
        }
    };

    //Get the video duration and set up the SeekBar and time labels
    class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // The duration is only known once the player is prepared, so the bar's maximum and the
            // end label are set here; a 15400 ms clip shows "00:15".
            videoDuration = videoView.getDuration();
            seekBar.setMax(videoDuration);
            startTimeView.setText("00:00");
            try {
                endTimeView.setText(formatTime(videoDuration));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    class VideoFrameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Tapping the video frame toggles like the buttons but also puts the play image back
            // on playButton when pausing.
            if (isPlaying) {
                playButton.setBackgroundResource(R.drawable.play);
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setBackgroundResource(R.drawable.play);
            }
            else {
                playButton.setBackground(null);
                videoView.seekTo(seekBar.getProgress());
                videoView.start();
                handler.postDelayed(progressUpdater, 200);
                videoView.setVisibility(View.VISIBLE);
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setBackgroundResource(R.drawable.pause);
            }
            isPlaying = !isPlaying;
        }
    }

    class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            playVideoButton.setBackgroundResource(R.drawable.play);
            playVideoButton.setVisibility(View.VISIBLE);
            playButton.setBackgroundResource(R.drawable.play);
            videoView.seekTo(0); //In millis
            seekBar.setProgress(0);
            startTimeView.setText("00:00");
            handler.removeCallbacks(progressUpdater);
            // The toggles leave the flag true while the clip plays, so flipping it here makes the
            // next tap start again from position 0 set just above.
            isPlaying=!isPlaying;
        }
    }

    /**
     * Handler for playButton; it clears that button's image on each tap, so only the overlay
     * button shows the play or pause icon.
     */
    class PlayPauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playButton.setBackground(null);
            if (isPlaying) {
                videoView.pause();
                handler.removeCallbacks(progressUpdater);
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setBackgroundResource(R.drawable.play);
            }
            else {
                videoView.seekTo(seekBar.getProgress());
                videoView.start();
                handler.postDelayed(progressUpdater, 200);
                videoView.setVisibility(View.VISIBLE);
                playVideoButton.setVisibility(View.VISIBLE);
                playVideoButton.setBackgroundResource(R.drawable.pause);
            }
            isPlaying = !isPlaying;
        }
    }
    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Routes the in-layout back button through the same navigation as the system back key.
            onBackPressed();
        }
    }

    class FacebookShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String appName = getResources().getString(R.string.app_name);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            // The authority is the package name plus ".provider" and must match a provider
            // declared for the app; FileProvider throws IllegalArgumentException for a path
            // outside its configured roots.
            Uri uri = FileProvider.getUriForFile(MazeVideoViewActivity.this, getApplicationContext().getPackageName()+".provider", new File(videoPath));
            shareIntent.setType("video/*");
            // Restricts the intent to that one app, so the chooser offers only it and no other
            // share targets.
            shareIntent.setPackage("com.facebook.katana");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, "Share Using"));
        }
    }

    class WhatsAppShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String appName = getResources().getString(R.string.app_name);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            Uri uri = FileProvider.getUriForFile(MazeVideoViewActivity.this, getApplicationContext().getPackageName()+".provider", new File(videoPath));
            shareIntent.setType("video/*");
            // Same share as the Facebook handler, limited to the WhatsApp package.
            shareIntent.setPackage("com.whatsapp");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, "Share Using"));
        }
    }

    class InstagramShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String appName = getResources().getString(R.string.app_name);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            Uri uri = FileProvider.getUriForFile(MazeVideoViewActivity.this, getApplicationContext().getPackageName()+".provider", new File(videoPath));
            shareIntent.setType("video/*");
            // Same share as above, limited to the Instagram package; the text and stream extras
            // are set in the opposite order, which does not change the intent.
            shareIntent.setPackage("com.instagram.android");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share Using"));
        }
    }

    class GenericShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses getPackageName() directly for the same authority the other share handlers build
            // from the application context.
            Uri uri = FileProvider.getUriForFile( MazeVideoViewActivity.this, getPackageName() + ".provider", new File(videoPath));
            Intent shareVideoIntent = new Intent(Intent.ACTION_SEND);
            shareVideoIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareVideoIntent.setType("text/plain");
            // setType replaces the earlier "text/plain", so the chooser lists any app that accepts
            // a video, with the text carried as an extra.
            shareVideoIntent.setType("video/*");
            shareVideoIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareVideoIntent, "Share Using"));
        }
    }
}
