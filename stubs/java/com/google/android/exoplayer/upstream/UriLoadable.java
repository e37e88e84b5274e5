/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a URI through a data source and parses what it reads.
 */
public final class UriLoadable<T> {

    /**
     * Parses the loaded data into an object.
     */
    public interface Parser<T> {

        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    private final String mUrl;
    private final UriDataSource mDataSource;
    private final Parser<T> mParser;
    private T mResult;

    public UriLoadable(String url, UriDataSource dataSource, Parser<T> parser) {
        mUrl = url;
        mDataSource = dataSource;
        mParser = parser;
    }

    /**
     * Opens, reads and parses the URI on the calling thread.
     */
    public void load() throws IOException {
        mDataSource.open(new DataSpec(Uri.parse(mUrl)));
        try {
            mResult = mParser.parse(mUrl, new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return mDataSource.read(buffer, offset, length);
                }
            });
        } finally {
            mDataSource.close();
        }
    }

    public T getResult() {
        return mResult;
    }
}
