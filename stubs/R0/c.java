// Stand-in for the Flutter embedding (not served): the engine binding handed to a plug-in.
package R0;

import android.content.Context;

public final class c {
    public final Context a_3;
    public final f1.f_2 b;

    public c(Context applicationContext, f1.f_2 messenger) {
        this.a_3 = applicationContext;
        this.b = messenger;
    }
}
