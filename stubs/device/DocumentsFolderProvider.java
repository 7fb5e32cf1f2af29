// Stand-in for a device documents provider, which Robolectric lacks: one folder, a document per
// file, answering the display-name query, openFile and the rename that
// DocumentsContract.renameDocument sends through call(). A plain ContentProvider, since
// Robolectric calls the five-argument query that a DocumentsProvider makes final.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public final class DocumentsFolderProvider extends ContentProvider {
    public static final String AUTHORITY = "device.documents";
    public File folder;

    @Override
    public boolean onCreate() {
        folder = getContext().getDir("documents", 0);
        return true;
    }

    private File file(Uri uri) {
        return new File(folder, DocumentsContract.getDocumentId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
        File file = file(uri);
        if (file.exists()) cursor.addRow(new Object[] {file.getName(), file.getName()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (!file.exists()) throw new FileNotFoundException("No document at " + uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only rename is handled; any other method goes to ContentProvider.call and gives null,
        // unlike a DocumentsProvider, which also handles delete, copy and move.
        if (!DocumentsContract.METHOD_RENAME_DOCUMENT.equals(method)) return super.call(method, arg, extras);
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        if (!file(uri).renameTo(new File(folder, name))) throw new IllegalStateException("Cannot rename " + uri);
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUri(AUTHORITY, name));
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, unlike a DocumentsProvider, whose getType reports the document's MIME
        // type.
        return null;
    }
}
