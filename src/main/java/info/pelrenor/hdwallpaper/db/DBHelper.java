/*
 * Keeps liked pictures in one SQLite table keyed by picture id, each row holding the picture's
 * JSON and the time it was liked. likeImage inserts or replaces a row, unlikeImage deletes one by
 * id, getImageData looks one up, and getAllImages returns all the JSON newest first. Each call
 * gets its database from SQLiteOpenHelper, which runs onCreate to make the table the first time
 * the file is opened.
 */
package info.pelrenor.hdwallpaper.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The liked pictures: each stored as its JSON under its id.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "hdwallpaper.db";
    /**
     * onCreate runs only when the database file is new; raising this number calls onUpgrade, which
     * does nothing.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_LIKED = "liked_images";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_LIKED_AT = "liked_at";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so there is at most one row per picture.
        db.execSQL("CREATE TABLE " + TABLE_LIKED + " (" + COLUMN_ID + " TEXT PRIMARY KEY, "
                + COLUMN_DATA + " TEXT, " + COLUMN_LIKED_AT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void likeImage(String id, String json) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_DATA, json);
        values.put(COLUMN_LIKED_AT, System.currentTimeMillis());
        // Liking a picture that is already liked replaces its row and refreshes liked_at, so it
        // moves to the top of getAllImages.
        getWritableDatabase().insertWithOnConflict(TABLE_LIKED, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void unlikeImage(String id) {
        // Deleting an id that is not liked removes no rows.
        getWritableDatabase().delete(TABLE_LIKED, COLUMN_ID + " = ?", new String[]{id});
    }

    // The stored JSON, or null when the image is not liked.
    public String getImageData(String id) {
        Cursor cursor = getReadableDatabase().query(TABLE_LIKED, new String[]{COLUMN_DATA},
                COLUMN_ID + " = ?", new String[]{id}, null, null, null);
        try {
            // The cursor is closed in finally even if reading throws.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // All liked JSON, newest first.
    public ArrayList<String> getAllImages() {
        ArrayList<String> images = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().query(TABLE_LIKED, new String[]{COLUMN_DATA},
                null, null, null, null, COLUMN_LIKED_AT + " DESC, rowid DESC");
        try {
            while (cursor.moveToNext()) {
                images.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return images;
    }
}
