package fi.solnotec.template.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import fi.solnotec.log.Logger;

/**
 * Base methods only log. Subclasses override them, and the ones that call super keep that log
 * line.
 */
public abstract class AnalyticsTrackerBase {
	protected static final String TAG = "AnalyticsTracker";

	public Activity mActivity = null;
	public Context mContext = null;
	public String mAppName;


	/**
	 * ctx must not be null; it is dereferenced immediately.
	 */
	public AnalyticsTrackerBase(Context ctx) {
		this.mContext = ctx;

		PackageManager pm = mContext.getPackageManager();
		ApplicationInfo ai = ctx.getApplicationInfo();
		// The app label becomes the prefix subclasses use for event names.
		mAppName = (String) ai.loadLabel(pm);
	}

	/**
	 * Start collecting lifecycle, app installs and update data.
	 * <p>
	 * Call from the first onResume() method in your application, such as
	 * the onResume() method within the initial Activity.
	 */
	public void collectLifecycleData(Activity act) {
		Logger.logD(TAG, "Start collecting lifecycle data.");
	}

	/** Pause collecting lifecycle data.
	 *  Should be called when your app is quit the session.
	 */
	public void pauseCollectingLifecycleData() {
		Logger.logD(TAG, "Pause collecting lifecycle data.");
	}

	/**
	 * Track variables or interaction data to define a custom metric.
	 * <p>
	 * @param videoName Name of video.
	 */
	public void trackEventStartVideo(String videoName) {
		Logger.logD(TAG, "Track event - Start video: " + videoName);
	}

	/**
	 * Track variables or interaction data to define a custom metric.
	 * <p>
	 * @param videoName Name of video.
	 */
	public void trackEventCompleteVideo(String videoName) {
		Logger.logD(TAG, "Track event - Video playback complete: " + videoName);
	}

	/**
	 * Track variables or interaction data to define a custom metric.
	 * <p>
	 * @param videoName Name of video.
	 */
	public void trackEventBufferVideo(String videoName) {
		Logger.logD(TAG, "Track event - Video started buffering: " + videoName);
	}

	/**
	 * Track variables or interaction data to define a custom metric.
	 * <p>
	 * @param videoName Name of video.
	 * @param totalPlayedTime total video play time.
	 */
	public void trackEventVideoPlayed(String videoName, String totalPlayedTime) {
		// totalPlayedTime must not be null. toString() throws on null, whereas the other
		// concatenated arguments would print "null".
		Logger.logD(TAG, "Track event - Video Played: " + videoName + ", play time: " + totalPlayedTime.toString());
	}

	/**
	 * Track variables or interaction data to define a custom metric.
	 * <p>
	 *
	 *  @param button Name of the button clicked.
	 */
	public void trackEventButtonClick(String button) {
		Logger.logD(TAG, "Track event - Button clicked: " + button);
	}

	/**
	 * Track variables or interaction data to define a custom metric.
	 * <p>
	 *
	 *  @param menu Name of the menuitem clicked.
	 */
	public void trackEventMenuClick(String menu) {
		Logger.logD(TAG, "Track event - Menu clicked: " + menu);
	}

	/**
	 * Track share event.
	 *
	 * @param item Name of item shared.
	 * @param socialNetwork Name of the channel shared to.
	 */
	public void trackEventShare(String item, String socialNetwork) {
		Logger.logD(TAG, "Track event - Share event: " + item + ", Shared via: " + socialNetwork);
	}

	/**
	 * Track share cancelled.
	 * <p>
	 */
	public void trackEventShareCancelled() {
        Logger.logD(TAG, "Track event - Share cancelled.");
	}

	/**
	 * Track settings change events.
	 *
	 * @param setting Name of the setting changed.
	 * @param value New value set in the setting menu.
	 */
	public void trackEventSettingsChange(String setting, String value) {
		Logger.logD(TAG, "Track event - Settings changed: " + setting + ", Changed to: " + value);
	}

	/**
	 * Track NFC events.
	 *
	 * @param videoName Name of video.
	 */
	public void trackEventNFC(String videoName) {
		Logger.logD(TAG, "Track event - NFC: " + videoName);
	}

	/**
	 * Track player controls events.
	 *
	 * @param control Name of control clicked.
	 */
	public void trackPlayerControls(String control) {
		Logger.logD(TAG, "Track event - PlayerControls: " + control);
	}

}
