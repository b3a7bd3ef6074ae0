// Stand-in for the device's media library (the MediaStore provider, authority "media"): it indexes
// the video files under a folder in SQLite and answers queries through SQLiteQueryBuilder, so the
// screens' own projections, selections (GROUP BY included), arguments and orders run as on a
// device. The start and the tests register it with Robolectric and call scan(folder).
package medialibrary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaLibraryProvider extends ContentProvider {

    public static final String AUTHORITY = "media";
    private static final String TABLE = "video";
    private static final List<String> VIDEO_EXTENSIONS =
            Arrays.asList("mp4", "m4v", "3gp", "3gpp", "mkv", "webm", "avi", "mov");

    private SQLiteOpenHelper database;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, which lasts only as long as this provider,
        // unlike the device's stored media library.
        database = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + MediaStore.Video.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + MediaStore.Video.Media.DATA + " TEXT UNIQUE, "
                        + MediaStore.Video.Media.TITLE + " TEXT, "
                        + MediaStore.Video.Media.BUCKET_ID + " INTEGER, "
                        + MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " TEXT, "
                        + MediaStore.Video.Media.DATE_TAKEN + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Indexes every video file under the folder, its sub-folders included; a file's folder is its
     * bucket and its modification time its date taken. Returns how many files were indexed.
     */
    public int scan(File folder) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                count += scan(file);
            } else if (isVideo(file)) {
                File parent = file.getAbsoluteFile().getParentFile();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Video.Media.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
                values.put(MediaStore.Video.Media.BUCKET_ID, parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
                values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, parent.getName());
                values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
                insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                count++;
            }
        }
        return count;
    }

    private static boolean isVideo(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 && VIDEO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        // The uri is ignored and every query reads the one video table, unlike MediaStore, which
        // separates audio, images and video by URI.
        return builder.query(database.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public String getType(Uri uri) {
        // One fixed type for every URI, whereas MediaStore answers per URI, including item types
        // for single rows.
        return "vnd.android.cursor.dir/video";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As in delete, the uri is ignored and the one table is changed.
        return database.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
