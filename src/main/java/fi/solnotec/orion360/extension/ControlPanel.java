package fi.solnotec.orion360.extension;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionContentBase;
import fi.solnotec.orion360.OrionContentBase.VideoPlaybackState;
import fi.solnotec.orion360.OrionContentListener;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.controller.SensorFusion;
import fi.solnotec.orion360.item.OrionCamera;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/***
 * Control panel is an {@link OrionFragment} extension component base that implements basic
 * controls for single camera to enable/disable orientation sensors and controlling media
 * in {@link OrionContentBase} (play,stop,pause,seek,loop). The controlled camera is 
 * set using {@link #setControlledCamera(OrionCamera)}.  
 * <br/><br/>
 * The layout of this extension uses program-defined layout editable via optional 
 * derived classes, and application-defined layout in XML layout with 
 * several user interface components (buttons, seekbars) registered to this class. 
 * 
 *
 */
public class ControlPanel extends OrionFragment.ExtensionBase implements OrionContentListener,SeekBar.OnSeekBarChangeListener {
   /**
    * Resolves to the enclosing class name through an anonymous subclass, so the tag follows a
    * class rename without edits.
    */
   private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
   
   private ViewGroup mAnchorView;  // Anchor view for this control panel 
   private SeekBar mSeekBar;
   private TextView mPositionLabel, mDurationLabel, mRemainingLabel;
   private ImageButton mAudioMuteButton;
   private ImageButton mPlayButton;
   private ImageButton mLoopingButton;
   private ProgressBar mIndetProgressBar;
   
   private View mRootView;
   private OrionCamera mControlledCamera;
   private OrionContentBase mControlledContent;
   
   private int mPlayButtonPlayImageResource = 0;
   private int mPlayButtonPauseImageResource = 0;
   private int mPlayButtonDisabledImageResource = 0;
   private int mPositionMs = 0;
   private int mDurationMs = 0;
   /**
    * Holds the last progress the user dragged the seek bar to; reset to -1 once the seek has been
    * issued.
    */
   private int mSeekBarTouchStartPosition = -1;

   private boolean mAudioMuted = false;
   private int mAudioMuteButtonMuteOffImageResource = 0;
   private int mAudioMuteButtonMuteOnImageResource = 0;
   
   private int mLoopingButtonOnImageResource = 0;
   private int mLoopingButtonOffImageResource = 0;
   
   private boolean mIsLoadingInProgress = false;
   
   /***
    * Constructs a control panel as child of given Orion fragment.
    * 
    * @param parentFragment
    */
   public ControlPanel(OrionFragment parentFragment) {
      super(parentFragment);
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionFragment.ExtensionBase#onAttach(android.app.Activity)
    */
   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionFragment.ExtensionBase#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
    */
   @Override
   public void onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
   
      // setAnchorView must be called before the view is created; otherwise no layout is built or
      // attached for this view lifetime.
      if (mAnchorView==null) {
         Logger.logW(TAG,"Cannot create view for ControlPanel: anchor view not set.");
         return;
      }

      // The base implementation returns null, so only subclasses that override onCreateLayout add
      // anything to the anchor.
      mRootView = onCreateLayout(inflater,mAnchorView);

      // Add control panel view to parent
      if (mRootView!=null)
         mAnchorView.addView(mRootView);
   }

   /* (non-Javadoc)
    * @see android.app.Fragment#onResume()
    */
   @Override
   public void onResume() {
      super.onResume();
      
      // Mute acts on the whole STREAM_MUSIC stream, not only this content, so it is reapplied here
      // and lifted again in onPause; mAudioMuted keeps the user's choice across the pause.
      if (mAudioMuted) {
         AudioManager am = (AudioManager) mFragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
         am.setStreamMute(AudioManager.STREAM_MUSIC,true);
      }
   }

