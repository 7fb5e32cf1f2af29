// Stand-in for the Flutter embedding (not served): the activity binding. The host hands new
// intents and activity results to the listeners that plug-ins registered on it.
package k;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class t0_2 {
    public final Activity a_3;
    public final HashSet<PluginRegistry.NewIntentListener> e = new HashSet<>();
    public final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();

    public t0_2(Activity activity) {
        this.a_3 = activity;
    }

    // Adds an activity-result listener.
    public void a(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void newIntent(Intent intent) {
        for (PluginRegistry.NewIntentListener listener : e) {
            listener.onNewIntent(intent);
        }
    }

    // Hands a result on until a listener takes it.
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return true;
        }
        return false;
    }
}
