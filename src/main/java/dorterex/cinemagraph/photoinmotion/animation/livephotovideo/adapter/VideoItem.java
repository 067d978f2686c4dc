package dorterex.cinemagraph.photoinmotion.animation.livephotovideo.adapter;

/** A saved video: its display name, its media store URI and its file path. */
public class VideoItem {
    private final String name;
    private final String uri;
    private final String path;

    /**
     * Stored as given; no argument is checked.
     */
    public VideoItem(String name, String uri, String path) {
        this.name = name;
        this.uri = uri;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