   /* (non-Javadoc)
    * @see android.app.Fragment#onPause()
    */
   @Override
   public void onPause() {
      super.onPause();
      
      // Unmutes the stream on pause but keeps mAudioMuted set, so the next onResume mutes it
      // again.
      if (mAudioMuted) {
         AudioManager am = (AudioManager) mFragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
         am.setStreamMute(AudioManager.STREAM_MUSIC,false);
      }
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionFragment.ExtensionBase#onDestroyView()
    */
   @Override
   public void onDestroyView() {
      super.onDestroyView();
 
      // Only tears down a layout that was actually created; once mRootView is null, repeated calls
      // do nothing. onDestroyLayout runs while the root view is still attached, so subclasses can
      // still reach their views.
      if (mAnchorView!=null && mRootView!=null) {
         // Remove and destroy view
         onDestroyLayout();        
         mAnchorView.removeView(mRootView);
         mRootView = null;
      }
   }

   /***
    * Sets anchor view where control panel will be added when it's view is created.
    * Views need to be registered to control panel for interactive controls.
    * 
    * @param anchorView
    */
   public void setAnchorView(ViewGroup anchorView) {
      // The anchor is only read in onCreateView and onDestroyView, so set it before the view is
      // created.
      if (mAnchorView!=anchorView) {
         mAnchorView = anchorView;
      }
   }

   /***
    * Method is called to create control panel layout when control panel view is 
    * created (can be overridden in derived class to create program-defined layouts).
    * 
    * Default implementation returns null causing no layout to be created.
    * 
    * @param inflater
    * @param container
    */
   public View onCreateLayout(LayoutInflater inflater, ViewGroup container) {
      return null;
   }

   /***
    * Method is called when control panel view is destroyed (can be overriden
    * in derived class to cleanup e.g. registered views.)
    */
   public void onDestroyLayout() {
   }
   
   /***
    * Sets given button as play button query desired images for different media states. 
    * <ul>
    *   <li>On press current play/pause state is resolved from controlled content and play button images are toggled</li>
    * </ul>
    *  
    * @param playButton button to enable play/pause control
    * @param playImageDrawable
    * @param pauseImageDrawable
    * @param disabledImageDrawable
    */
   public void setPlayButton(ImageButton playButton,int playImageDrawable,int pauseImageDrawable,int disabledImageDrawable) {
      mPlayButton = playButton;
      mPlayButtonPlayImageResource = playImageDrawable;
      mPlayButtonPauseImageResource = pauseImageDrawable;
      mPlayButtonDisabledImageResource = disabledImageDrawable;
      // playButton must not be null. A click pauses when the content is playing and plays
      // otherwise.
      mPlayButton.setOnClickListener(new OnPlayButtonClickListener());
      // Shows the disabled image until content is set.
      updatePlayButton();
   }
   
   /***
    * Sets given text view as label for current media position time using M:SS format.
    * @param textview
    */
   public void setPositionLabel(TextView textview) {
      mPositionLabel = textview;
      // Shows 0:00 until the first position update arrives.
      updatePositionLabel();
   }

   /***
    * Sets given text view as label for current media duration time using M:SS format.
    * @param textview
    */
   public void setDurationLabel(TextView textview) {
      mDurationLabel = textview;
      updateDurationLabel();
   }
   
   /***
    * Sets given text view as label for current media remaining time using M:SS format.
    * @param textview
    */
   public void setRemainingLabel(TextView textview) {
      mRemainingLabel = textview;
      updateRemainingLabel();
   }
  
   /***
    * Sets given seek bar as progress indicator for content media position and allows
    * user seeking to desired time positions.
    * Indicator is updated during playback and will call {@link #seekTo(int)} when 
    * changed via {@link SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)} event.
    * @param seekbar
    */
   public void setSeekBar(SeekBar seekbar) {
      mSeekBar = seekbar;
      // A SeekBar holds one change listener, so this replaces any listener set on it earlier.
      mSeekBar.setOnSeekBarChangeListener(this);
      // Before a duration is reported the maximum is 0, so the bar has no range to show.
      updateSeekBar();
   }
    
   /***
    * Sets given button as toggle button for controlling whether content audio is muted or not,
    * using given images as representation of mute on/off states.
    * 
    * @param muteButton button to toggle mute functionality
    * @param muteOffImageDrawable image for initial (off) state
    * @param muteOnImageDrawable image for on state
    */
   public void setAudioMuteButton(ImageButton muteButton,int muteOffImageDrawable,int muteOnImageDrawable) {
      mAudioMuteButton = muteButton;
      mAudioMuteButtonMuteOffImageResource = muteOffImageDrawable;
      mAudioMuteButtonMuteOnImageResource = muteOnImageDrawable;
      // mAudioMuted survives a change of button, so the initial image reflects the current mute
      // state rather than always showing off.
      mAudioMuteButton.setOnClickListener(new OnAudioMuteButtonClickListener());      
      updateAudioMuteButton();
   }
   
   /***
    * Sets given button as toggle button for controlling whether content looping is enabled,
    * using given images as representation of on/off states.
    * 
    * @param loopingButton button to set loop play on/off
    * @param loopOffImageDrawable image for initial (off) state
    * @param loopOnImageDrawable image for on state
    */
   public void setLoopingButton(ImageButton loopingButton,int loopOffImageDrawable,int loopOnImageDrawable) {
      mLoopingButton = loopingButton;
      mLoopingButtonOnImageResource = loopOnImageDrawable;
      mLoopingButtonOffImageResource = loopOffImageDrawable;
      mLoopingButton.setOnClickListener(new OnLoopingButtonClickListener());
      updateLoopingButton();
   }
   
   /***
    * Sets given progress bar as indeterminate indicator shown when content loading is in progress.
    * @param progressBar
    */
   public void setIndeterminateProgressBar(ProgressBar progressBar) {
      mIndetProgressBar = progressBar;
      updateIndeterminateProgressBar();
   }
   
   /***
    * Updates play button image using playback state of controlled content, or shows
    * the disabled image when no content is set.
    */
   protected void updatePlayButton() {
      if (mPlayButton!=null) {
         if (mControlledContent!=null) {
            // The image changes only here, which runs on button setup, content change, play(),
            // pause() and stop(), and the start, pause, stop and completion callbacks.
            switch (mControlledContent.getVideoPlaybackState()) {
               case PLAY:
                  mPlayButton.setImageResource(mPlayButtonPauseImageResource);
                  break;
               case PAUSE:
               case STOP:
                  mPlayButton.setImageResource(mPlayButtonPlayImageResource);
                  break;
               // Any other playback state leaves the current image unchanged.
               default:
                  break;
            }
         } else
            mPlayButton.setImageResource(mPlayButtonDisabledImageResource);
      }
   }
   
   /***
    * Updates current time position label using last reported media position.
    */
   protected void updatePositionLabel() {
      if (mPositionLabel!=null)
         mPositionLabel.setText(getTimeString(mPositionMs));
   }
   
   /***
    * Updates duration label using last reported media duration.
    */
   protected void updateDurationLabel() {
      if (mDurationLabel!=null)
         mDurationLabel.setText(getTimeString(mDurationMs));
   }
   
   /***
    * Updates remaining time label using last reported media duration and position.
    */
   protected void updateRemainingLabel() {
      // Example: duration 90000 ms and position 30000 ms give "-1:00". Both values are the last
      // ones reported, so after setControlledContent they can still belong to the previous
      // content.
      if (mRemainingLabel!=null)
         mRemainingLabel.setText("-"+getTimeString(mDurationMs-mPositionMs));
   }
   
   /***
    * Updates seek bar range and progress using last reported media duration and position.
    */
   protected void updateSeekBar() {
      if (mSeekBar!=null) {
         // Max is set before progress because SeekBar clamps progress to the current max; in the
         // reverse order a new position would be cut to the old, shorter duration.
         mSeekBar.setMax(mDurationMs);
         mSeekBar.setProgress(mPositionMs);
      }
   }

   /***
    * Updates audio mute button images according to current audio mute state.
    */
   protected void updateAudioMuteButton() {
      if (mAudioMuteButton!=null) {
         if (mAudioMuted)
            mAudioMuteButton.setImageResource(mAudioMuteButtonMuteOnImageResource);
         else
            mAudioMuteButton.setImageResource(mAudioMuteButtonMuteOffImageResource);
      }
   }
   
   /***
    * Updates content loop button images according to looping state of controlled content.
    */
   protected void updateLoopingButton() {
      if (mLoopingButton!=null) {
         if (mControlledContent!=null) {
            if (mControlledContent.isLooping())
               mLoopingButton.setImageResource(mLoopingButtonOnImageResource);
            else
               mLoopingButton.setImageResource(mLoopingButtonOffImageResource);
         } else
            mLoopingButton.setImageResource(mLoopingButtonOffImageResource);
      }
   }
   
   /***
    * Updates indeterminate progress bar visibility using current loading state of 
    * controlled content.
    */
   protected void updateIndeterminateProgressBar() {
      if (mIndetProgressBar!=null) {
         // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
         if (mIsLoadingInProgress)
            mIndetProgressBar.setVisibility(View.VISIBLE);
         else
            mIndetProgressBar.setVisibility(View.GONE);
      }
   }
   
   /***
    * Allows for enabling/disabling magnetometer, thus correcting drift in rotation 
    * sensors. Setting is applied to the global sensor fusion of {@link OrionContext}.
    * 
    * @param enabled if true magnetometer is used
    */
   public void setMagnetometerEnabled(boolean enabled) {
      // Acts on the shared sensor fusion of OrionContext, not on the controlled camera, so the
      // setting is not tied to this panel.
      OrionContext.getSensorFusion().setMagnetometerEnabled(enabled);
   }
   
   /***
    * Sets camera to be controlled by this control panel. Any previous setting for controlled
    * camera is overwritten. 
    * 
    * @param camera
    */
   public void setControlledCamera(OrionCamera camera) {
      // Does not touch sensor binding; a camera bound with setSensorFusionControlEnabled(true)
      // stays bound after it is replaced here, so release it first.
      if (mControlledCamera!=camera)
         mControlledCamera = camera;
   }
   
   /***
    * Allows for binding camera to rotation sensors. 
    * 
    * @param enabled if true binds controlled camera to rotation sensors and enables sensor control to camera  
    */
   public void setSensorFusionControlEnabled(boolean enabled) {
      // Without a controlled camera this does nothing and logs nothing.
      if (mControlledCamera!=null) {
         SensorFusion sensors = OrionContext.getSensorFusion();
         if (enabled)
            sensors.bindControllable(mControlledCamera);
         else
            sensors.releaseControllable(mControlledCamera);
      }
   }
   
   /***
    * Configures what content player is controlled by this control panel. Previous content
    * is released and new content updated to prepare and update control panel according 
    * to current content state.
    * 
    * @param content
    */
   public void setControlledContent(OrionContentBase content) {
      if (mControlledContent!=content) {
         // Unregisters from the old content first so its callbacks stop updating this panel.
         if (mControlledContent!=null)
            mControlledContent.unregisterUpdateListener(this);
         mControlledContent = content;
         if (mControlledContent!=null)
            mControlledContent.registerUpdateListener(this);
         // Only the play and loop buttons are refreshed; position, duration, the labels and the
         // seek bar keep the previous content's values until the new content reports its own.
         updatePlayButton();
         updateLoopingButton();
      }
   }
   
   /***
    * Returns play state of content bound via {@link #setControlledContent(OrionContentBase)}.
    * @return playback state
    */
   public VideoPlaybackState getPlaybackState() {
      // Returns null when no content is set, so callers must check before comparing states.
      if (mControlledContent!=null)
         return mControlledContent.getVideoPlaybackState();
      else {
         Logger.logW(TAG,"Cannot query playback state: controlled content not set.");
         return null;
      }
   }

   /***
    * Starts/resumes controlled content playback.
    */
   public void play() {
      if (mControlledContent!=null) {
         mControlledContent.play();
         // Refreshes the image right away.
         updatePlayButton();
      } else
         Logger.logW(TAG,"Cannot play: controlled content not set.");
   }
   
   /***
    * Pauses controlled content playback
    */
   public void pause() {
      if (mControlledContent!=null) {
         mControlledContent.pause();
         updatePlayButton();
      } else
         Logger.logW(TAG,"Cannot pause: controlled content not set.");
   }
   
   /***
    * Stops controlled content playback. 
    */
   public void stop() {
      if (mControlledContent!=null) {
         mControlledContent.stop();
         updatePlayButton();
      } else
         Logger.logW(TAG,"Cannot stop: controlled content not set.");
   }
   
   /***
    * Sets audio enabled/muted state to internally controlled audio manager.
    */
   protected void updateAudioState() {
      // While the fragment is detached only the flag changes; onResume applies it later.
      if (mFragment.getActivity()!=null) {
         AudioManager am = (AudioManager) mFragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
         am.setStreamMute(AudioManager.STREAM_MUSIC,mAudioMuted);
      }
   }
   
   /***
    * Seeks controlled media content to given time. 
    * 
    * @param timeMs seek target time in milliseconds 
    */
   public void seekTo(int timeMs) {
      if (mControlledContent!=null)
         mControlledContent.seekTo(timeMs);
      else
         Logger.logW(TAG,"Cannot seek: controlled content not set");
   }
   
   /***
    * Enables/disables content looping of controlled content. 
    */
   public void setLooping(boolean isEnabled) {
      // Does nothing without content, or when the looping state already matches.
      if (mControlledContent!=null) {
         if (isEnabled!=mControlledContent.isLooping()) {
            mControlledContent.setLooping(isEnabled);
            updateLoopingButton();
         }
      }
   }
   
   /* (non-Javadoc)
    * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
    */
   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only the user's changes are stored, so playback updates from updateSeekBar keep the drag
      // target.
      if (fromUser)
         mSeekBarTouchStartPosition = progress;
   }

