/*
 * Small stand-in for ExoPlayer 1.x (com.google.android.exoplayer), which no registry serves.
 * Only the members OrionExoPlayer needs.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

/**
 * Fetches and parses a manifest.
 */
public class ManifestFetcher<T> {

    /**
     * Told the result of a single load.
     */
    public interface ManifestCallback<T> {

        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String mManifestUrl;
    private final UriDataSource mUriDataSource;
    private final UriLoadable.Parser<T> mParser;

    public ManifestFetcher(String manifestUrl, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        mManifestUrl = manifestUrl;
        mUriDataSource = uriDataSource;
        mParser = parser;
    }

    /**
     * Loads the manifest once on a background thread and reports the result on callbackLooper.
     */
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler callbackHandler = new Handler(callbackLooper);
        final UriLoadable<T> loadable = new UriLoadable<T>(mManifestUrl, mUriDataSource, mParser);
        new Thread("ManifestFetcher") {
            @Override
            public void run() {
                try {
                    loadable.load();
                    final T manifest = loadable.getResult();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }.start();
    }
}
