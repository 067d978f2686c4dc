/*
 * Lets the user choose the export resolution (the long side, 600 to 1080) and the duration (6 to
 * 10 seconds) of a project, then exports it with VideoExportTask to an mp4 in the app's images
 * folder and opens the result in the player. onCreate reloads the project's ExportConfig by id,
 * attaches the slider listeners and then sets each slider's starting position, which lets those
 * listeners fill in the labels. The listeners write each change into exportConfig and save it when
 * the slider is released, and startExport reads the duration and size from that same object. The
 * export task is handed to the next instance across a configuration change, which reattaches it
 * and shows its progress dialog again while it is still running.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.activityMaze;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.NumberFormat;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.MediaUtils;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.Session;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor.VideoExportTask;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ConfigLoader;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

public class MazeSetResolutionActivity extends AppCompatActivity {
    public static int maxResolution = 1080;
    public static int minResolution = 600;
    /**
     * (1080 + 600) / 2 = 840; onCreate wires the ideal-size label and the remove-logo button only
     * when the saved size is above this value.
     */
    public static int midResolution = (maxResolution + minResolution) / 2;
    /**
     * Intent extra key under which the caller passes the ExportConfig parcelable.
     */
    public static String projectExtraName = "PROJETO";
    AdView adView;
    /**
     * Runs when the activity is constructed, before onCreate, with the activity as its argument.
     */
    private ConfigLoader configLoader = ConfigLoader.getInstance(this);
    private ExportConfig exportConfig;
    private InterstitialAd interstitialAd;
    /**
     * The project's longer side, capped at 1080 and rounded up to an even number; compared against
     * the slider value to colour the ideal-size label.
     */
    private float idealSize;
    private TextView txStatus;
    private TextView txResolucao;
    private SeekBar seekBar;
    private Button btLogo;
    private Button btNext;
    private SeekBar seekTempo;
    private TextView txTempo;
    /**
     * Shows at most one fractional digit, so 7500 ms is displayed as 7.5 followed by the seconds
     * string.
     */
    private NumberFormat sec;
    /**
     * Kept in a field so onRetainCustomNonConfigurationInstance can hand it to the next instance.
     */
    private VideoExportTask exportTask;

    /**
     * Only the button's enabled state changes here; onCreate calls this with false as its last
     * step.
     */
    private void setLogoButtonEnabled(boolean enabled) {
        this.btLogo.setEnabled(enabled);
        AppCompatResources.getColorStateList(this, R.color.colorAccent);
        if (!enabled) {
            AppCompatResources.getColorStateList(this, R.color.colorPrimary);
        }
    }

    /**
     * Uses the accent colour only when the value equals the truncated idealSize; with idealSize
     * 1080, a value of 1080 is highlighted and 1078 is not.
     */
    private void updateIdealSizeColor(int progress) {
        TextView txTamanhoIdeal = (TextView) findViewById(R.id.txTamanhoIdeal);
        if (progress == ((int) this.idealSize)) {
            txTamanhoIdeal.setTextColor(MediaUtils.getColorCompat(this, R.color.colorAccent));
        } else {
            txTamanhoIdeal.setTextColor(MediaUtils.getColorCompat(this, R.color.colorPrimary));
        }
    }

    /**
     * Copies the current duration and maximum size from exportConfig into a new task, so the
     * slider values in effect at click time are the ones exported; the Save button passes false
     * for the overlay flag.
     */
    private void startExport(final boolean showPropaganda) {
        setFinishOnTouchOutside(false);
        // NOSENSOR keeps the screen from rotating during export; onError puts back SENSOR.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        this.exportTask = new VideoExportTask(this, this.exportConfig);
        this.exportTask.setDurationMs(this.exportConfig.getDurationMs());
        this.exportTask.setMaxSize(this.exportConfig.getMaxSize());
        this.exportTask.setShowOverlay(showPropaganda);
        // Uses the same images_folder string that MazeMyVideoActivity filters on, so the exported
        // file appears in that list.
        File f = new File(MediaUtils.getOrCreateExternalDir(getResources().getString(R.string.images_folder)).getPath() + "/" + this.exportConfig.getName() + ".mp4");

        this.exportTask.setListener(new VideoExportTask.ExportListener() {
            private final MazeSetResolutionActivity activity = MazeSetResolutionActivity.this;

            @Override
            public void onTotalFrames(int totalFrames) {
                if (showPropaganda && Session.getInstance() == null) {
                    Log.i("PROGRESSO", "INICIOU");
                } else {
                    Log.i("PROGRESSO", "INICIOU");
                }
            }

            @Override
            public void onFrameSaved(int frame) {
            }

            // Opens the player with the new file's absolute path, shows the interstitial and then
            // finishes, so back from the player does not return to these settings.
            @Override
            public void onComplete(File result) {
                Log.i("PROGRESSO", "SALVOU");

                Log.println(Log.ASSERT, "videovideovideo", result.getAbsolutePath());
                Intent play = new Intent(getApplicationContext(), MazeVideoViewActivity.class);
                play.putExtra("videourl", result.getAbsolutePath());
                startActivity(play);
                showInterstitial();
                MazeSetResolutionActivity.this.finish();
            }

            @Override
            public void onError(final String error) {
                // Posting the toast through runOnUiThread makes it run on the UI thread whichever
                // thread reports the error.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                    }
                });
                // Undoes the touch-outside and orientation locks set in startExport, so the user
                // can change settings and try again.
                this.activity.setFinishOnTouchOutside(true);
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        });
        // The task receives the output path and the decoded motion drawable as its arguments.
        this.exportTask.execute(f.getPath(), BitmapFactory.decodeResource(getResources(), R.drawable.motion, null));
    }

    private void configurarPlaceholder() {
    }

    private void initAds() {

        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        interstitialAd = new InterstitialAd(this);
        interstitialAd
                .setAdUnitId(getString(R.string.admob_interstitial_id));

        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            interstitialAd
                    .loadAd(new AdRequest.Builder()
                            .build());
        }
    }

    final void showInterstitial() {
        // Show the ad if it's ready
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the edit screen and closes this one.
        startActivity(new Intent(
                getApplicationContext(),
                MazeEditActivity.class));
        MazeSetResolutionActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VideoExportTask holder;
        super.onCreate(savedInstanceState);
        setTitle("Set Resolution");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.maze_setresolution);
        initAds();
        configurarPlaceholder();
        this.txStatus = (TextView) findViewById(R.id.txStatusPropaganda);
        // The Session is created only if none exists yet.
        if (Session.getInstance() == null) {
            Session.init(this);
        }
        getResources().getDisplayMetrics();
        // Only the id from the passed config is used; the full config is reloaded from
        // ConfigLoader and then prepared, so the sliders start from the saved values.
        this.exportConfig = getIntent().getParcelableExtra(projectExtraName);
        this.exportConfig = this.configLoader.load(this.exportConfig.getId());
        this.exportConfig.prepare(this, this.configLoader);
        this.seekTempo = (SeekBar) findViewById(R.id.seekTempoSave);
        // With a max of 8000, the listener maps progress p to 10000 - p ms, and it accepts only p
        // from 0 to 4000, which gives 10000 to 6000 ms.
        this.seekTempo.setMax(8000);
        this.txTempo = (TextView) findViewById(R.id.txTempoSave);
        this.seekTempo.setOnSeekBarChangeListener(new TempoSeekListener(this));
        this.sec = NumberFormat.getInstance();
        this.sec.setMaximumFractionDigits(1);
        int tempo = this.exportConfig.getDurationMs();
        // A saved duration below the 6000 ms minimum starts the slider at progress 4000, the
        // allowed end.
        if (tempo < 6000) {
            tempo = 6000;
        }
        // SeekBar notifies only when the progress changes, so stepping through 1 and 2 first makes
        // the listener run for the final value even if the bar already held it, which fills in the
        // label; for a saved 8000 ms the final progress is 2000, shown as 8 seconds.
        this.seekTempo.setProgress(1);
        this.seekTempo.setProgress(2);
        this.seekTempo.setProgress(10000 - tempo);
        this.seekBar = (SeekBar) findViewById(R.id.seekResolucaoSave);
        // A max of 480 makes the listener map progress p straight to 600 + p, rounded up to even.
        this.seekBar.setMax(maxResolution - minResolution);
        this.txResolucao = (TextView) findViewById(R.id.txResolucaoSave);
        this.seekBar.setOnSeekBarChangeListener(new ResolutionSeekListener(this));
        // A 1920x1080 project gives min(1920, 1080) = 1080, which is already even; a 721x405
        // project gives 721, raised to 722.
        this.idealSize = Math.min(Math.max(this.exportConfig.getHeight(), this.exportConfig.getWidth()), maxResolution);
        if (this.idealSize % 2.0f != 0.0f) {
            this.idealSize += 1.0f;
        }
        int currentSize = this.exportConfig.getMaxSize();
        Log.e("d v", "" + currentSize);
        Log.e("maxSize v", "" + currentSize);
        // The sliders are set the same way in both branches, but the ideal-size label and
        // remove-logo button get listeners only above 840; both branches wire Save and then fetch
        // any retained task.
        if (currentSize > midResolution) {
            Log.e("if v", "" + currentSize + "--" + midResolution);
            this.seekBar.setProgress(1);
            this.seekBar.setProgress(2);
            this.seekBar.setProgress(currentSize - minResolution);
            findViewById(R.id.txTamanhoIdeal).setOnClickListener(new IdealSizeClickListener(this));
            this.btLogo = (Button) findViewById(R.id.btSalvarSemLogo);
            this.btLogo.setOnClickListener(new LogoDialogListener(this));
            this.btNext = (Button) findViewById(R.id.btSalvar);
            this.btNext.setOnClickListener(new SaveClickListener(this));
            setFinishOnTouchOutside(true);
            holder = (VideoExportTask) getLastCustomNonConfigurationInstance();
        } else {
            Log.e("else v", "" + currentSize + "--" + midResolution);
            this.seekBar.setProgress(1);
            this.seekBar.setProgress(2);
            this.seekBar.setProgress(currentSize - minResolution);
            this.btLogo = (Button) findViewById(R.id.btSalvarSemLogo);
            this.btNext = (Button) findViewById(R.id.btSalvar);
            this.btNext.setOnClickListener(new SaveClickListener(this));
            setFinishOnTouchOutside(true);
            holder = (VideoExportTask) getLastCustomNonConfigurationInstance();
        }
        // A task retained from the previous instance is pointed at this activity, and if it is
        // still running the progress dialog is shown again and touches outside are ignored.
        if (holder != null) {
            this.exportTask = holder;
            this.exportTask.setContext(this);
            if (this.exportTask.isRunning()) {
                setFinishOnTouchOutside(false);
                this.exportTask.showProgressDialog();
            }
        }
        setLogoButtonEnabled(false);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return this.exportTask;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    class IdealSizeClickListener implements View.OnClickListener {
        final MazeSetResolutionActivity outer;

        IdealSizeClickListener(MazeSetResolutionActivity activity) {
            this.outer = activity;
        }

        @Override
        public void onClick(View v) {
            // Snaps the slider to the ideal size, for example 1080 - 600 = progress 480; SeekBar
            // clamps a negative progress to 0, which means 600.
            this.outer.seekBar.setProgress(((int) this.outer.idealSize) - MazeSetResolutionActivity.minResolution);
        }
    }

    class LogoDialogListener implements View.OnClickListener {
        final MazeSetResolutionActivity outer;

        LogoDialogListener(MazeSetResolutionActivity activity) {
            this.outer = activity;
        }

        @Override
        public void onClick(View v) {
            // The positive button shows only the unloaded message, while the neutral button opens
            // the store listing.
            new AlertDialog.Builder(this.outer).setTitle(this.outer.getResources().getString(R.string.remove_logo)).setMessage(this.outer.getResources().getString(R.string.logo_ad)).setPositiveButton(R.string.save_video, new UnloadedListener(this)).setNeutralButton(R.string.confirm_professional, new ProfessionalClickListener(this)).create().show();
        }

        class ProfessionalClickListener implements DialogInterface.OnClickListener {
            final LogoDialogListener outer;

            ProfessionalClickListener(LogoDialogListener dialogListener) {
                this.outer = dialogListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaUtils.openStoreListing(this.outer.outer);
            }
        }

        class UnloadedListener implements DialogInterface.OnClickListener {
            final LogoDialogListener outer;

            UnloadedListener(LogoDialogListener dialogListener) {
                this.outer = dialogListener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(this.outer.outer, this.outer.outer.getResources().getString(R.string.unloaded), Toast.LENGTH_LONG).show();
            }
        }
    }

    class ResolutionSeekListener implements SeekBar.OnSeekBarChangeListener {
        final MazeSetResolutionActivity outer;

        ResolutionSeekListener(MazeSetResolutionActivity activity) {
            this.outer = activity;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 241 gives 600 + round(241 / 480 * 480) = 841, which is odd, so 842; for a
            // 1920x1080 project the label becomes 842x474, since 842 * 0.5625 = 473.625 rounds up.
            int currentValue = MazeSetResolutionActivity.minResolution + Math.round((float) progress / seekBar.getMax() * (MazeSetResolutionActivity.maxResolution - MazeSetResolutionActivity.minResolution));
            if (currentValue % 2 != 0) {
                currentValue++;
            }
            TextView textView = this.outer.txResolucao;
            if (this.outer.exportConfig.getWidth() > this.outer.exportConfig.getHeight()) {
                textView.setText(currentValue + "x" + Math.round(currentValue * ((float) this.outer.exportConfig.getHeight() / this.outer.exportConfig.getWidth())));
            } else {
                // In portrait the long side is the height, so the value goes after the separator,
                // which has spaces here.
                textView.setText(Math.round(currentValue * ((float) this.outer.exportConfig.getWidth() / this.outer.exportConfig.getHeight())) + " x " + currentValue);
            }
            this.outer.updateIdealSizeColor(currentValue);
            // The config is updated on every change, including the programmatic ones in onCreate,
            // but it is saved only when the user releases the slider.
            this.outer.exportConfig.setMaxSize(currentValue);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            this.outer.exportConfig.save(this.outer.configLoader);
        }
    }

    class TempoSeekListener implements SeekBar.OnSeekBarChangeListener {
        final MazeSetResolutionActivity outer;

        TempoSeekListener(MazeSetResolutionActivity activity) {
            this.outer = activity;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress above 4000 would mean less than 6000 ms, so the user is notified and the
            // bar is snapped to 4000; that call runs this listener again with a valid value, and
            // the return skips writing the rejected duration.
            if (10000 - progress < 6000) {
                MediaUtils.notifyMinimumDuration(this.outer);
                this.outer.seekTempo.setProgress(4000);
                return;
            }
            // Progress 2500 gives 10000 - round(2500 / 8000 * 8000) = 7500 ms, shown as 7.5
            // seconds.
            this.outer.exportConfig.setDurationMs(10000 - Math.round((float) progress / seekBar.getMax() * 8000.0f));
            this.outer.txTempo.setText(this.outer.sec.format(this.outer.exportConfig.getDurationMs() / 1000.0f) + " " + this.outer.getResources().getString(R.string.seconds));
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The chosen duration is saved only when the slider is released.
            this.outer.exportConfig.save(this.outer.configLoader);
        }
    }

    class SaveClickListener implements View.OnClickListener {
        final MazeSetResolutionActivity outer;

        SaveClickListener(MazeSetResolutionActivity activity) {
            this.outer = activity;
        }

        @Override
        public void onClick(View v) {
            this.outer.startExport(false);
        }
    }
}
