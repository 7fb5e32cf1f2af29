package app.pdfimport;

import io.flutter.plugin.common.MethodChannel;

// Reports a materialize failure to the pending result on the main thread.
// Both cases use IMPORT_FAILED; only the message differs.
public final class ImportFailureRunnable implements Runnable {
    public final MethodChannel.Result callback;
    // 0 = SecurityException (permission denied), 1 = generic failure.
    public final int kind;

    public ImportFailureRunnable(MethodChannel.Result callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.error(
                        "IMPORT_FAILED",
                        "Failed to materialize content URI (permission denied)",
                        null);
                break;
            default:
                callback.error(
                        "IMPORT_FAILED",
                        "Failed to materialize content URI",
                        null);
                break;
        }
    }
}
