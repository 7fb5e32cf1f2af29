// Stand-in for the Flutter embedding (not served): the activity binding. The host hands new
// intents and activity results to the listeners that plug-ins registered on it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class ActivityPluginBinding {
    private final Activity activity;
    public final HashSet<PluginRegistry.NewIntentListener> newIntentListeners = new HashSet<>();
    public final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    public void newIntent(Intent intent) {
        for (PluginRegistry.NewIntentListener listener : newIntentListeners) {
            listener.onNewIntent(intent);
        }
    }

    // Hands a result on until a listener takes it.
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        // Later listeners never see a taken result here, unlike Flutter's binding, which offers
        // each result to all listeners.
        for (PluginRegistry.ActivityResultListener listener : resultListeners) {
            if (listener.onActivityResult(requestCode, resultCode, data)) return true;
        }
        return false;
    }
}
