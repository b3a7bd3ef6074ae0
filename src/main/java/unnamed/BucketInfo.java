/*
 * Plain holder for one media-library folder. Only the name and video count have getters, and those
 * are what the folder rows show.
 */
package unnamed;

/**
 * A folder of the media library that holds videos.
 */
public class BucketInfo {

    private long bucketId;
    private String name;
    private String dateTaken;
    private String data;
    /**
     * Shown as the row's count. It stays 0 until set.
     */
    private int videoCount;

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDateTaken(String dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }
}
