/*
 * Realizes an already cached Content from its cache file on a background thread, then reports
 * loading as finished on the UI thread.
 */
package fi.solnotec.content;

import android.os.AsyncTask;
import android.util.Log;

import fi.solnotec.log.Logger;

import java.io.IOException;

public class ContentLoader extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "ContentLoader";
	private Content mContent = null;
	
	
	protected ContentLoader(Content content) {
		this.mContent = content;
	}

	
	protected Void doInBackground(Void... params) {
		Thread.currentThread().setName("AsyncTask: " + getClass().getName());
		try {
			mContent.realize(mContent.getCacheFile());
		}
		catch(IOException e) {
			// A failed read is only logged; onPostExecute still reports the finish.
			Logger.logE(TAG, Log.getStackTraceString(e));
		}
		finally {
			Thread.currentThread().setName("AsyncTask: " + getClass().getName() + " (finished)");
		}
		return null;
	}
	

	@Override
	protected void onPostExecute(Void dummy) {
		mContent.onContentLoadingFinished();
	}

}
