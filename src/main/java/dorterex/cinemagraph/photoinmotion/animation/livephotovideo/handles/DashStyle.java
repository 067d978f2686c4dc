package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.handles;

/**
 * The dash pattern of the selection rectangle: dashes of unit pixels with gaps of twice that,
 * both divided by the zoom where they are drawn.
 */
public class DashStyle {
    /**
     * e.g. at zoom 2, dashes are 5 pixels and gaps 10.
     */
    public static float unit = 10f;
}
