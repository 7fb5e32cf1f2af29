// Stand-in for Tika's ExternalParser: no served Tika has the static c that the plug-in calls.
package org.apache.tika.parser.external;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.metadata.Metadata;

public class ExternalParser {
    // Reads the stream to its end and closes it.
    public static void c(ExternalParser parser, InputStream stream, Metadata metadata) {
        try (InputStream in = stream) {
            byte[] buffer = new byte[8192];
            while (in.read(buffer) != -1) {
                // drained
            }
        } catch (IOException ignored) {
            // an external tool's output is only drained
        }
    }
}
