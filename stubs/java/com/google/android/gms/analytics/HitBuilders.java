/*
 * Plain stand-in for Google Analytics v4 (com.google.android.gms.analytics), an analytics service,
 * written from the app's calls (GoogleAnalyticsTracker). Only the called members.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hit parameter maps, keyed by the Measurement Protocol parameter names.
 */
public class HitBuilders {

    /**
     * An event hit: "&t" is "event", with category "&ec", action "&ea", label "&el", value "&ev".
     */
    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mParams.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }
}
