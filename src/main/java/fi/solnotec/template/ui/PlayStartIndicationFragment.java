/*
 * Shows a start countdown whose progress bar fills over a 4200 ms CountDownTimer, then notifies
 * the host activity through PlayStartIndicationListener. The timer is created and started in
 * onCreateView and cancelled in onDestroyView, so recreating the view restarts the countdown from
 * zero. The listener is taken from the activity in onAttach and dropped in onDetach, so a
 * completion after detaching is ignored.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;

public class PlayStartIndicationFragment extends Fragment {

	/** Debugging */
	@SuppressWarnings("unused")
	protected static final String TAG = PlayStartIndicationFragment.class.getSimpleName();
	
    /** FragmentManager tag for instantiating fragment objects */
    public static final String TAG_FRAGMENT = TAG;
    
    private ProgressBar mProgressBar;
    
    /**
     * Elapsed countdown shown on the bar, in the same units as its 4200 maximum; reset to 0 in
     * onCreateView and advanced by 10 on each tick.
     */
    int mProgress = 0;
    
    private PlayStartIndicationListener mListener;
    
    private Activity mActivity;
    
    private Context mContext;

	private View mRootView;

	private CountDownTimer mTimer;

	/**
	 * The arguments bundle is empty; nothing in this class reads arguments.
	 */
	public static PlayStartIndicationFragment newInstance() {
		Logger.logF();
		PlayStartIndicationFragment fragment = new PlayStartIndicationFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
    /**
     * Notified when the play start indication has completed.
     */
    public interface PlayStartIndicationListener {
        void onPlayStartIndicationComplete();
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();
        try {
            // If the cast fails, mListener stays null: the countdown still runs, but its
            // completion is not reported.
            mListener = (PlayStartIndicationListener) (activity);
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement interface " + AboutFragment.AboutListener.class.getSimpleName());
        }
		mContext = activity;
	}

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
	) {
		Logger.logF();
		mRootView = inflater.inflate(R.layout.fragment_play_start_indication, container, false);
		TextView number = (TextView)mRootView.findViewById(R.id.fragment_play_start_counter);
		
		mProgressBar = (ProgressBar)mRootView.findViewById(R.id.fragment_play_start_progressBar);

		// About 420 ticks of 10 over the 4200 ms timer, so the bar fills as the timer runs out.
		mProgressBar.setMax(4200);
		mProgressBar.setProgress(0);
		mProgress = 0;

		// The timer is not tied to pause and keeps running until the view is destroyed. onFinish
		// checks mListener because onDetach clears it.
		mTimer = new CountDownTimer(4200, 10) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				// Progress is set before the increment, so the first tick shows 0 and the bar
				// always trails the elapsed time by one step of 10.
				mProgressBar.setProgress(mProgress);
				mProgress += 10;
			}
			
			@Override
			public void onFinish() {
				if (mListener != null){
					mListener.onPlayStartIndicationComplete();
				}
			}
		}.start();
		
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logF();
	}

	@Override
	public void onPause() {
		Logger.logF();
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		// The null check and reset make a second onDestroyView, or one after an earlier cancel,
		// skip the cancel.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Logger.logF();
        // Release called listener
        mListener = null;		
		super.onDetach();
	}
}
