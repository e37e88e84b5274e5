/*
 * Read-only content provider that hands out one bundled drawable, the share image, under content
 * URIs whose last path segment carries a display name. getUriForFile builds such a URI from a file
 * name, inserting an underscore and the current time in milliseconds before the extension. query
 * strips that suffix again to report the display name, along with the resource size and a mime
 * type guessed from the extension. openFile only serves URIs whose last segment starts with the
 * app's package name, streaming the raw resource through a pipe that writeDataToPipe fills.
 * Inserts, updates and deletes change nothing.
 */
package fi.solnotec.template.ui;

import static fi.solnotec.log.Logger.logE;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import fi.solnotec.spot.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/*
 Serves the bundled share image under a generated display name, along with
 its name, size and mime type.
 */

public class FileProvider extends ContentProvider implements ContentProvider.PipeDataWriter<InputStream>
{
    // Overriden parent methods

    @Override
    public boolean onCreate()
    {
        // Returning true reports that the provider loaded; it needs no setup.
        return(true);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // A null projection means all default columns. A caller's projection gets the data and
        // mime type columns appended if they are missing.
        String[] projectionWithMore = null;
        if(projection == null)
        {
            projectionWithMore = DEFAULT_PROJECTION;
        }
        else
        {
            projectionWithMore = columnNamesWithDataAndMimeType(projection);
        }

        // The cursor always holds exactly one row, whatever the URI or selection. Selection and
        // sort arguments are not used.
        MatrixCursor cursor = new MatrixCursor(projectionWithMore);

        Object[] row = new Object[projectionWithMore.length];
        for(int i = 0; i < projectionWithMore.length; i++)
        {
            String column = projectionWithMore[i];
            if(MediaStore.MediaColumns.DATA.equals(column))
            {
                // The data column is always null, since the content exists only as a packaged
                // resource.
                row[i] = null;
            }
            else if(OpenableColumns.DISPLAY_NAME.equals(column))
            {
                row[i] = getShareFilename(uri);
            }
            else if(OpenableColumns.SIZE.equals(column))
            {
                // getShareFileSize returns -1 when the size is unknown, and that becomes a null
                // cell. Requested columns that are not recognised also stay null.
                long fileSize = getShareFileSize(uri);
                if(fileSize != -1)
                    row[i] = fileSize;
                else
                    row[i] = null;
            }
            else if(MediaStore.MediaColumns.MIME_TYPE.equals(column))
            {
                row[i] = getType(uri);
            }
        }
        cursor.addRow(row);
        return(cursor);
    }

    /**
     * Example: a projection of only DISPLAY_NAME gives extraColumns 2 and returns DISPLAY_NAME,
     * DATA, MIME_TYPE. If both columns are already present, the caller's array itself is returned.
     */
    protected String[] columnNamesWithDataAndMimeType(String[] projection)
    {
        String[] withDateAndMimeType = projection;
        boolean hasDataColumn = false;
        boolean hasMimeType = false;
        int extraColumns = 2;
        for(String column : projection)
        {
            if(!hasDataColumn && MediaStore.MediaColumns.DATA.equals(column))
            {
                hasDataColumn = true;
                // Only the first occurrence of each column is counted, so repeats in the
                // projection do not lower the count twice.
                extraColumns--;
            }
            else if(!hasMimeType && MediaStore.MediaColumns.MIME_TYPE.equals(column))
            {
                hasMimeType = true;
                extraColumns--;
            }
        }
        if(!hasDataColumn || !hasMimeType)
        {
            withDateAndMimeType = Arrays.copyOf(projection, projection.length + extraColumns);
            // extraColumns is reused from here on as the write index into the appended slots,
            // starting just past the caller's columns.
            extraColumns = projection.length;
            if(!hasDataColumn)
            {
                withDateAndMimeType[extraColumns++] = MediaStore.MediaColumns.DATA;
            }
            if(!hasMimeType)
            {
                withDateAndMimeType[extraColumns] = MediaStore.MediaColumns.MIME_TYPE;
            }
        }
        return(withDateAndMimeType);
    }

    /**
     * Rebuilds the display name from the last path segment by cutting from the last underscore up
     * to the extension. Example: "/sharing/photo_12345.png" gives slash 8, underscore 14, dot 20,
     * so "photo" + ".png". A segment with no underscore is returned whole.
     */
    private static String getShareFilename(Uri data)
    {
        String displayName = null;
        String path = data.getPath();
        int index = path.lastIndexOf('/');
        if(index >= 0 && index < path.length() - 1)
        {
            int prefix = path.lastIndexOf(SHARE_NAME_ID_PREFIX_CHAR);
            int extension = path.lastIndexOf('.');
            // If an underscore exists but does not sit between the last slash and the last dot,
            // neither branch matches and null is returned.
            if(prefix > index && extension > index && extension > prefix)
            {
                displayName = path.substring(index + 1, prefix) + path.substring(extension);
            }
            else if(prefix == -1)
            {
                displayName = path.substring(index + 1);
            }
        }
        return(displayName);
    }

