/*
 * Robolectric tests of the path-based calls made through Host. They cover binding a raw path or
 * URI, the canWriteBack check for paths, working copies and device mirrors under the files folder,
 * and replacing a file in place. staged writes test bytes into the cache folder and returns the
 * path, and map casts a call's success reply.
 */
package app.pdfimport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import app.pdfimport.HostExample.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileStoreJobsTest {
    private static final byte[] PDF = "%PDF-1.4 test".getBytes();
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    private String staged(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), PDF);
        return file.getPath();
    }

    /**
     * A file name in the JVM temp folder, which these tests expect to be outside app storage; the
     * file is never created, and errorPaths checks that it stays absent.
     */
    private String outside() {
        return new File(System.getProperty("java.io.tmpdir"), "outside.pdf").getPath();
    }

    private Map<?, ?> map(String method, Object arguments) throws Exception {
        return (Map<?, ?>) host.value(method, arguments);
    }

    @Test
    public void bindAuthoritativeIsWritableOnlyInPlaceForAppPathsAndContentUris() throws Exception {
        // The file need not exist: binding answers from the path alone.
        String path = new File(app.getFilesDir(), "a.pdf").getPath();
        Map<?, ?> bound = map("bindAuthoritative", Map.of("raw", Map.of("path", path), "policy", Map.of()));
        assertEquals(true, bound.get("isWritable"));
        assertEquals("a.pdf", bound.get("displayName"));
        assertEquals("sandboxPath", bound.get("kind"));
        // A saveAs write-back mode makes even an app path not writable in place.
        assertEquals(false, map("bindAuthoritative", Map.of("raw", Map.of("path", path),
                "policy", Map.of("writeBackMode", "saveAs"))).get("isWritable"));
        assertEquals(false, map("bindAuthoritative", Map.of("raw", Map.of("path", outside()),
                "policy", Map.of())).get("isWritable"));
        // A content URI counts as writable with kind contentUri, whatever its location.
        bound = map("bindAuthoritative", Map.of("raw", Map.of("uri", "content://media/external/downloads/9"),
                "policy", Map.of()));
        assertEquals(true, bound.get("isWritable"));
        assertEquals("contentUri", bound.get("kind"));
    }

    @Test
    public void canWriteBackForAPathNeedsTheFlagAndTheLocation() throws Exception {
        String path = new File(app.getFilesDir(), "a.pdf").getPath();
        // Both the isWritable flag and an app location are needed; either one alone gives false.
        assertEquals(true, host.value("canWriteBack", Map.of("isWritable", true, "localPath", path)));
        assertEquals(false, host.value("canWriteBack", Map.of("isWritable", false, "localPath", path)));
        assertEquals(false, host.value("canWriteBack", Map.of("isWritable", true, "localPath", outside())));
    }

    @Test
    public void createAppWorkingCopyCopiesIntoTheWorkingFolderUnderAFreeName() throws Exception {
        Map<String, ?> request = Map.of("source", Map.of("localPath", staged("s.pdf")), "storage", Map.of());
        Map<?, ?> first = map("createAppWorkingCopy", request);
        // The first copy keeps its name in the Working folder under the files folder; the same
        // request again finds s.pdf taken and gets "s (1).pdf".
        File expected = new File(app.getFilesDir(), "Working/s.pdf");
        assertEquals(expected.getAbsolutePath(), first.get("localPath"));
        assertArrayEquals(PDF, Files.readAllBytes(expected.toPath()));
        assertEquals("s (1).pdf", map("createAppWorkingCopy", request).get("displayName"));
    }

    @Test
    public void createDeviceMirrorTakesTheFirstFolderGiven() throws Exception {
        Map<String, ?> raw = Map.of("path", staged("m.pdf"));
        Map<String, String> storage = Map.of("appManagedFolderName", "Managed", "mirrorRootFolderName", "Root");
        // Each row holds the storage settings, the policy and the expected folder. Priority runs
        // from the policy's extras mirrorFolder, to appManagedFolderName, to mirrorRootFolderName,
        // to the default Imported. Every folder differs, so each copy keeps the plain name m.pdf.
        Object[][] cases = {
            {storage, Map.of("extras", Map.of("mirrorFolder", "Extra")), "Extra"},
            {storage, Map.of(), "Managed"},
            {Map.of("mirrorRootFolderName", "Root"), Map.of(), "Root"},
            {Map.of(), Map.of(), "Imported"},
        };
        for (Object[] c : cases) {
            Map<?, ?> mirror = map("createDeviceMirror", Map.of("raw", raw, "storage", c[0], "policy", c[1]));
            File expected = new File(app.getFilesDir(), c[2] + "/m.pdf");
            assertEquals(expected.getAbsolutePath(), mirror.get("localPath"));
            assertArrayEquals(PDF, Files.readAllBytes(expected.toPath()));
        }
    }

    @Test
    public void writeBackReplacesTheFileAtAnAppPath() throws Exception {
        File target = new File(app.getFilesDir(), "w.pdf");
        // The old content is longer than the new bytes, so exact equality afterwards shows the
        // file was truncated and no old tail was left.
        Files.write(target.toPath(), "%PDF-1.4 a longer old content".getBytes());
        Map<?, ?> reply = map("writeBack", Map.of("ref", Map.of("localPath", target.getPath()), "bytes", PDF));
        assertEquals(true, reply.get("success"));
        assertArrayEquals(PDF, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void errorPaths() throws Exception {
        // An outside path fails with success false and NOT_WRITABLE in the reply, and no file is
        // written there.
        assertEquals(Map.of("success", false, "errorCode", "NOT_WRITABLE"),
                map("writeBack", Map.of("ref", Map.of("localPath", outside()), "bytes", PDF)));
        assertFalse(new File(outside()).exists());
        // Missing bytes, or a source without a localPath, fail the channel call itself with
        // DOCUMENT_IMPORT_ERROR.
        assertEquals("DOCUMENT_IMPORT_ERROR",
                host.call("writeBack", Map.of("ref", Map.of("localPath", outside()))).errorCode);
        assertEquals("DOCUMENT_IMPORT_ERROR",
                host.call("createAppWorkingCopy", Map.of("source", Map.of(), "storage", Map.of())).errorCode);

        Map<?, ?> copy = map("createAppWorkingCopy", Map.of("source",
                Map.of("localPath", staged("s.pdf"), "displayName", "../up/s.pdf"), "storage", Map.of()));
        // The display name "../up/s.pdf" has each "/" replaced with "_", giving ".._up_s.pdf"; the
        // dots stay because the name is not all dots, so the copy stays in the Working folder.
        assertEquals(".._up_s.pdf", copy.get("displayName"));
        assertEquals(new File(app.getFilesDir(), "Working/.._up_s.pdf").getAbsolutePath(), copy.get("localPath"));
    }
}
