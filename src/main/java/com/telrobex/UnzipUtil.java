package com.telrobex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts single entries from a zip archive, such as a library from the installed package.
 */
public class UnzipUtil {
    /**
     * Writes the entry to outputDir under the entry's file name. Throws IOException when the
     * archive or the entry is missing.
     */
    public static void extractFile(String zipPath, String entryName, String outputDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new FileNotFoundException(entryName + " not found in " + zipPath);
            }

            try (InputStream in = zip.getInputStream(entry);
                 OutputStream out = new FileOutputStream(new File(outputDir, new File(entryName).getName()))) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
        }
    }
}
