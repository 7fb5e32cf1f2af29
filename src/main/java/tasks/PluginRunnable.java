package tasks;

import app.pdfimport.DocumentImportPlugin;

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
        H0.e_2 channel = plugin.getMethodChannel();
        if (channel != null) {
            channel.invokeMethod("onPendingImport", null);
        }
    }
}
