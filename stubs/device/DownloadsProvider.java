// Stand-in for the device's MediaStore Downloads collection (authority "media"), which Robolectric
// lacks: rows in SQLite, the bytes of each row in one file.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public final class DownloadsProvider extends ContentProvider {
    private SQLiteDatabase db;
    private File folder;

    @Override
    public boolean onCreate() {
        db = getContext().openOrCreateDatabase("downloads.db", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "_display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0)");
        folder = getContext().getDir("downloads", 0);
        return true;
    }

    // An item URI narrows the plug-in's selection to its row.
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 3) return selection;
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 3) return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("downloads", null, values);
        // The URI always lies under the external Downloads collection, whichever volume the insert
        // named.
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("downloads", projection, where(uri, selection), whereArgs(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("downloads", values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes only the file named by the URI's last segment, so a delete by collection URI
        // drops rows but keeps their files, unlike MediaStore.
        new File(folder, String.valueOf(uri.getLastPathSegment())).delete();
        return db.delete("downloads", where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (DatabaseUtils.queryNumEntries(db, "downloads", where(uri, null), whereArgs(uri, null)) != 1) {
            throw new FileNotFoundException("No item at " + uri);
        }
        File file = new File(folder, uri.getLastPathSegment());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike MediaStore, which reports the item's MIME type.
        return null;
    }
}
