/*
 * Plain stand-in for the Play APK-expansion zip library (com.android.vending.expansion.zipfile),
 * which no registry serves, written from the app's calls (MyApplication, ExpansionContentProvider).
 * The zip files are read with java.util.zip. Only the called members.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Finds and opens the app's expansion files.
 */
public class APKExpansionSupport {

    /** Below external storage, the expansion files are in this directory plus the package name. */
    private static final String EXP_PATH = "/Android/obb/";

    /**
     * Opens main.&lt;mainVersion&gt;.&lt;package&gt;.obb and, over it, patch.&lt;patchVersion&gt;.&lt;package&gt;.obb
     * from &lt;external storage&gt;/Android/obb/&lt;package&gt;/. A version of 0 or less, or a file
     * that does not exist, is skipped.
     *
     * @return The opened files, or null when there are none or external storage is not mounted.
     * @throws IOException When a file exists but cannot be read as a zip.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        String packageName = ctx.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory() + EXP_PATH + packageName);
        File main = new File(dir, "main." + mainVersion + "." + packageName + ".obb");
        File patch = new File(dir, "patch." + patchVersion + "." + packageName + ".obb");

        ZipResourceFile zip = null;
        if (mainVersion > 0 && main.isFile()) {
            zip = new ZipResourceFile(main.getPath());
        }
        if (patchVersion > 0 && patch.isFile()) {
            if (zip == null) {
                zip = new ZipResourceFile(patch.getPath());
            } else {
                zip.addPatchFile(patch.getPath());
            }
        }
        return zip;
    }
}
