/*
 * Static helpers for the plugin's file work. Location checks compare canonical paths against the
 * app data folder or external storage. Access checks try to open a content URI in each mode. The
 * remaining helpers make folders and unique names in app storage, and copy bytes from a path or
 * stream or into a URI. Failures in the checks become false, while copy and write failures
 * propagate as IOException.
 */
package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// Files and content URIs that the plugin reads and writes.
public final class FileStore {
    private FileStore() {
    }

    // Whether the path lies in the app's own data folder.
    public static boolean isAppPath(Context context, String path) {
        return isUnder(context.getDataDir(), path);
    }

    // Whether the path lies in external storage.
    public static boolean isExternalPath(String path) {
        return isUnder(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Canonical paths resolve ".." and links, so "files/../x" is not counted as inside. The added
     * separator keeps "/data/app2" from matching root "/data/app", and the folder itself is not
     * counted as under itself.
     */
    private static boolean isUnder(File dir, String path) {
        // A null path answers false instead of throwing.
        if (path == null) return false;
        try {
            String root = dir.getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    // [canRead, canWrite] as the provider answers now; a failure counts as false.
    public static boolean[] accessFlags(ContentResolver resolver, String uri) {
        Uri parsed = Uri.parse(uri);
        // "wa" opens for writing without truncating the content.
        return new boolean[] {opens(resolver, parsed, "r"), opens(resolver, parsed, "wa")};
    }

    /**
     * Only the opening is tested: the descriptor is closed at once, and a null descriptor or any
     * exception counts as no access.
     */
    private static boolean opens(ContentResolver resolver, Uri uri, String mode) {
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, mode)) {
            return descriptor != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static File rootDirectory(Context context) {
        return context.getFilesDir();
    }

    // The named folder in root, made if missing.
    public static File subDirectory(File root, String name) {
        File dir = new File(root, name);
        // mkdirs returns false for a folder that already exists, so its result is not checked; a
        // folder that cannot be made shows up later as a failed write.
        dir.mkdirs();
        return dir;
    }

    /**
     * The target is created or truncated, and both streams are closed even when the copy throws.
     */
    public static void copyFileFrom(File target, String sourcePath) throws IOException {
        try (InputStream in = new FileInputStream(sourcePath);
                OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
        }
    }

    public static String uniqueName(String prefix) {
        // The random UUID makes a clash practically impossible, so no existence check is made; the
        // result is the prefix, "_", and 36 UUID characters.
        return prefix + "_" + UUID.randomUUID();
    }

    // Replaces the whole content of the URI with bytes.
    public static void writeUri(ContentResolver resolver, String uri, byte[] bytes) throws IOException {
        // "wt" truncates, so shorter new bytes leave no old tail; openOutputStream can return
        // null, hence the check.
        try (OutputStream out = resolver.openOutputStream(Uri.parse(uri), "wt")) {
            if (out == null) throw new FileNotFoundException("Cannot open " + uri);
            out.write(bytes);
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of up to 8192 bytes until read returns -1; neither stream is closed
        // here, so the caller owns both.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
