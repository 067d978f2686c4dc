package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stores projects in the app's shared preferences, one set of keys per project id. It may be made
 * before its context is attached (in an activity's field initializer), so the preferences are
 * opened only when a project is loaded or saved.
 */
public class ConfigLoader {
    private final Context context;

    private ConfigLoader(Context context) {
        this.context = context;
    }

    public static ConfigLoader getInstance(Context context) {
        return new ConfigLoader(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("projects", Context.MODE_PRIVATE);
    }

    /** The stored project of that id, or null if none was saved. */
    public ExportConfig load(long id) {
        SharedPreferences prefs = prefs();
        // Keys are the id and a dot plus the field, so project 7 is kept under "7.name",
        // "7.photo", "7.width" and so on.
        String key = id + ".";
        // A project counts as saved only if its name key exists; without it the project is treated
        // as missing and null comes back.
        if (!prefs.contains(key + "name")) {
            return null;
        }
        ExportConfig config = new ExportConfig(id, prefs.getString(key + "name", null),
                Uri.parse(prefs.getString(key + "photo", null)));
        // Width and height fall back to 0, while duration and size fall back to the defaults set
        // in ExportConfig.
        config.setWidth(prefs.getInt(key + "width", 0));
        config.setHeight(prefs.getInt(key + "height", 0));
        config.setDurationMs(prefs.getInt(key + "durationMs", config.getDurationMs()));
        config.setMaxSize(prefs.getInt(key + "maxSize", config.getMaxSize()));
        return config;
    }

    public void save(ExportConfig config) {
        String key = config.getId() + ".";
        // apply updates the in-memory preferences at once and writes to disk later, so a load
        // right after a save sees the new values.
        prefs().edit()
                .putString(key + "name", config.getName())
                .putString(key + "photo", config.getPhotoUri().toString())
                .putInt(key + "width", config.getWidth())
                .putInt(key + "height", config.getHeight())
                .putInt(key + "durationMs", config.getDurationMs())
                .putInt(key + "maxSize", config.getMaxSize())
                .apply();
    }
}
