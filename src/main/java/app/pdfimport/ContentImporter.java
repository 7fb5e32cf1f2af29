/*
 * Keeps at most one external document awaiting import, and copies content URIs into the cache
 * directory. enqueue() overwrites the pending URI, its display name and whether a persistable read
 * grant was taken, and drops any cached result. The plugin later reads these fields, sets isBusy
 * and pendingMap, and submits import work to executor. copyToCache() and materialize() both go
 * through copy(). copyToCache() turns any failure into null, while materialize() throws and adds
 * the source "uri" to the map.
 */
package app.pdfimport;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

import storage.FileStore;

// Import queue for external PDFs. enqueue() records the URI of an "open
// with" intent; the copy into the cache runs later on this queue's own
// single-thread executor, and callers that arrive while it runs wait in
// pendingDeliveryCallbacks.
public final class ContentImporter {
    public final File cacheDir;
    public final ContentResolver resolver;
    public final Function1<Uri, Boolean> isHostDeepLink;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds raw Function1 entries. The plugin adds ImportResultForwarder instances here while
     * isBusy is true.
     */
    public final List<Function1> pendingDeliveryCallbacks =
            Collections.synchronizedList(new ArrayList<>());

    public Uri pendingUri;
    public String pendingFileName;
    public boolean pendingPersistable;
    public Map<String, String> pendingMap;
    /**
     * The plugin sets this to true before it submits an import to executor. It is read together
     * with pendingUri and pendingMap to decide whether anything is pending.
     */
    public boolean isBusy;

    public ContentImporter(
            File cacheDir, ContentResolver resolver, Function1<Uri, Boolean> isHostDeepLink) {
        this.cacheDir = cacheDir;
        this.resolver = resolver;
        this.isHostDeepLink = isHostDeepLink;
    }

    // Takes the data of ACTION_VIEW or the EXTRA_STREAM of ACTION_SEND.
    // Returns false when there is none or when it is a host deep link.
    public boolean enqueue(Intent intent) {
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null || isHostDeepLink.invoke(uri)) return false;
        boolean persistable = true;
        try {
            // Any exception leaves persistable false, for example a SecurityException when the
            // intent granted no persistable permission. The URI is still accepted.
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            persistable = false;
        }
        pendingUri = uri;
        pendingFileName = DocumentImportPlugin.queryDisplayName(resolver, uri);
        pendingPersistable = persistable;
        // A newer intent replaces an older cached result.
        pendingMap = null;
        return true;
    }

    // Copies the URI into the cache; null when the copy fails.
    public Map<String, String> copyToCache(Uri uri, String fileName) {
        try {
            return copy(uri, fileName);
        } catch (Exception e) {
            Log.w("PdfImport", "copyToCache failed uri=" + uri + ": " + e.getMessage());
            return null;
        }
    }

    // Copies the URI into the cache under its display name; a
    // SecurityException is let through.
    public HashMap<String, String> materialize(Uri uri) throws IOException {
        String name = DocumentImportPlugin.queryDisplayName(resolver, uri);
        HashMap<String, String> copied = copy(uri, name != null ? name : "document.pdf");
        copied.put("uri", uri.toString());
        return copied;
    }

    private HashMap<String, String> copy(Uri uri, String fileName) throws IOException {
        String safeName = FileNames.sanitize(fileName);
        // The map's fileName is safeName, but the file on disk uses the name returned by
        // FileNames.unique, so the two can differ.
        File target = new File(cacheDir, FileNames.unique(cacheDir, safeName));
        try (InputStream in = resolver.openInputStream(uri)) {
            // The output file is opened only after the input stream exists, so a URI that cannot
            // be opened leaves no empty file behind.
            if (in == null) throw new FileNotFoundException("Cannot open " + uri);
            try (OutputStream out = new FileOutputStream(target)) {
                FileStore.copyStream(in, out);
            }
        }
        HashMap<String, String> copied = new HashMap<>();
        copied.put("path", target.getAbsolutePath());
        copied.put("fileName", safeName);
        return copied;
    }
}
