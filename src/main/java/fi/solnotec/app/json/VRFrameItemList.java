package fi.solnotec.app.json;

import android.content.Context;

import fi.solnotec.app.R;
import fi.solnotec.content.JSONObjectSerializable;
import fi.solnotec.content.JSONUtil;
import fi.solnotec.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class storing a list of Virtual Reality frame items.
 */
public class VRFrameItemList implements JSONObjectSerializable {
	protected final static String TAG = VRFrameItemList.class.getSimpleName();
	
	private final static String JSON_TAG_VERSION = "version";
	private final static String JSON_TAG_PRODUCTS = "products";

	private Context mContext = null;
	private ArrayList<VRFrameItem> mVRFrames = new ArrayList<VRFrameItem>();
	private VRFrameItem mSelectedVRFrame = null;
	
	protected ArrayList<VRFrameItemListListener> mListeners = new ArrayList<VRFrameItemListListener>();
		
	public VRFrameItemList(Context context) {
		Logger.logF();
		mContext = context;
	}
	
	/**
	 * Only JSONException is caught; runtime exceptions from parsing propagate. No listeners exist
	 * yet, so the update notification from this parse reaches nobody.
	 */
	public VRFrameItemList(Context context, JSONObject root) {
		Logger.logF();
		mContext = context;
		try {
			parseJSON(root);
		} catch (JSONException e) {
			Logger.logE(TAG, "Failed to parse JSON object", e);
		}
	}

	@Override
	public void parseJSON(JSONObject root) throws JSONException {
		Logger.logF();
		// Parsing appends to mVRFrames and never clears it. Parsing twice duplicates items with
		// the same productId.
		if (root != null) {
			boolean changed = false;
			String version = JSONUtil.parseString(root, JSON_TAG_VERSION, null);
			if (version == null) {
				Logger.logE(TAG, "JSON version = NULL!");
			} else if (checkJSONVersion(version)) {
				Logger.logI(TAG, "JSON version " + version + " is supported.");
				// optJSONObject returns null for a missing key instead of throwing, so a missing
				// products tag is only logged.
				JSONObject vrframes = root.optJSONObject(JSON_TAG_PRODUCTS);
				if (vrframes != null) {
					// names() is null when the products object is empty.
					JSONArray names = vrframes.names();
					if (names != null) {
						for (int i = 0; i < names.length(); i++) {
							String id = names.getString(i);
							// Every item is parsed with the top-level version. productId is taken
							// from the JSON key after construction.
							VRFrameItem vrFrame = new VRFrameItem(mContext, version, vrframes.optJSONObject(id));
							if (vrFrame != null && vrFrame.isValid()) {
								vrFrame.productId = id;
								mVRFrames.add(vrFrame);
								changed = true;
							}
						}
						// One notification per parse, not one per item.
						if (changed) {
							notifyVRFrameItemListUpdated();
						}
					} else {
						Logger.logE(TAG, "No products found from VR Frame list JSON!");
					}
				} else {
					Logger.logE(TAG, "No products tag in VR Frame list JSON!");
				}
			} else {
				Logger.logE(TAG, "JSON version " + version + " is not supported!");
			}
		} else {
			Logger.logE(TAG, "JSON root = NULL!");
		}
	}

	@Override
	public JSONObject serializeJSON() throws JSONException {
		JSONObject json = new JSONObject();
		return json;
	}

	/**
	 * @param version JSON object version to check.
	 * @return TRUE if version is supported by this application.
	 */
	private boolean checkJSONVersion(String version) {
		Logger.logF();
		boolean ok = false;
		String[] versions = mContext.getResources().getStringArray(R.array.vr_frame_selector_supported_api_versions);
		for (String v : versions) {
			if (v.equalsIgnoreCase(version)) {
				ok = true;
				break;
			}
		}
		return ok;
	}
	
	/**
	 * Merge content from another VR Frame list.
	 * @param newList Other VR Frame list. Items in this list are added or replace old ones.
	 */
	public void merge(VRFrameItemList newList) {
		Logger.logF();
		// Each merged item triggers its own notification. newList must be non-null.
		for (VRFrameItem vrFrame : newList.getVRFrameItems()) {
			addReplaceVRFrameItem(vrFrame.productId, vrFrame);
		}
	}

	/**
	 * Add a VR Frame item to the end of list.
	 * @param vrFrame VR Frame item to add.
	 */
	public void addVRFrameItem(VRFrameItem vrFrame) {
		Logger.logF();
		if (vrFrame != null) {
			if (vrFrame.isValid()) {
				mVRFrames.add(vrFrame);
				notifyVRFrameItemListUpdated();
			} else {
				Logger.logW(TAG, "Cannot add VR Frame item: invalid");
			}
		} else {
			Logger.logW(TAG, "Cannot add VR Frame item: null");
		}		
	}
	
