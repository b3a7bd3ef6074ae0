/*
 * VIDEO is the only value; VideoLoader.load takes it along with its cursor.
 */
package unnamed;

/**
 * Kind of media that VideoLoader reads from a MediaStore cursor.
 */
public enum MediaType {
    VIDEO
}
