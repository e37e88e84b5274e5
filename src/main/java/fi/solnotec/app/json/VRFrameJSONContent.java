package fi.solnotec.app.json;

import android.content.Context;

import fi.solnotec.content.JsonContent;
import fi.solnotec.log.Logger;

import java.io.File;
import java.util.Iterator;

/**
 * JSON Content for Virtual Reality Frame Selector service (extends basic JSON Content).
 */
public class VRFrameJSONContent extends JsonContent {
	/**
	 * Type of components in the Selector Service.
	 */
	public enum ResponseType {
		/** Unknown response type */
		UNKNOWN,
		/** VR Frame selector service response type */ 
		VR_FRAME_ITEM_LIST,
	}

	protected final static String TAG = VRFrameJSONContent.class.getSimpleName();
	private final static int DOWNLOAD_PROGRESS_MAX = 100;

	protected Context mContext = null;
	/**
	 * realize parses nothing until this is set to VR_FRAME_ITEM_LIST.
	 */
	protected VRFrameJSONContent.ResponseType mResponseType = VRFrameJSONContent.ResponseType.UNKNOWN;
	private VRFrameItemList mVRFrameItemList = null;

	public VRFrameJSONContent(Context context, VRFrameJSONContentManager manager, String uri, File file) {
		super(manager, uri, file);
		mContext = context;
		Logger.logF();
	}

	/**
	 * This is invoked by VRFrameJSONContentManager when the request is queued and 
	 * answer is expected.
	 * @param responseType Expected response type of request.
	 */
	public void setResponseType(VRFrameJSONContent.ResponseType responseType) {
		Logger.logF();
		mResponseType = responseType;
	}
	
	/**
	 * @return Expected response type of request.
	 */
	public ResponseType getResponseType() {
		Logger.logF();
		return mResponseType;
	}

	/**
	 * This is invoked after successful download to parse to VR Frame item list from JSON.
	 * @return Data object parsed from JSON or null if parsing fails.
	 */
	public VRFrameItemList parseVRFrameItemListResponse() {
		// mJson is dropped after the first parse. Later calls return the same list without parsing
		// again.
		if (mJson != null) {
			mVRFrameItemList = new VRFrameItemList(mContext, mJson);
			mJson = null;
		}
		return mVRFrameItemList;
	}

	/**
	 * This is invoked after JSON has been parsed into data object to get the object.
	 * @return Parsed VR Frame item list or null if parsing has not been done yet (or failed).
	 */
	public VRFrameItemList getVRFrameItemListResponse() {
		Logger.logF();
		return mVRFrameItemList;
	}
	
	@Override
	public boolean isReady() {
		Logger.logF();
		// Ready only once a list has been parsed.
		return mVRFrameItemList != null;
	}

	protected boolean realize(byte[] bytes) {
		Logger.logF();
		boolean returnValue = false;
		// Parsing only happens when the base class accepts the bytes.
		boolean processed = super.realize(bytes);

		if (processed) {
			switch (mResponseType) {
			case VR_FRAME_ITEM_LIST:
				mVRFrameItemList = parseVRFrameItemListResponse();
				// Null only when there was no JSON to parse and no earlier list.
				if (mVRFrameItemList != null) {
					returnValue = true;
				}
				break;
			default:
				break;
			}
		}
		return returnValue;
	}
	
	@SuppressWarnings("unchecked")
	protected synchronized void notifyOnContentDownloadProgress(int progress, int total) {
		Logger.logF();
		// A total of zero or less means no known length. It is only logged, and listeners get
		// nothing.
		if (total > 0) {
			// Scales progress to 0..100, for example 512 of 2048 gives 25. This is int arithmetic,
			// so it overflows once progress exceeds 21,474,836.
			int percentage = progress * DOWNLOAD_PROGRESS_MAX / total;
			Object l = null;		
			for (Iterator iterator = mDownloadListeners.iterator(); iterator.hasNext();) {
				l = iterator.next();
				// Listeners of other types are skipped. A listener in both lists is told twice.
				if (l != null && l instanceof VRFrameJSONUpdateListenerBase) {
					((VRFrameJSONUpdateListenerBase)l).onJSONDownloadProgress(this, percentage, DOWNLOAD_PROGRESS_MAX);
				}
			}
			for (Iterator iterator = mRealizedListeners.iterator(); iterator.hasNext();) {
				l = iterator.next();
				if (l != null && l instanceof VRFrameJSONUpdateListenerBase) {
					((VRFrameJSONUpdateListenerBase)l).onJSONDownloadProgress(this, percentage, DOWNLOAD_PROGRESS_MAX);
				}
			}
		} else {
			Logger.logD(TAG, "Download progress=" + progress + " total=" + total);
		}
	}

	/**
	 * target must be a VRFrameJSONUpdateListenerBase, otherwise the cast throws
	 * ClassCastException.
	 */
	protected synchronized void notifyOnContentDownloadRedirected(Object target, String newURI) {
		Logger.logF();
		((VRFrameJSONUpdateListenerBase)target).onJSONDownloadRedirected(this, newURI);
	}

	protected synchronized boolean notifyOnContentDownloadReady(Object target) {
		Logger.logF();
		return ((VRFrameJSONUpdateListenerBase)target).onJSONDownloadReady(this);
	}

	protected synchronized boolean notifyOnContentReady(Object target) {
		Logger.logF();
		return ((VRFrameJSONUpdateListenerBase)target).onJSONReady(this);
	}
	
	protected synchronized boolean notifyOnContentRetrievalError(Object target) {
		Logger.logF();
		return ((VRFrameJSONUpdateListenerBase)target).onJSONRetrievalError(this);
	}
}
