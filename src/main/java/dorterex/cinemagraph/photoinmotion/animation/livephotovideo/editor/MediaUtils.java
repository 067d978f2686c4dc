/*
 * Static helpers for the screens: a colour from resources, a folder in public external storage,
 * the app's store page and a short notice about the minimum video length.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.File;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.R;

public class MediaUtils {

    public static int getColorCompat(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /** The folder of that name in public external storage, made if it is missing. */
    public static File getOrCreateExternalDir(String name) {
        // The folder sits directly under the root of external storage, not in an app-specific
        // directory.
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static void openStoreListing(Activity activity) {
        // The link is the my_url string with the package name appended, opened by whichever app
        // handles ACTION_VIEW.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.my_url) + activity.getPackageName())));
    }

    public static void notifyMinimumDuration(Activity activity) {
        // Only shows the message; nothing here checks a duration.
        Toast.makeText(activity, "A video lasts at least 6 seconds", Toast.LENGTH_SHORT).show();
    }
}
