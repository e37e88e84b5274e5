package fi.solnotec.orion360.watcher;

import fi.solnotec.orion360.OrionObject;

/** Interface for Orion Watcher class.
 */
public interface OrionWatcher<T extends OrionObject> {

	/** Check if watcher flag is set.
	 *
	 * @param flag Flag to check (bit position).
	 * @return True if flag is set, otherwise false.
	 */
	boolean isWatcherFlagSet(int flag);

	/** Reset watcher flags, i.e. used for enabling watcher flags after deactivating.
	 * This will clear old flags.
	 *
	 * @param flagSet Watcher flags as int's.
	 */
	void resetWatcherFlags(int... flagSet);

	/** Set watcher flags.
	 *
	 * @param flagSet Watcher flags as int's.
	 */
	void setWatcherFlags(int... flagSet);

	/** Clear watcher flags.
	 *
	 * @param flagSet Watcher flags as int's.
	 */
	void clearWatcherFlags(int... flagSet);

	/** Clear all flags.
	 */
	void clearWatcherFlags();

	/** Bind a watched object.
	 *
	 * @param watchedObj Object observed by the watcher.
	 */
	void bindWatchedObject(T watchedObj);

	/** Release a watched object.
	 * Must be released before deleting the object.
	 *
	 * @param watchedObj Object observed by the watcher.
	 */
	void releaseWatchedObject(T watchedObj);

}
