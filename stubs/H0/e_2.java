// Stand-in for the Flutter embedding (not served): a method channel on a messenger.
package H0;

public final class e_2 {
    public final f1.f_2 messenger;
    public final String name;

    public e_2(f1.f_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    // Sets the channel's handler, or clears it with null.
    public void r(f1.m_2 handler) {
        if (handler == null) {
            messenger.handlers.remove(name);
        } else {
            messenger.handlers.put(name, handler);
        }
    }

    // A call to the Dart side; the messenger keeps it.
    public void invokeMethod(String method, Object arguments) {
        messenger.sentToDart.add(new b_2(method, arguments));
    }
}
