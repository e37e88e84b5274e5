/*
 * Shows a waiting screen driven by the license availability settings: an expired state with
 * message, optional link, image and colors; a countdown to a future start; or, when neither
 * applies, an immediate call telling the host the wait is over. AvailabilityCountDown owns the
 * day, hour, minute and second views and a CountDownTimer, and WaitingRoomCountDownTimer forwards
 * each tick and the finish to a CountDownListener. The fragment's listener uses ticks to redraw
 * the digits and the finish to notify the host. A finish that arrives while the fragment is not
 * resumed is stored in mCountDownFinished and delivered in onResume. The timer is cancelled when
 * the view is rebuilt and in onDestroy.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.solnotec.app.ui.ImageContentView;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.settingmodel.AvailabilityItem;
import fi.solnotec.template.settingmodel.LicenseItem;
import fi.solnotec.template.settingmodel.SplashScreenItem;

import java.util.concurrent.TimeUnit;

public class WaitingRoomFragment extends Fragment {
	private static final String TAG = WaitingRoomFragment.class.getSimpleName();

	public static final String TAG_FRAGMENT = TAG;

	/**
	 * One-second tick period passed to startCountDown, so the seconds field updates once per
	 * second.
	 */
	private static final long COUNTDOWN_INTERVAL = 1000;

	private TextView 		mMessage;
	private ImageContentView mLogoImage;
	private View mRootView;
	
	/**
	 * Stays null when the host does not implement WaitingRoomListener, and each call site checks
	 * for null.
	 */
	private WaitingRoomListener mListener;

	private AvailabilityCountDown mAvailabilityCountDown;
	private RelativeLayout		  mCountDownContainer;

	private AvailabilityCountDown.CountDownListener mCountDownListener;

	// link related
	private String mExpiredLinkUrl;
	/**
	 * Set when the countdown finishes while the fragment is not resumed, and cleared and acted on
	 * in onResume.
	 */
	private boolean mCountDownFinished = false;
	
	public interface WaitingRoomListener {
		public void onWaitCountDownFinished();
		public void onOpenBrowserLinkClicked(String url);
	}
	

	public WaitingRoomFragment() {
		Logger.logF();
	}

	public static WaitingRoomFragment newInstance() {
		Logger.logF();
		
		WaitingRoomFragment fragment = new WaitingRoomFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.logF();
		
		try {
			mListener = (WaitingRoomListener) activity;
		} catch (ClassCastException e) {
			Logger.logW(TAG, activity.toString() +
					" does not implement interface " + WaitingRoomListener.class.getSimpleName());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logF();

		mRootView = inflater.inflate(R.layout.fragment_waitingroom,
				container, false);
		mMessage         = (TextView) mRootView.findViewById(R.id.waiting_room_message);
		mLogoImage       = (ImageContentView) mRootView.findViewById(R.id.waiting_room_logo_image);
		mCountDownContainer = (RelativeLayout) mRootView.findViewById(R.id.waiting_room_countdown_container);

		// A rebuilt view cancels the previous view's timer, so only the new counter receives
		// ticks.
		if (mAvailabilityCountDown != null) {
			mAvailabilityCountDown.cancelCountDown();
		}
		mAvailabilityCountDown = new AvailabilityCountDown(mCountDownContainer);
		
		mCountDownListener = new AvailabilityCountDown.CountDownListener() {
			@Override
			public void onCountDownTick(long millisUntilFinished) {
				// Ticks that arrive after the fragment is removed are ignored.
				if (isAdded()) {
					mAvailabilityCountDown.setCountDownMs(millisUntilFinished);
				}
			}

			@Override
			public void onCountDownFinish() {
				// The host is only notified while resumed; otherwise the finish is kept for
				// onResume.
				if(isResumed()){
					if (mListener != null)
						mListener.onWaitCountDownFinished();
				} else {
					mCountDownFinished = true;
				}	
			}
		};
		
		ImageView closeButton = (ImageView) mRootView.findViewById(R.id.waiting_room_close_icon);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(isAdded()) {
					// The close icon acts like the back key, and only while the fragment is
					// attached to an activity.
					getActivity().onBackPressed();
				}
			}
		});
		
		String imageUriStr = null;
		
		LicenseItem license = MyApplication.getInstance().getSettings()
				.getLicenseItem();
		if (license != null) {
			boolean changeColors = false;
			int bgColor = 0, textColor = 0;
			AvailabilityItem availability = license.getAvailabilityItem();
			if (availability != null) {
				// Three cases: expired shows the expired content, a future start shows the
				// countdown, and anything else is treated as available now.
				if (availability.isExpired()) {
					imageUriStr = availability.getExpiredImageUri().toString();
					setMessage(availability.getExpiredMsg());
					mExpiredLinkUrl = availability.getExpiredLinkUrl();
					// The message becomes an underlined, clickable link only when the URL is
					// non-null and non-empty.
					if (mExpiredLinkUrl != null && !mExpiredLinkUrl.isEmpty()) {
						mMessage.setPaintFlags(mMessage.getPaintFlags()
								| Paint.UNDERLINE_TEXT_FLAG);
						mMessage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (mListener != null) {
									mListener.onOpenBrowserLinkClicked(mExpiredLinkUrl);
								}
							}
						});
					}
					mAvailabilityCountDown.hideCountDown();
					// Colors are read from the chosen state, but applied below only when this flag
					// is true.
					changeColors = availability.isCountdownAndExpiredColorDefined();
					bgColor = availability.getExpiredBgColor();
					textColor = availability.getExpiredTextColor();
				} else if (availability.isInFuture()) {
					imageUriStr = availability.getCountdownImageUri().toString();
					setMessage(availability.getCountdownMsg());
					// The timer starts whatever the visibility choice is, so a hidden countdown
					// still fires its finish.
					mAvailabilityCountDown.startCountDown(mCountDownListener,
							availability.getCountdownMs(), COUNTDOWN_INTERVAL);
					if (availability.isShowCountdown()) {
						mAvailabilityCountDown.showCountDown();
					} else {
						mAvailabilityCountDown.hideCountDown();
					}
					changeColors = availability.isCountdownAndExpiredColorDefined();
					bgColor = availability.getCountdownBgColor();
					textColor = availability.getCountdownTextColor();
				} else {
					// When content is already available, the host is told directly from
					// onCreateView without any countdown.
					if( mListener != null) {
						mListener.onWaitCountDownFinished();
					}
				}
				
				if ( changeColors ) {
					mRootView.setBackgroundColor(bgColor);
					mMessage.setTextColor(textColor);
					mAvailabilityCountDown.setTextColor(textColor);
					closeButton.setColorFilter(textColor);
				}
			}
			
		}
		
		// A null image string, or one shorter than 10 characters, falls back to the splash screen
		// logo.
		if (imageUriStr == null || imageUriStr.length() < 10) {
			SplashScreenItem splashItem = MyApplication.getInstance()
					.getSettings().getSplashScreenItem();
			if (splashItem != null) {
				imageUriStr = splashItem.getLogoImageUri().toString();
			}
		}
		
		if (imageUriStr != null) {
			mLogoImage.setImageAdjustViewBounds(true);
			mLogoImage.setVisibility(View.VISIBLE);
			mLogoImage.setImageContentURI(imageUriStr);
			mLogoImage.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);

			// Add link to image if enabled
			if (mExpiredLinkUrl != null && !mExpiredLinkUrl.isEmpty()) {
				mLogoImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (mListener != null) {
							mListener.onOpenBrowserLinkClicked(mExpiredLinkUrl);
						}
					}
				});
			}
			
		}
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logF();
		// The flag is cleared before the call, so a finish missed while paused is delivered only
		// once.
		if(mCountDownFinished) {
			mCountDownFinished = false;
			if (mListener != null)
				mListener.onWaitCountDownFinished();
		}

	}
	
	@Override
	public void onPause() {
		Logger.logF();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Logger.logF();
		
		// Stops the timer so no tick or finish callbacks reach the fragment after it is destroyed.
		if(mAvailabilityCountDown != null) {
			mAvailabilityCountDown.cancelCountDown();
		}
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		Logger.logF();
		
		super.onDetach();
	}
	
	/**
	 * A null message leaves the text from the layout unchanged.
	 */
	private void setMessage(String message) {
		if (message != null) {
			mMessage.setText(message);
		}
	}
	
	/**
	 * Shows a days/hours/minutes/seconds countdown in the given container.
	 */
	public static class AvailabilityCountDown {

		public interface CountDownListener {
			public void onCountDownTick(long millisUntilFinished);
			public void onCountDownFinish();
		}
		
		private RelativeLayout	mCountDownContainer;

		private TextView		mCountDownTextDays;
		private TextView		mCountDownTextHours;
		private TextView		mCountDownTextMinutes;
		private TextView		mCountDownTextSeconds;
		private TextView		mCountDownTextDaysDivider;
		private TextView		mCountDownTextHoursDivider;
		private TextView		mCountDownTextMinutesDivider;
		private TextView		mCountDownTextDaysHint;
		private TextView		mCountDownTextHoursHint;
		private TextView		mCountDownTextMinutesHint;
		private TextView		mCountDownTextSecondsHint;
			
		private CountDownTimer mCountDownTimer;

		public AvailabilityCountDown(RelativeLayout countDownContainer) {
			super();
			
			mCountDownContainer = countDownContainer;

			mCountDownTextDays = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_days);
			mCountDownTextHours = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_hours);
			mCountDownTextMinutes = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_minutes);
			mCountDownTextSeconds = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_seconds);
			mCountDownTextDaysDivider = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_days_divider);
			mCountDownTextHoursDivider = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_hours_divider);
			mCountDownTextMinutesDivider = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_minutes_divider);
			mCountDownTextDaysHint = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_days_hint);
			mCountDownTextHoursHint = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_hours_hint);
			mCountDownTextMinutesHint = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_minutes_hint);
			mCountDownTextSecondsHint = (TextView) mCountDownContainer.findViewById(R.id.waiting_room_countdown_text_seconds_hint);
		}
		
		public void setTextColor(int color) {
			mCountDownTextDays.setTextColor(color);
			mCountDownTextHours.setTextColor(color);
			mCountDownTextMinutes.setTextColor(color);
			mCountDownTextSeconds.setTextColor(color);
			mCountDownTextDaysDivider.setTextColor(color);
			mCountDownTextHoursDivider.setTextColor(color);
			mCountDownTextMinutesDivider.setTextColor(color);
			mCountDownTextDaysHint.setTextColor(color);
			mCountDownTextHoursHint.setTextColor(color);
			mCountDownTextMinutesHint.setTextColor(color);
			mCountDownTextSecondsHint.setTextColor(color);
		}
		
		public void setMargins(int left, int top, int right, int bottom) {
			// The container's layout params must be RelativeLayout params; when none are set,
			// nothing changes.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCountDownContainer.getLayoutParams();
			if ( params != null ) {
				params.setMargins(left, top, right, bottom);
				mCountDownContainer.setLayoutParams(params);
			}
				
		}

		/**
		 * Each call creates and starts a new timer and replaces the stored reference, so
		 * cancelCountDown acts on the most recently started one.
		 */
		public void startCountDown(CountDownListener countDownListener, long timeMs,
				long countDownIntervalMs) {

			mCountDownTimer = new WaitingRoomCountDownTimer(
					countDownListener, timeMs, countDownIntervalMs);

			mCountDownTimer.start();
		}

		public void cancelCountDown() {

			if (mCountDownTimer != null) {
				mCountDownTimer.cancel();
			}
		}
		
		public void showCountDown() {
			mCountDownContainer.setVisibility(View.VISIBLE);
		}
		
		public void hideCountDown() {
			// INVISIBLE keeps the container's space in the layout, so the surrounding views do not
			// shift.
			mCountDownContainer.setVisibility(View.INVISIBLE);
		}

		/**
		 * Each unit is taken off before the next smaller one is computed. For example, 90061000 ms
		 * gives 1 day, leaving 3661000; 1 hour, leaving 61000; 1 minute, leaving 1000; and 1
		 * second.
		 */
		public void setCountDownMs( long timeMs ) {
			long days = TimeUnit.MILLISECONDS.toDays(timeMs);
			timeMs -= TimeUnit.DAYS.toMillis(days);
			
			long hours = TimeUnit.MILLISECONDS.toHours(timeMs);
			timeMs -= TimeUnit.HOURS.toMillis(hours);
			
			long minutes = TimeUnit.MILLISECONDS.toMinutes(timeMs);
			timeMs -= TimeUnit.MINUTES.toMillis(minutes);
			
			long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs);
			setCountDownDaysText(String.valueOf(days));
			setCountDownHoursText(String.valueOf(hours));
			setCountDownMinutesText(String.valueOf(minutes));
			setCountDownSecondsText(String.valueOf(seconds));
		}

		private void setCountDownDaysText(String newVal) {
			// Single digits get a leading zero, so 5 shows as "05", while three-digit day counts
			// such as 123 are shown in full.
			if (newVal.length() < 2)
				newVal = "0" + newVal;

			mCountDownTextDays.setText(newVal);
		}
		
		private void setCountDownHoursText(String newVal) {
			if (newVal.length() < 2)
				newVal = "0" + newVal;

			mCountDownTextHours.setText(newVal);
		}

		private void setCountDownMinutesText(String newVal) {
			if (newVal.length() < 2)
				newVal = "0" + newVal;

			mCountDownTextMinutes.setText(newVal);
		}

		private void setCountDownSecondsText(String newVal) {
			if (newVal.length() < 2)
				newVal = "0" + newVal;

			mCountDownTextSeconds.setText(newVal);
		}

	}
	
	/**
	 * Forwards CountDownTimer callbacks to a CountDownListener, and with a null listener it ticks
	 * without effect.
	 */
	private static class WaitingRoomCountDownTimer extends CountDownTimer {
		
		private AvailabilityCountDown.CountDownListener mListener;

		public WaitingRoomCountDownTimer(
				AvailabilityCountDown.CountDownListener countDownListener, long timeMs,
				long countDownIntervalMs) {

			// CountDownTimer calls onTick at each interval until timeMs has passed, then onFinish,
			// on the looper of the thread that created it, which is the UI thread when started
			// from onCreateView.
			super(timeMs, countDownIntervalMs);

			mListener = countDownListener;
		}

		@Override
		public void onTick(long millisUntilFinished) {

			if (mListener != null) {
				mListener.onCountDownTick(millisUntilFinished);
			}
		}

		@Override
		public void onFinish() {

			if (mListener != null) {
				mListener.onCountDownFinish();
			}
		}
	}
	
}