    /**
     * Example: "photo.png" with a clock of 12345 ms becomes "photo_12345.png". A name with no
     * extension, a leading dot or a trailing dot yields an empty string.
     */
    private static String getShareFilename(File shareFile)
    {
        String displayName = "";
        String filename = shareFile.getName();
        int extension = filename.lastIndexOf('.');
        if(extension > 0 && extension < filename.length() - 1)
        {
            String nameIdModder = SHARE_NAME_ID_PREFIX + System.currentTimeMillis();
            displayName = filename.substring(0, extension) + nameIdModder + filename.substring(extension);
        }
        return(displayName);
    }

    /**
     * Reports the length of the share image resource, but only when the last path segment starts
     * with the package name; otherwise, or if the resource cannot be opened, the result stays -1.
     */
    private long getShareFileSize(Uri data)
    {
        long fileSize = -1;
        String path = data.getPath();
        int index = path.lastIndexOf('/');
        if(path.startsWith(getContext().getPackageName(), index + 1))
        {
            try
            {
                AssetFileDescriptor descriptor = getContext().getResources().openRawResourceFd(SHARE_IMAGE_RESOURCE_ID);
                fileSize = descriptor.getLength();
                // The descriptor is closed right after reading its length; it is only needed for
                // that one value.
                descriptor.close();
            }
            catch(Resources.NotFoundException e)
            {
                logE(TAG, "Share image asset not found", e);
            }
            catch(IOException e)
            {
                logE(TAG, "Closing share image asset failed", e);
            }
        }
        return(fileSize);
    }

    /**
     * Creates a content:// URI for sharing the given file under a unique display name.
     *
     * @param context
     * @param authority authority registered for this provider
     * @param file      the file to share
     * @return a Uri referencing the file
     */
    public static Uri getUriForFile(Context context, String authority, File file)
    {
        // The file itself is never read. Only its name goes into the path, under the share folder
        // segment, and the encoded path is used as built.
        String filename = FAKE_SHARE_FOLDER + File.separator + getShareFilename(file);
        return(new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).encodedPath(filename).build());
    }

    @Override
    public String getType(Uri uri)
    {
        // The fallback type applies when the path has no dot or the extension is not known to
        // MimeTypeMap. A ".png" path, for example, resolves to image/png.
        String type = "application/octet-stream";
        String path = uri.getPath();
        int index = path.lastIndexOf('.');
        if(index != -1)
        {
            String ext = path.substring(index + 1);
            String guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if(guess != null)
            {
                type = guess;
            }
        }
        return(type);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Inserts, deletes and updates are ignored and report nothing changed, keeping the
        // provider read-only.
        return(null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return(0);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return(0);
    }


    /**
     * The requested mode is not checked; the same read-only stream is returned for every mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        try
        {
            String path = uri.getPath();
            int index = path.lastIndexOf('/');
            if(path.startsWith(getContext().getPackageName(), index + 1))
            {
                AssetFileDescriptor file = getContext().getResources().openRawResourceFd(SHARE_IMAGE_RESOURCE_ID);
                // openPipeHelper runs writeDataToPipe on a background thread to fill the pipe. The
                // descriptor returned here is the reading end handed to the caller.
                return(new ParcelFileDescriptor(openPipeHelper(uri, null, null, file.createInputStream(), this)));
            }
            else
            {
                throw new FileNotFoundException("Unable to open " + uri);
            }
        }
        catch(IOException e)
        {
            // Any IOException while opening is rethrown as FileNotFoundException, the only checked
            // exception this method declares.
            FileNotFoundException ioe = new FileNotFoundException("Unable to open " + uri);
            throw ioe;
        }
    }

    @Override
    public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, InputStream pipeData)
    {
        // The resource stream is copied in 16 KB chunks until read returns -1.
        byte[] buffer = new byte[16384];
        FileOutputStream shareFos = new FileOutputStream(output.getFileDescriptor());
        try
        {
            for(int read; (read = pipeData.read(buffer)) >= 0;)
            {
                shareFos.write(buffer, 0, read);
            }
        }
        catch(IOException e)
        {
            // nothing to do
        }
        finally
        {
            // Each close sits in its own try, so a failure closing the input does not stop the
            // output end from being closed.
            try
            {
                pipeData.close();
            }
            catch(IOException e)
            {
            }
            try
            {
                shareFos.close();
            }
            catch(IOException e)
            {
            }
        }
    }

    // Private

    private static final String TAG = FileProvider.class.getSimpleName();

    /**
     * Column order used when a query passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = new String[] { MediaStore.MediaColumns.DATA, OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE };

    /**
     * The string and char forms must stay the same character. The string is inserted when names
     * are built and the char is searched for when they are parsed.
     */
    private static final String SHARE_NAME_ID_PREFIX = "_";
    private static final char SHARE_NAME_ID_PREFIX_CHAR = '_';
    /**
     * Only ever written as the first path segment. Parsing looks at the last segment alone.
     */
    private static final String FAKE_SHARE_FOLDER = "sharing";
    /**
     * The single drawable served for every matching URI, regardless of the file name it was shared
     * under.
     */
    private static final int SHARE_IMAGE_RESOURCE_ID = R.drawable.gallery_share_image;
}
