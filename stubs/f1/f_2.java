// Stand-in for the Flutter embedding (not served): the binary messenger. It holds one handler per
// channel name, carries the host's calls to them, and keeps the calls that the plug-in sends to Dart.
package f1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class f_2 {
    public final Map<String, m_2> handlers = new HashMap<>();
    public final List<H0.b_2> sentToDart = new ArrayList<>();

    // A call from Dart: the reply says "not implemented" when no handler is set for the channel.
    public n_2 send(String channel, H0.b_2 call) {
        n_2 reply = new n_2();
        m_2 handler = handlers.get(channel);
        if (handler == null) {
            reply.a();
        } else {
            handler.n(call, reply);
        }
        return reply;
    }
}
