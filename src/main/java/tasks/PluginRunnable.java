/*
 * Asks the plugin for its channel when run and sends onPendingImport with no arguments; when the
 * plugin has no channel, nothing is sent and the notice is dropped.
 */
package tasks;

import app.pdfimport.DocumentImportPlugin;

import io.flutter.plugin.common.MethodChannel;

// Posted after the import queue takes a new intent: tells the Dart side
// that an external PDF is pending.
public final class PluginRunnable implements Runnable {
    public final DocumentImportPlugin plugin;
    public final int kind;

    public PluginRunnable(DocumentImportPlugin plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MethodChannel channel = plugin.getMethodChannel();
        // The channel can be null, and calling invokeMethod on it would throw.
        if (channel != null) {
            channel.invokeMethod("onPendingImport", null);
        }
    }
}
