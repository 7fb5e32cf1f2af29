package app.pdfimport;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Posts the copied-to-cache map to the main thread, where CopyAndParseTask
// delivers it or reports IMPORT_FAILED when the map is null.
public final class ImportResultForwarder implements Function1<Map<String, String>, Unit> {
    public final DocumentImportPlugin plugin;
    public final MethodChannel.Result callback;
    public final String channel;

    public ImportResultForwarder(DocumentImportPlugin plugin, MethodChannel.Result callback, String channel) {
        this.plugin = plugin;
        this.callback = callback;
        this.channel = channel;
    }

    @Override
    public final Unit invoke(Map<String, String> result) {
        plugin.mainHandler.post(
                new CopyAndParseTask(result, callback, channel, 0));
        return Unit.INSTANCE;
    }

}
