package app.pdfimport;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import kotlin.jvm.internal.Intrinsics;

// Receives the system picker result for request code 9103. Returns false
// for any other requestCode so other registered listeners still see their
// own results.
//
// A null intent.getData() or a non-OK resultCode delivers `null`
// to the pending pick callback. Otherwise the picked URI is
// materialized on the worker pool and the result is delivered from there.
public final class ActivityResultHandler implements PluginRegistry.ActivityResultListener {
    public final DocumentImportPlugin plugin;

    public ActivityResultHandler(DocumentImportPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != DocumentImportPlugin.RESULT_PICK_LOCAL) return false;
        MethodChannel.Result pendingPick = plugin.pendingPickResult;
        if (pendingPick == null) return true;
        plugin.pendingPickResult = null;

        if (resultCode != Activity.RESULT_OK
                || (intent != null ? intent.getData() : null) == null) {
            pendingPick.success(null);
            return true;
        }

        Uri uri = intent.getData();
        Intrinsics.checkNotNull(uri);

        // Best-effort persistable permission for the picked URI; on
        // failure the pick stays session-only.
        Context activity = plugin.activity;
        ContentResolver resolver = activity != null ? activity.getContentResolver() : null;
        if (resolver == null) {
            resolver = plugin.applicationContext.getContentResolver();
        }
        boolean persistable = true;
        try {
            resolver.takePersistableUriPermission(uri,
                    intent.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (Exception e) {
            persistable = false;
            Log.w("PdfImport",
                    "takePersistableUriPermission failed uri=" + uri + ": " + e.getMessage() + "; session-only");
        }
        // Materialize the picked URI on a worker thread. The persistable
        // bit is forwarded so the delivered map records whether the
        // permission was taken.
        ContentImporter importer = plugin.importQueue;
        if (importer == null) {
            pendingPick.error("NO_ACTIVITY", "Import queue not ready", null);
            return true;
        }
        plugin.executor.execute(
                new ImportTask(importer, uri, plugin, pendingPick, persistable));
        return true;
    }
}
