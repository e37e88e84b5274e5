package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for all solnotec activities.
 * <p>
 * Provides common functionality required by all views.
 *
 */
public class SolnotecBaseActivity extends Activity {

	/** Log tag for this class. */
	protected static final String TAG = SolnotecBaseActivity.class.getSimpleName();
	/** Time window used for double-back-to-exit functionality. */
	protected static final int DOUBLE_BACK_TO_EXIT_TIME_WINDOW = 2000;

	/** Intent filter for this activity. */
	protected IntentFilter mBroadcastIntentFilter;
	/** Broadcast receiver for events targeted to this activity. */
	protected BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.logF();
			if (intent.getAction().contentEquals("fi.solnotec.app.ui.NETWORK_UP")) {
				onOnline();
			}
			else if (intent.getAction().contentEquals("fi.solnotec.app.ui.NETWORK_DOWN")) {
				onOffline();
			}
			else {
				Logger.logW(TAG, "Received unhandled broadcast intent.");
			}
		}
	};

	/** Indicates online status. */
	protected boolean mIsOffline = false;

	/** Indicates if state of the activity has been saved. */
	private boolean mIsSavedInstanceState = false;

	/** All fragments attached to the activity. */
	protected ArrayList<WeakReference<Fragment>> mAttachedFragments = new ArrayList<WeakReference<Fragment>>();

	/** Indicates if double-back-to-exit functionality is enabled. */
	protected boolean mDoubleBackToExitEnabled = false;
	/** Indicates if the back button has been pressed. */
	protected boolean mDoubleBackToExitPressedOnce = false;
	/** Notification that the back has been pressed once and pressing again will exit the application. */
	protected Toast mDoubleBackToExitNotification = null;
	/** Handler used to implement double-back-to-exit logic. */
	protected Handler mDoubleBackToExitHandler = null;
	/** Runnable to reset the double-back-to-exit mechanism. */
	private Runnable mDoubleBackToExitCounterReset = new Runnable() {
		@Override
		public void run() {
			mDoubleBackToExitPressedOnce = false;
		}
	};

	/**
	 * {@inheritDoc}
	 * <p>
	 * Subscribes to broadcasts and initializes the double-back-to-exit mechanism.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logF();

		// Init broadcast handling.
		mBroadcastIntentFilter = createBroadcastIntentFilter();
		// The filter must be created first because registration reads mBroadcastIntentFilter. The
		// receiver stays registered until onDestroy, so network broadcasts still arrive while the
		// activity is paused or stopped.
		subscribeToBroadcasts();

		// Init back-to-exit-functionality.
		mDoubleBackToExitPressedOnce = false;
		// One Toast instance is kept so that onPause and the second back press can cancel the same
		// notification that was shown.
		mDoubleBackToExitNotification = Toast.makeText(this, getResources().getString(R.string.double_back_exit_notification), Toast.LENGTH_SHORT);
		mDoubleBackToExitHandler = new Handler();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.logF();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logF();
		mIsSavedInstanceState = false;
	}

	@Override
	protected void onPause() {
		Logger.logF();

		// Leaving the activity cancels the pending reset and clears the flag, so the next back
		// press after returning starts a fresh window. This prevents an immediate exit.
		if (mDoubleBackToExitNotification != null) {
			mDoubleBackToExitNotification.cancel();
		}
		if (mDoubleBackToExitHandler != null) {
			mDoubleBackToExitHandler.removeCallbacks(mDoubleBackToExitCounterReset);
		}
		mDoubleBackToExitPressedOnce = false;

		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.logF();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.logF();
		unsubscribeFromBroadcasts();
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * In case of double-back-to-exit is enabled, uses a short time window to check if back key is pressed twice, calling {@link #onExit()} if is.
	 */
	@Override
	public void onBackPressed() {
		Logger.logF();
		// When enabled, the first press only arms a 2000 ms window, and a second press inside it
		// exits. This relies on the notification and handler created in onCreate.
		if (mDoubleBackToExitEnabled) {
			if (!mDoubleBackToExitPressedOnce) {
				mDoubleBackToExitPressedOnce = true;
				mDoubleBackToExitNotification.show();
				// Reset back-to-exit.
				mDoubleBackToExitHandler.postDelayed(mDoubleBackToExitCounterReset, DOUBLE_BACK_TO_EXIT_TIME_WINDOW);
			}
			else {
				mDoubleBackToExitNotification.cancel();
				// The pending reset is dropped so it cannot run after the exit has started.
				mDoubleBackToExitHandler.removeCallbacks(mDoubleBackToExitCounterReset);
				// onExit runs before super.onBackPressed, which by default finishes the activity.
				onExit();
				super.onBackPressed();
			}
		}
		else {
			onExit();
			super.onBackPressed();
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		Logger.logF();
		super.onAttachFragment(fragment);
		// Weak references let detached fragments be collected. The list is never pruned; cleared
		// references are skipped by the getters.
		mAttachedFragments.add(new WeakReference<Fragment>(fragment));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag stays true until onRestoreInstanceState or onResume runs. A resume without a
		// restore also clears it.
		mIsSavedInstanceState = true;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		mIsSavedInstanceState = false;
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Indicates if the state of this activity has been saved or not. This can be used to avoid calling methods via
	 * handlers etc. after active state has been stopped.
	 *
	 * @return <code>true</code> if the state of this activity has been saved, <code>false</code> if not.
	 */
	public boolean isSavedState() {
		return mIsSavedInstanceState;
	}

	protected List<Fragment> getAttachedFragments() {
		ArrayList<Fragment> ret = new ArrayList<Fragment>();
		for (WeakReference<Fragment> ref : mAttachedFragments) {
			Fragment f = ref.get();
			if (f != null) {
				ret.add(f);
			}
		}
		return ret;
	}

	protected List<Fragment> getAttachedVisibleFragments() {
		ArrayList<Fragment> ret = new ArrayList<Fragment>();
		for (WeakReference<Fragment> ref : mAttachedFragments) {
			Fragment f = ref.get();
			if (f != null && f.isVisible()) {
				ret.add(f);
			}
		}
		return ret;
	}

	/**
	 * Creates broadcast intent filter for this activity.
	 * <p>
	 * Subclasses can implement this if the default filter is not ok.
	 *
	 * @return Broadcast intent filter for this activity.
	 */
	protected IntentFilter createBroadcastIntentFilter() {
		Logger.logF();
		IntentFilter filter = new IntentFilter();
		filter.addAction("fi.solnotec.app.ui.NETWORK_UP");
		filter.addAction("fi.solnotec.app.ui.NETWORK_DOWN");
		return filter;
	}

	/**
	 * Subscribes to broadcast messages.
	 */
	protected void subscribeToBroadcasts() {
		Logger.logF();
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mBroadcastIntentFilter);
	}

	/**
	 * Unsubscribes from broadcast messages.
	 */
	protected void unsubscribeFromBroadcasts() {
		Logger.logF();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}

	/**
	 * Handles the network going down.
	 */
	protected void onOffline() {
		Logger.logF();
		mIsOffline = true;
	}

	/**
	 * Handles the network going up.
	 */
	protected void onOnline() {
		Logger.logF();
		mIsOffline = false;
	}

	/**
	 * Indicates if the offline status has been set i.e. broadcast has been received.
	 *
	 * @return <code>true</code> if the activity is currently offline, <code>false</code> if online.
	 */
	protected boolean isOffline() {
		return mIsOffline;
	}

	/**
	 * Checks network connection status.
	 *
	 * @return <code>true</code> if the device is currently offline, <code>false</code> if online.
	 */
	public boolean checkIsOffline() {
		// This overwrites the broadcast-driven offline state with a direct check.
		mIsOffline = !ConnectionStatusMonitor.checkConnectionStatus();
		return mIsOffline;
	}

	/**
	 * Exit hook for doing some clean-up on application exit.
	 */
	protected void onExit() {
		Logger.logF();
	}

	public void showInBrowser(final int urlStringId) {
		Logger.logF();

		String urlString = null;
		try {
			// An unknown resource id is only logged, and nothing is opened.
			urlString = getResources().getString(urlStringId);
			showInBrowser(urlString);
		}
		catch (final Resources.NotFoundException e) {
			Logger.logE(TAG, "URI string not defined in resources!", e);
		}
	}

	public void showInBrowser(final String url) {
		Logger.logF();

		try {
			// A null url is expected to surface as NullPointerException from parsing, and it is
			// only logged.
			final Uri uri = Uri.parse(url);
			showInBrowser(uri);
		}
		catch (final NullPointerException e) {
			Logger.logE(TAG, "URI string is null!", e);
		}
	}

	public void showInBrowser(final Uri uri) {
		Logger.logF();

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		// When no installed app handles ACTION_VIEW for the URI, startActivity throws
		// ActivityNotFoundException to the caller.
		startActivity(intent);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		if (view == null) {
			// With nothing focused, a throwaway view stands in so getWindowToken still has a
			// receiver.
			view = new View(this);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Hides the Android navigation bar.
	 * <p>
	 * On API <i>18</i> and lower, sets the system UI visibility flags to <code>8</code>. On API <i>19</i> and higher sets the visibility to <code>View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY</code>.
	 */
	public void hideNavigationBar() {
		Logger.logF();
		final View v = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT < 19) {
			// SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from API 19, so older versions take this
			// branch.
			v.setSystemUiVisibility(8);
		}
		else {
			v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Shows the Android navigation bar if it has been previously hidden using {@link #hideNavigationBar()}.
	 */
	public void showNavigationBar() {
		Logger.logF();
		final View v = getWindow().getDecorView();
		if (Build.VERSION.SDK_INT < 19) {
			v.setSystemUiVisibility(View.STATUS_BAR_VISIBLE);
		}
		else {
			// Zero clears every system UI flag on the decor view, not only the ones
			// hideNavigationBar set.
			v.setSystemUiVisibility(0);
		}
	}

	public Uri getUriForDrawable(final int drawableResId) {
		final StringBuilder uriBuilder = new StringBuilder();
		uriBuilder.append(ContentResolver.SCHEME_ANDROID_RESOURCE).append("://");
		uriBuilder.append(getResources().getResourcePackageName(drawableResId)).append("/");
		uriBuilder.append(getResources().getResourceTypeName(drawableResId)).append("/");
		uriBuilder.append(getResources().getResourceEntryName(drawableResId));
		return Uri.parse(uriBuilder.toString());
	}

}
