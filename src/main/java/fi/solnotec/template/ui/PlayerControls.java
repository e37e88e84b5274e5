/*
 * Builds and drives the on-screen player interface over an Orion 360 player: a title bar with logo
 * and close buttons, a bottom control panel, play and pause overlay flashes, and a spinning
 * loading indicator. onCreateLayout inflates the layout and hands the playback views to the base
 * ControlPanel. It also wires this class's click handlers and loads the slide animations, whose
 * end callbacks record panel visibility and enable or disable that panel's controls. The
 * show/hide, overlay and progress-bar methods act on views found in onCreateLayout, so they need
 * it to have run first. User actions go to an optional PlayerControlsListener; a boolean resource
 * switches icons and top-bar styling between two app variants, and a selected photo hides the
 * video-only controls.
 */
package fi.solnotec.template.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.solnotec.app.ui.ImageContentView;
import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.extension.ControlPanel;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.PhotoItem;
import fi.solnotec.template.settingmodel.TopBarViewItem;

/**
 * PlayerControls extends the built-in Orion 360 video player control panel
 */
public class PlayerControls extends ControlPanel {
    protected static final String TAG = PlayerControls.class.getSimpleName();
    /**
     * Receiver of user actions; it may stay null, and every click handler checks for that before
     * forwarding.
     */
    protected PlayerControlsListener mListener;
    private Context mContext;
    /**
     * Kept as a field because the control panel's animation callbacks enable and disable it.
     */
    SeekBar mSeekBar;

    private ViewGroup mRootView;
    private View mControlPanelView;
    private View mTitlePanelView;

    private Animation mControlPanelAnimationIn;
    private Animation mControlPanelAnimationOut;
    private Animation mTitlePanelAnimationIn;
    private Animation mTitlePanelAnimationOut;

    private TextView mTitle;
    private View mLogoButton;

    private ImageView mPlayOverlay;
    private ImageView mPauseOverlay;
    private Animation mPlayAnimation;
    private Animation mPauseAnimation;

    private ImageView mNormalProgressBar;
    private ImageView mVRProgressBarLeft;
    private ImageView mVRProgressBarRight;
    /**
     * True between showProgressBar and hideProgressBar; the VR button uses it to re-show the
     * indicator in the new mode only when the indicator is already on screen.
     */
    private boolean mProgressBarVisible = false;
    /**
     * Starts false and changes only when the VR button is clicked, so it counts toggles made
     * through this panel.
     */
    private boolean mVRMode = false;
    private Animation mProgressAnimation;

    /**
     * Both panels start shown. These flags change only when an in or out animation finishes, and
     * the show and hide methods read them to skip an animation toward the state already reached.
     */
    boolean mControlPanelVisible = true;
    boolean mTitlePanelVisible = true;


    /**
     * PlayerControlsListener defines the callback interface of PlayerControls
     */
    public interface PlayerControlsListener {
        void onLogoButtonClicked();

        void onCloseButtonClicked();

        void onSeekBarDragged();

        void onDurationTextClicked();

        void onRemainingTextClicked();

        void onVRModeButtonClicked();
    }

    /**
     * PlayerControls constructor
     *
     * @param context creation context
     * @param parent  PlayerControls parent fragment
     */
    public PlayerControls(Context context, OrionFragment parent) {
        // The context is kept for resource lookups such as the close icon padding and the progress
        // animation; the fragment goes to the base panel, which exposes it as mFragment.
        super(parent);
        mContext = context;
    }