	/**
	 * Add a VR Frame item to the end of list; replace item with same product id if it exists.
	 * @param productId Product ID of VR Frame item to add.
	 * @param vrFrame VR Frame item to add.
	 */
	public void addReplaceVRFrameItem(String productId, VRFrameItem vrFrame) {
		Logger.logF();
		if (vrFrame != null) {
			if (vrFrame.isValid()) {
				// An existing item with the same id is replaced in place, so list order is kept.
				// Items without a match are appended.
				VRFrameItem oldVRFrame = getVRFrameItem(vrFrame.productId);
				if (oldVRFrame != null) {
					Logger.logD(TAG, "Replacing VR Frame item: " + vrFrame.productId);
					int index = mVRFrames.indexOf(oldVRFrame);
					if (index >= 0) {
						mVRFrames.remove(index);
						mVRFrames.add(index, vrFrame);
					} else {
						Logger.logW(TAG, "Cannot replace VR Frame item: not found");
						mVRFrames.add(vrFrame);
					}
				} else {
					mVRFrames.add(vrFrame);
				}
				notifyVRFrameItemListUpdated();
			} else {
				Logger.logW(TAG, "Cannot add VR Frame item: invalid");
			}
		} else {
			Logger.logW(TAG, "Cannot add VR Frame item: null");
		}
	}
	
	/**
	 * Remove VR Frame item from list.
	 * @param vrFrame VR Frame item to remove.
	 */
	public void removeVRFrameItem(VRFrameItem vrFrame) {
		Logger.logF();
		if (vrFrame != null) {
			if (mVRFrames.contains(vrFrame)) {
				mVRFrames.remove(vrFrame);
				notifyVRFrameItemListUpdated();
			} else {
				Logger.logW(TAG, "Cannot remove VR Frame item: not found");
			}
		} else {
			Logger.logW(TAG, "Cannot remove VR Frame item: null");
		}
	}

	/**
	 * Get VR Frame item from list.
	 * @param productId Product ID of wanted VR Frame item.
	 * @return Queried VR Frame item or NULL if not found.
	 */
	public VRFrameItem getVRFrameItem(String productId) {
		Logger.logF();
		for (VRFrameItem item : mVRFrames) {
			// Matching ignores case. Every stored item must have a non-null productId; a null
			// productId argument matches nothing.
			if (item.productId.equalsIgnoreCase(productId)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Get VR Frame items.
	 * @return All VR Frame items in this list.
	 */
	public ArrayList<VRFrameItem> getVRFrameItems() {
		Logger.logF();
		// Returns the internal list itself. Changes made through it send no notification.
		return mVRFrames;
	}
	
	/**
	 * Select a VR Frame.
	 * The selected VR Frame item must exist in this list.
	 * @param vrFrame VR Frame item to select.
	 */
	public void setSelected(VRFrameItem vrFrame) {
		Logger.logF();
		// Null clears the selection. contains uses equals, which VRFrameItem does not override, so
		// the same instance must be in the list.
		if (vrFrame == null || mVRFrames.contains(vrFrame)) {
			mSelectedVRFrame = vrFrame;
		} else {
			Logger.logW(TAG, "Attempt to select an item that does not exist!");
		}
	}

	/**
	 * @return Selected VR Frame item.
	 */
	public VRFrameItem getSelected() {
		Logger.logF();
		return mSelectedVRFrame;
	}

	/**
	 * Add a VR Frame item update listener.
	 * @param listener VR Frame item update listener.
	 */
	public void addListener(VRFrameItemListListener listener) {
		Logger.logF();
		if (listener != null) {
			// Duplicates are allowed, and a listener added twice is notified twice. Removing drops
			// one occurrence.
			mListeners.add(listener);
		} else {
			Logger.logW(TAG, "Cannot add list listener: null");
		}
	}

	/**
	 * Remove a VR Frame item update listener.
	 * @param listener VR Frame item update listener.
	 */
	public void removeListener(VRFrameItemListListener listener) {
		Logger.logF();
		if (listener != null) {
			if (mListeners.contains(listener)) {
				mListeners.remove(listener);
			} else {
				Logger.logW(TAG, "Cannot remove list listener: not added");
			}
		} else {
			Logger.logW(TAG, "Cannot remove list listener: null");
		}
	}
	
	protected void notifyVRFrameItemListUpdated() {
		Logger.logF();
		// Listeners run synchronously on the caller's thread. Adding or removing a listener from
		// inside a callback ends the loop with ConcurrentModificationException.
		for (VRFrameItemListListener l : mListeners) {
			l.onVRFrameItemListUpdated();
		}		
	}

	/**
	 * Abstract event listener interface for VR Frame item list.
	 */
	public static interface VRFrameItemListListener {
		/**
		 * Called when list content is updated.
		 */
		public void onVRFrameItemListUpdated();
	}
}
