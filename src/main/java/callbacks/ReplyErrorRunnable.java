/*
 * Fails a channel result with code IMPORT_FAILED and a fixed message when run, so the reply can be
 * posted to another thread.
 */
package callbacks;

import io.flutter.plugin.common.MethodChannel;

// Reports a pick that failed to materialize to the pick result on the
// main thread.
public final class ReplyErrorRunnable implements Runnable {
    public final MethodChannel.Result callback;
    public final int kind;

    public ReplyErrorRunnable(MethodChannel.Result callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // No details object is sent, so the caller sees only the code and message.
        callback.error(
                "IMPORT_FAILED",
                "Failed to materialize picked PDF",
                null);
    }
}
