package fi.solnotec.orion360.watcher;

import fi.solnotec.log.Logger;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.controllable.Rotateable;

/** Watcher for orientation direction. Only direction of rotations is observed.
 * Changes in translations are not included in monitoring.
 */
public class DirectionWatcher extends OrionWatcherBase<Rotateable> {
	/**
	 * Derives the simple name of the enclosing class from an anonymous subclass, so the tag
	 * follows a class rename without editing a string literal.
	 */
	static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

	/**
	 * These are bit positions, not masks. Combine them as 1 << flag, or pass the positions to
	 * setWatcherFlags.
	 */
	public static final int FLAG_WATCH_OUT_ENABLED = 0; // If OUT events should be watched
	public static final int FLAG_WATCH_ENTER_ENABLED = 1; // If ENTER events should be watched
	public static final int FLAG_WATCH_IN_ENABLED = 2; // If IN events should be watched
	public static final int FLAG_WATCH_EXIT_ENABLED = 3; // If EXIT events should be watched
	/**
	 * Watches ENTER and EXIT only: (1 << 1) | (1 << 3) = 2 | 8 = 10.
	 */
	private static final int FLAG_SET_DEFAULT = (1 << FLAG_WATCH_ENTER_ENABLED) | (1 << FLAG_WATCH_EXIT_ENABLED);

	private Listener mListener;

	/**
	 * Status enum
	 */
	public enum Status {
		/**
		 * fromValue maps by ordinal, so this order fixes the int status value: OUT=0, ENTER=1,
		 * IN=2, EXIT=3. It also lines up with the FLAG_WATCH_* positions, so reordering changes
		 * both mappings.
		 */
		OUT,
		ENTER,
		IN,
		EXIT;

		/**
		 * Get status by value
		 *
		 * @param value Status value
		 * @return Status enum
		 */
		public static Status fromValue(int value) {
			for (Status status : values()) {
				if (value == status.ordinal()) {
					return status;
				}
			}
			// Any value outside 0..3 yields null, and listeners then receive a null status.
			return null;
		}
	}


	public interface Listener {
		/**
		 * Watch status event event.
		 *
		 * @param watcher     The watcher that triggered the event.
		 * @param watchedObjs Watched objects that triggered the event.
		 * @param status      Status of the watch.
		 * @param watchedDir  Watched direction.
		 * @param angle       Angle between watched direction and the current direction of the orientation in degrees.
		 */
		void onDirectionWatchStatus(DirectionWatcher watcher, Rotateable watchedObjs, Status status, Vec3F watchedDir, float angle);

	}


	/**
	 * Default constructor.
	 */
	public DirectionWatcher() {
		super(33554433);
		// No listener, direction or range is set here; use setListener and the setters afterwards.
		setWatcherFlagSet(FLAG_SET_DEFAULT);
	}

	/**
	 * Constructor with an initial listener.
	 */
	public DirectionWatcher(Listener listener, Vec3F dir, float rangeDeg) {
		super(33554433);
		// The listener is stored before any native setup call.
		mListener = listener;
		setWatcherFlagSet(FLAG_SET_DEFAULT);
		setWatchDirection(dir);
		setWatchDirectionRangeDeg(rangeDeg);
	}

	/**
	 * Constructor with an initial listener and initial set of flags.
	 */
	public DirectionWatcher(Listener listener, Vec3F dir, float rangeDeg, int flagSet) {
		super(33554433);
		mListener = listener;
		// flagSet is a whole mask, not bit positions; e.g. (1 << FLAG_WATCH_IN_ENABLED) | (1 <<
		// FLAG_WATCH_OUT_ENABLED) = 5.
		setWatcherFlagSet(flagSet);
		setWatchDirection(dir);
		setWatchDirectionRangeDeg(rangeDeg);
	}

	/**
	 * Set a listener for direction events.
	 */
	public synchronized void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Set watch direction.
	 */
	public void setWatchDirection(Vec3F dir) {
		// dir must not be null, since its fields are read here. Only the three components are
		// passed on.
		nativeSetWatchDirection(getOrionObjectID(), dir.x, dir.y, dir.z);
	}

	/**
	 * Set range of direction to check.
	 */
	public void setWatchDirectionRangeRad(float range) {
		// Converts radians to degrees before the native call, which takes degrees: PI/2 becomes
		// 90.
		range = (float)((range * 180.0f) / Math.PI);
		nativeSetWatchDirectionRange(getOrionObjectID(), range);
	}

	/**
	 * Set range of direction to check.
	 */
	public void setWatchDirectionRangeDeg(float range) {
		nativeSetWatchDirectionRange(getOrionObjectID(), range);
	}

	/**
	 * Callback called by native library when a direction event occurs.
	 *
	 * @param watchedObj Watched object that triggered the event.
	 * @param status     Status of the watch.
	 * @param dirX       X-component of the watched direction.
	 * @param dirY       Y-component of the watched direction.
	 * @param dirZ       Z-component of the watched direction.
	 * @param angleDeg   Angle between watched direction and current direction in degrees.
	 */
	@SuppressWarnings("unused")
	private void Java_onDirectionWatchStatus(Object watchedObj, int status,
											 float dirX, float dirY, float dirZ, float angleDeg) {
		// The listener is read under the same lock as setListener, so a concurrent change cannot
		// swap it between the null check and the call. The callback itself runs outside the lock.
		Listener listener;
		synchronized (this) {
			listener = mListener;
		}
		if (listener != null) {
			if (watchedObj instanceof Rotateable) {
				// A new Vec3F is built for every event, so the listener may keep it.
				listener.onDirectionWatchStatus(this, (Rotateable)watchedObj, Status.fromValue(status), new Vec3F(dirX, dirY, dirZ), angleDeg);
			}
			else {
				// Events for objects that are not Rotateable are logged and dropped; the listener
				// is not called.
				Logger.logW(TAG, "In nativeOnDirectionWatchStatus(): Object " + watchedObj.toString() + " is not Rotateable!");
			}
		}
	}

	/* *** Native methods below to OrionEngine library *********************************************/

	private native void nativeSetWatchDirection(int objId, float dirX, float dirY, float dirZ);
	private native void nativeSetWatchDirectionRange(int objId, float rangeDeg);

}
