/*
 * Robolectric tests of the device-facing calls made through Host. They cover user-visible mirrors
 * stored as Downloads media rows, name checks in Downloads, renames of content URIs by identity
 * hint or by fallback, and write-back through the provider. value returns a call's success reply,
 * and call exposes its errorCode. Helpers stage bytes in the cache folder, mirror them, read a URI
 * back and build rename arguments.
 */
package app.pdfimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.pdfimport.HostExample.Host;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The bytes are only a header and text; the tests compare exact bytes, so this content only
     * needs to differ from the signed bytes.
     */
    private static final byte[] PDF = "%PDF-1.4 test".getBytes();
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /**
     * Stages the bytes under the given name in the cache folder, mirrors them with empty storage
     * settings and a userVisible target, and returns the reply's contentUri.
     */
    private String mirror(String name) throws Exception {
        File staged = new File(app.getCacheDir(), name);
        Files.write(staged.toPath(), PDF);
        Map<?, ?> mirror = (Map<?, ?>) host.value("createDeviceMirror", Map.of("raw", Map.of("path", staged.getPath()),
                "storage", Map.of(), "policy", Map.of("mirrorStorageTarget", "userVisible")));
        return (String) mirror.get("contentUri");
    }

    private byte[] bytes(String uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in.readAllBytes();
        }
    }

    private Map<?, ?> rename(String uri, String fileName, String identity) throws Exception {
        // Map.of rejects null values, so a missing identity is left out of the arguments instead
        // of being passed as null.
        return (Map<?, ?>) host.value("renameContentUri", identity == null
                ? Map.of("uri", uri, "fileName", fileName)
                : Map.of("uri", uri, "fileName", fileName, "identity", identity));
    }

    @Test
    public void userVisibleMirrorIsAFinishedDownloadsRowWithTheBytes() throws Exception {
        String uri = mirror("d.pdf");
        // The mirror must be a row under the Downloads collection, that is, the collection URI
        // followed by "/" and a row id.
        assertTrue(uri.startsWith(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/"));
        try (Cursor row = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            row.moveToFirst();
            assertEquals("d.pdf", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            // IS_PENDING 0 shows the row was published after writing, not left half-written.
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
        }
        assertArrayEquals(PDF, bytes(uri));
    }

    @Test
    public void downloadsFileNameExistsLeavesOutTheExcludedRow() throws Exception {
        String uri = mirror("d.pdf");
        assertEquals(true, host.value("downloadsFileNameExists", Map.of("fileName", "d.pdf")));
        // Passing the mirror's own URI as excludeUri stops its row from counting, so the same name
        // reads as free.
        assertEquals(false, host.value("downloadsFileNameExists", Map.of("fileName", "d.pdf", "excludeUri", uri)));
        assertEquals(false, host.value("downloadsFileNameExists", Map.of("fileName", "free.pdf")));
    }

    @Test
    public void renameContentUriTakesTheBranchOfTheIdentity() throws Exception {
        // With the safDocument hint, the rename goes through the documents provider: the new URI
        // ends in the new name, and the file is renamed in the host's folder.
        Map<?, ?> renamed = rename(host.document("a.pdf", PDF).toString(), "b.pdf", "safDocument");
        assertEquals("b.pdf", renamed.get("fileName"));
        assertEquals("content://device.documents/document/b.pdf", renamed.get("uri"));
        assertTrue(new File(host.documents.folder, "b.pdf").exists());

        // With no identity, the call picks a branch itself and reports it under debug.branch.
        renamed = rename(host.document("c.pdf", PDF).toString(), "d.pdf", null);
        assertEquals("fallback-documentsContract", ((Map<?, ?>) renamed.get("debug")).get("branch"));
        assertTrue(new File(host.documents.folder, "d.pdf").exists());

        String row = mirror("e.pdf");
        // A Downloads row is renamed through the media store, after which a name check finds the
        // new name.
        renamed = rename(row, "f.pdf", "mediaStoreDownloads");
        assertEquals("f.pdf", renamed.get("fileName"));
        assertEquals(true, host.value("downloadsFileNameExists", Map.of("fileName", "f.pdf")));
        renamed = rename(row, "g.pdf", null);
        assertEquals("fallback-mediaStore", ((Map<?, ?>) renamed.get("debug")).get("branch"));
        assertEquals("g.pdf", renamed.get("fileName"));
        // Renaming a row to the name it already has reports the noop branch.
        assertEquals("noop", ((Map<?, ?>) rename(row, "g.pdf", null).get("debug")).get("branch"));
    }

    @Test
    public void writeBackAndCanWriteBackUseTheProvider() throws Exception {
        String uri = mirror("w.pdf");
        byte[] signed = "%PDF-1.4 signed".getBytes();
        Map<?, ?> reply = (Map<?, ?>) host.value("writeBack", Map.of("ref", Map.of("contentUri", uri), "bytes", signed));
        assertEquals(true, reply.get("success"));
        assertArrayEquals(signed, bytes(uri));
        assertEquals(true, host.value("canWriteBack", Map.of("contentUri", uri)));
        // Appending "9" gives a row id that no row here has, so the answer is false even though
        // isWritable is true; the provider's answer outweighs the flag.
        assertEquals(false, host.value("canWriteBack", Map.of("isWritable", true, "contentUri", uri + "9")));
    }

    @Test
    public void errorPaths() throws Exception {
        String row = mirror("x.pdf");
        String missing = "content://device.documents/document/missing.pdf";
        // A missing document gives FILE_NOT_FOUND, and a Downloads row given the safDocument hint
        // gives RENAME_FAILED.
        assertEquals("FILE_NOT_FOUND", host.call("renameContentUri", Map.of("uri", missing, "fileName", "y.pdf")).errorCode);
        assertEquals("RENAME_FAILED",
                host.call("renameContentUri", Map.of("uri", row, "fileName", "y.pdf", "identity", "safDocument")).errorCode);
        // A name that is blank after trimming is rejected before any rename is tried.
        assertEquals("INVALID_ARGS", host.call("renameContentUri", Map.of("uri", row, "fileName", " ")).errorCode);
        // writeBack reports a failed write inside its success reply, as success false plus an
        // errorCode, not as a channel error.
        Map<?, ?> reply = (Map<?, ?>) host.value("writeBack", Map.of("ref", Map.of("contentUri", missing), "bytes", PDF));
        assertEquals("WRITE_FAILED", reply.get("errorCode"));
        assertEquals(false, reply.get("success"));
    }
}
