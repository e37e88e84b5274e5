package fi.solnotec.util;

import fi.solnotec.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream helpers.
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Told of the progress of a stream transfer after each block.
     */
    public interface ProgressListener {
        /**
         * @param progress Number of bytes transferred so far
         * @param total    Total number of bytes, or -1 if unknown
         * @return true to continue, false to stop the transfer
         */
        boolean onProgressUpdate(int progress, int total);
    }

    private FileUtils() {
    }

    /**
     * Returns the filename extension, the text after the last dot of the last path segment.
     * For example "clip.M4A" gives ".M4A" with the dot and "M4A" without it.
     *
     * @return The extension, or "" if there is none; never null
     */
    public static String getExtension(String name, boolean includeDot) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        // A dot in a directory name is not an extension.
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return includeDot ? name.substring(dot) : name.substring(dot + 1);
    }

    /**
     * Reads the whole file.
     */
    public static byte[] loadFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            return readFully(is);
        } finally {
            is.close();
        }
    }

    /**
     * Writes the bytes to the file.
     *
     * @param overwrite true to replace an existing file; if false, an existing file is left as it
     *                  is and false is returned
     * @return true if the bytes were written
     */
    public static boolean saveFile(File file, byte[] data, boolean overwrite) throws IOException {
        if (!overwrite && file.exists()) {
            return false;
        }
        OutputStream os = new FileOutputStream(file);
        try {
            os.write(data);
        } finally {
            os.close();
        }
        return true;
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public static byte[] readFully(InputStream is) throws IOException {
        return readFully(is, null, -1);
    }

    /**
     * Reads the stream to its end, telling the listener after each block. The stream is not closed.
     *
     * @param listener Progress listener, or null
     * @param total    Total number of bytes for the listener, or -1 if unknown
     * @return The bytes read, or null if the listener stopped the read
     */
    public static byte[] readFully(InputStream is, ProgressListener listener, int total) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = is.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
            if (listener != null && !listener.onProgressUpdate(bytes.size(), total)) {
                return null;
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Copies the input stream to its end into the output stream, telling the listener after each
     * block. A read error (e.g. a lost connection) or the listener returning false stops the copy
     * early. Neither stream is closed.
     *
     * @param total Total number of bytes for the listener, or -1 if unknown
     * @return The number of bytes written, or, if stopped early, -1 minus that number, which is
     *         negative even when nothing was written
     */
    public static int saveFully(InputStream is, OutputStream os, ProgressListener listener, int total) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count = 0;
        while (true) {
            int read;
            try {
                read = is.read(buffer);
            } catch (IOException e) {
                Logger.logW(TAG, "Read stopped after " + count + " bytes: " + e);
                return -1 - count;
            }
            if (read == -1) {
                return count;
            }
            os.write(buffer, 0, read);
            count += read;
            if (!listener.onProgressUpdate(count, total)) {
                return -1 - count;
            }
        }
    }
}
