package callbacks;

// Reports a pick that failed to materialize to the pick result on the
// main thread.
public final class ReplyErrorRunnable implements Runnable {
    public final e1.l_2 callback;
    public final int kind;

    public ReplyErrorRunnable(e1.l_2 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        callback.c(
                "IMPORT_FAILED",
                "Failed to materialize picked PDF",
                null);
    }
}
