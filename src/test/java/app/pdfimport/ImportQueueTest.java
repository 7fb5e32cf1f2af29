/*
 * Checks how the plug-in takes documents in, with each test on a fresh Host. The routes are an
 * open-with intent at launch, a new intent while running, a picker result and a direct content
 * URI, along with the error each route gives. assertCopied compares every copy byte for byte with
 * PDF, so documents must be written with PDF. Replies are compared as whole maps, so adding or
 * dropping a key fails the test.
 */
package app.pdfimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.pdfimport.HostExample.Host;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ImportQueueTest {
    private static final byte[] PDF = "%PDF-1.4 test".getBytes();
    private static final Map<String, String> OPEN_WITH = Map.of("channel", "systemOpenWith");

    /**
     * Paths.get throws on a null path, so a reply without "path" fails here before any bytes are
     * compared.
     */
    private static void assertCopied(Map<?, ?> reply) throws Exception {
        assertArrayEquals(PDF, Files.readAllBytes(Paths.get((String) reply.get("path"))));
    }

    @Test
    public void openWithIntentIsCopiedToTheCacheByNormalizeOpenIntent() throws Exception {
        Host host = new Host();
        Uri uri = host.document("a.pdf", PDF);
        host.attach(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals(true, host.value("hasPendingImport", null));

        Map<?, ?> reply = (Map<?, ?>) host.value("normalizeOpenIntent", OPEN_WITH);
        // The cache path is not fixed, so it is taken from the reply itself; every other key is
        // pinned.
        assertEquals(Map.of("channel", "systemOpenWith", "path", reply.get("path"), "fileName", "a.pdf",
                "uri", uri.toString(), "persistable", true), reply);
        assertCopied(reply);
        assertEquals(false, host.value("hasPendingImport", null));
    }

    @Test
    public void newIntentIsTakenAndDartIsToldUnlessItIsAHostDeepLink() throws Exception {
        Host host = new Host();
        host.attach(new Intent());
        host.call("configure", Map.of("deepLinkSchemes", List.of("MyApp")));
        // The configured scheme is MyApp and this URI's scheme is myapp, so this pins a
        // case-insensitive match. The deep link is left alone: nothing goes to Dart and nothing is
        // queued.
        host.binding.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open/a.pdf")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.messenger.sentToDart.isEmpty());
        assertEquals(false, host.value("hasPendingImport", null));

        Uri uri = host.document("shared.pdf", PDF);
        // ACTION_SEND with the URI in EXTRA_STREAM is taken like ACTION_VIEW with data. get(0)
        // below is safe only because the deep link sent nothing.
        host.binding.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onPendingImport", host.messenger.sentToDart.get(0).method);
        assertCopied((Map<?, ?>) host.value("normalizeOpenIntent", OPEN_WITH));
    }

    @Test
    public void otherRequestsComeBackWithTheirChannel() throws Exception {
        Host host = new Host();
        // No activity is attached, yet a request that carries its own path is answered. The path
        // comes back as given, with the named channel or inAppPicker when none is named.
        assertEquals(Map.of("channel", "inAppPicker", "path", "/a.pdf"),
                host.value("normalizeOpenIntent", Map.of("path", "/a.pdf")));
        assertEquals(Map.of("channel", "systemOpenWith", "path", "/a.pdf"),
                host.value("normalizeOpenIntent", Map.of("channel", "systemOpenWith", "path", "/a.pdf")));
    }

    @Test
    public void materializeContentUriRepliesWithTheCopy() throws Exception {
        Host host = new Host();
        host.attach(new Intent());
        Uri uri = host.document("m.pdf", PDF);
        Map<?, ?> reply = (Map<?, ?>) host.value("materializeContentUri", Map.of("uri", uri.toString()));
        assertEquals(uri.toString(), reply.get("uri"));
        assertEquals("m.pdf", reply.get("fileName"));
        assertCopied(reply);
    }

    @Test
    public void pickedPdfIsMaterializedAndACancelledPickAnswersNull() throws Exception {
        Host host = new Host();
        Activity activity = host.attach(new Intent());
        Uri uri = host.document("p.pdf", PDF);
        BinaryMessenger.Reply pick = host.send("pickLocalDevicePdf", null);
        // send() returned before the pick was answered, so the started request can be inspected
        // now. The reply arrives only after the result is delivered.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9103, started.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        host.binding.activityResult(9103, Activity.RESULT_OK, new Intent().setData(uri));
        Map<?, ?> reply = (Map<?, ?>) host.await(pick).value;
        assertEquals(Map.of("channel", "inAppPicker", "path", reply.get("path"), "uri", uri.toString(),
                "fileName", "p.pdf", "uriPersisted", true), reply);
        assertCopied(reply);

        BinaryMessenger.Reply cancelled = host.send("pickLocalDevicePdf", null);
        host.binding.activityResult(9103, Activity.RESULT_CANCELED, null);
        // No await is needed: a cancelled pick is answered with null during activityResult itself.
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);
    }

    @Test
    public void errorPaths() throws Exception {
        Host host = new Host();
        assertEquals("NO_ACTIVITY", host.call("normalizeOpenIntent", OPEN_WITH).errorCode);
        assertEquals("NO_ACTIVITY", host.call("pickLocalDevicePdf", null).errorCode);
        Uri missing = Uri.parse("content://device.documents/document/missing.pdf");
        host.attach(new Intent(Intent.ACTION_VIEW, missing));
        // The provider has no file for this URI, and the failure comes back as IMPORT_FAILED.
        // pendingUri is then cleared by hand to reach NO_PENDING.
        assertEquals("IMPORT_FAILED", host.call("normalizeOpenIntent", OPEN_WITH).errorCode);
        host.plugin.importQueue.pendingUri = null;
        assertEquals("NO_PENDING", host.call("normalizeOpenIntent", OPEN_WITH).errorCode);
        assertEquals("INVALID_ARGS", host.call("materializeContentUri", Map.of("uri", " ")).errorCode);
        assertEquals("IMPORT_FAILED", host.call("materializeContentUri", Map.of("uri", missing.toString())).errorCode);

        // With checkActivities on, Robolectric throws ActivityNotFoundException when nothing
        // resolves the picker intent, giving DOCUMENT_IMPORT_ERROR. The next pick is accepted, so
        // that failure leaves no pick in flight.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("DOCUMENT_IMPORT_ERROR", host.call("pickLocalDevicePdf", null).errorCode);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        BinaryMessenger.Reply pick = host.send("pickLocalDevicePdf", null);
        // The first pick is still waiting, so a second is refused; the later result answers the
        // first with IMPORT_FAILED.
        assertEquals("PICK_IN_PROGRESS", host.call("pickLocalDevicePdf", null).errorCode);
        host.binding.activityResult(9103, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals("IMPORT_FAILED", host.await(pick).errorCode);
    }
}