   /* (non-Javadoc)
    * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
    */
   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   /* (non-Javadoc)
    * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
    */
   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
      // Seeks once when the drag ends, to the last stored progress, rather than on every step of
      // the drag.
      if (mSeekBarTouchStartPosition!=-1)
         seekTo(mSeekBarTouchStartPosition);
      mSeekBarTouchStartPosition = -1;
   }
   
   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onInvalidURI(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onInvalidURI(OrionContentBase content, String uri) {
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onSourceURIChanged(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onSourceURIChanged(OrionContentBase content, String uri) {
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoPrepared(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onVideoPrepared(OrionContentBase content, String uri) {
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoStarted(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onVideoStarted(OrionContentBase content, String uri) {
      updatePlayButton();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoPaused(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onVideoPaused(OrionContentBase content, String uri) {
      updatePlayButton();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoStopped(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onVideoStopped(OrionContentBase content, String uri) {
      updatePlayButton();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoCompleted(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onVideoCompleted(OrionContentBase content, String uri) {
      updatePlayButton();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoSeekStarted(fi.solnotec.orion360.OrionContentBase, java.lang.String, int)
    */
   @Override
   public void onVideoSeekStarted(OrionContentBase content, String uri, int seekToMs) {
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoSeekCompleted(fi.solnotec.orion360.OrionContentBase, java.lang.String, int)
    */
   @Override
   public void onVideoSeekCompleted(OrionContentBase content, String uri, int seekedToMs) {
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoPositionChanged(fi.solnotec.orion360.OrionContentBase, java.lang.String, int)
    */
   @Override
   public void onVideoPositionChanged(OrionContentBase content, String uri, int positionMs) {
      // A position change refreshes three views; duration stays as last reported.
      mPositionMs = positionMs;
      updatePositionLabel();
      updateRemainingLabel();
      updateSeekBar();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoDurationUpdate(fi.solnotec.orion360.OrionContentBase, java.lang.String, int)
    */
   @Override
   public void onVideoDurationUpdate(OrionContentBase content, String uri, int durationMs) {
      mDurationMs = durationMs;
      updateRemainingLabel();
      updateDurationLabel();
      updateSeekBar();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoSizeChanged(fi.solnotec.orion360.OrionContentBase, java.lang.String, int, int)
    */
   @Override
   public void onVideoSizeChanged(OrionContentBase content, String uri, int width, int height) {
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoBufferingStart(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onVideoBufferingStart(OrionContentBase content, String uri) {
      // The progress bar shows from buffering start until either buffering end or rendering start
      // clears it.
      mIsLoadingInProgress = true;
      updateIndeterminateProgressBar();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoBufferingEnd(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onVideoBufferingEnd(OrionContentBase content, String uri) {
      mIsLoadingInProgress = false;
      updateIndeterminateProgressBar();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoBufferingUpdate(fi.solnotec.orion360.OrionContentBase, java.lang.String, int, int)
    */
   @Override
   public void onVideoBufferingUpdate(OrionContentBase content, String uri, int prevPercent, int currPercent) {
      // The percentages are not used; only the stored position and duration are re-applied to the
      // bar.
      updateSeekBar();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoRenderingStart(fi.solnotec.orion360.OrionContentBase, java.lang.String)
    */
   @Override
   public void onVideoRenderingStart(OrionContentBase content, String uri) {
      // Clears loading the same way buffering end does.
      mIsLoadingInProgress = false;
      updateIndeterminateProgressBar();
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoError(fi.solnotec.orion360.OrionContentBase, java.lang.String, int, int)
    */
   @Override
   public void onVideoError(OrionContentBase content, String uri, int what, int extra) {
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onVideoInfo(fi.solnotec.orion360.OrionContentBase, java.lang.String, int, java.lang.String)
    */
   @Override
   public void onVideoInfo(OrionContentBase content, String uri, int what, String extra) {
   }

   /* (non-Javadoc)
    * @see fi.solnotec.orion360.OrionContentListener#onCameraPreviewFrame(fi.solnotec.orion360.OrionContentBase, java.lang.String, int, int, int, byte[])
    */
   @Override
   public boolean onCameraPreviewFrame(OrionContentBase content, String uri, int maxFps, int width, int height, byte[] frameData) {
      return true;
   }

   /***
    * Event method is called when content bound to this control panel is destroyed
    * and cannot be controlled. Method clears the pointer to controlled content.
    */
   protected void onControlledContentDestroyed() {
      // Clears only the reference: the listener is not unregistered and the button images are not
      // refreshed, so they keep their last state while play, pause and stop start logging
      // warnings.
      mControlledContent = null;
   }
   
   /***
    * Event method is called when VR mode of controlled camera is changed. Method can be
    * overriden in derived class. Default implementation does nothing.
    */
   protected void onVRModeEnabled(boolean enabled) {
   }
   
   /***
    * Event method is called when gyro control of controlled camera is enabled/disabled.
    * Method can be overriden in derived class. Default implementation does nothing.
    */
   protected void onGyroControlEnabled(boolean enabled) {
   }

   /***
    * Event method is called when touch control of controlled camera is enabled/disabled.
    * Method can be overriden in derived class. Default implementation does nothing.
    */
   protected void onTouchControlEnabled(boolean enabled) {
   }
   
   /***
    * Internal method that converts given value time in milliseconds to M:SS format.
    *  
    * @param timeMs time in milliseconds
    * @return time in M:SS format
    */
   protected String getTimeString(int timeMs) {
      // Minutes are not wrapped into hours. Example: 125000 ms gives 2 min and 125 - 120 = 5 s, so
      // "2:05"; 3725000 ms gives "62:05".
      long min = TimeUnit.MILLISECONDS.toMinutes(timeMs);
      long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs) - TimeUnit.MINUTES.toSeconds(min);
      // Locale.US keeps ASCII digits whatever the device locale is.
      return String.format(Locale.US, "%d:%02d", min,seconds);
   }
   
   /***
    * Button listener class to handle audio mute toggling
    */
   public class OnAudioMuteButtonClickListener implements OnClickListener {
      @Override
      public void onClick(View v) {
         // The flag flips first so that both the image and the audio manager see the new state.
         mAudioMuted = !mAudioMuted;
         updateAudioMuteButton();
         updateAudioState();
      }
   }
   
   /***
    * Button listener class to handle content loop toggling
    */
   public class OnLoopingButtonClickListener implements OnClickListener {
      @Override
      public void onClick(View v) {
         // Without content the button still refreshes, and it shows the off image.
         if (mControlledContent!=null) {
            mControlledContent.setLooping(!mControlledContent.isLooping());
         }
         updateLoopingButton();
      }
   }

   /***
    * Button listener class to handle content play/pause toggling
    */
   public class OnPlayButtonClickListener implements OnClickListener {
      @Override
      public void onClick(View v) {
         if (mControlledContent!=null) {
            // Any state other than PLAY, STOP included, starts playback; without content a click
            // does nothing.
            if (mControlledContent.getVideoPlaybackState()==VideoPlaybackState.PLAY)
               pause();
            else
               play();
         }
      }
   }

}
