package app.pdfimport;

import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import kotlin.jvm.internal.Intrinsics;

import tasks.PluginRunnable;

// Hands an incoming intent to the import queue; when the queue accepts it,
// follow-up work is posted to the main thread. Returns false so other
// listeners still observe the same intent.
public final class NewIntentHandler implements PluginRegistry.NewIntentListener {
    public final DocumentImportPlugin plugin;

    public NewIntentHandler(DocumentImportPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final boolean onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        ContentImporter importQueue = plugin.importQueue;
        boolean enqueued = importQueue != null ? importQueue.enqueue(intent) : false;
        if (enqueued) {
            plugin.mainHandler.post(new PluginRunnable(plugin, 1));
        }
        return false;
    }
}
