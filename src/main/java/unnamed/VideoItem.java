/*
 * Pairs a MediaStore id, fixed at construction, with a file path that is public and can be
 * reassigned.
 */
package unnamed;

/**
 * One video of the device's media library.
 */
public class VideoItem {

    /**
     * The video's file path (MediaStore _data), which the players open.
     */
    public String url;
    private final long id;

    public VideoItem(long id, String url) {
        this.id = id;
        this.url = url;
    }

    /**
     * MediaStore _id.
     */
    public long getId() {
        return id;
    }
}
