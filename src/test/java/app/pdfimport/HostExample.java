/*
 * Drives the document import plug-in through its method calls, with Robolectric as the device.
 * Host builds the messenger, the plug-in, both content providers and the engine binding; attach()
 * adds an activity, and send() or call() pass method calls through the messenger on the plug-in's
 * channel. await() collects replies that are finished later by idling the main looper until the
 * reply is marked answered. run() follows one document from an open-with intent to a local copy,
 * then to a mirror with a content URI that is renamed and written back, and ends by feeding in a
 * picker result and a second intent.
 */
package app.pdfimport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import device.DocumentsFolderProvider;
import device.DownloadsProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start. Robolectric is Android's host here; this does the Flutter
// engine's part and no more: the device's providers, the engine and
// activity bindings, channel calls, an "open with" intent and a picker
// result, printing each reply. Run it with: mvn -B -q test -Dtest=HostExample
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    // The engine's side of one plug-in; the tests start from it too.
    public static final class Host {
        public final BinaryMessenger messenger = new BinaryMessenger();
        public final DocumentImportPlugin plugin = new DocumentImportPlugin();
        /**
         * The name follows the application's package, so a package app.x gives
         * app.x/document_import. send() always uses it, so a plug-in registered under any other
         * name would leave every call answered as not implemented.
         */
        public final String channel = RuntimeEnvironment.getApplication().getPackageName() + "/document_import";
        /**
         * Registered under "media", the authority that MediaStore URIs carry, so any MediaStore
         * Downloads URI resolves to DownloadsProvider.
         */
        public final DownloadsProvider downloads = Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        public final DocumentsFolderProvider documents =
                Robolectric.setupContentProvider(DocumentsFolderProvider.class, DocumentsFolderProvider.AUTHORITY);
        public final FlutterPlugin.FlutterPluginBinding engine =
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        public ActivityPluginBinding binding;

        // Lists the documents stand-in as a documents provider, then attaches the plug-in to the engine.
        public Host() {
            // DocumentsContract finds documents providers through content providers that answer
            // this intent. Without this entry, the device.documents authority would not count as
            // one.
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.providerInfo = new ProviderInfo();
            resolveInfo.providerInfo.authority = DocumentsFolderProvider.AUTHORITY;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolveInfo);
            plugin.onAttachedToEngine(engine);
        }

        public Activity attach(Intent intent) {
            Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
            binding = new ActivityPluginBinding(activity);
            plugin.onAttachedToActivity(binding);
            return activity;
        }

        public Uri document(String name, byte[] bytes) throws IOException {
            Files.write(new File(documents.folder, name).toPath(), bytes);
            return DocumentsContract.buildDocumentUri(DocumentsFolderProvider.AUTHORITY, name);
        }

        public BinaryMessenger.Reply send(String method, Object arguments) {
            // Returns as soon as the handler returns. A reply the plug-in finishes on another
            // thread may still be unanswered, which is what await() is for.
            return messenger.send(channel, new MethodCall(method, arguments));
        }

        // Runs the main looper until the reply is made (at most five seconds).
        public BinaryMessenger.Reply await(BinaryMessenger.Reply reply) throws InterruptedException {
            // 500 rounds of a 10 ms sleep set the bound. Idling runs tasks posted to the main
            // thread. When the rounds run out, the reply comes back unanswered, with a null value
            // and printing as "success null".
            for (int i = 0; i < 500 && !reply.answered; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return reply;
        }

        public BinaryMessenger.Reply call(String method, Object arguments) throws InterruptedException {
            return await(send(method, arguments));
        }

        public Object value(String method, Object arguments) throws InterruptedException {
            // The value is null for an error, a not-implemented reply and a timeout alike, so code
            // that must tell these apart uses call().
            return call(method, arguments).value;
        }
    }

    private static BinaryMessenger.Reply print(Host host, String method, Object arguments) throws InterruptedException {
        BinaryMessenger.Reply reply = host.call(method, arguments);
        System.out.println(method + " -> " + reply);
        return reply;
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        Uri opened = host.document("report.pdf", "%PDF-1.4 report".getBytes());
        host.attach(new Intent(Intent.ACTION_VIEW, opened));

        print(host, "configure", Map.of("deepLinkSchemes", List.of("MyApp")));
        print(host, "hasPendingImport", null);
        // The cast and the get below assume success: an error reply has a null value, and run()
        // would stop with a NullPointerException.
        Map<?, ?> staged = (Map<?, ?>) print(host, "normalizeOpenIntent", Map.of("channel", "systemOpenWith")).value;
        String path = (String) staged.get("path");
        print(host, "bindAuthoritative", Map.of("raw", Map.of("path", path), "policy", Map.of()));
        print(host, "canWriteBack", Map.of("isWritable", true, "localPath", path));
        print(host, "createAppWorkingCopy", Map.of("source", Map.of("localPath", path), "storage", Map.of()));
        print(host, "createDeviceMirror", Map.of("raw", Map.of("path", path), "storage", Map.of(), "policy", Map.of()));
        Map<?, ?> mirror = (Map<?, ?>) print(host, "createDeviceMirror", Map.of("raw", Map.of("path", path),
                "storage", Map.of(), "policy", Map.of("mirrorStorageTarget", "userVisible"))).value;
        String mirrorUri = (String) mirror.get("contentUri");
        print(host, "downloadsFileNameExists", Map.of("fileName", "report.pdf"));
        print(host, "renameContentUri", Map.of("uri", mirrorUri, "fileName", "renamed.pdf", "identity", "mediaStoreDownloads"));
        print(host, "writeBack", Map.of("ref", Map.of("contentUri", mirrorUri), "bytes", "%PDF-1.4 signed".getBytes()));
        print(host, "materializeContentUri", Map.of("uri", opened.toString()));

        // The reply is kept before the result is delivered, because the pick is answered only
        // after activityResult hands over the chosen URI. 9103 is the request code the plug-in
        // starts its picker with, as ImportQueueTest asserts.
        BinaryMessenger.Reply pick = host.send("pickLocalDevicePdf", null);
        host.binding.activityResult(9103, Activity.RESULT_OK, new Intent().setData(opened));
        System.out.println("pickLocalDevicePdf -> " + host.await(pick));

        // Idling lets anything the plug-in posts to the main thread run; get(0) throws if nothing
        // was sent to Dart.
        host.binding.newIntent(new Intent(Intent.ACTION_VIEW, host.document("shared.pdf", "%PDF-1.4 shared".getBytes())));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("sent to Dart: " + host.messenger.sentToDart.get(0).method);
        print(host, "normalizeOpenIntent", Map.of("channel", "systemOpenWith"));
        print(host, "resolveSourceAppId", null);
        print(host, "unknownMethod", null);
    }
}
