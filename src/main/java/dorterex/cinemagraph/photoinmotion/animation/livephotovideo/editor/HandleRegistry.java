package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.editor;

import dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles.Handle;

/**
 * Where the editor finds the session's handles and the size of the canvas they are drawn on: the
 * session's photo, in whose pixels handles and the mask are kept.
 */
public class HandleRegistry {

    public interface HandleVisitor {
        void visit(Handle handle);
    }

    public static Session getSession() {
        return Session.getInstance();
    }

    /**
     * Needs Session.init and a project set. The photo is read on each call, so a new project's
     * size is seen.
     */
    public static int getCanvasWidth() {
        return getSession().getPhoto().getWidth();
    }

    public static int getCanvasHeight() {
        return getSession().getPhoto().getHeight();
    }
}
