package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

public class VideoExportTask extends AsyncTask<Object, Integer, File> {

    public interface ExportListener {
        void onTotalFrames(int totalFrames);

        void onFrameSaved(int frame);

        void onComplete(File result);

        void onError(String error);
    }

    public VideoExportTask(Activity activity, ExportConfig config) {
    }

    public void setDurationMs(int durationMs) {
    }

    public void setMaxSize(int maxSize) {
    }

    public void setShowOverlay(boolean showOverlay) {
    }

    public void setListener(ExportListener listener) {
    }

    public void setContext(Activity activity) {
    }

    public boolean isRunning() {
        return false;
    }

    public void showProgressDialog() {
    }

    @Override
    protected File doInBackground(Object... params) {
        return null;
    }
}
