/*
 * Swaps groups of fragments in and out of layout containers that a subclass registers. A subclass
 * binds each container to its view with initFragmentContainer, registers sets with
 * initFragmentSet, then calls showFragmentSet to move from the current set to another in one
 * transaction. Fragments shared by both sets are kept, the others are removed, and missing ones
 * are created from their class. mCurrentFragmentSet and mPreviousFragmentSet track the last two
 * sets shown, and the pre and post hooks run around each switch.
 */
package fi.solnotec.app.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import fi.solnotec.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base class for activities using fragments.
 * <p>
 * This class provides convenience methods for managing fragment lifecycle through fragment sets.
 *
 */
public class FragmentActivityBase extends SolnotecBaseActivity {
	/** Log tag for this class. */
	@SuppressWarnings("hiding")
	private static final String TAG = FragmentActivityBase.class.getSimpleName();

	/** Splash screen already shown. */
	protected boolean mSplashShown = false;

	/** Fragment containers to manage. */
	protected List<FragmentContainer> mFragmentContainers;
	/** Fragment sets to manage. */
	protected List<FragmentSet> mFragmentSets;
	/** Currently selected fragment set. */
	protected FragmentSet mCurrentFragmentSet;
	/** Previously selected fragment set. */
	protected FragmentSet mPreviousFragmentSet;

	@SuppressWarnings("javadoc")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.logF();

		// Both lists exist only after this point, so calling initFragmentContainer or
		// initFragmentSet before onCreate throws a NullPointerException.
		mFragmentContainers = new ArrayList<FragmentContainer>();
		mFragmentSets = new ArrayList<FragmentSet>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.logF();
	}

	@Override
	protected void onPause() {
		Logger.logF();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Logger.logF();
		super.onDestroy();
	}

	protected void initFragmentContainer(FragmentContainer... containers) {
		Logger.logF();
		for (FragmentContainer container : containers) {
			// findViewById finds the view only after the layout is set, but a container whose view
			// is null is logged and still registered.
			container.view = findViewById(container.resId);
			if (container.view == null) {
				Logger.logW(TAG, "Could not init view for fragment " + container.tag);
			}
			mFragmentContainers.add(container);
		}
	}

	protected void initFragmentSet(FragmentSet... set) {
		Logger.logF();
		mFragmentSets.addAll(Arrays.asList(set));
	}

	protected void showFragmentSet(FragmentSet configuration) {
		Logger.logF();
		// Passing -1 for both animations means neither is overridden, so the sets' own animations
		// are used.
		showFragmentSet(configuration, -1, -1);
	}

	protected void showFragmentSet(FragmentSet configuration, int animEnter, int animExit) {
		Logger.logF();

		// This compares identity, so re-showing the current set does nothing and neither hook
		// runs.
		if (configuration == mCurrentFragmentSet) {
			return;
		}
		preShowFragmentSet(configuration);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Negative arguments fall back to defaults. Enter comes from the new set, and exit comes
		// from the outgoing set, or 0 when no set is shown yet. For example, showFragmentSet(next)
		// while the current set has animExit 5 uses (next.animEnter, 5).
		transaction.setCustomAnimations((animEnter >= 0) ? animEnter : configuration.animEnter, (animExit >= 0) ? animExit : (mCurrentFragmentSet != null) ? mCurrentFragmentSet.animExit : 0);
		if (mCurrentFragmentSet != null) {
			for (FragmentContainer container : mCurrentFragmentSet.containers) {
				Fragment fragment = manager.findFragmentByTag(container.tag);
				if (fragment != null) {
					// FragmentContainer does not override equals, so a fragment is kept only when
					// the same container instance is in both sets.
					if (!configuration.containers.contains(container)) {
						Logger.logD(TAG, "Removing fragment: " + container.tag);
						transaction.remove(fragment);
					}
					else {
						Logger.logD(TAG, "Keeping fragment: " + container.tag);
					}
				}
				else {
					Logger.logW(TAG, "Fragment not found: " + container.tag);
				}
			}
		}
		for (FragmentContainer container : configuration.containers) {
			Fragment fragment = manager.findFragmentByTag(container.tag);
			// A fragment already found by tag is reused. Otherwise one is built with the class's
			// no-argument constructor, and if that fails the container is skipped.
			if (fragment == null) {
				Logger.logD(TAG, "Creating new fragment: " + container.tag);
				try {
					fragment = container.fragment.newInstance();
				}
				catch (IllegalAccessException iae) {
					Logger.logE(TAG, "Could not instantiate fragment: " + container.tag, iae);
				}
				catch (InstantiationException ie) {
					Logger.logE(TAG, "Could not instantiate fragment: " + container.tag, ie);
				}
			}
			// The isAdded check stops a kept fragment from being added a second time.
			if ((fragment != null) && (!fragment.isAdded())) {
				Logger.logD(TAG, "Adding fragment: " + container.tag);
				transaction.add(container.resId, fragment, container.tag);
			}
		}
		// commit only schedules the transaction, but the current and previous set fields change
		// right away, before the fragments actually change.
		transaction.commit();
		mPreviousFragmentSet = mCurrentFragmentSet;
		mCurrentFragmentSet = configuration;
		postShowFragmentSet(configuration);
	}

	protected void preShowFragmentSet(FragmentSet configuration) {}

	protected void postShowFragmentSet(FragmentSet configuration) {}

	public FragmentSet getPreviousFragmentSet() {
		return mPreviousFragmentSet;
	}

	public FragmentSet getCurrentFragmentSet() {
		return mCurrentFragmentSet;
	}

	/**
	 * Returns null when there is no fragment manager or no fragment has that tag.
	 */
	protected Fragment getFragmentByTag(String tag) {
		Logger.logF();

		Fragment fragment = null;
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager != null) {
			fragment = fragmentManager.findFragmentByTag(tag);
		}
		return fragment;
	}

	public static class FragmentContainer {

		public int animEnter = 0;

		public int animExit = 0;

		public int resId;
		public View view = null;
		public Class<? extends Fragment> fragment;
		public String tag;

		@SuppressWarnings("synthetic-access")
		public FragmentContainer(int animEnter, int animExit, int resId, Class<? extends Fragment> fragment, String tag) {
			this.animEnter = animEnter;
			this.animExit = animExit;
			this.resId = resId;
			this.fragment = fragment;
			this.tag = tag;
		}

		@SuppressWarnings("synthetic-access")
		public FragmentContainer(int resId, Class<? extends Fragment> fragment, String tag) {
			this.resId = resId;
			this.fragment = fragment;
			this.tag = tag;
		}

	}

	public static class FragmentSet {

		public int animEnter = 0;

		public int animExit = 0;

		public List<FragmentContainer> containers;

		@SuppressWarnings("synthetic-access")
		public FragmentSet(int animEnter, int animExit, FragmentContainer... containers) {
			this.animEnter = animEnter;
			this.animExit = animExit;
			// The varargs are copied into a list that can grow. A set built with no containers
			// removes every fragment of the current set when shown.
			this.containers = new ArrayList<FragmentContainer>(Arrays.asList(containers));
		}

		@SuppressWarnings("synthetic-access")
		public FragmentSet(FragmentContainer... containers) {
			this.containers = new ArrayList<FragmentContainer>(Arrays.asList(containers));
		}

	}

}
