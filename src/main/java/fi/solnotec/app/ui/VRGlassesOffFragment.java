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

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment should implement the
 * {@link GlassesOffListener} interface
 * to be notified when the animation has finished.
 * Use the {@link VRGlassesOffFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class VRGlassesOffFragment extends Fragment
{
    /**
     * Plays a "glasses off" animation on both eye halves and tells the host activity when the
     * glasses have left.
     */
    private static final String TAG = VRGlassesOffFragment.class.getSimpleName();

    public static final String TAG_FRAGMENT = TAG;


    /* Members, views, ... */
    protected View mRootView;

    protected ImageView mRightEyeGlasses;

    protected ImageView mLeftEyeGlasses;

    protected ImageView mRightEyeHead;

    protected ImageView mLeftEyeHead;


    /* Animations / motions */
    protected Animation mAnimFadeOut;

    protected Animation mAnimLeaveRight;


    /* Interface */
    protected GlassesOffListener mListener;


    /* Sub-classes */
    public interface GlassesOffListener
    {
        void onGlassesOffFinished();
    }


    public VRGlassesOffFragment()
    {
        Logger.logF();

        // Required empty constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment VRGlassesOffFragment.
     */
    public static VRGlassesOffFragment newInstance()
    {
        Logger.logF();

        VRGlassesOffFragment fragment = new VRGlassesOffFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Logger.logF();

        try {
            // On a failed cast mListener stays null. The finish callback then does nothing.
            mListener = (GlassesOffListener) activity;
        } catch (ClassCastException e)
        {
            Logger.logW(TAG, new StringBuilder().append(activity.toString()).append(" does not implement interface GlassesOffListener!").toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The animations start as soon as the view is created, with no user action.
        super.onCreateView(inflater, container, savedInstanceState);

        Logger.logF();

        /* Inflate the layout for this fragment */
        mRootView = inflater.inflate(R.layout.fragment_glasses_off, container, false);

        /* Head and glasses images, glasses drawn on top */
        mLeftEyeHead = (ImageView) mRootView.findViewById(R.id.left_guide_head);
        mLeftEyeGlasses = (ImageView) mRootView.findViewById(R.id.left_guide_glasses);
        mLeftEyeGlasses.bringToFront();
        mRightEyeHead = (ImageView) mRootView.findViewById(R.id.right_guide_head);
        mRightEyeGlasses = (ImageView) mRootView.findViewById(R.id.right_guide_glasses);
        mRightEyeGlasses.bringToFront();

        /* Animations */
        mAnimLeaveRight = AnimationUtils.loadAnimation(getActivity(),
            R.anim.vr_glasses_off_exit_right);
        // Only the exit animation has a listener. Completion is signalled when it ends; the heads'
        // fade-out is not waited for.
        mAnimLeaveRight.setAnimationListener(mGlassesOffAnimListener);

        mAnimFadeOut = AnimationUtils.loadAnimation(getActivity(),
            R.anim.vr_glasses_off_fade_out);

        // The same Animation instance drives both glasses, so both eyes move in step.
        mLeftEyeGlasses.startAnimation(mAnimLeaveRight);
        mRightEyeGlasses.startAnimation(mAnimLeaveRight);
        mLeftEyeHead.startAnimation(mAnimFadeOut);
        mRightEyeHead.startAnimation(mAnimFadeOut);

        return mRootView;
    }

    private Animation.AnimationListener mGlassesOffAnimListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Guards against a host that does not implement GlassesOffListener.
            if (mListener != null)
            {
                mListener.onGlassesOffFinished();
            }
        }
    };

}
