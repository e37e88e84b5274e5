/*
 * Polls a JSON endpoint, whose URL comes from a string resource, and reports its play-control
 * state to one listener. startJSONPolling posts a Runnable on a Handler bound to the calling
 * thread. Each run starts a PCJSONParserTask, which fetches the JSON in the background. Back on
 * the UI thread it maps "state" to a PlayControlMode, calls the listener and reposts the same
 * Runnable after mPollingDelay. The "uuid" of each response is kept in mID and sent with the next
 * request. stopPolling relies on the Handler created by the first start.
 */
package fi.solnotec.template.main;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackControl {
    static String TAG = PlaybackControl.class.getSimpleName();

    protected PlayerControlListener mPlayerControlListener = null;
    protected Activity mActivity = null;
    private static String mUrl = "";
    private String mID = null;
    /**
     * Milliseconds between polls, counted from the end of one response's handling, so a 5000 ms
     * delay and a 1 s fetch give about 6 s per cycle.
     */
    private long mPollingDelay = 5000;
    private Handler mHandler;
    private Runnable mRunnable;
    private PCJSONParserTask mTask;

    public enum PlayControlMode {
        FREE, OFF, TIMESET
    }

    public interface PlayerControlListener {
        void onPlayControlStateChanged(PlayControlMode mode, String ID, String time);
    }

    public void setPlayerControlListener(PlayerControlListener listener) {
        mPlayerControlListener = listener;
    }

    private static final String STATE = "state";
    private static final String UUID = "uuid";
    private static final String TIMESTAMP = "value";

    public PlaybackControl(Activity activity) {
        Logger.logD(TAG, "Creating Playback control...");
        mActivity = activity;
        mUrl = mActivity.getResources().getString(R.string.playback_control_json);
    }

    public void startPolling() {
        startJSONPolling();

    }

    public void stopPolling(){
        mHandler.removeCallbacksAndMessages(null);
        // A request in flight would report and queue the next one.
        if (mTask != null) {
            mTask.cancel(false);
        }
    }

    public void startJSONPolling() {
        // One poll chain: a new start replaces a running one.
        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            stopPolling();
        }
        mRunnable = new Runnable() {
            @Override
            public void run() {

                mTask = new PCJSONParserTask();
                mTask.execute();
            }
        };
        // A zero delay starts the first request on the next loop turn instead of after a full
        // polling delay.
        mHandler.postDelayed(mRunnable, 0);
    }

    public void setPollingDelay(long newVal){
        mPollingDelay = newVal;
    }

    private class PCJSONParserTask extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected JSONObject doInBackground(String... args) {
            PCJSONParser jParser = new PCJSONParser();

            JSONObject json = null;
            if(mID == null) {
                json = jParser.getJSONFromUrl(mUrl);
            }else{
                // After the first response mID holds that response's uuid, e.g. "abc" makes the
                // request mUrl followed by "=abc"; optString gives "" for a missing uuid, so the
                // URL then ends in "=".
                String urlWithID = mUrl + "=" + mID;
                json = jParser.getJSONFromUrl(urlWithID);
            }
            return json;
        }
        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                String state = json.getString(STATE);
                mID = json.optString(UUID);
                String timedLaunch = json.optString(TIMESTAMP);

                if(mPlayerControlListener!=null) {
                    // Any state other than these three reaches no listener, but polling still
                    // continues below.
                    if (state.equals("free")) {

                        mPlayerControlListener.onPlayControlStateChanged(PlayControlMode.FREE, mID, null);
                    } else if (state.equals("off")) {
                        mPlayerControlListener.onPlayControlStateChanged(PlayControlMode.OFF, mID, null);
                    } else if (state.equals("timeSet")) {
                        mPlayerControlListener.onPlayControlStateChanged(PlayControlMode.TIMESET, mID, timedLaunch);
                    }
                }
                // The chain goes on only from here: if getString throws because "state" is
                // missing, the catch skips this and no further request is scheduled.
                if (mHandler != null) {
                    if(mRunnable!=null) {
                        mHandler.postDelayed(mRunnable, mPollingDelay);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
