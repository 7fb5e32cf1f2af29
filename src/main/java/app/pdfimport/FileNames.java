/*
 * Static helpers that turn an arbitrary name into one file name and find a name not yet taken in a
 * folder; the private constructor blocks instances.
 */
package app.pdfimport;

import java.io.File;

// File names for copies made by the plugin.
public final class FileNames {
    private FileNames() {
    }

    // One safe file name: path separators and characters that file
    // systems refuse become '_'.
    public static String sanitize(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // A name that is blank after trimming, or made only of dots such as "." or "..", would
        // name the folder itself or its parent, so it becomes document.pdf.
        return safe.isEmpty() || safe.matches("\\.+") ? "document.pdf" : safe;
    }

    // The name itself when it is free in dir, else "name (n).ext" with
    // the first free n.
    public static String unique(File dir, String name) {
        if (!new File(dir, name).exists()) return name;
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading-dot name whole: ".pdf" gives base ".pdf", no
        // extension, and candidate ".pdf (1)".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // The loop has no upper bound and ends at the first free name; when "s.pdf" is taken, "s
        // (1).pdf" is tried first.
        for (int n = 1; ; n++) {
            String candidate = base + " (" + n + ")" + extension;
            if (!new File(dir, candidate).exists()) return candidate;
        }
    }
}
