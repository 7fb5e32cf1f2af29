// Stand-in for the Flutter embedding (not served): the activity-aware plug-in interface.
package b1;

public interface a_2 {
    // Attach to an activity.
    void d(k.t0_2 binding);

    // Re-attach after a configuration change.
    void e(k.t0_2 binding);

    // Detach from the activity.
    void b();

    // Detach for a configuration change.
    void g();
}
