/*
 * Downloads one Content's data on a background AsyncTask and records the outcome in result.
 * doInBackground waits for a network connection, then calls executeDownload, which opens the
 * connection and returns true when a redirect or another server address calls for a new attempt.
 * On HTTP 200, processHttpOK saves the body to the content's cache file, or keeps it in memory
 * when there is no cache file but realized listeners wait, and then realizes the content. Progress
 * goes through onProgressUpdate(int,int) and publishProgress to the content on the UI thread.
 * onPostExecute or onCancelled finally tells the content that downloading has finished.
 */
package fi.solnotec.content;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;
import fi.solnotec.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ContentDownloader extends AsyncTask<Void, Integer, Void> implements FileUtils.ProgressListener {

	public static final String TAG = "ContentDownloader";
	/**
	 * Each wait for connectivity lasts this long before the loop checks cancellation and the cache
	 * fallback again.
	 */
	private static final int CONNECTION_RETRY_TIMEOUT_MS	= 3000; // milliseconds


	private Content mContent = null;
	/**
	 * Set by executeDownload for each attempt and disconnected and cleared in doInBackground's
	 * finally block, so every redirect or server retry opens a fresh connection.
	 */
	public HttpURLConnection connection = null;
	/**
	 * Last HTTP response code, 0 if no response was read; getErrorMessage appends it for
	 * HTTP_ERROR.
	 */
	public int statuscode = 0;
	/**
	 * Stays PENDING until an outcome is decided; processHttpOK turns a still PENDING result into
	 * OK.
	 */
	public ContentStatus result = ContentStatus.PENDING;

	
	public ContentDownloader(Content content) {
		this.mContent = content;
	}

	
	protected Void doInBackground(Void... dummy) {
		if(this.mContent != null) {
			Thread.currentThread().setName("AsyncTask: " + getClass().getName());
					
			// Connect and execute request
			boolean retry = true;
			// While offline, the loop ends only on cancellation or when a non-priority content
			// already has a cached copy; a priority content, or one with nothing cached, keeps
			// waiting. Any exception ends the loop.
			while(retry) {
				try {
					// Wait for connection
					if(!ConnectionStatusMonitor.waitConnection(CONNECTION_RETRY_TIMEOUT_MS, 1))
					{
						// Still no connection after retry timeout
						if (isCancelled()) {
							// Task cancelled
							this.result = ContentStatus.CANCELLED;
							return null;
						} else if (this.mContent.isPriorityCached() == false && this.mContent.isCached()) {
							// If there is cached content and the content is not a high priority content, then return a timeout.
							// Otherwise, continue waiting connection.
							this.result = ContentStatus.CONNECTION_TIMEOUT;
							return null;
						}
						// Continue waiting connection
						continue;
					}
					// Got connection, do it
					retry = executeDownload();
					
				} catch (ConnectException e) {
					// ConnectException is a SocketException subclass, so it must be caught first
					// to keep the CONNECTION_REFUSED status.
					this.result = ContentStatus.CONNECTION_REFUSED;
					retry = false;
					Logger.logE(TAG, Log.getStackTraceString(e));
					
				} catch (SocketException e) {
					// Any other socket error is reported with the same status as a read timeout.
					this.result = ContentStatus.SOCKET_TIMEOUT;
					retry = false;
					Logger.logW(TAG, "Socket exception: " + e.getMessage() + ", uri = " + mContent.mUri);
					
				} catch (SocketTimeoutException e) {
					this.result = ContentStatus.SOCKET_TIMEOUT;
					retry = false;
					Logger.logW(TAG, "Socket timeout, uri =  " + mContent.mUri);
					
			    } catch (IllegalStateException e) {
			    	this.result = ContentStatus.INTERNAL_ERROR;
			    	retry = false;
					Logger.logW(TAG, "Illegal state, uri =  " + mContent.mUri + " " + e.toString());
			    	
				} catch (IOException e) {
			    	// Caught last because the socket exceptions above are IOException subclasses.
			    	this.result = ContentStatus.INTERNAL_ERROR;
			    	retry = false;
					Logger.logE(TAG, Log.getStackTraceString(e));
					
				} finally {
			    	// Cleanup connection
			    	if(this.connection != null) {
				    	// Runs after every attempt, including the offline continue, so a retry
				    	// never reuses the previous connection.
				    	this.connection.disconnect();
			    		this.connection = null;
			    	}
				}
			}

			Thread.currentThread().setName("AsyncTask: " + getClass().getName() + " (finished)");			
		}
		else {
			Logger.logW(TAG, "Warning! Could not make HTTP request, Content was not defined");
	    	this.result = ContentStatus.INTERNAL_ERROR;
		}
		return null;
	}

	
	/**
	 * Returns true only when mDownloadUri was changed for another attempt (redirect or next
	 * server); false means the attempt is over and result holds its status, except for a redirect
	 * without a Location header.
	 */
	private boolean executeDownload() throws IOException {
		
		// Check URI
		if(mContent.mDownloadUri == null) {
			Logger.logW(TAG, "Warning! Could not make HTTP request, URI was not defined");
	    	this.result = ContentStatus.UNDEFINED_URI;
	    	return false;
		}
		else if(Uri.parse(mContent.mDownloadUri).getHost() == null) {
			Logger.logW(TAG, "Warning! Could not make HTTP request, Host was not defined for URI: " + mContent.mDownloadUri);
	    	this.result = ContentStatus.INVALID_URI;
	    	return false;
		}

		// Prepare connection
		this.connection = mContent.createConnection();
		if(this.connection == null) {
			this.result = ContentStatus.HTTP_ERROR;
			return false;
		}
		else if(isCancelled()) {
			this.result = ContentStatus.CANCELLED;
			return false;
		}
		
    	// Connect
		this.connection.connect();
		
		// Checked again because connect() may block; a cancelled task stops before reading the
		// response.
		if(isCancelled()) {
			this.result = ContentStatus.CANCELLED;
			return false;
		}

		this.statuscode = this.connection.getResponseCode();
		
		if(this.statuscode != HttpURLConnection.HTTP_OK) {
			Logger.logW(TAG, "HTTP response (" + this.statuscode + "): " + this.connection.getResponseMessage() + ", url = " + this.connection.getURL().toString());
		}
		
		// Handle response code
		switch(this.statuscode) {
	
		// Success
		case HttpURLConnection.HTTP_OK:
			return processHttpOK();
	
		// Redirection
		case HttpURLConnection.HTTP_MOVED_TEMP: // 302
		case HttpURLConnection.HTTP_MOVED_PERM: // 301
			{
				// Retry with new URL
				String newUrl = this.connection.getHeaderField("Location");
				if(newUrl != null) {
					// A relative Location is resolved against the URL that answered.
					mContent.mDownloadUri = new URL(this.connection.getURL(), newUrl).toString();
					Logger.logD(TAG, "HTTP response (" + this.statuscode + "): " + this.connection.getResponseMessage() + ", url = " + mContent.mDownloadUri);
					return true; // retry
				}
				else {
					Logger.logW(TAG, "HTTP response (" + this.statuscode + "): " + this.connection.getResponseMessage() + ", 'Location' header missing");
				}
			}			
			break;
	
		// Not found
		case HttpURLConnection.HTTP_NOT_FOUND:
			{
				// If other server addresses exists, then retry with next address
				String nextServerUri = mContent.getNextServerAddress();
				if(nextServerUri == null)
				{
					this.result = ContentStatus.HTTP_NOT_FOUND;
				}
				else
				{
					mContent.mDownloadUri = nextServerUri;
					return true; // retry
				}
			}
			break;
	
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			this.result = ContentStatus.UNAUTHORIZED;
			break;
	
		// Every other code, such as 500 or 304, ends as HTTP_ERROR, and getErrorMessage shows the
		// number.
		default:
			this.result = ContentStatus.HTTP_ERROR;
			break;
		}
		return false; // dont try again
	}


	/**
	 * Always returns false, since a 200 response never needs another attempt; only result tells
	 * success from failure.
	 */
	private boolean processHttpOK() throws IOException {
		InputStream input = null;
		FileOutputStream output = null;		
		try {
			// Read content length header
			input = new BufferedInputStream(this.connection.getInputStream());

			if(isCancelled()) {
				this.result = ContentStatus.CANCELLED;
				return false;
			}
			
			// getContentLength gives -1 when the length header is missing, so total is either the
			// byte count or -1.
			int totalIncomingBytes = this.connection.getContentLength();
			if(totalIncomingBytes < 0)	// can be negative if header is missing
				totalIncomingBytes = -1;

			// Reports 0 of total before any data arrives, so listeners see the start and the
			// expected size.
			this.onProgressUpdate(0, totalIncomingBytes);
			
			// Save content
			File cacheFile = mContent.getCacheFile();
			if(cacheFile != null) {
				output = new FileOutputStream(cacheFile);
				int bytesRead = FileUtils.saveFully(input, output, this, totalIncomingBytes);
				if(bytesRead < 0) {
					// The saveFully call was interrupted (connection error or task canceled)
					this.result = ContentStatus.SOCKET_TIMEOUT;
					// Incomplete file must be removed from cache
					cacheFile.delete();
				}
				
				if(isCancelled()) {
					this.result = ContentStatus.CANCELLED;
					return false;
				}
				
				// The content is realized from the file only after a complete save, and only when
				// it is not ready yet and someone waits for it; otherwise the file just stays in
				// the cache.
				if(bytesRead >= 0 && mContent.isReady() == false && mContent.getRealizedListenerCount() > 0) {
					mContent.realize(cacheFile);
				}
			}
			else if(mContent.getRealizedListenerCount() > 0 && mContent.isReady() == false) { // Need to store content temporarily in memory
				
				byte[] bytes = FileUtils.readFully(input, this, totalIncomingBytes);

				if(isCancelled()) {
					this.result = ContentStatus.CANCELLED;
					return false;
				}

				mContent.realize(bytes);
			}

			// A response that was read but still left the content not ready for its waiting
			// listeners counts as invalid content.
			if(ContentStatus.PENDING == this.result && mContent.isReady() == false && mContent.getRealizedListenerCount() > 0)
				this.result = ContentStatus.INVALID_RESPONSE_CONTENT;
			
		} finally {
			// Cleanup stream
			if(input != null) {
				try { input.close(); } catch (IOException e) { Logger.logE(TAG, Log.getStackTraceString(e)); } 
			}
			if(output != null) {
				try { output.close(); } catch (IOException e) { Logger.logE(TAG, Log.getStackTraceString(e)); } 
			}
		}

		// Reached only on the success path; an exception from the block above skips it and the
		// catch in doInBackground sets the status.
		if(ContentStatus.PENDING == result)
			result = ContentStatus.OK;
		
		return false;
	}


	/**
	 * Listener callback used by FileUtils on the background thread; the return value tells the
	 * copy whether to go on, and it is false once the task is cancelled.
	 */
	@Override
	public boolean onProgressUpdate(int progress, int total) {
		boolean resume = true;
		if(isCancelled() == false) {
			publishProgress((Integer)progress, (Integer)total);
		}
		else {
			resume = false;
		}
		return resume;
	}


	/**
	 * Runs on the UI thread; progress[0] is the byte count so far, progress[1] the total or -1.
	 */
	@Override
	public void onProgressUpdate(Integer...progress) {		
		mContent.onContentDownloadProgress(progress[0], progress[1]);
	}
	

	@Override
	protected void onPostExecute(Void dummy) {
		if(this.mContent != null) {
			// A changed download URI (after a redirect or a switch to another server) is reported
			// to the content before the finish notice.
			if(this.mContent.mDownloadUri != null && !this.mContent.mDownloadUri.equals(this.mContent.mUri))
			{
				mContent.onContentDownloadRedirected(this.mContent.mDownloadUri);
			}
			mContent.onContentDownloadingFinished();
		}
	}
	
	
	/**
	 * AsyncTask calls this instead of onPostExecute for a cancelled task, so the content still
	 * learns that downloading ended.
	 */
	@Override
	protected void onCancelled() {
		result = ContentStatus.CANCELLED;
		if(this.mContent != null) {
			this.mContent.onContentDownloadingFinished();
		}		
	}

	
	public String getErrorMessage() {
    	if(result == ContentStatus.HTTP_ERROR){
    		return result.description + " (" + this.statuscode + ")";
    	}
    	else {
    		return result.description;
    	}
	}
}
