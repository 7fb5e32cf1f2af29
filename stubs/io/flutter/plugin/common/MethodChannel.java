// Stand-in for the Flutter embedding (not served): a method channel on a messenger, its call
// handler and the reply to one call.
package io.flutter.plugin.common;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    // Sets the channel's handler, or clears it with null.
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    // A call to the Dart side; the messenger keeps it.
    public void invokeMethod(String method, Object arguments) {
        // Nothing is encoded, delivered or answered, unlike Flutter's invokeMethod, which sends
        // the call to Dart.
        messenger.sentToDart.add(new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
