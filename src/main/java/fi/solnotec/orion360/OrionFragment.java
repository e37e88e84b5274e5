package fi.solnotec.orion360;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import fi.solnotec.log.Logger;
import fi.solnotec.math.Vec2F;
import fi.solnotec.orion360.controllable.DisplayClickable;
import fi.solnotec.orion360.controllable.Scrollable;
import fi.solnotec.orion360.controller.OrionControllerHost;
import fi.solnotec.orion360.controller.RotationAligner;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.orion360.source.OrionSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class OrionFragment extends Fragment
        implements OrionObject, GLSurfaceView.Renderer, Scrollable, DisplayClickable {
    
    // TAG for debugging
    private static String TAG = "OrionFragment";
    
    // internal OrionObject base
    private OrionObjectBase mOrionObjectBase = new OrionObjectBase(67239937, this);
    
    private boolean mDestroyed = false;
    
    // flag whether this fragment has been started
    private boolean mStarted = false;
    
    // flag whether this fragment has been resumed
    private boolean mResumed = false;
    
    // surface view of this OrionFragment
    protected OrionView mOrionView = null;
    
    // OrionFragment surface size, updated in onSurfaceChanged()
    protected int mSurfaceWidth = -1;
    /**
     * Both width and height stay -1 until the first onSurfaceChanged.
     */
    protected int mSurfaceHeight = -1;
    
    // OrionFragment surface rotation in degrees: 0, 90, 180 or -90
    protected int mSurfaceRotationDegrees;  
    
    // OrionFragment event booleans for rendering loop
    protected boolean mSurfaceCreated = false;
    /**
     * Also set by updateDisplayRotation when the rotation changes, not only by the GL surface
     * callback.
     */
    protected boolean mSurfaceChanged = false;
    
    // list of viewports bound to this OrionFragment
    protected List<OrionViewport> mViewports = new ArrayList<>();
    
    // source cache for holding track of all sources needed by this OrionFragment, set during onDrawFrame
    protected Set<OrionSource> mRequiredSources = new HashSet<>();
    
    // OrionCameras and controllers
    private OrionCamera mDefaultCamera = null;
    private RotationAligner mDefaultRotationAligner = null;
    /**
     * Iteration order here is the order in which extensions receive callbacks.
     */
    private List<Extension> mExtensions = new LinkedList<>();

    // listeners
    private DisplayClickable.Listener mClickableListener = null;

    // OrionControllerHost for watching and controlling camera(s)
    protected OrionControllerHost mOrionControllers;
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    //  public interfaces

    /**
     * Constructs a new OrionFragment.
     */
    public OrionFragment() {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": <init>: " +
                "thread = " + Thread.currentThread().getName());
        // The host is keyed by this fragment's native ID. Field initializers run before the
        // constructor body, so mOrionObjectBase and its ID already exist here.
        mOrionControllers = new OrionControllerHost(mOrionObjectBase.getOrionObjectID());
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only extensions bound at this point get the callback. One bound later misses every
        // earlier lifecycle event.
        for(Extension e : mExtensions)
            e.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onCreate(): " +
                "thread = " + Thread.currentThread().getName());

        super.onCreate(savedInstanceState);

        // The floating reference is set before the fragment registers with OrionContext. onDestroy
        // clears it only after unregistering.
        setFloatingReference(true);
        OrionContext.onFragmentCreated(this);

        for(Extension e : mExtensions)
            e.onCreate(savedInstanceState);
    }
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onCreateView()");

        // create and bind OrionView, the actual surface for OrionFragment
        synchronized (this) {
            // Each onCreateView creates a new view. The assignment is made under the monitor
            // because onDrawFrame reads mOrionView on the GL thread.
            mOrionView = new OrionView(getActivity());
            mOrionView.setOrionFragment(this);
        }
        
        for(Extension e : mExtensions)
            e.onCreateView(inflater, container, savedInstanceState);

        // return OrionView from the fragment
        return mOrionView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onViewCreated()");
        
        super.onViewCreated(view, savedInstanceState);
        
        for(Extension e : mExtensions)
            e.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        for(Extension e : mExtensions)
            e.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        for(Extension e : mExtensions)
            e.onViewStateRestored(savedInstanceState);
    }
    
    @Override
    public void onStart() {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onStart()");
        
        super.onStart();
        mStarted = true;

        OrionContext.onFragmentStart(this);
        
        for(Extension e : mExtensions)
            e.onStart();
    }
    
    @Override
    public void onResume() {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onResume()");
        mResumed = true;
        super.onResume();
        OrionContext.onFragmentResume(this);
        
        for(Extension e : mExtensions)
            e.onResume();
    }
    
    @Override
    public void onPause() {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onPause()");
        mResumed = false;
        // When stopping, extensions are notified before super and OrionContext. When starting,
        // they are notified after, so teardown mirrors setup.
        for(Extension e : mExtensions)
            e.onPause();
        
        super.onPause();
        OrionContext.onFragmentPause(this);
    }
    
    @Override
    public void onStop() {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onStop()");
        mStarted = false;
        for(Extension e : mExtensions)
            e.onStop();
        
        super.onStop();
        OrionContext.onFragmentStop(this);
    }
    
    @Override
    public void onDestroyView() {
        // view destroyed: release OrionView
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onDestroyView()");
        for(Extension e : mExtensions)
            e.onDestroyView();
        
        super.onDestroyView();
        synchronized (this) {
            // Once this is null, onDrawFrame stops requesting further renders.
            mOrionView = null;
        }
    }
    
    @Override
    public void onDestroy() {
        Logger.logV(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() + ": onDestroy()");
        for(Extension e : mExtensions)
            e.onDestroy();
        
        OrionContext.onFragmentDestroyed(this);
        // The order is unregister, then clear floating, then cleanup, so cleanup runs once this
        // object is no longer marked floating.
        mOrionObjectBase.setFloatingReference(false);
        OrionContext.cleanup();
        
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        for(Extension e : mExtensions)
            e.onDetach();

        super.onDetach();
    }

    @Override
    public final int getOrionObjectID() {
        return mOrionObjectBase.getOrionObjectID();
    }

    @Override
    public final int getOrionObjectType() {
        return mOrionObjectBase.getOrionObjectType();
    }

    public int getSurfaceRotationDegrees() { return mSurfaceRotationDegrees; }
    
    @Override
    public boolean isFloatingReference() {
        return mOrionObjectBase.isFloatingReference();
    }
    
    @Override
    public void setFloatingReference(boolean floating) {
        mOrionObjectBase.setFloatingReference(floating);
    }
    
    /**
     * Adds a new OrionFragment extension around this fragment. Extension allows for grouping similar
     * functions and separating program logic into smaller modular blocks.
     *
     * @param e Extension to attach to this OrionFragment.
     */
    public void bindExtension(Extension e) {
        // Duplicates are detected with equals(). The list keeps bind order, which is also the
        // callback order.
        if(mExtensions.contains(e))
            Logger.logW(TAG, "Cannot bind the same OrionFragment.Extension more than once to the same OrionFragment");	
        else {
            e.setParent(this);
            mExtensions.add(e);
        }
    }
    
    /**
     * Adds a new watcher for this OrionFragment.
     *
     * @param watcher Watcher object.
     */
    public void bindWatcher(OrionObject watcher) {
        mOrionControllers.bindWatcher(watcher);
    }
    
    /**
     * Adds a new controller for this OrionFragment.
     *
     * @param controller Controller object.
     */
    public void bindController(OrionObject controller) {
        mOrionControllers.bindController(controller);
    }
    
    /**
     * Sets the default OrionCamera for OrionViewports which have not yet assigned their cameras 
     * explicitly.
     *
     * @param cam New default camera.
     */
    public void bindDefaultCamera(OrionCamera cam) {
        // Passing null or the current camera does nothing; releaseDefaultCamera is the way to
        // clear it. The native call happens only on a real change.
        if ((mDefaultCamera != cam) && (cam != null)) {        
            nativeBindDefaultCamera(getOrionObjectID(), cam.getOrionObjectID());
            mDefaultCamera = cam;
        }
    }
    
    /**
     * Sets the default RotationAligner for OrionFragment. The aligner is bound as a controller.
     *
     * @param ra RotationAligner to use.
     */
    public void bindDefaultRotationAligner(RotationAligner ra) {        
        // This only binds ra. The previously set default aligner is not released here;
        // releaseDefaultRotationAligner releases only the current one.
        if ((mDefaultRotationAligner != ra) && (ra != null)) {        
            mOrionControllers.bindController(ra);
            mDefaultRotationAligner = ra;
        }
    }

    /**
     * Adds a new viewport for displaying Orion360 content. Viewports without a camera get the
     * default camera.
     *
     * @param vp OrionViewport to bind into this OrionFragment.
     */
    public void bindViewport(OrionViewport vp) {

        if(vp != null) {

            synchronized (mViewports)
            {
                // A duplicate bind logs a warning and returns before any native call or extension
                // callback.
                if (mViewports.contains(vp)) {
                    Logger.logW(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() +
                            ": Cannot bind viewport " + vp.getOrionObjectID() + ". Viewport already bound.");
                    return;
                }

                // assign default camera if vp doesn't have one
                if (vp.getCamera() == null)
                    vp.bindCamera(mDefaultCamera);

                // The default camera is applied only at bind time. Viewports already bound keep
                // their camera when the default changes later.
                mViewports.add(vp);
            }

            // JNI
            nativeBindViewport(mOrionObjectBase.getOrionObjectID(), vp.getOrionObjectID());
            // The native bind and the extension callbacks run outside the lock, after the viewport
            // has been added to the list.
            for(Extension e : mExtensions)
                e.onBindViewport(vp);
        }
    }
    
    /**
     * Removes a watcher previously added with {@link fi.solnotec.orion360.OrionFragment#bindWatcher(OrionObject)}.
     *
     * @param watcher Watcher object to be removed.
     */
    public void releaseWatcher(OrionObject watcher) {
        mOrionControllers.releaseWatcher(watcher);
    }
    
    /**
     * Removes current default camera from this OrionFragment.
     */
    public void releaseDefaultCamera() {
        if (mDefaultCamera != null) {
            nativeReleaseDefaultCamera(getOrionObjectID());
            mDefaultCamera = null;
        }
    }
    
    /**
     * Removes a controller previously added with {@link fi.solnotec.orion360.OrionFragment#bindController(OrionObject)}.
     *
     * @param controller Controller object to be removed.
     */
    public void releaseController(OrionObject controller) {
        mOrionControllers.releaseController(controller);
    }
    
    /**
     * Remove a viewport from this OrionFragment which was previously bound by bindViewport().
     *
     * @param vp Viewport to remove.
     */
    public void releaseViewport(OrionViewport vp) {

        if (vp != null) {
            synchronized (mViewports)
            {
                if (!mViewports.contains(vp)) {
                    Logger.logW(TAG, "OrionFragment " + mOrionObjectBase.getOrionObjectID() +
                            ": Cannot release viewport " + vp.getOrionObjectID() + ". Viewport no bound.");
                    return;
                }
            }

            // release viewport from java and native sides
            for(Extension e : mExtensions)
                e.onReleaseViewport(vp);

            // Extensions are notified while the viewport is still in the list and before the
            // native release. The contains check and the removal are in separate locked blocks.
            synchronized (mViewports)
            {
                mViewports.remove(vp);
            }

            nativeReleaseViewport(mOrionObjectBase.getOrionObjectID(), vp.getOrionObjectID());
        }
    }
    
    /**
     * Removes current default RotationAligner from this OrionFragment.
     */
    public void releaseDefaultRotationAligner() {
        if (mDefaultRotationAligner != null) {
            mOrionControllers.releaseController(mDefaultRotationAligner);
            mDefaultRotationAligner = null;
        }
    }
    
    /**
     * Clears all current viewports from this OrionFragment.
     */
    public void clearViewports() {
        // releaseViewport locks mViewports again inside this loop, which is allowed because Java
        // monitors are reentrant. Each pass removes index 0, so the loop ends when the list is
        // empty. Extension callbacks run while the lock is held.
        synchronized (mViewports)
        {
            while (mViewports.size() > 0)
                releaseViewport(mViewports.get(0));
        }
    }
    
    /**
     * Get all OrionContents, contained in current OrionViewports.
     */
    public Set<OrionContentBase> getRequiredContents() {
        // A new set is built under the lock, so the caller can change it without touching the
        // viewports. Duplicate contents across viewports collapse into one entry.
        Set<OrionContentBase> rc = new HashSet<OrionContentBase>();

        synchronized (mViewports)
        {
            for (OrionViewport vp : mViewports)
                rc.addAll(vp.getRequiredContents());
            return rc;
        }
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////
    // rendering callbacks

    /**
     * Called when the OpenGL ES context has been created.
     *
     * @param display Handle to OpenGL ES display.
     * @param context Handle to OpenGL ES rendering context.
     */
    public void onEGLContextCreated(EGLDisplay display, EGLContext context) {
        // This runs on the GL thread with the new context current.
        OrionContext.onEGLContextCreated();
    }

    /**
     * Called when the OpenGL ES context has been destroyed.
     *
     * @param display Handle to OpenGL ES display.
     * @param context Handle to OpenGL ES rendering context.
     */
    public void onEGLContextDestroyed(EGLDisplay display, EGLContext context) {

        // no valid surface anymore, as EGL has been destroyed
        mSurfaceCreated = false;
        // Both flags are cleared so that a pending created or changed event is not passed to
        // native code for a context that no longer exists.
        mSurfaceChanged = false;
        nativeOnSurfaceDestroyed(getOrionObjectID());

        OrionContext.onEGLContextDestroyed(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Logger.logD(TAG, "EGL context (" + Thread.currentThread().getName() + "): surface created");
        // Only a flag is set here. The native notification is deferred to the next active
        // onDrawFrame.
        mSurfaceCreated = true;
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.logD(TAG, "EGL context (" + Thread.currentThread().getName() + "): " +
                "surface changed, size = " + width + "x" + height);
        
        // update size for onDrawFrame() calls
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mSurfaceChanged = true;
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        // Nothing reaches native code while OrionContext reports this fragment inactive. Pending
        // created or changed flags stay set until it is active again. The order each frame is:
        // rotation check, texture limit, source set refresh, surface events, per-source frames,
        // context frame, render.
        if (OrionContext.isActive(this)) {

            // update surface rotation in degrees
            updateDisplayRotation();

            // update maximum texture size
            OrionContext.updateMaxTextureSize();

            // update video frames for sources in onDrawFrame()
            mRequiredSources = OrionContext.updateSources(this, mRequiredSources);

            // call onSurfaceCreated
            if(mSurfaceCreated) {
                mSurfaceCreated = false;
                nativeOnSurfaceCreated(getOrionObjectID());
            }

            // call onSurfaceChanged
            if(mSurfaceChanged) {
                // The flag is cleared before the native call, not after. If the GL surface or a
                // rotation change sets it again during the call, that change is handled on the
                // next frame instead of being lost.
                mSurfaceChanged = false;
                nativeOnSurfaceChanged(getOrionObjectID(), mSurfaceRotationDegrees, mSurfaceWidth, mSurfaceHeight);
            }
            
            // let all required sources update their frames
            for (OrionSource source : mRequiredSources)
                source.onDrawFrame(getOrionObjectID());

            OrionContext.onDrawFrame();
            
            // render this frame
            nativeRenderFrame(getOrionObjectID());
        }
        
        // call OrionView to request for next onDrawFrame()
        synchronized (this) {
            // A new frame is requested even when the fragment is inactive, which keeps this loop
            // polling. The mOrionView null check is made under the same monitor that onDestroyView
            // uses, so the view cannot go away between the check and requestRender.
            if (mOrionView != null)
                mOrionView.requestRender();
        }
    }

    // update rotation degrees to reflect current OrionFragment surface rotation
    protected void updateDisplayRotation() {
        // This runs on the GL thread every frame. A changed rotation, for example ROTATION_0 to
        // ROTATION_270 (0 to -90), sets mSurfaceChanged so that native code gets the new angle in
        // this same frame.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        int rotDeg = getDisplayRotationDegrees(wm.getDefaultDisplay().getRotation());
        if (rotDeg != mSurfaceRotationDegrees) {
            mSurfaceRotationDegrees = rotDeg;
            mSurfaceChanged = true;
        }
    }

    /**
     * Maps to the signed range used by mSurfaceRotationDegrees: ROTATION_270 becomes -90, not 270.
     * Unknown values fall back to 0 rather than -1, unlike getDisplayRotationDegreesFromNatural.
     */
    private static int getDisplayRotationDegrees(int rot) {
        if (rot == Surface.ROTATION_0)
            return 0;
        else if (rot == Surface.ROTATION_90)
            return 90;
        else if (rot == Surface.ROTATION_270)
            return -90;
        else if (rot == Surface.ROTATION_180)
            return 180;
        else
            return 0;
    }

    /**
     * Returns the current display rotation. Note, that all the Android-defined values can be returned
     * here, values are defined by {@link android.view.Surface}.
     * Value '-1' always indicates unknown/invalid value, so you should always check against that and
     * set default rotation, whatever you consider as default, which could be for example Surface.ROTATION_0.
     *
     * @return Display rotation, or -1 if the activity is not available.
     */
    public int getDisplayRotationSetting() {
        int rot;

        Activity activity = getActivity();
        // The activity is null before attach and after detach. Callers get -1 instead of an
        // exception.
        if (activity == null)
            rot = -1;
        else {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            rot = display.getRotation();
        }

        return rot;
    }

    /**
     * Returns the current display rotation from natural rotation in degrees. Note, that in most
     * cases the natural rotation is also the device default, but if you have a special device, which
     * uses for example landscape as default, then this function also returns the angle from that
     * base rotation.
     * Value '-1' always indicates unknown/invalid value, so you should always check against that and
     * set default rotation, whatever you consider as default, which could be for example 0.
     * Possible return values: 0, 90, 180, 270.
     *
     * @return Rotation in degrees, or -1 if the rotation is unknown.
     */
    public int getDisplayRotationDegreesFromNatural() {
        int rot = getDisplayRotationSetting();
        int rotDeg;

        // The -1 from getDisplayRotationSetting has no case here and ends in default, so it is
        // returned unchanged as -1.
        switch (rot) {
            case (Surface.ROTATION_0):    // 0
                rotDeg = 0;
                break;
            case (Surface.ROTATION_90):   // 1
                rotDeg = 90;
                break;
            case (Surface.ROTATION_180):  // 2
                rotDeg = 180;
                break;
            case (Surface.ROTATION_270):  // 3
                rotDeg = 270;
                break;
            default:
                rotDeg = -1;
        }

        return rotDeg;
    }

    /**
     * Returns the current display rotation from device portrait rotation in degrees.
     *
     * @return Rotation in degrees, or -1 if orientation cannot be read
     */
    public int getDisplayRotationDegreesFromPortrait() {

        int rot = getDisplayRotationSetting();
        int rotDeg = getDisplayRotationDegreesFromNatural();
        int orientationIndex = this.getResources().getConfiguration().orientation;

        // For example, ROTATION_90 with a portrait configuration gives (90 + 90) % 360 = 180, and
        // ROTATION_0 with landscape gives 90. A null activity gives rot -1, which falls through to
        // -1.
        if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180)
            if (orientationIndex == Configuration.ORIENTATION_PORTRAIT)
                return rotDeg; // Natural orientation is portrait
            else if (orientationIndex == Configuration.ORIENTATION_LANDSCAPE)
                return (rotDeg + 90) % 360; // Natural orientation is landscape
            else
                return -1;
        else if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270)
            if (orientationIndex == Configuration.ORIENTATION_PORTRAIT)
                return (rotDeg + 90) % 360; // Natural orientation is landscape
            else if (orientationIndex == Configuration.ORIENTATION_LANDSCAPE)
                return rotDeg; // Natural orientation is portrait
            else
                return -1;
        else
            return -1;

    }

    /**
     * Returns the current display rotation from device landscape rotation in degrees. If display
     * default orientation is portrait this returns the angle from landscape. You should compare the
     * current orientation against device natural orientation using getDisplayRotationSetting().
     *
     * @return Rotation in degrees, or -1 if orientation cannot be read
     */
    public int getDisplayRotationDegreesFromLandscape() {

        int rot = getDisplayRotationSetting();
        int rotDeg = getDisplayRotationDegreesFromNatural();
        int orientationIndex = this.getResources().getConfiguration().orientation;

        // Java's % keeps the sign of the dividend, so ROTATION_0 in a portrait configuration
        // yields (0 - 90) % 360 = -90.
        if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180)
            if (orientationIndex == Configuration.ORIENTATION_PORTRAIT)
                return (rotDeg - 90) % 360; // Natural orientation is portrait
            else
            if (orientationIndex == Configuration.ORIENTATION_LANDSCAPE)
                return rotDeg; // Natural orientation is landscape
            else
                return -1;
        else if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270)
            if (orientationIndex == Configuration.ORIENTATION_PORTRAIT)
                return rotDeg; // Natural orientation is landscape
            else if (orientationIndex == Configuration.ORIENTATION_LANDSCAPE)
                return (rotDeg - 90) % 360;  // Natural orientation is portrait
            else
                return -1;
        else
            return -1;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Java-C++ integration interface
    
    /**
     * Forwards a touch event to the native engine, with the y coordinate measured from the
     * bottom of the surface.
     */
    void onTouchEvent(int action, int id, float screenX, float screenY, long time, boolean forward) {
        // The native side takes y measured from the bottom edge. For example, with a 1080 px high
        // surface, a touch at screenY 100 is sent as 980. Until the first onSurfaceChanged the
        // height is still -1, so the same touch would be sent as -101.
        nativeOnTouchEvent(getOrionObjectID(), action, id, screenX, mSurfaceHeight - screenY,
                time, forward);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // OrionFragment, implementation of Scrollable for creating scrolling behaviours for OrionCamera

    /**
     * Called from OrionEngine for Java_onTranslationChanged
     *
     * @param offsetX x translation
     * @param offsetY y translation
     */
    @Override
    public void Java_onTranslationChanged(float offsetX, float offsetY) {
        // Each native callback wraps the offsets in a new Vec2F. The default handlers below do
        // nothing, so subclasses override them to react.
        onTranslationChanged(new Vec2F(offsetX, offsetY));
    }

    @Override
    public void Java_onTranslationLimitReached(float offsetX, float offsetY) {
        onTranslationLimitReached(new Vec2F(offsetX, offsetY));
    }

    @Override
    public void Java_onTranslationStepReached(float offsetX, float offsetY) {
        onTranslationStepReached(new Vec2F(offsetX, offsetY));
    }

    @Override
    public void onTranslationChanged(Vec2F pos) { }

    @Override
    public void onTranslationLimitReached(Vec2F pos) { }

    @Override
    public void onTranslationStepReached(Vec2F pos) { }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // OrionFragment implementation of DisplayClickable for creating click events

    /**
     * Sets the listener for display click events.
     *
     * @param l Listener to receive click events, or null.
     */
    @Override
    public void setDisplayClickableListener(DisplayClickable.Listener l) {
        // Uses the same monitor as click dispatch, so replacing the listener waits until any
        // running callback returns. Null disables click events.
        synchronized (this) {
            mClickableListener = l;
        }
    }

    /**
     * Called from OrionEngine for Java_onDisplayClick
     *
     * @param x x position of the click
     * @param y y position of the click
     */
    @Override
    public void Java_onDisplayClick(float x, float y) {
        synchronized (this)
        {
            // The listener is called while the monitor is held. It must not block on work that
            // needs this fragment's monitor on another thread.
            if (mClickableListener != null)
                mClickableListener.onDisplayClick(new Vec2F(x, y));
        }
    }

    /**
     * Called from OrionEngine for Java_onDisplayDoubleClick
     *
     * @param x x position of the click
     * @param y y position of the click
     */
    @Override
    public void Java_onDisplayDoubleClick(float x, float y) {
        synchronized (this)
        {
            if (mClickableListener != null)
                mClickableListener.onDisplayDoubleClick(new Vec2F(x, y));
        }
    }

    /**
     * Called from OrionEngine for Java_onDisplayLongClick
     *
     * @param x x position of the click
     * @param y y position of the click
     */
    @Override
    public void Java_onDisplayLongClick(float x, float y) {
        synchronized (this)
        {
            if (mClickableListener != null)
                mClickableListener.onDisplayLongClick(new Vec2F(x, y));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // video sources

    /**
     * Sets the update frequency of video position update for all the video sources used by this OrionFragment.
     *
     * Frequency is given in milliseconds, e.g. 1000 means every 1000ms = 1s.
     *
     * @param updateFrequencyMs Video position update frequency in milliseconds.
     */
    public void setVideoPositionUpdateFrequency(int updateFrequencyMs) {
        // This only reaches sources collected by onDrawFrame. Before the first active frame the
        // set is empty and the call does nothing. Sources that join later do not get this
        // frequency.
        for(OrionSource source : mRequiredSources)
            source.setVideoPositionUpdateFrequency(updateFrequencyMs);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    //  JNI calls to SDK
    private native void nativeBindDefaultCamera(int orionFragmentID, int orionCameraID);
    private native void nativeBindViewport(int orionFragmentID, int orionViewportID);
    private native void nativeOnSurfaceChanged(int orionFragmentID, int rotationDegrees, int width, int height);
    private native void nativeOnSurfaceCreated(int orionFragmentID);
    private native void nativeOnSurfaceDestroyed(int orionFragmentID);
    private native void nativeOnTouchEvent(int orionFragmentID, int action, int id, float screenX, float screenY, long time, boolean forward);
    private native void nativeReleaseDefaultCamera(int orionFragmentID);
    private native void nativeReleaseViewport(int orionFragmentID, int orionViewportID);
    private native void nativeRenderFrame(int orionFragmentID);

    /**
     * The flags record whether the parent is between onCreate/onDestroy and
     * onViewCreated/onDestroyView. Subclasses that override these methods must call super to keep
     * the flags right.
     */
    public static class ExtensionBase implements Extension {

        /**
         * The anonymous class is enclosed by ExtensionBase, so this resolves to "ExtensionBase".
         */
        private final static String TAG = new Object() { }.getClass().getEnclosingClass().getSimpleName();

        protected OrionFragment mFragment = null;
        protected boolean mIsFragmentCreated = false;
        protected boolean mIsFragmentViewCreated = false;

        public ExtensionBase(OrionFragment parentFragment) {
            // A null parent is allowed; such an extension can be bound later with bindExtension.
            if (parentFragment != null)
                parentFragment.bindExtension(this);
        }

        @Override
        public void setParent(OrionFragment parentFragment) {
            // Moving to another fragment is only warned about. mFragment is still reassigned, and
            // the old fragment still keeps this extension in its list.
            if ((mFragment != null) && (mFragment != parentFragment))
                Logger.logW(TAG, "Cannot bind the same OrionFragment.Extension instance to more than one OrionFragment!");
            mFragment = parentFragment;
        }

        @Override
        public void onAttach(Activity activity) { }

        @Override
        public void onCreate(Bundle savedInstanceState) { mIsFragmentCreated = true; }

        @Override
        public void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) { mIsFragmentViewCreated = true; }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) { }

        @Override
        public void onViewStateRestored(Bundle savedInstanceState) { }

        @Override
        public void onStart() { }

        @Override
        public void onResume() { }

        @Override
        public void onPause() { }

        @Override
        public void onStop() { }

        @Override
        public void onDestroyView() { mIsFragmentViewCreated = false; }

        @Override
        public void onDestroy() { mIsFragmentCreated = false; }

        @Override
        public void onDetach() { }

        @Override
        public void onBindViewport(OrionViewport vp) { }

        @Override
        public void onReleaseViewport(OrionViewport vp) { }
    }

    public interface Extension {

        void setParent(OrionFragment parentFragment);

        /**
         * @see android.app.Fragment#onAttach(Activity) onAttach(Activity activity)
         */
        void onAttach(Activity activity);

        /**
         * @see android.app.Fragment#onCreate(Bundle) onCreate(Bundle savedInstanceState)
         */
        void onCreate(Bundle savedInstanceState);

        /**
         * @see android.app.Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle) onCreateView(LayoutInflater inflater,
         * ViewGroup container, Bundle savedInstanceState)
         */
        void onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

        /**
         * @see android.app.Fragment#onViewCreated(View, Bundle)
         */
        void onViewCreated(View view, Bundle savedInstanceState);

        /**
         * @see android.app.Fragment#onActivityCreated(Bundle) onActivityCreated(Bundle savedInstanceState)
         */
        void onActivityCreated(Bundle savedInstanceState);

        /**
         * @see android.app.Fragment#onViewStateRestored(Bundle) onViewStateRestored(Bundle savedInstanceState)
         */
        void onViewStateRestored(Bundle savedInstanceState);

        /**
         * @see android.app.Fragment#onStart()
         */
        void onStart();

        /**
         * @see android.app.Fragment#onResume()
         */
        void onResume();

        /**
         * @see android.app.Fragment#onPause()
         */
        void onPause();

        /**
         * @see android.app.Fragment#onStop()
         */
        void onStop();

        /**
         * @see android.app.Fragment#onDestroyView()
         */
        void onDestroyView();

        /**
         * @see android.app.Fragment#onDestroy()
         */
        void onDestroy();

        /**
         * @see android.app.Fragment#onDetach()
         */
        void onDetach();

        /**
         * @see OrionFragment#bindViewport(OrionViewport)
         */
        void onBindViewport(OrionViewport vp);

        /**
         * @see OrionFragment#releaseViewport(OrionViewport)
         */
        void onReleaseViewport(OrionViewport vp);
    }
}