    /**
     * Inflates without attaching to rootView and returns the new root for the caller to attach.
     * Every view and animation field used by the public methods below is assigned here.
     */
    @Override
    public View onCreateLayout(LayoutInflater inflater, ViewGroup rootView) {
        Logger.logF();
        mRootView = (ViewGroup) inflater.inflate(R.layout.player_controls, rootView, false);

        mTitlePanelView = mRootView.findViewById(R.id.player_title_panel);
        mTitlePanelAnimationIn =
                AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_title_panel_enter);
        mTitlePanelAnimationOut =
                AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_title_panel_exit);
        mTitlePanelAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitlePanelView.setVisibility(View.INVISIBLE);
            }
        });

        // set main top app bar behaviour for Spot app
        if (MyApplication.getInstance().getResources().getBoolean(R.bool.spot_app)) {
            // The Spot variant hides the standard logo button and uses an ImageContentView
            // instead; that view is made visible and given an image only when the settings supply
            // a top bar item.
            mRootView.findViewById(R.id.player_title_panel_logo_button).setVisibility(View.GONE);
            mLogoButton = mRootView.findViewById(R.id.player_title_panel_logo_button_spot);
            TopBarViewItem topBarViewItem =
                    MyApplication.getInstance().getSettings().getPlayerScreenTopBarViewItem();
            if (topBarViewItem != null) {
                ImageContentView logoButtonSpot = (ImageContentView) mLogoButton;
                logoButtonSpot.setImageAdjustViewBounds(true); // resize icon aspect ratio to same as original
                logoButtonSpot.setVisibility(View.VISIBLE);
                logoButtonSpot.setImageContentURI(topBarViewItem.getLogoImageUri().toString());
                logoButtonSpot.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
            }
        } else {
            mLogoButton = mRootView.findViewById(R.id.player_title_panel_logo_button);
        }

        // Whichever logo view was chosen above gets this handler, so both variants report through
        // onLogoButtonClicked.
        mLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                if (mListener != null) {
                    mListener.onLogoButtonClicked();
                }
            }
        });

        // Assign the first selected gallery item as title text
        mTitle = (TextView) mRootView.findViewById(R.id.player_title_panel_title);
        Gallery gallery = MyApplication.getInstance().getGallery();
        // With an empty selection the title keeps the layout's text until setTitleText is called.
        if (gallery.getSelected().size() > 0) {
            mTitle.setText(((GalleryItem) gallery.getSelected().get(0)).getGalleryItemTitle());
        }

        // Final because the title panel animation listeners below capture it to switch its
        // clickability.
        final ImageView closeButton =
                (ImageView) mRootView.findViewById(R.id.player_title_panel_close_button);
        // set main top app bar behaviour for Spot app
        if (MyApplication.getInstance().getResources().getBoolean(R.bool.spot_app)) {
            closeButton.setImageResource(R.drawable.spot_about_close_icon);
            // The dimension resource is converted to pixels and applied equally on all four sides
            // to inset the Spot close icon.
            int pxPadding = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.spot_player_title_panel_close_icon_padding);
            closeButton.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                if (mListener != null) {
                    mListener.onCloseButtonClicked();
                }
            }
        });

        mTitlePanelView = mRootView.findViewById(R.id.player_title_panel);

        // Title panel animations toggle the panel visibility flag and the clickability of its buttons
        mTitlePanelAnimationIn = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_title_panel_enter);
        // Fill-after keeps the panel drawn at the animation's end position, since visibility is
        // never changed here. A view animation moves only the drawing, not the touch area, so the
        // end callbacks also disable the buttons to stop taps on a panel that looks hidden.
        mTitlePanelAnimationIn.setFillAfter(true);
        mTitlePanelAnimationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitlePanelVisible = true;
                mLogoButton.setClickable(true);
                mLogoButton.setEnabled(true);
                closeButton.setClickable(true);
                closeButton.setEnabled(true);
            }
        });

        mTitlePanelAnimationOut = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_title_panel_exit);
        mTitlePanelAnimationOut.setFillAfter(true);
        mTitlePanelAnimationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitlePanelVisible = false;
                mLogoButton.setClickable(false);
                mLogoButton.setEnabled(false);
                closeButton.setClickable(false);
                closeButton.setEnabled(false);
            }
        });

        final ImageButton playButton =
                (ImageButton) mRootView.findViewById(R.id.player_controls_play_button);
        // set play button icons for Spot app
        if (MyApplication.getInstance().getResources().getBoolean(R.bool.spot_app)) {
            // The base panel's setPlayButton wires the play and pause behaviour; only the
            // drawables differ between the variants.
            setPlayButton(playButton, R.drawable.spot_player_play_icon, R.drawable.spot_player_pause_icon, R.drawable.spot_player_play_icon);
        } else {
            setPlayButton(playButton, R.drawable.player_play_icon, R.drawable.player_pause_icon, R.drawable.player_play_icon);
        }

        TextView positionText =
                (TextView) mRootView.findViewById(R.id.player_controls_position_text);
        // The position, seek bar, duration and remaining views are handed to the base ControlPanel
        // to drive.
        setPositionLabel(positionText);

        mSeekBar = (SeekBar) mRootView.findViewById(R.id.player_controls_seekbar);
        setSeekBar(mSeekBar);

        final TextView durationText =
                (TextView) mRootView.findViewById(R.id.player_controls_duration_text);
        setDurationLabel(durationText);

        final TextView remainingText =
                (TextView) mRootView.findViewById(R.id.player_controls_remaining_text);
        setRemainingLabel(remainingText);

        final ImageButton audioButton = (ImageButton) mRootView.findViewById(R.id.player_controls_audio_button);
        // set audio button icons for Spot app
        if (MyApplication.getInstance().getResources().getBoolean(R.bool.spot_app)) {
            setAudioMuteButton(audioButton, R.drawable.spot_player_unmuted_icon, R.drawable.spot_player_muted_icon);
        } else {
            setAudioMuteButton(audioButton, R.drawable.player_unmute_icon, R.drawable.player_mute_icon);
        }

        final ImageButton vrModeButton = (ImageButton) mRootView.findViewById(R.id.player_controls_vr_button);
        // set VR mode button icon for Spot app
        if (MyApplication.getInstance().getResources().getBoolean(R.bool.spot_app)) {
            vrModeButton.setImageResource(R.drawable.spot_player_vr_mode_icon);
        }

        vrModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                // The toggle comes before the listener call, so the indicator has already switched
                // layout when the listener reacts. Example: with the indicator spinning in normal
                // mode, a click flips mVRMode to true and showProgressBar(true) moves the spin to
                // the left and right images.
                mVRMode = !mVRMode;
                if (mProgressBarVisible) {
                    showProgressBar(mVRMode);
                }
                if (mListener != null) {
                    mListener.onVRModeButtonClicked();
                }
            }
        });

        // toggle duration / remaining duration label
        durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();
                if (mListener != null) mListener.onDurationTextClicked();

                // Only one of the two labels is visible after a click; this handler swaps to the
                // remaining label and the handler below swaps back.
                durationText.setVisibility(View.GONE);
                remainingText.setVisibility(View.VISIBLE);
            }
        });

        // toggle duration / remaining duration label
        remainingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logF();

                if (mListener != null) mListener.onRemainingTextClicked();

                durationText.setVisibility(View.VISIBLE);
                remainingText.setVisibility(View.GONE);
            }
        });

        // overlay animation placeholders for a Play action
        mPlayOverlay = (ImageView) mRootView.findViewById(R.id.play_overlay);
        // Play and pause each load their own instance of the same fade animation, so each keeps
        // its own listener.
        mPlayAnimation = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.fast_fadeinout_animation);
        mPlayAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logD(TAG, "PlayAnimation start");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger.logE(TAG, "This animation should not repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logD(TAG, "PlayAnimation end");
                // remove the overlay once the animation has ended
                mPlayOverlay.setVisibility(View.GONE);
            }
        });

        // overlay animation place holders for a Pausing action
        mPauseOverlay = (ImageView) mRootView.findViewById(R.id.pause_overlay);
        mPauseAnimation = AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.fast_fadeinout_animation);
        mPauseAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logD(TAG, "PauseAnimation start");
                // Pausing is started from this callback, so runPauseAnimation both shows the
                // overlay and, once the animation begins, calls the base panel's pause(); the play
                // animation has no matching call.
                pause();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Logger.logE(TAG, "This animation should not repeat");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logD(TAG, "PauseAnimation end");
                // remove the overlay once the animation has ended
                mPauseOverlay.setVisibility(View.GONE);
            }
        });

        // Progressbar: separate left/right images for VR mode
        mNormalProgressBar = (ImageView) mRootView.findViewById(R.id.player_hud_progressbar_normal_image);
        mVRProgressBarLeft = (ImageView) mRootView.findViewById(R.id.player_hud_progressbar_vr_left_image);
        mVRProgressBarRight = (ImageView) mRootView.findViewById(R.id.player_hud_progressbar_vr_right_image);
        // One rotation instance is shared by the normal image and both VR images, so in VR mode
        // the two halves run the same animation and turn in step.
        mProgressAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_around_center_point);

        mControlPanelView = mRootView.findViewById(R.id.player_controls_panel);
        mControlPanelAnimationIn =
                AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_control_panel_enter);
        mControlPanelAnimationIn.setFillAfter(true);
        mControlPanelAnimationIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Re-enables every control the exit animation disabled; the two lists must match
                // or a control would stay inactive after the panel returns.
                mControlPanelVisible = true;
                mSeekBar.setClickable(true);
                mSeekBar.setEnabled(true);
                remainingText.setClickable(true);
                remainingText.setEnabled(true);
                durationText.setClickable(true);
                durationText.setEnabled(true);
                vrModeButton.setClickable(true);
                vrModeButton.setEnabled(true);
                playButton.setClickable(true);
                playButton.setEnabled(true);
                audioButton.setClickable(true);
                audioButton.setEnabled(true);
            }
        });
        mControlPanelAnimationOut =
                AnimationUtils.loadAnimation(mFragment.getActivity(), R.anim.player_control_panel_exit);
        mControlPanelAnimationOut.setFillAfter(true);
        mControlPanelAnimationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mControlPanelVisible = false;
                mSeekBar.setClickable(false);
                mSeekBar.setEnabled(false);
                remainingText.setClickable(false);
                remainingText.setEnabled(false);
                durationText.setClickable(false);
                durationText.setEnabled(false);
                vrModeButton.setClickable(false);
                vrModeButton.setEnabled(false);
                playButton.setClickable(false);
                playButton.setEnabled(false);
                audioButton.setClickable(false);
                audioButton.setEnabled(false);
            }
        });

        // Set title and close button text style and panel background color for Spot app
        if (MyApplication.getInstance().getResources().getBoolean(R.bool.spot_app)) {
            TopBarViewItem topBarViewItem = MyApplication.getInstance().getSettings().getPlayerScreenTopBarViewItem();
            if (topBarViewItem != null) {
                mTitle.setTextColor(topBarViewItem.getTextColor());
                mTitle.setTypeface(mTitle.getTypeface(), Typeface.NORMAL);
                mTitlePanelView.setBackgroundColor(topBarViewItem.getBackgroundColor());
                closeButton.setColorFilter(topBarViewItem.getTextColor());
            }
        }

        // Photo playlist. Hide the video-only view components for photo playback.
        if (gallery.getSelected().size() > 0 && gallery.getSelected().get(0) instanceof PhotoItem) {
            // INVISIBLE rather than GONE keeps the space these views take, so the remaining
            // controls such as the VR button keep their positions.
            playButton.setVisibility(View.INVISIBLE);
            positionText.setVisibility(View.INVISIBLE);
            mSeekBar.setVisibility(View.INVISIBLE);
            durationText.setVisibility(View.INVISIBLE);
            audioButton.setVisibility(View.INVISIBLE);
        }
        return mRootView;
    }

    /**
     * Handlers read the field at click time, so a later call replaces the listener for all
     * buttons, whether it is made before or after onCreateLayout.
     */
    public void setPlayerControlsListener(PlayerControlsListener listener) {
        Logger.logF();
        mListener = listener;
    }

    /**
     * Needs onCreateLayout to have run, since mTitle is assigned there; it replaces the title
     * taken from the first selected gallery item.
     */
    public void setTitleText(String title) {
        Logger.logF();
        mTitle.setText(title);
    }

    /**
     * mTitlePanelVisible turns false only when the out animation ends, so a second call made
     * during that animation passes this check and restarts it.
     */
    public void hideTitlePanel() {
        Logger.logF();
        if (mTitlePanelVisible) {
            mTitlePanelView.startAnimation(mTitlePanelAnimationOut);
        }
    }

    public void showTitlePanel() {
        Logger.logF();
        // Same rule as hideTitlePanel: the flag turns true only at the end of the in animation.
        if (!mTitlePanelVisible) {
            mTitlePanelView.startAnimation(mTitlePanelAnimationIn);
        }
    }

    public void hideControlPanel() {
        Logger.logF();
        // Same pattern as the title panel: the animation starts only from the opposite recorded
        // state, and its end callback updates the flag and the controls' clickability.
        if (mControlPanelVisible) {
            mControlPanelView.startAnimation(mControlPanelAnimationOut);
        }
    }

    public void showControlPanel() {
        Logger.logF();
        if (!mControlPanelVisible) {
            mControlPanelView.startAnimation(mControlPanelAnimationIn);
        }
    }

    public void runPlayAnimation() {
        Logger.logF();
        // The overlay is made visible before the animation starts; the end callback sets it back
        // to GONE, so each call flashes it once.
        mPlayOverlay.setVisibility(View.VISIBLE);
        mPlayOverlay.startAnimation(mPlayAnimation);
    }

    public void runPauseAnimation() {
        Logger.logF();
        // Unlike the play overlay, starting this animation also triggers pause() through its start
        // callback.
        mPauseOverlay.setVisibility(View.VISIBLE);
        mPauseOverlay.startAnimation(mPauseAnimation);
    }

    public boolean isProgressBarVisible() {
        Logger.logF();
        return mProgressBarVisible;
    }

    /**
     * The caller passes the mode; the VR button passes mVRMode. Example: a call with true after a
     * normal-mode call cancels the shared rotation, clears it from the normal image, hides that
     * image and starts the rotation on both VR halves.
     */
    public void showProgressBar(boolean VRMode) {
        Logger.logF();
        // Progressbar: separate left/right images for VR mode
        mProgressBarVisible = true;
        // All three views are cleared first because the single shared Animation may still be
        // attached to the images of the other mode.
        mProgressAnimation.cancel();
        mNormalProgressBar.clearAnimation();
        mVRProgressBarLeft.clearAnimation();
        mVRProgressBarRight.clearAnimation();

        if (VRMode) {
            //VR: Start rotating animation after views are in place
            mNormalProgressBar.setVisibility(View.INVISIBLE);
            mVRProgressBarLeft.startAnimation(mProgressAnimation);
            mVRProgressBarRight.startAnimation(mProgressAnimation);
            mVRProgressBarLeft.setVisibility(View.VISIBLE);
            mVRProgressBarRight.setVisibility(View.VISIBLE);
        } else {
            //Normal: Start rotating animation after views are in place
            mVRProgressBarLeft.setVisibility(View.INVISIBLE);
            mVRProgressBarRight.setVisibility(View.INVISIBLE);
            mNormalProgressBar.startAnimation(mProgressAnimation);
            mNormalProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repeats the teardown from showProgressBar and hides all three images, whichever mode was
     * showing.
     */
    public void hideProgressBar() {
        Logger.logF();
        mProgressBarVisible = false;
        // Progressbar: separate left/right images for VR mode
        mProgressAnimation.cancel();
        mNormalProgressBar.clearAnimation();
        mVRProgressBarLeft.clearAnimation();
        mVRProgressBarRight.clearAnimation();
        mVRProgressBarRight.setVisibility(View.INVISIBLE);
        mVRProgressBarLeft.setVisibility(View.INVISIBLE);
        mNormalProgressBar.setVisibility(View.INVISIBLE);
    }
}
