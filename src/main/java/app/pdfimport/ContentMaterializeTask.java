/*
 * Runs importer.materialize off the main thread and hands every caught outcome to
 * plugin.mainHandler, so the callback is touched only there. Success posts a ReplySuccessRunnable
 * with the map; ImportFailureRunnable kind 0 gives the permission-denied message and kind 1 the
 * generic one.
 */
package app.pdfimport;

import android.net.Uri;
import android.util.Log;

import callbacks.ReplySuccessRunnable;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

// Materializes a content URI on a worker thread and replies on the main
// thread; a SecurityException is reported as a permission failure.
public final class ContentMaterializeTask implements Runnable {
    public final ContentImporter importer;
    public final Uri uri;
    public final DocumentImportPlugin plugin;
    /**
     * Used only in the log messages; materialize takes the Uri field instead.
     */
    public final String uriString;
    public final MethodChannel.Result callback;

    public ContentMaterializeTask(
            ContentImporter importer, Uri uri, DocumentImportPlugin plugin, String uriString, MethodChannel.Result callback) {
        this.importer = importer;
        this.uri = uri;
        this.plugin = plugin;
        this.uriString = uriString;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // A null uri throws here and lands in the generic Exception branch, so it reports kind
            // 1.
            Intrinsics.checkNotNull(uri);
            HashMap<String, String> copy = importer.materialize(uri);
            plugin.mainHandler.post(new ReplySuccessRunnable(copy, callback, 2));
        } catch (SecurityException e) {
            Log.w("PdfImport",
                    "materialize SecurityException uri=" + uriString + ": " + e.getMessage());
            plugin.mainHandler.post(new ImportFailureRunnable(callback, 0));
        } catch (Exception e) {
            Log.w("PdfImport",
                    "materialize failed uri=" + uriString + ": " + e.getMessage());
            plugin.mainHandler.post(new ImportFailureRunnable(callback, 1));
        }
    }
}
