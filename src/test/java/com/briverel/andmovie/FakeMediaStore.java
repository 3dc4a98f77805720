/*
 * Serves the app's media queries in tests from rows the tests add. install() registers a new
 * provider, and add() builds ContentValues and goes through insert. Query, insert, update and
 * delete each first map the URI to a table with table(); query, update and delete also narrow by
 * id with where(). Since table() adds any plain column named in a projection or in inserted
 * values, the app can ask for columns no test set and gets nulls rather than an SQL error.
 */
package com.briverel.andmovie;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's MediaStore for tests (Robolectric has none): authority "media", one in-memory SQLite table per
 * URI path (a trailing number selects that _id), columns created as tests insert rows or the app asks for them.
 */
public class FakeMediaStore extends ContentProvider {

    /**
     * In-memory database made in onCreate, one per provider instance.
     */
    private SQLiteDatabase db;

    /**
     * Each call builds a new provider with its own empty database and registers it under the
     * "media" authority.
     */
    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /** Adds a row; values alternate column name and value. */
    public long add(Uri uri, Object... values) {
        // Arguments must come in name and value pairs. Any Number is stored as a long, anything
        // else as its string, and null stays null.
        ContentValues row = new ContentValues();
        for (int i = 0; i < values.length; i += 2) {
            Object v = values[i + 1];
            if (v instanceof Number) row.put((String) values[i], ((Number) v).longValue());
            else row.put((String) values[i], v == null ? null : v.toString());
        }
        // The id is read back from the URI insert returns, so it is the new row's _id.
        return ContentUris.parseId(insert(uri, row));
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        return true;
    }

    /**
     * synchronized serialises creating and altering tables when app threads reach the provider at
     * the same time.
     */
    private synchronized String table(Uri uri, String[] columns) {
        // Strips a trailing numeric segment, then turns every non-word character into an
        // underscore. For example, /external/audio/media/5 becomes t_external_audio_media, while
        // /external/audio/genres/1/members keeps the 1, giving each genre its own members table.
        String path = uri.getPath().replaceAll("/\\d+$", "");
        String name = "t" + path.replaceAll("\\W", "_");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + name + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        if (columns != null) {
            // PRAGMA, not a cached "SELECT *" statement, whose column list stays stale after ALTER TABLE
            Cursor existing = db.rawQuery("PRAGMA table_info(" + name + ")", null);
            java.util.Set<String> have = new java.util.HashSet<>();
            while (existing.moveToNext()) have.add(existing.getString(1));
            for (String column : columns) {
                // Only plain identifiers become columns; an expression such as count(*) in a
                // projection is left for SQLite to evaluate.
                Matcher m = Pattern.compile("^\\w+$").matcher(column.trim());
                if (m.matches() && !have.contains(column.trim())) {
                    db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + column.trim());
                }
            }
            existing.close();
        }
        return name;
    }

    private String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        // A numeric last segment selects that _id, joined to any selection: an albumart URI ending
        // in /3 with no selection gives "_id = 3".
        if (id == null || !TextUtils.isDigitsOnly(id)) return selection;
        return "_id = " + id + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String name = table(uri, projection);
        return db.query(name, projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = table(uri, values.keySet().toArray(new String[0]));
        return ContentUris.withAppendedId(uri, db.insert(name, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri, null), where(uri, selection), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri, values.keySet().toArray(new String[0])), values, where(uri, selection), args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Looks up the row's _data path and opens that file read-only; a URI with no row throws
        // FileNotFoundException.
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
