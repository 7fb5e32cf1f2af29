package app.pdfimport;

import android.net.Uri;
import android.util.Log;

import callbacks.ReplyErrorRunnable;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * Background task with two modes: materializing an in-app pick and
 * delivering it to the pick result, or copying a URI to cache and handing
 * the map to the forwarder and every queued delivery callback.
 */
public final class ImportTask implements Runnable {
    // 0 = in-app picker delivery (materialize + pick result callback).
    // 1 = copy and deliver via ImportResultForwarder and queued callbacks.
    public final int mode;

    // Common state.
    public final ContentImporter importer;
    public final Uri uri;

    // Mode 0 (inApp) state.
    public final DocumentImportPlugin plugin;
    public final MethodChannel.Result pickCallback;

    // Mode 1 state.
    public final String fileName;
    public final ImportResultForwarder forwarder;

    // Shared.
    public final boolean persistable;

    /** Build an in-app-picker-result task. */
    public ImportTask(
            ContentImporter importer,
            Uri uri,
            DocumentImportPlugin plugin,
            MethodChannel.Result pickCallback,
            boolean persistable) {
        this.mode = 0;
        this.importer = importer;
        this.uri = uri;
        this.plugin = plugin;
        this.pickCallback = pickCallback;
        this.fileName = null;
        this.forwarder = null;
        this.persistable = persistable;
    }

    /** Build a copy-and-deliver task. */
    public ImportTask(
            ContentImporter importer,
            Uri uri,
            String fileName,
            boolean persistable,
            ImportResultForwarder forwarder) {
        this.mode = 1;
        this.importer = importer;
        this.uri = uri;
        this.plugin = null;
        this.pickCallback = null;
        this.fileName = fileName;
        this.forwarder = forwarder;
        this.persistable = persistable;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // In-app picker result: materialize the picked URI and
                // hand the resulting map back to the pick result on the
                // main thread.
                try {
                    HashMap<String, String> copied = importer.materialize(uri);
                    plugin.mainHandler.post(
                            new PickerDeliveryTask(copied, pickCallback, persistable));
                } catch (Exception e) {
                    Log.w(
                            "PdfImport", "pick materialize failed: " + e.getMessage());
                    plugin.mainHandler.post(new ReplyErrorRunnable(pickCallback, 1));
                }
                break;
            }
            case 1: {
                // Copy the URI, tag a successful map with the uri and the
                // persistable bit, then deliver it to the forwarder and to
                // every queued delivery callback.
                Map<String, String> copied = importer.copyToCache(uri, fileName);
                importer.isBusy = false;
                if (copied != null) {
                    copied.put("uri", uri.toString());
                    copied.put("persistable", String.valueOf(persistable));
                    importer.pendingUri = null;
                    importer.pendingFileName = null;
                    importer.pendingPersistable = false;
                }
                ArrayList<Function1> targets = new ArrayList<>();
                targets.add(forwarder);
                targets.addAll(importer.pendingDeliveryCallbacks);
                importer.pendingDeliveryCallbacks.clear();
                for (Function1 fn : targets) {
                    fn.invoke(copied);
                }
                break;
            }
        }
    }
}
