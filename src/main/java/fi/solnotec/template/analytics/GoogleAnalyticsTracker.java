package fi.solnotec.template.analytics;

import android.app.Activity;

import com.adobe.mobile.Config;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fi.solnotec.spot.R;

import java.util.HashMap;

/**
 * Sends events to Google Analytics through the app tracker. The Activity is passed to the base as
 * its Context.
 */
public class GoogleAnalyticsTracker extends AnalyticsTrackerBase {
	public static int GENERAL_TRACKER = 0;

	// The following line should be changed to include the correct property id.
	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
		GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
		ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
	}

	/**
	 * Trackers are created lazily and cached per name.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public GoogleAnalyticsTracker(Activity act) {
		super(act);
		init();
	}

	/**
	 * Synchronized so that two threads cannot each create a tracker for the same name. Any name
	 * other than APP_TRACKER or GLOBAL_TRACKER caches and returns null.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
			Tracker t = null;
			if (trackerId == TrackerName.APP_TRACKER) {
				// The app tracker is configured from the app_tracker XML resource.
				t = analytics.newTracker(R.xml.app_tracker);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(PROPERTY_ID);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

	public void init() {
		// Sets the Adobe Mobile context, as AdobeAnalyticsTracker does.
		Config.setContext(mContext);
	}

	/**
	 * Track variables or interaction data to define a custom metric.
	 * <p>
	 * 
	 * @param button Name of the button clicked.
	 */
	@Override
	public void trackEventButtonClick(String button) {
		super.trackEventButtonClick(button);
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
                .setCategory("ButtonClick") // event category
                .setAction("Click") // event action
                .setLabel(button)   // event label
                .build());
	}

    @Override
    public void trackEventStartVideo(String videoName) {
        super.trackEventStartVideo(videoName);
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Video") // event category
                .setAction("Start") // event action
                .setLabel(videoName)   // event label
                .build());
    }

    @Override
    public void trackEventCompleteVideo(String videoName) {
        super.trackEventCompleteVideo(videoName);
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Video") // event category
                .setAction("CompletePlayback") // event action
                .setLabel(videoName)   // event label
                .build());
    }

    @Override
    public void trackEventVideoPlayed(String videoName, String playTime) {
        super.trackEventVideoPlayed(videoName, playTime);
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        // playTime must be a decimal integer string. Otherwise Long.parseLong throws
        // NumberFormatException and no hit is sent.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Video") // event category
                .setAction("Played") // event action
                .setValue(Long.parseLong(playTime))
                .setLabel(videoName)   // event label
                .build());
    }

	@Override
	public void trackEventShare(String item, String media) {
		super.trackEventShare(item, media);
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// The label joins item and media with "-": "clip" shared via "mail" gives "clip-mail".
		t.send(new HitBuilders.EventBuilder()
                .setCategory("Social Media") // event category
                .setAction("Share") // event action
                .setLabel(item + "-" + media)        // event label
                .build());
	}
	
	@Override
	public void trackEventSettingsChange(String setting, String value) {
		super.trackEventSettingsChange(setting, value);
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		// The label is setting->value, e.g. "Volume->High".
		t.send(new HitBuilders.EventBuilder()
                .setCategory("Settings") // event category
                .setAction("Change") // event action
                .setLabel(setting + "->" + value)        // event label
                .build());
	}


}
