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
        public final f1.f_2 messenger = new f1.f_2();
        public final DocumentImportPlugin plugin = new DocumentImportPlugin();
        public final String channel = RuntimeEnvironment.getApplication().getPackageName() + "/document_import";
        public final DownloadsProvider downloads = Robolectric.setupContentProvider(DownloadsProvider.class, "media");
        public final DocumentsFolderProvider documents =
                Robolectric.setupContentProvider(DocumentsFolderProvider.class, DocumentsFolderProvider.AUTHORITY);
        public final R0.c engine = new R0.c(RuntimeEnvironment.getApplication(), messenger);
        public k.t0_2 binding;

        // Lists the documents stand-in as a documents provider, then attaches the plug-in to the engine.
        public Host() {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.providerInfo = new ProviderInfo();
            resolveInfo.providerInfo.authority = DocumentsFolderProvider.AUTHORITY;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolveInfo);
            plugin.c(engine);
        }

        public Activity attach(Intent intent) {
            Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
            binding = new k.t0_2(activity);
            plugin.d(binding);
            return activity;
        }

        public Uri document(String name, byte[] bytes) throws IOException {
            Files.write(new File(documents.folder, name).toPath(), bytes);
            return DocumentsContract.buildDocumentUri(DocumentsFolderProvider.AUTHORITY, name);
        }

        public f1.n_2 send(String method, Object arguments) {
            return messenger.send(channel, new H0.b_2(method, arguments));
        }

        // Runs the main looper until the reply is made (at most five seconds).
        public f1.n_2 await(f1.n_2 reply) throws InterruptedException {
            for (int i = 0; i < 500 && !reply.answered; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return reply;
        }

        public f1.n_2 call(String method, Object arguments) throws InterruptedException {
            return await(send(method, arguments));
        }

        public Object value(String method, Object arguments) throws InterruptedException {
            return call(method, arguments).value;
        }
    }

    private static f1.n_2 print(Host host, String method, Object arguments) throws InterruptedException {
        f1.n_2 reply = host.call(method, arguments);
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

        f1.n_2 pick = host.send("pickLocalDevicePdf", null);
        host.binding.activityResult(9103, Activity.RESULT_OK, new Intent().setData(opened));
        System.out.println("pickLocalDevicePdf -> " + host.await(pick));

        host.binding.newIntent(new Intent(Intent.ACTION_VIEW, host.document("shared.pdf", "%PDF-1.4 shared".getBytes())));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("sent to Dart: " + host.messenger.sentToDart.get(0).g_3);
        print(host, "normalizeOpenIntent", Map.of("channel", "systemOpenWith"));
        print(host, "resolveSourceAppId", null);
        print(host, "unknownMethod", null);
    }
}
