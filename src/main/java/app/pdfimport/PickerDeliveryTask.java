/*
 * Posted through plugin.mainHandler by ImportTask mode 0. It builds the reply from the map's path,
 * uri and fileName, fixes channel to inAppPicker, and takes the persisted flag from the
 * constructor rather than the map.
 */
package app.pdfimport;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

// Delivers a materialized in-app pick to the pick result, or reports
// IMPORT_FAILED when materializing produced no map.
public final class PickerDeliveryTask implements Runnable {
    public final HashMap<String, String> result;
    public final MethodChannel.Result callback;
    /**
     * Set by ActivityResultHandler: false when takePersistableUriPermission threw and the pick is
     * session-only.
     */
    public final boolean persistable;

    public PickerDeliveryTask(HashMap<String, String> result, MethodChannel.Result callback, boolean persistable) {
        this.result = result;
        this.callback = callback;
        this.persistable = persistable;
    }

    @Override
    public final void run() {
        if (result == null) {
            callback.error(
                    "IMPORT_FAILED",
                    "Failed to materialize picked PDF",
                    null);
        } else {
            // A key missing from the map comes through as a null value. The key here is
            // uriPersisted, unlike the persistable key that CopyAndParseTask uses for the same
            // bit.
            Pair[] deliver = new Pair[] {
                    new Pair("channel", "inAppPicker"),
                    new Pair("path", result.get("path")),
                    new Pair("uri", result.get("uri")),
                    new Pair("fileName", result.get("fileName")),
                    // Whether the persistable URI permission was taken.
                    new Pair("uriPersisted", Boolean.valueOf(persistable))};
            callback.success(MapsKt.mapOf(deliver));
        }
    }
}
