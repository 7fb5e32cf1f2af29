// Stand-in for the Flutter embedding (not served): one method call, its name and its arguments.
package H0;

import java.util.Map;

public final class b_2 {
    public final String g_3;
    public final Object h;

    public b_2(String method, Object arguments) {
        this.g_3 = method;
        this.h = arguments;
    }

    // One argument of a map; null when there are no arguments.
    @SuppressWarnings("unchecked")
    public <T> T z(String key) {
        return h == null ? null : (T) ((Map<?, ?>) h).get(key);
    }
}
