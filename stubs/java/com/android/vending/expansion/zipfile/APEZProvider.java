/*
 * Plain stand-in for the Play APK-expansion zip library (com.android.vending.expansion.zipfile),
 * which no registry serves, written from the app's calls (MyApplication, ExpansionContentProvider).
 * The zip files are read with java.util.zip. Only the called members.
 */
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves the files of the app's expansion zips as content://&lt;authority&gt;/&lt;entry name&gt;. The
 * zip versions are the provider's meta-data "mainVersion" and "patchVersion" (ints), each
 * defaulting to the app's versionCode. The zips are opened on the first request that finds them.
 */
public abstract class APEZProvider extends ContentProvider {

    private static final String TAG = "APEZProvider";

    /** Columns of query(): row number, entry name, zip file path, modification time, CRC-32,
     *  compressed length, uncompressed length and compression method of each entry. */
    public static final String FILEID = BaseColumns._ID;
    public static final String FILENAME = "ZPFN";
    public static final String ZIPFILE = "ZFIL";
    public static final String MODIFICATION = "ZMOD";
    public static final String CRC32 = "ZCRC";
    public static final String COMPRESSEDLEN = "ZCOL";
    public static final String UNCOMPRESSEDLEN = "ZUNL";
    public static final String COMPRESSIONTYPE = "ZTYP";

    private static final String[] ALL_FIELDS = {FILEID, FILENAME, ZIPFILE, MODIFICATION, CRC32,
            COMPRESSEDLEN, UNCOMPRESSEDLEN, COMPRESSIONTYPE};

    private ZipResourceFile mAPKExtensionFile;

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * @return Whether the expansion zips are open, opening them if not yet.
     */
    private synchronized boolean initIfNecessary() {
        if (mAPKExtensionFile == null) {
            Context ctx = getContext();
            PackageManager pm = ctx.getPackageManager();
            try {
                int versionCode = pm.getPackageInfo(ctx.getPackageName(), 0).versionCode;
                ProviderInfo info = pm.resolveContentProvider(getAuthority(), PackageManager.GET_META_DATA);
                Bundle metaData = (info != null) ? info.metaData : null;
                int mainVersion = (metaData != null) ? metaData.getInt("mainVersion", versionCode) : versionCode;
                int patchVersion = (metaData != null) ? metaData.getInt("patchVersion", versionCode) : versionCode;
                mAPKExtensionFile = APKExpansionSupport.getAPKExpansionZipFile(ctx, mainVersion, patchVersion);
                Log.d(TAG, "Expansion versions main " + mainVersion + ", patch " + patchVersion + ": "
                        + (mAPKExtensionFile != null ? "open" : "not found"));
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Own package not found", e);
            } catch (IOException e) {
                Log.e(TAG, "Expansion file cannot be read", e);
            }
        }
        return mAPKExtensionFile != null;
    }

    /**
     * Copies the entry named by the URI's path out to a temporary file and opens that read-only.
     * The file is deleted at once: the descriptor keeps it readable and seekable until closed.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath().substring(1);
        if (!initIfNecessary()) {
            throw new FileNotFoundException("No expansion file: " + uri);
        }
        File copy = null;
        try {
            InputStream in = mAPKExtensionFile.getInputStream(path);
            if (in == null) {
                throw new FileNotFoundException("Not in the expansion file: " + path);
            }
            copy = File.createTempFile("apez", null, getContext().getCacheDir());
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot read " + path + " from the expansion file: " + e);
        } finally {
            if (copy != null) {
                copy.delete();
            }
        }
    }

    /**
     * @return One row per file in the expansion zips, whatever the URI, with the projection's
     *         columns (all of them when null); null when there is no expansion file.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!initIfNecessary()) {
            return null;
        }
        String[] columns = (projection != null) ? projection : ALL_FIELDS;
        MatrixCursor cursor = new MatrixCursor(columns);
        int id = 0;
        for (Map.Entry<String, ZipFile> file : mAPKExtensionFile.getAllEntries().entrySet()) {
            ZipFile zip = file.getValue();
            ZipEntry entry = zip.getEntry(file.getKey());
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                row.add(columnValue(column, id, zip, entry));
            }
            id++;
        }
        return cursor;
    }

    private static Object columnValue(String column, int id, ZipFile zip, ZipEntry entry) {
        switch (column) {
            case FILEID:
                return id;
            case FILENAME:
                return entry.getName();
            case ZIPFILE:
                return zip.getName();
            case MODIFICATION:
                return entry.getTime();
            case CRC32:
                return entry.getCrc();
            case COMPRESSEDLEN:
                return entry.getCompressedSize();
            case UNCOMPRESSEDLEN:
                return entry.getSize();
            case COMPRESSIONTYPE:
                return entry.getMethod();
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/asset";
    }

    /** The expansion files are read-only: nothing is inserted, updated or deleted. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
