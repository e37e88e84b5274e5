/*
 * Serves files from the app's APK expansion zip through APEZProvider and turns its entries into
 * content URIs. getAuthority supplies the authority that createContentUriForFilename writes into
 * every URI it builds. listFiles queries this same provider, reads each row's path column and
 * turns each non-empty path into a URI with createContentUriForFilename. Both public methods
 * therefore rely on getAuthority returning the same value on every call.
 */
package fi.solnotec.template.expansion;

import android.database.Cursor;
import android.net.Uri;

import com.android.vending.expansion.zipfile.APEZProvider;

import fi.solnotec.log.Logger;
import fi.solnotec.template.main.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ExpansionContentProvider extends APEZProvider {

    protected static final String TAG = ExpansionContentProvider.class.getSimpleName();

    /* ------------------------------------------------------------------------------------------------
     *   APEZProvider methods
     *  ------------------------------------------------------------------------------------------------
     */

    @Override
    public String getAuthority() {
        Logger.logF();
        // The authority is the package name, a dot and this class's simple name; for a package
        // named a.b the result is a.b.ExpansionContentProvider.
        return new StringBuilder(String.valueOf(MyApplication.getInstance().getPackageName())).append(".").append(ExpansionContentProvider.class.getSimpleName()).toString();
    }

    /* ------------------------------------------------------------------------------------------------
     *   Public methods
     *  ------------------------------------------------------------------------------------------------
     */

    /**
     * Get all built-in files in the expansion package.
     *
     * @return (Possibly empty) array list of content URIs for all expansion package files.
     */
    public List<Uri> listFiles() {
        Logger.logF();
        ArrayList<Uri> uriList = new ArrayList<Uri>();

        // The query URI is built with a null filename instead of a file path. The variable is
        // reused below to hold each file's URI.
        Uri uri = createContentUriForFilename(null);
        String[] projection = new String[]{"_id", "ZPFN", "ZFIL", "ZMOD", "ZCRC", "ZCOL", "ZUNL", "ZTYP"};
        String selection = null;
        String[] selectionArgs = {""};
        String sortOrder = null;

        Cursor cursor = this.query(uri, projection, selection, selectionArgs, sortOrder);

        // A failed query returns an empty list rather than null, so this method never returns
        // null.
        if (cursor == null) {
            Logger.logE(TAG, "Failed to query files from the expansion package: cursor is null.");
            return uriList;
        }

        // An empty result still closes the cursor before returning.
        if (cursor.getCount() < 1) {
            Logger.logW(TAG, "Did not find ANY files from the expansion package!");
            cursor.close();
            return uriList;
        }

        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex("ZPFN"));
            Logger.logD(TAG, "Found file from expansion package: " + path);

            // Rows whose path column is null or empty are skipped, so the list can be shorter than
            // the cursor's row count.
            if (path != null && path.length() > 0) {
                uri = createContentUriForFilename(path);
                Logger.logD(TAG, "Created content URI for expansion package file: " + uri.toString());

                if (uri != null) {
                    uriList.add(uri);
                }
            }
        }

        cursor.close();
        return uriList;
    }

    /**
     * Create content URI for a file in the expansion package.
     *
     * @param filename filename, e.g. "images/foo.jpg", "html/index.html".
     * @return Created URI for specified file, or null if the URI could not be created.
     */
    public Uri createContentUriForFilename(final String filename) {
        Logger.logF();
        
        Uri result = null;
        Uri.Builder builder = null;
        
        try {
            builder = new Uri.Builder();
            builder.scheme("content");
            builder.authority(getAuthority());
            // The whole filename goes in as a single path segment, which Uri.Builder encodes. If
            // the build throws UnsupportedOperationException, result stays null and the failure is
            // only logged.
            builder.appendPath(filename);
            result = builder.build();
        } catch (UnsupportedOperationException e) {
            Logger.logE(TAG, "Failed to construct content URI for file " + filename, e);
        }

        return result;
    }

}
