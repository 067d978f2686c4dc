/*
 * Holds the editing state in one static instance: the project, the photo taken from it, and a
 * mutable list of handles. The editor screen reads that list directly, and export reaches it
 * through HandleRegistry.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;
import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.project.ExportConfig;

/**
 * The editing session, one per process: the current project, its photo and the handles drawn on
 * it. It is null until init is called.
 */
public class Session {
    private static Session instance = null;

    private ExportConfig project;
    private Bitmap photo;
    private final List<Handle> handles = new ArrayList<Handle>();

    public static void init(Context context) {
        // Each call creates a new instance, so the previous project and its handles are dropped.
        instance = new Session();
    }

    public static Session getInstance() {
        return instance;
    }

    public ExportConfig getProject() {
        return project;
    }

    public void setProject(ExportConfig project) {
        this.project = project;
        // The photo is read from the project once here, and getPhoto returns this cached bitmap
        // afterwards.
        this.photo = project.getPhoto();
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public List<Handle> getHandles() {
        // The live list is returned, so callers add and remove handles in place.
        return handles;
    }

    public void accept(HandleRegistry.HandleVisitor visitor) {
        // Handles are visited in the order they were added.
        for (Handle handle : handles) {
            visitor.visit(handle);
        }
    }
}
