/*
 * Creates VR frame selector content objects and issues requests for them. createContent reuses an
 * entry from the memory cache keyed by urn and builds a new cached VRFrameJSONContent only on a
 * miss, while createContentNocache always builds one with no cache file. requestVRFrameItemList
 * appends a RequestTask to mTaskQueue, and processNextTask drains the queue at once, oldest first.
 * Each task creates uncached content, sets its request method, body and expected response type,
 * and posts it with its listener.
 */
package fi.solnotec.app.json;

import android.content.Context;

import fi.solnotec.app.R;
import fi.solnotec.content.Cache;
import fi.solnotec.content.Content;
import fi.solnotec.content.JsonContentManager;
import fi.solnotec.log.Logger;

import java.util.ArrayList;

/**
 * Content manager for Virtual Reality Frame Selector service (extends basic JSON Content Manager).
 */
public class VRFrameJSONContentManager extends JsonContentManager {
	protected final static String TAG = VRFrameJSONContentManager.class.getSimpleName();

	private String mServerURIBase;
	private ArrayList<RequestTask> mTaskQueue = new ArrayList<RequestTask>();


	public VRFrameJSONContentManager(Context context, String cachePathPrefix) {
		super(context, cachePathPrefix);
		Logger.logF();
		// Read once here; each request URI is this base with a resource path appended directly,
		// with no separator added.
		mServerURIBase = mContext.getString(R.string.vr_frame_selector_server_uri_base);
	}

	@Override
	public synchronized Content createContent(String urn, int downloadServerIndex) {
		Logger.logF();
		String key = urn;
		// On a cache hit the existing content is returned unchanged, so a different
		// downloadServerIndex passed now is not applied.
		VRFrameJSONContent content = (VRFrameJSONContent) mMemoryCache.get(key);
		if(content == null) {
			content = new VRFrameJSONContent(mContext, this, urn, mCache.getFileFromURI(urn));
			content.setDownloadServerIndex(downloadServerIndex);
			mMemoryCache.put(key, content);
		}
		return content;
	}

	@Override
	public synchronized Content createContentNocache(String urn, int downloadServerIndex) {
		Logger.logF();
		VRFrameJSONContent content = new VRFrameJSONContent(mContext, this, urn, null);
		content.setDownloadServerIndex(downloadServerIndex);
		return content;
	}

	/**
	 * @return The cache where content files are saved
	 */
	public Cache getCache() {
		return mCache;
	}

	class RequestTask {
		public String uriPattern;
		public String uri;
		public VRFrameJSONUpdateListenerBase listener;
		public String requestBody;
		public Content.RequestMethod requestMethod;
		public boolean usernameRequired = false;
		public boolean errorUsernameRequired = false;
		public boolean errorApiKeyRequired = false;
		public VRFrameJSONContent content;
		public VRFrameJSONContent.ResponseType responseType;

		public RequestTask(Content.RequestMethod method, String uri, String requestBody, VRFrameJSONUpdateListenerBase listener, VRFrameJSONContent.ResponseType responseType) {
			this.uriPattern = uri;
			this.listener = listener;
			this.requestBody = requestBody;
			this.responseType = responseType;
			this.requestMethod = method;
		}

		/**
		 * Called first in execute, so each run starts from the stored pattern with both error
		 * flags cleared.
		 */
		private void reset() {
			uri = uriPattern;
			errorUsernameRequired  = false;
			errorApiKeyRequired  = false;
		}

		public void execute() {
			reset();
			content = (VRFrameJSONContent)createContentNocache(uri);
			content.setResponseType(responseType);
			content.setRequestMethod(requestMethod);
			content.setRequestBody(requestBody);
			postRequestNocache(content, listener);
		}
	}

	/**
	 * Request VR Frame item list from server.
	 * Results will be announced to listener.
	 * @param listener Listener for Content download events.
	 */
	public synchronized void requestVRFrameItemList(VRFrameJSONUpdateListenerBase listener) {
		Logger.logF();
		String URI = mServerURIBase + mContext.getString(R.string.vr_frame_selector_json_vrframes_list);
		// GET with an empty body; the VR_FRAME_ITEM_LIST type makes the content parse the
		// downloaded JSON into a VRFrameItemList.
		mTaskQueue.add(new RequestTask(Content.RequestMethod.GET, URI, "", listener, VRFrameJSONContent.ResponseType.VR_FRAME_ITEM_LIST));
		processNextTask();
	}

	public synchronized void release(String urn, VRFrameJSONUpdateListenerBase listener, VRFrameJSONContent content) {
		super.releaseContent(urn, listener, content);
		Logger.logF();
	}

	private synchronized void processNextTask() {
		Logger.logF();
		// A task is removed only after execute returns, so an exception from execute leaves it at
		// the head of the queue.
		while(mTaskQueue.size() > 0) {
			RequestTask task = mTaskQueue.get(0);
			task.execute();
			mTaskQueue.remove(0);
		}
	}
}
