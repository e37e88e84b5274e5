/*
 * Forwards the base tracker's events to the Adobe Mobile SDK. The constructor hands the context to
 * Config, and the lifecycle methods delegate to Config. Each track method first calls the
 * superclass so the event is logged, then sends an Analytics action. Both the action name and the
 * context-data keys are prefixed with the app label that the base constructor read into mAppName.
 */
package fi.solnotec.template.analytics;

import android.app.Activity;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;

import fi.solnotec.log.Logger;

import java.util.HashMap;

public class AdobeAnalyticsTracker extends AnalyticsTrackerBase {

	public AdobeAnalyticsTracker(Context ctx) {
		super(ctx);
		// init reads mContext, which the base constructor assigns, so init has to run after
		// super(ctx).
		init();
	}

	public void init() {
		Config.setContext(mContext);
	}

	/**
	 * Start collecting lifecycle, app installs and update data.
	 * <p>
	 * Call from the first onResume() method in your application, such as
	 * the onResume() method within the initial Activity.
	 */
	@Override
	public void collectLifecycleData(Activity act) {
		Logger.logD(TAG + " (Adobe)", "Start collecting lifecycle data.");
		// Session counting started here continues until pauseCollectingLifecycleData is called.
		Config.collectLifecycleData(act);
	}

	/**
	 * Pause collecting Lifecycle data, i.e. do not count session length.
	 */
	@Override
	public void pauseCollectingLifecycleData() {
		Logger.logD(TAG + " (Adobe)", "Pause collecting lifecycle data.");
		Config.pauseCollectingLifecycleData();
	}

	/**
	 * Track variables or interaction data to define a custom metric.
	 * <p>
	 *
	 *  @param button Name of the button clicked.
	 */
	@Override
	public void trackEventButtonClick(String button) {
		super.trackEventButtonClick(button);
		HashMap<String, Object> data = new HashMap<String, Object>();
		// With an app label of "Spot" and button "Play", this sends action "Spot.ButtonClick" with
		// the key "Spot.ButtonClick.item" mapped to "Play".
		data.put(mAppName + ".ButtonClick.item", button);
		Analytics.trackAction(mAppName + ".ButtonClick", data);
	}

	@Override
	public void trackEventStartVideo(String videoName) {
		super.trackEventStartVideo(videoName);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(mAppName + ".StartVideo.videoname", videoName);
		// The start, complete, buffer and played events all share the action
		// "<app>.VideoPlayback", so only the data key suffix tells them apart in reports.
		Analytics.trackAction(mAppName + ".VideoPlayback", data);
	}

	@Override
	public void trackEventCompleteVideo(String videoName) {
		super.trackEventCompleteVideo(videoName);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(mAppName + ".CompleteVideo.videoname", videoName);
		Analytics.trackAction(mAppName + ".VideoPlayback", data);
	}

	@Override
	public void trackEventBufferVideo(String videoName) {
		super.trackEventBufferVideo(videoName);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(mAppName + ".BufferVideo.name", videoName);
		Analytics.trackAction(mAppName + ".VideoPlayback", data);
	}

	@Override
	public void trackEventVideoPlayed(String videoName, String playTime) {
		// playTime must be non-null, because the superclass calls toString on it before anything
		// is sent.
		super.trackEventVideoPlayed(videoName, playTime);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(mAppName + ".VideoPlayed.name", videoName);
		data.put(mAppName + ".VideoPlayed.playtime", playTime);
		Analytics.trackAction(mAppName + ".VideoPlayback", data);
	}

	@Override
	public void trackEventShare(String item, String media) {
		super.trackEventShare(item, media);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(mAppName + ".Share.item", item);
		data.put(mAppName + ".Share.media", media);
		Analytics.trackAction(mAppName + ".Share", data);
	}

	@Override
	public void trackEventSettingsChange(String setting, String value) {
		super.trackEventSettingsChange(setting, value);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(mAppName + ".SettingsChange.setting", setting);
		data.put(mAppName + ".SettingsChange.value", value);
		Analytics.trackAction(mAppName + ".Settings", data);
	}

	@Override
	public void trackPlayerControls(String control) {
		// Unlike the other overrides, this does not call super; it logs with the base TAG
		// directly, without the " (Adobe)" suffix.
		Logger.logD(TAG, "Track event - PlayerControls: " + control);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(mAppName + ".PlayerControls.control", control);
		Analytics.trackAction(mAppName + ".PlayerControls", data);
	}

}
