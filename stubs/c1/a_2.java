// Stand-in for the Flutter embedding (not served): the plug-in interface, attached to and detached from an engine.
package c1;

public interface a_2 {
    // Attach to the engine.
    void c(R0.c binding);

    // Detach from the engine.
    void f(R0.c binding);
}
