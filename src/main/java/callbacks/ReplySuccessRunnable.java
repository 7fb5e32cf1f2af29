package callbacks;

// Answers a channel call with a success value on the main thread.
public final class ReplySuccessRunnable implements Runnable {
    public final Object value;
    public final e1.l_2 callback;
    public final int kind;

    public ReplySuccessRunnable(Object value, e1.l_2 callback, int kind) {
        this.value = value;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        callback.b(value);
    }
}
