/*
 * Keeps a value and a result until run passes the value to success, which lets a reply computed
 * elsewhere be posted as a task.
 */
package callbacks;

import io.flutter.plugin.common.MethodChannel;

// Answers a channel call with a success value on the main thread.
public final class ReplySuccessRunnable implements Runnable {
    public final Object value;
    public final MethodChannel.Result callback;
    public final int kind;

    public ReplySuccessRunnable(Object value, MethodChannel.Result callback, int kind) {
        this.value = value;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A channel result takes a single reply, so each instance should run at most once.
        callback.success(value);
    }
}
