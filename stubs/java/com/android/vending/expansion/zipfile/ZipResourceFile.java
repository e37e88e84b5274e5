/*
 * Plain stand-in for the Play APK-expansion zip library (com.android.vending.expansion.zipfile),
 * which no registry serves, written from the app's calls (MyApplication, ExpansionContentProvider).
 * The zip files are read with java.util.zip. Only the called members.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The files of one or more zips seen as one set. An entry of a zip added later (a patch file)
 * hides the entry of the same name in an earlier one.
 */
public class ZipResourceFile {

    /** Entry name to the zip that holds it, in the order the entries were first seen. */
    private final Map<String, ZipFile> mEntries = new LinkedHashMap<String, ZipFile>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    /**
     * Adds the file entries of another zip, hiding those of the same name added before.
     */
    void addPatchFile(String zipFileName) throws IOException {
        ZipFile zip = new ZipFile(zipFileName);
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                mEntries.put(entry.getName(), zip);
            }
        }
    }

    /**
     * @param assetPath Entry name, e.g. "images/foo.jpg"
     * @return The entry's uncompressed contents, or null when no zip has the entry.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipFile zip = mEntries.get(assetPath);
        if (zip == null) {
            return null;
        }
        return zip.getInputStream(zip.getEntry(assetPath));
    }

    /**
     * @return Every entry name with the zip that holds it.
     */
    Map<String, ZipFile> getAllEntries() {
        return mEntries;
    }
}
