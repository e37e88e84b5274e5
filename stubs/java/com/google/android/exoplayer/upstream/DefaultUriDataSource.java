/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads http(s) URIs through HttpURLConnection and other URIs as local files.
 */
public final class DefaultUriDataSource implements UriDataSource {

    private final String mUserAgent;

    private HttpURLConnection mConnection;
    private InputStream mStream;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        // The listener is ignored; ExoPlayer reports transfers to it.
        mUserAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            mConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            mConnection.setRequestProperty("User-Agent", mUserAgent);
            int responseCode = mConnection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                close();
                throw new IOException("HTTP " + responseCode + ": " + uri);
            }
            mStream = mConnection.getInputStream();
            return mConnection.getContentLength();
        } else {
            File file = new File(uri.getPath());
            mStream = new FileInputStream(file);
            return file.length();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return mStream.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        try {
            if (mStream != null) {
                mStream.close();
            }
        } finally {
            mStream = null;
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }
}
