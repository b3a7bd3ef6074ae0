/*
 * Reads the _id and _data columns of every row of a MediaStore video cursor into VideoItems.
 */
package unnamed;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns MediaStore query results into VideoItems.
 */
public class VideoLoader {

    /**
     * One VideoItem per cursor row, in the cursor's order.
     */
    public static List<VideoItem> load(Cursor cursor, MediaType type) {
        List<VideoItem> items = new ArrayList<VideoItem>();
        // Throws IllegalArgumentException if the cursor lacks either column.
        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        // An empty cursor gives an empty list. The cursor is left open, past its last row, for the
        // caller to close.
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            items.add(new VideoItem(cursor.getLong(idColumn), cursor.getString(dataColumn)));
        }
        return items;
    }
}
