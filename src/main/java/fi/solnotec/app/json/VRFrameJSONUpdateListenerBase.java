package fi.solnotec.app.json;

import fi.solnotec.content.JsonContent;
import fi.solnotec.log.Logger;

/**
 * Base class for API listeners supporting VRFrame JSON responses.
 *
 */
abstract public class VRFrameJSONUpdateListenerBase {
	/** Log tag for this class. */
	protected static final String TAG = VRFrameJSONUpdateListenerBase.class.getSimpleName();

	/**
	 * Default constructor.
	 */
	public VRFrameJSONUpdateListenerBase() {
		Logger.logF();
	}

	/**
	 * Handles JSON data download progress.
	 *
	 * @param content Content for which the download progress updated.
	 * @param dataBytesRead Number of bytes read by now.
	 * @param totalDataBytes Total number of bytes to download.
	 */
	protected void onJSONDownloadProgress(final JsonContent content, final int dataBytesRead, final int totalDataBytes) {
		Logger.logD(TAG, "Downloading VR Frame JSON (" + dataBytesRead + "/" + totalDataBytes + ")");
	}

	/**
	 * Handles JSON data download redirects.
	 *
	 * @param content Content for which the response is redirected.
	 * @param newLocation New location to which the response is redirected.
	 */
	protected void onJSONDownloadRedirected(final JsonContent content, final String newLocation) {
		Logger.logF();
	}

	/**
	 * Handles errors retrieving JSON data.
	 *
	 * @param content Content for which the response retrieval is failed.
	 * @return <code>true</code> if the error is consumed here, <code>false</code> if propagated to the next level in hierarchy.
	 */
	protected boolean onJSONRetrievalError(final JsonContent content) {
		Logger.logF();
		return false;
	}

	/**
	 * Handles JSON data download readiness.
	 *
	 * @param content Content for which the download has finished.
	 * @return <code>true</code> if the response is consumed here, <code>false</code> if propagated to the next level in hierarchy.
	 */
	protected boolean onJSONDownloadReady(final JsonContent content) {
		Logger.logF();
		return false;
	}

	/**
	 * Handles JSON data readiness.
	 *
	 * @param content Content for which the response has been successfully loaded and parsed.
	 * @return <code>true</code> if the data is consumed here, <code>false</code> if unusable data should be reported.
	 */
	protected boolean onJSONReady(final JsonContent content) {
		Logger.logF();

		boolean status = false;
		// The cast assumes every content delivered here is a VRFrameJSONContent; any other
		// JsonContent subtype throws ClassCastException before the switch.
		VRFrameJSONContent updateContent = (VRFrameJSONContent) content;

		switch (updateContent.getResponseType()) {
			case VR_FRAME_ITEM_LIST: {
				status = onJSONVRFrameItemListResponse(updateContent, updateContent.getVRFrameItemListResponse());
				break;
			}
			default: {
				Logger.logW(TAG, "Unknown JSON content type!");
				break;
			}
		}

		// A false status covers both an unknown response type and a handler that declined the
		// response.
		if (!status) {
			Logger.logW(TAG, "JSON response not consumed!");
		}

		// Unconsumed or unknown responses are logged and reported upward as unusable data.
		return status;
	}

	/**
	 * The default returns false, so without an override every item list response logs "not
	 * consumed".
	 */
	protected boolean onJSONVRFrameItemListResponse(final VRFrameJSONContent content, final VRFrameItemList response) {
		Logger.logF();
		return false;
	}

}
