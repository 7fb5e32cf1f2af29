package app.pdfimport;

import io.flutter.plugin.common.MethodChannel;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.external.ExternalParser;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Posted task with two bodies. Mode 0 turns a copied-file map into the
 * reply payload for the channel result; any other mode hands an
 * InputStream and Metadata to the Tika ExternalParser.
 */
public final class CopyAndParseTask implements Runnable {
    public final int mode;
    public final Object first;
    public final Object second;
    public final Serializable third;

    public CopyAndParseTask(Object first, Object second, Serializable third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    private static final int MODE_RESULT_MAP = 0;


    @Override
    public final void run() {
        switch (mode) {
            case MODE_RESULT_MAP: {
                // MODE_RESULT_MAP: (Map result, result callback, String channel).
                Map<String, String> result = (Map<String, String>) first;
                MethodChannel.Result callback = (MethodChannel.Result) second;
                String channel = (String) third;
                if (result == null) {
                    callback.error(
                            "IMPORT_FAILED",
                            "Failed to copy external PDF to cache",
                            null);
                } else {
                    Pair[] payload = new Pair[5];
                    payload[0] = new Pair("channel", channel);
                    payload[1] = new Pair("path", result.get("path"));
                    payload[2] = new Pair("fileName", result.get("fileName"));
                    payload[3] = new Pair("uri", result.get("uri"));
                    // The copy step stores the persistable flag as a string.
                    boolean persistable = Intrinsics.areEqual(
                            result.get("persistable"), "true");
                    payload[4] = new Pair("persistable", Boolean.valueOf(persistable));
                    callback.success(MapsKt.mapOf(payload));
                }
                break;
            }
            default: {
                // (ExternalParser, InputStream, Metadata).
                ExternalParser parser = (ExternalParser) first;
                InputStream inputStream = (InputStream) second;
                Metadata metadata = (Metadata) third;
                ExternalParser.c(parser, inputStream, metadata);
                break;
            }
        }
    }
}
