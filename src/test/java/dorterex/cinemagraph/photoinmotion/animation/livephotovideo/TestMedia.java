/*
 * Stands in for the device media store: a ContentProvider registered under the MediaStore
 * authority and backed by an in-memory SQLite table named video. Rows come only from add, which
 * records a file's path, name and size. query runs real SQL against that table, and when a URI
 * ends in a numeric id it narrows the query to that row. insert, delete and update change nothing.
 * photo writes a solid-colour PNG of a given size for tests.
 */
package dorterex.cinemagraph.photoinmotion.animation.livephotovideo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media store, which Robolectric lacks: a provider for the media authority whose
 * video rows point at files on disk, answering queries with real SQL. Also writes test photos.
 */
public class TestMedia extends ContentProvider {
    private SQLiteDatabase db;

    public static TestMedia register() {
        // Robolectric creates the provider and calls onCreate, so db exists before add is called
        // on the returned instance.
        return Robolectric.setupContentProvider(TestMedia.class, MediaStore.AUTHORITY);
    }

    public long add(File file) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        row.put(MediaStore.Video.Media.SIZE, file.length());
        // Returns the new autoincrement _id, so rows added later get larger ids; duration and
        // date_added are left null.
        return db.insert("video", null, row);
    }

    public static File photo(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each registered provider starts with an
        // empty table.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table video (_id integer primary key autoincrement, _data text,"
                + " _display_name text, _size integer, duration integer, date_added integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String last = uri.getLastPathSegment();
        // For a URI such as one ending in 5, this replaces any caller selection with "_id = ?" and
        // the argument "5".
        if (last.matches("\\d+")) {
            selection = "_id = ?";
            args = new String[]{last};
        }
        return db.query("video", projection, selection, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
