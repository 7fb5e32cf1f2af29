// Stand-in for the Flutter embedding (not served): the binary messenger. It holds one handler per
// channel name, carries the host's calls to them, and keeps the calls that the plug-in sends to Dart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<MethodCall> sentToDart = new ArrayList<>();

    // A call from Dart: the reply says "not implemented" when no handler is set for the channel.
    public Reply send(String channel, MethodCall call) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // The handler runs at once on the caller's thread with a decoded call, unlike Flutter,
            // which delivers encoded bytes on the platform thread.
            handler.onMethodCall(call, reply);
        }
        return reply;
    }

    // The host's reply object; it keeps what was answered.
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean answered;
        public boolean notImplemented;
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            answered = true;
        }

        @Override
        public String toString() {
            if (notImplemented) return "not implemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return "success " + value;
        }
    }
}
