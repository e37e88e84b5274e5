/*
 * Plays a short animation in which a glasses image slides in while a head image fades out, then
 * tells the hosting activity the animation is over. The activity becomes the listener in onAttach
 * if it implements GlassesOnListener. If it does not, only a warning is logged and no callback is
 * made. onCreateView inflates the layout, finds both images and starts both animations. Only the
 * glasses animation has the end listener, so the callback follows the glasses animation and not
 * the fade.
 */
package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;

public class VRGlassesOnFragment extends Fragment {

    //// -----------------------------------------------------------------------
    //// Static
    //// -----------------------------------------------------------------------
    private static final String TAG = VRGlassesOnFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG;


    //// -----------------------------------------------------------------------
    //// Public
    //// -----------------------------------------------------------------------
    public VRGlassesOnFragment() {
        Logger.logF();
    }

    /**
     * The arguments Bundle stays empty. The instance is built the same way as the public
     * constructor, with arguments attached.
     */
    public static VRGlassesOnFragment newInstance() {
        Logger.logF();

        VRGlassesOnFragment fragment = new VRGlassesOnFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        try {
            // The host is kept only as the interface. The cast fails for a host that does not
            // implement it, which leaves mListener null.
            mListener = (GlassesOnListener) activity;
        }
        catch (ClassCastException ex) {
            Logger.logW(TAG, activity.toString() + " does not implement interface GlassesOnListener!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.logF();
        mRootView = inflater.inflate(R.layout.fragment_glasses_on, container, false);

        // Glasses animation
        mHead = (ImageView) mRootView.findViewById(R.id.head);
        mGlasses = (ImageView) mRootView.findViewById(R.id.glasses);
        // Draws the glasses above the head image within their parent, so they slide in over the
        // face instead of behind it.
        mGlasses.bringToFront();
        mAnimEnterRight = AnimationUtils.loadAnimation(getActivity(), R.anim.vr_glasses_on_enter_right);
        // The fade-out gets no listener, so onGlassesOnFinished depends on the enter animation
        // alone.
        mAnimEnterRight.setAnimationListener(mGlassesOnAnimListener);
        mAnimFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.vr_glasses_on_fade_out);
        mGlasses.startAnimation(mAnimEnterRight);
        mHead.startAnimation(mAnimFadeOut);

        return mRootView;
    }


    //// -----------------------------------------------------------------------
    //// Protected / private
    //// -----------------------------------------------------------------------
    protected View mRootView;
    protected ImageView mHead;
    protected ImageView mGlasses;
    protected Animation mAnimEnterRight;
    protected Animation mAnimFadeOut;

    /**
     * This is null when the host activity does not implement the interface. The animation end
     * handler checks it before calling.
     */
    protected GlassesOnListener mListener;

    private Animation.AnimationListener mGlassesOnAnimListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {
            //// Called when an animation has finished playing.
            if (mListener != null) {
                mListener.onGlassesOnFinished();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            //// Called when an animation is repeating.
        }

        @Override
        public void onAnimationStart(Animation animation) {
            //// Called when an animation starts.
        }
    };


    //// -----------------------------------------------------------------------
    //// Listener
    //// -----------------------------------------------------------------------
    /**
     * Fragment listener interface.
     */
    public interface GlassesOnListener {
        /**
         * Called after each run of the glasses enter animation, including again whenever the view
         * is recreated.
         */
        public void onGlassesOnFinished();
    }
}
