package fi.solnotec.orion360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import fi.solnotec.log.Logger;
import fi.solnotec.orion360.controller.OrionControllerHost;
import fi.solnotec.orion360.controller.SensorFusion;
import fi.solnotec.orion360.licensing.LicenseManager;
import fi.solnotec.orion360.licensing.LicenseSource;
import fi.solnotec.orion360.licensing.LicenseStatus;
import fi.solnotec.orion360.licensing.LicenseVerifier;
import fi.solnotec.orion360.source.OrionCameraSource;
import fi.solnotec.orion360.source.OrionImageSource;
import fi.solnotec.orion360.source.OrionSource;
import fi.solnotec.orion360.source.OrionSourceListener;
import fi.solnotec.orion360.source.OrionVideoSource;
import fi.solnotec.util.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Central system for managing Orion 360 API resources.
 *
 * Loads and starts the Orion 360 native library when referenced first time.
 * Remember to call to destroy() before application exit.
 *
 * Synchronized static methods operate between entire Android process.
 *
 */
public final class OrionContext {
    /** License parameter key for logo parameter */
    public static final String LICENSE_PARAM_LOGO_KEY = "logo";
    private static final String LICENSE_PARAM_LOGO_VALUE_NONE = "none";
    private static final String LICENSE_PARAM_LOGO_VALUE_SOLNOTEC = "solnotec";
    private static final String LICENSE_PARAM_LOGO_VALUE_KOLOR = "kolor";

    private final static String TAG = "OrionContext";
    @SuppressLint("UseSparseArrays")
    private static OrionControllerHost mControllers;
    private static SensorFusion mSensorFusion;

    /**
     * IDs are handed out by createObjectID() under the class lock and grow by one from 10.
     */
    private static int mNextOrionObjectID = 10;
    /**
     * Playback priorities grow by one from 1. The setting holders in updateSourceState start at
     * -1, so any priority of 0 or more replaces their default.
     */
    private static int mNextPlaybackStatePriority = 1;

    private static LicenseManager mLicenseManager = null;
    private static Context mAndroidContext = null;
    private static int mEGLContextCount = 0;
    private static OrionFragment mActiveFragment = null;
    private static Set<OrionFragment> mFragments = new HashSet<>();

    /**
     * mSources, mContents, mContentGroups and the two change flags are guarded by the mSources
     * lock. mFragments guards mActiveFragment and mEGLContextCount.
     */
    private static Map<String,OrionSource> mSources = new HashMap<>();
    private static Set<OrionContent> mContents = new HashSet<>();
    private static Set<OrionContentGroup> mContentGroups = new HashSet<>();
    private static boolean mSourcesChanged = false;
    private static boolean mSourcePlaybackStateChanged = false;
    /**
     * -1 means the GL limit is not yet known. Until it is positive, updateSources creates and
     * returns no sources.
     */
    private static int mMaxTextureSize = -1;

    /**
     * Starts paused, so no content drives playback until a fragment resumes.
     */
    private static boolean mIsPaused = true;
    private static boolean mCleanupRequested = false;

    static {
        Logger.logD(TAG, "Loading library 'Orion 360'...");
        // Runs on first reference to the class, so the native methods below are usable from then
        // on.
        System.loadLibrary("orion360");
        Logger.logD(TAG, "Library loaded.");
    }

    /** Tells if context is ready for use and returns TRUE, or FALSE
     * if not ready.
     *
     * When no longer used, this class must be destroyed with {@link #destroy()}.
     *
     * @return TRUE if ready, FALSE if not ready.
     *
     * @see #init(Context)
     * @see #destroy()
     */
    public static synchronized boolean isReady() {
        // Readiness is only whether a context is held. destroy() clears it first.
        return (mAndroidContext != null);
    }

    /** Initializes static context and loads all native resources.
     *
     * Must be called once per application. The application context is needed to resolve application data directories, and OpenGL context.
     * Note: Requires valid context set before rendering will succeed.
     *
     * Call to {@link #destroy()} is needed before finishing an application.
     *
     * @param androidAppContext Application context (or activity).
     *
     * @see #isReady()
     * @see #destroy()
     *
     * @see Activity#getApplicationContext()
     * @see GLSurfaceView#setEGLContextClientVersion(int)
     */
    public static synchronized void init(Context androidAppContext) {
        init(androidAppContext, null);
    }

    /**  Initializes static context and loads all native resources, and
     * verifies license using given source.
     *
     * Must be called once per application. The application context is needed to resolve application data directories, and OpenGL context.
     * Note: Requires valid context set before rendering will succeed.
     *
     * Call to {@link #destroy()} is needed before finishing an application.
     *
     * If no license source is provided, searches for any valid licenses in application's asset folder.
     * Use {@link #isLicenseValid()} to verify whether there was a valid Orion360 license available.
     *
     * @param androidAppContext Application context (or activity).
     * @param licenseSource optional license location, may be NULL
     *
     * @see #isReady()
     * @see #destroy()
     * @see #isLicenseValid()
     *
     * @see Activity#getApplicationContext()
     * @see GLSurfaceView#setEGLContextClientVersion(int)
     */
    public static synchronized void init(Context androidAppContext, LicenseSource licenseSource) {
        // A null context is ignored silently, and isReady() stays false.
        if (androidAppContext == null) {
            return;
        }
        // A second init is ignored, including a different license source; destroy() must run
        // before re-initializing.
        if (mAndroidContext != null) {
            Log.w(TAG, "OrionContext already initialized");
            return;
        }
        Logger.logI(TAG, "Creating Orion 360 Context");
        mAndroidContext = androidAppContext;

        // The native context is created before the data dir, asset manager and DPI are passed to
        // it.
        nativeCreate(mAndroidContext);
        nativeSetApplicationDataDir(androidAppContext.getFilesDir().getAbsolutePath());
        nativeSetAssetManager(mAndroidContext.getAssets());

        DisplayMetrics metrix = mAndroidContext.getResources().getDisplayMetrics();
        nativeSetDisplayDpi(metrix.xdpi, metrix.ydpi);

        // Try to find and verify an Orion360 license if needed
        mLicenseManager = new LicenseManager();

        LicenseVerifier verifier = null;

        // An explicit source is checked first. If it fails verification, the search falls back to
        // the assets.
        if (licenseSource != null) {
            // Search specific location
            verifier = mLicenseManager.verifyLicense(mAndroidContext, licenseSource);

            if (verifier.getLicenseStatus() != LicenseStatus.OK) {
                // Not valid, keep searching...
                verifier = null;
            }
        }

        if (verifier == null) {
            // If not found yet, search any licenses from assets
            List<LicenseSource> licenses = mLicenseManager.findLicensesFromAssets(mAndroidContext);

            // The first license with status OK is used and the rest are not verified. An empty
            // list leaves verifier null.
            for (LicenseSource source: licenses) {
                verifier = mLicenseManager.verifyLicense(mAndroidContext, source);

                if (verifier.getLicenseStatus() == LicenseStatus.OK) {
                    // License found and verified, use it
                    break;
                }

                // Not valid, keep searching
                verifier = null;
            }
        }

        // A missing license is only logged. Initialization continues and the controllers are still
        // created.
        if (verifier == null) {
            // Could not find any valid licenses
            Log.e(TAG, "Valid Orion360 v2 license not available");
        }

        // Prepare controllers
        mControllers = new OrionControllerHost(1);
        mSensorFusion = new SensorFusion(mAndroidContext);
        mSensorFusion.setFloatingReference(true);
        mControllers.bindController(mSensorFusion);
    }

    /** De-initializes application and releases all resources.
     *
     * This method releases all C++ managed resources and must be called after application is finished using Orion 360.
     *
     * @see #isReady()
     * @see #init(Context)
     */
    public static synchronized void destroy() {
        // Calling before init, or twice, does nothing.
        if (mAndroidContext == null) {
            return;
        }
        Logger.logI(TAG, "Destroying Orion 360 Context");

        // Cleared before updateSources(null, null) on purpose: with no context, the rebuild treats
        // every source as not required and releases all of them. If the GL texture size was never
        // queried, that rebuild returns early and nothing is released here.
        mAndroidContext = null;

        // It is possible to get here without any OrionFragments
        // destroyed first (should we throw an exception or just
        // clean up those lingering resources?), so do it again here:
        updateSources(null, null);
        // mControllers is kept but emptied, while mSensorFusion becomes null. getSensorFusion()
        // returns null after destroy.
        mControllers.clearControllers();
        mSensorFusion.stopListening();
        mSensorFusion.setFloatingReference(false);
        mSensorFusion = null;
        // Native teardown comes last, after Java-side sources and controllers are released.
        nativeDestroy();
    }


    /** This method allows cleaning up Orion resources when rendering is stopped.
     *
     * Tells Orion to clean up OpenGL rendering resources when next rendering pass
     * is reached. This should be only
     * called when no OrionFragment are bound to views or if they will not be used
     * for a very long time. Useful, for example, when display is turned off and similar
     * situations.
     */
    public static synchronized void cleanup() {
        // Only sets a flag. The native cleanup runs on the next onDrawFrame on the render thread.
        mCleanupRequested = true;
    }

    //---------------------------------------------------------------------------------------------
    //  Methods used by Orion objects
    //---------------------------------------------------------------------------------------------

    public static void updateSources() {
        // Only marks the sources dirty; the rebuild happens on the next updateSources(who, cached)
        // call from a fragment.
        synchronized (mSources) {
            mSourcesChanged = true;
        }
    }

    /**
     * Tells if given OrionFragment is the active one. If no fragment is active,
     * the given one is activated.
     * @param who OrionFragment in question
     * @return TRUE if active, FALSE if not.
     */
    public static boolean isActive(OrionFragment who) {
        // The first fragment that asks while none is active becomes active. Others get false until
        // the active one's EGL context is destroyed. Activation flags both sources and playback
        // state for recompute.
        if (who == null) {
            return false;
        }
        synchronized (mFragments) {
            if (mActiveFragment == who) {
                return true;
            } else if (mActiveFragment == null) {
                // This can be activated again here
                Logger.logD(TAG, "OrionFragment " + who.getOrionObjectID() + ": Activating");
                mActiveFragment = who;
                mSourcesChanged = true;
                mSourcePlaybackStateChanged = true;
                return true;
            }
        }
        return false;
    }

    static synchronized int createObjectID() {
        return mNextOrionObjectID++;
    }
    static synchronized int createContentStatePriority() {
        return mNextPlaybackStatePriority++;
    }
    /**
     * Creates a content not bound to any view, which can be used to control different parameters and
     * enable / disable rendering. The returned content can be attached to other render views
     * by calling {@link OrionContent#showInView(View)}.
     * @return Content object.
     */
    public static OrionContent createUnboundContent() {
        // Contents are registered under the mSources lock, the lock the listener holds while
        // iterating. They stay registered until all fragments and EGL contexts are gone.
        synchronized (mSources) {
            OrionContent ret = new OrionContent();
            mContents.add(ret);
            return ret;
        }
    }

    /**
     * Creates a content not bound to any view, which can be used to control different parameters and
     * enable / disable rendering. The returned content can be attached to other render views
     * by calling {@link OrionContent#showInView(View)}.
     * @param sourceURI String in format file://file_name, with optional asset source as file://assets/asseet_name.
     *                Only compatible formats are accepted. See {@link fi.solnotec.orion360.source.OrionImageSource#isCompatible(Uri)}.
     * @return Content object.
     */
    public static OrionContent createUnboundContent(String sourceURI) {
        synchronized (mSources) {
            OrionContent ret = new OrionContent(sourceURI);
            mContents.add(ret);
            return ret;
        }
    }

    /**
     * Creates a content not bound to any view, which can be used to control different parameters and
     * enable / disable rendering. The returned content can be attached to other render views
     * by calling {@link OrionContent#showInView(View)}.
     *
     * @param sourceURI String in format file://file_name, with optional asset source as file://assets/asseet_name.
     *                Only compatible formats are accepted. See {@link fi.solnotec.orion360.source.OrionImageSource#isCompatible(android.net.Uri)}.
     * @param srcTextureRect Rectangle (0,0,1,1)
     *                        containing position of image region in the texture coordinate space
     *                        (top-left = 0, bottom-right = 1).
     * @param dstSphereRect  Rectangle (0,0,1,1)
     *                        containing position of texture region in the sphere coordinate space
     *                        (top-left = 0, bottom-right = 1).
     * @return Content object.
     */
    public static OrionContent createUnboundContent(String sourceURI, RectF srcTextureRect,
                                                    RectF dstSphereRect) {
        synchronized (mSources) {
            OrionContent ret = new OrionContent(sourceURI, srcTextureRect, dstSphereRect);
            mContents.add(ret);
            return ret;
        }
    }

    public static OrionContentGroup createUnboundContentGroup() {
        synchronized (mSources) {
            OrionContentGroup ret = new OrionContentGroup();
            mContentGroups.add(ret);
            return ret;
        }
    }

    /**
     * Returns the controller object for controlling content / object movements.
     * @return Controller host instance.
     *
     * @see fi.solnotec.orion360.controller.OrionControllerHost
     * @see #getSensorFusion
     */
    public static OrionControllerHost getControllers() {
        // Null before init().
        return mControllers;
    }

    /**
     * Returns the sensor fusion controller bound to the controller host.
     * @return Sensor fusion instance.
     *
     * @see fi.solnotec.orion360.controller.SensorFusion
     * @see #getControllers
     */
    public static SensorFusion getSensorFusion() {
        return mSensorFusion;
    }

    /**
     * Returns Application context used to create and initialize this context.
     * @return Application context
     */
    public static Context getContext() {
        return mAndroidContext;
    }


    //---------------------------------------------------------------------------------------------
    //  Methods called from OrionFragment and other core classes
    //---------------------------------------------------------------------------------------------
    static void onFragmentCreated(OrionFragment who) {
        if (who != null) {
            synchronized (mFragments) {
                mFragments.add(who);
            }
        }
    }
    /**
     * Removal flags a source rebuild and releases everything if this was the last fragment and no
     * EGL context remains.
     */
    static void onFragmentDestroyed(OrionFragment who) {
        if (who != null) {
            synchronized (mFragments) {
                mSourcesChanged = true;
                mFragments.remove(who);
                checkReleaseResources();
            }
        }
    }
    static void onFragmentStart(OrionFragment who) {
        synchronized (mSources) {
            mSourcePlaybackStateChanged = true;
        }
    }
    /**
     * The flag is global: any fragment resuming unpauses playback for the active fragment.
     */
    static void onFragmentResume(OrionFragment who) {
        synchronized (mSources) {
            // We can already resume here
            mIsPaused = false;
            mSourcePlaybackStateChanged = true;
        }
    }
    /**
     * Sources are paused directly here, not on the next frame. mIsPaused is shared by all
     * fragments.
     */
    static void onFragmentPause(OrionFragment who) {
        synchronized (mSources) {
            // No resume code until next onFragmentResume
            mIsPaused = true;
            mSourcePlaybackStateChanged = true;
            for (OrionSource source : mSources.values()) {
                source.pause();
            }
        }
    }
    static void onFragmentStop(OrionFragment who) {
        synchronized (mSources) {
            mSourcePlaybackStateChanged = true;
        }
    }

    /**
     * Counts live EGL contexts under the mFragments lock; together with the fragment set, this
     * decides when resources are released.
     */
    static void onEGLContextCreated() {
        synchronized (mFragments) {
            mEGLContextCount++;
        }
    }
    static void onEGLContextDestroyed(OrionFragment who) {
        // mActiveFragment is read here outside the lock. Clearing it lets the next isActive()
        // caller take over. The EGL count drops in both branches.
        if (mActiveFragment == who) {
            // Release resources when active fragment stops rendering
            Logger.logD(TAG, "OrionFragment " + mActiveFragment.getOrionObjectID() + ": Deactivating");
            synchronized (mFragments) {
                mEGLContextCount--;
                mActiveFragment = null;
            }
        } else {
            synchronized (mFragments) {
                mEGLContextCount--;
            }
        }
        checkReleaseResources();
    }
    /**
     * Release happens only when no fragment is registered and no EGL context remains. The check
     * and the release take separate locks. When called from onFragmentDestroyed, mSources is taken
     * while mFragments is held; this class's own code never takes mFragments while holding
     * mSources, and that order must be kept to avoid deadlock.
     */
    private static void checkReleaseResources() {
        boolean clean = false;
        synchronized (mFragments) {
            if (mFragments.size() == 0 && mEGLContextCount == 0) {
                clean = true;
            }
        }
        if (clean) {
            synchronized (mSources) {
                for (OrionSource source : mSources.values()) {
                    source.releaseSource();
                    source.destroy();
                }
                mSources.clear();
                mContents.clear();
                mContentGroups.clear();
            }
        }
    }
    static void updateMaxTextureSize() {
        // Queried only until a positive value is stored; later GL contexts reuse it. Must run on a
        // thread with a current GL context. A result of 0 leaves it unset, so the query repeats on
        // the next call.
        if (mMaxTextureSize <= 0) {
            final int[] maxSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
            checkGlError("glGetIntegerv - GL_MAX_TEXTURE_SIZE");
            if (mMaxTextureSize != maxSize[0]) {
                mMaxTextureSize = maxSize[0];
            }
        }
    }
    static Set<OrionSource> updateSources(OrionFragment who, Set<OrionSource> cachedSources) {
        // A rebuild runs when the shared dirty flag is set or when the caller has no cache yet.
        // The flag is cleared by the rebuild. A null fragment yields an empty URI set, which
        // releases every source once GL is ready.
        if (mSourcesChanged || cachedSources == null) {
            Set<String> requiredURIs = new HashSet<>();
            if (who != null) {
                synchronized (mFragments) {
                    // Not the best approach, but this is called only when necessary
                    // so it is not called from the renderer worker threads at each frame update
                    Set<OrionContentBase> rContents = who.getRequiredContents();
                    for (OrionContentBase content: rContents) {
                        requiredURIs.addAll(content.getSourceURIs());
                    }
                }
            }
            cachedSources = updateSources(requiredURIs);
        }
        return cachedSources;
    }
    /**
     * Rebuilds mSources so that it holds exactly the required URIs that could be turned into
     * sources. With no Android context left, every source counts as not required, so destroy()
     * releases everything through here.
     */
    private static Set<OrionSource> updateSources(Set<String> requiredURIs) {
        Set<OrionSource> requiredSources = new HashSet<>();
        List<OrionSource> notRequiredSources = new LinkedList<OrionSource>();

        synchronized (mSources) {
            // Do not allow content creation before GL context is up
            if (mMaxTextureSize <= 0) {
                // Before the first GL query nothing is created and an empty set is returned.
                // mSourcesChanged stays set, so the next call tries again.
                return requiredSources;
            }
            mSourcesChanged = false;

            // Find required missing OrionSources
            HashSet<String> newRequiredSources = new HashSet<>();

            if (mAndroidContext != null) {
                for (String sourceURI: requiredURIs) {
                    // Sources are keyed by the exact URI string, so the same URI shared by several
                    // contents gets a single source. Empty URIs are ignored.
                    if (!mSources.containsKey(sourceURI) && sourceURI.length() > 0) {
                        newRequiredSources.add(sourceURI);
                    }
                }
            }

            // Find OrionSources that are no longer needed
            HashSet<String> notRequiredSourceURIs = new HashSet<>();

            if (mAndroidContext != null) {
                for (String sourceURI : mSources.keySet()) {
                    if (!requiredURIs.contains(sourceURI) && sourceURI.length() > 0) {
                        notRequiredSourceURIs.add(sourceURI);
                    }
                }
            } else {
                // If there is no context anymore, release all OrionSources we have
                notRequiredSourceURIs.addAll(mSources.keySet());
            }

            // Create new OrionSources if needed
            if (newRequiredSources.size() > 0) {
                for (String sourceURI : newRequiredSources) {
                    // A URI that cannot become a source is not stored. It is attempted again on
                    // every later rebuild while still required.
                    OrionSource newSource = createSourceFromURI(sourceURI);

                    if (newSource != null) {
                        mSources.put(sourceURI, newSource);
                    }
                }

            }

            // Mark unused OrionSources to be released
            if (notRequiredSourceURIs.size() > 0) {
                for (String sourceURI : notRequiredSourceURIs) {
                    Logger.logD(TAG, "Releasing source, URI = " + sourceURI);
                    OrionSource source = mSources.get(sourceURI);
                    notRequiredSources.add(source);
                    mSources.remove(sourceURI);
                }
            }

            if (newRequiredSources.size() > 0 ||
                    notRequiredSourceURIs.size() > 0) {
                // This state should always be updated after removal or addition
                mSourcePlaybackStateChanged = true;
            }

            // This is where we define which OrionSources will be returned
            requiredSources.addAll(mSources.values());
        }

        // Released sources are destroyed after the mSources lock is dropped. They were already
        // removed from the map, so no other thread can reach them through this class.
        for (OrionSource source : notRequiredSources) {
            source.releaseSource();
            source.destroy();
        }

        return requiredSources;
    }

    static void notifyContentPlaybackStateChanged() {
        synchronized (mSources) {
            mSourcePlaybackStateChanged = true;
        }
    }

    static void onDrawFrame() {
        // Reset Orion when requested. This allows cleaning up
        // texture resources and still holding the context active.
        if (mCleanupRequested) {
            // The flag is read and cleared without a lock. A request arriving during this frame is
            // either handled now or on the next frame.
            mCleanupRequested = false;

            // This will currently release all resources texture resources
            // and create them again. TO BE IMPROVED.
            nativeCleanup();
        }

        updateSourceState();
    }

    private static void updateSourceState() {
        // Playback state is pushed to sources only when something flagged a change, not on every
        // frame.
        if (mSourcePlaybackStateChanged) {
            Set<OrionContentBase> visibleContents = new HashSet<>();

            synchronized (mFragments) {
                // It is possible that Content and Controller state changes
                // even if mActiveFragment is null if it is not started
                if (mActiveFragment != null && mActiveFragment.isVisible() && !mIsPaused) {
                    // Execute callback and set playback states
                    visibleContents.addAll(mActiveFragment.getRequiredContents());
                }
            }

            // TO BE IMPROVED: Load-balance playback state
            class PlaybackStateSetting {
                public int priority = -1;
                public OrionContentBase.VideoPlaybackState playbackState;
            }
            Map<String, PlaybackStateSetting> playStates = new HashMap<>();

            class SeekSetting {
                public int priority = -1;
                public int position;
            }
            Map<String, SeekSetting> seekStates = new HashMap<>();

            class LoopingSetting {
                public int priority = -1;
                public boolean looping;
            }
            Map<String, LoopingSetting> loopingStates = new HashMap<>();

            synchronized (mSources) {
                mSourcePlaybackStateChanged = false;

                // Initialize video state as pause
                for (String sourceURI: mSources.keySet()) {
                    PlaybackStateSetting newSetting = new PlaybackStateSetting();
                    newSetting.playbackState = OrionContentBase.VideoPlaybackState.PAUSE;
                    playStates.put(sourceURI, newSetting);
                }

                for (OrionContentBase content: visibleContents) {
                    List<String> sourceURIs = content.getSourceURIs();

                    for (String sourceURI: sourceURIs) {
                        // URIs with no source yet (not created, or creation failed) are skipped.
                        // That keeps every key in the three maps present in mSources for the apply
                        // loops below.
                        if (mSources.containsKey(sourceURI)) {
                            // Playback state controller
                            PlaybackStateSetting playbackSetting = playStates.get(sourceURI);

                            // The highest priority wins; on a tie the first content seen keeps it,
                            // and HashSet order is unspecified. Example: A with priority 3 asks
                            // PLAY and B with priority 5 asks PAUSE on the same URI; the source
                            // pauses.
                            if (content.getPlaybackStatePriority() > playbackSetting.priority) {
                                playbackSetting.priority = content.getPlaybackStatePriority();
                                playbackSetting.playbackState = content.getVideoPlaybackState();
                            }

                            // Looping controller
                            LoopingSetting loopingSetting = loopingStates.get(sourceURI);

                            if (loopingSetting == null) {
                                loopingSetting = new LoopingSetting();
                                loopingStates.put(sourceURI, loopingSetting);
                            }

                            if (content.getLoopingPriority() > loopingSetting.priority) {
                                loopingSetting.priority = content.getLoopingPriority();
                                loopingSetting.looping = content.isLooping();
                            }

                            // Seek controller
                            SeekSetting seekSetting = seekStates.get(sourceURI);

                            if (seekSetting == null) {
                                seekSetting = new SeekSetting();
                                seekStates.put(sourceURI, seekSetting);
                            }

                            if (content.getSeekPriority() > seekSetting.priority) {
                                seekSetting.priority = content.getSeekPriority();
                                seekSetting.position = content.getSeekPosition();
                            }
                        }
                    }
                }

                // Update video playback state

                // Playback state controller
                for (Map.Entry<String, PlaybackStateSetting> setting : playStates.entrySet()) {
                    switch (setting.getValue().playbackState) {
                        case PLAY:
                            mSources.get(setting.getKey()).play();
                            break;
                        case PAUSE:
                            mSources.get(setting.getKey()).pause();
                            break;
                        case STOP:
                            mSources.get(setting.getKey()).stop();
                            break;
                    }
                }

                // Seek controller
                for (Map.Entry<String, SeekSetting> setting : seekStates.entrySet()) {
                    // Seek runs on every recompute of playback state, not only when the seek
                    // position changed. Looping and seek are applied only to sources that some
                    // visible content references.
                    mSources.get(setting.getKey()).seekTo(setting.getValue().position);
                }

                // Looping controller
                for (Map.Entry<String, LoopingSetting> setting : loopingStates.entrySet()) {
                    mSources.get(setting.getKey()).setLooping(setting.getValue().looping);
                }
            }
        }
    }

    static private OrionSource createSourceFromURI(String sourceURI) {
        OrionSource ret = null;

        // Return null if sourceURI is null or empty
        if (sourceURI == null || sourceURI.length() == 0) {
            return null;
        }

        Uri uri = Uri.parse(sourceURI);
        String mimeType = null;
        String filename = uri.getLastPathSegment();

        // Fall back to the authority when the URI has no path segments
        if (filename == null) {
            filename = uri.getAuthority();
        }

        String extension = FileUtils.getExtension(filename, false);

        if (extension.length() > 0) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

            if(mimeType != null) {
                if (mimeType.startsWith("video")) {
                    Logger.logD(TAG, "Creating video source, URI = " + sourceURI);
                    ret = new OrionVideoSource(mAndroidContext, sourceURI, mSourceListener);
                } else if (mimeType.startsWith("image")) {
                    Logger.logD(TAG, "Creating image source, URI = " + sourceURI);
                    ret = new OrionImageSource(mAndroidContext, sourceURI, mSourceListener);
                }
            } else {
                // Used when MimeTypeMap knows no type for the extension. The checks are on
                // prefixes, case-insensitive under Locale.US.
                if (extension.toLowerCase(Locale.US).startsWith("m3u8")) {
                    Logger.logD(TAG, "Creating HLS video source, URI = " + sourceURI);
                    ret = new OrionVideoSource(mAndroidContext, sourceURI, mSourceListener);
                } else if (extension.toLowerCase(Locale.US).startsWith("jpg")) {
                    Logger.logD(TAG, "Creating JPG image source, URI = " + sourceURI);
                    ret = new OrionImageSource(mAndroidContext, sourceURI, mSourceListener);
                }
            }
        } else {
            // Handle URIs which don't have a filename
            String scheme = uri.getScheme();
            // With no extension, only the scheme decides. Schemes are matched by prefix; anything
            // else yields no source.
            if (scheme != null && scheme.startsWith("android.resource")) {
                // Assuming this is a video, since uncompressed and
                // compressed images should always have a filename
                // in their URIs
                Logger.logD(TAG, "Creating video source, URI = " + sourceURI);
                ret = new OrionVideoSource(mAndroidContext, sourceURI, mSourceListener);
            } else if (scheme != null && scheme.startsWith("camera")) {
                Logger.logD(TAG, "Creating camera source, URI = " + sourceURI);
                ret = new OrionCameraSource(mAndroidContext, sourceURI, mSourceListener);
            }
        }

        if (ret != null) {
            // mMaxTextureSize is always positive here when called from updateSources, since that
            // returns early otherwise.
            if (mMaxTextureSize > 0) {
                ret.setMaxTextureSize(mMaxTextureSize);
            }
        } else {
            Logger.logE(TAG,
                    "Could not create OrionSource: could not " +
                    "deduce MIME type from file extension. " +
                    "URI = " + sourceURI);
        }

        return ret;
    }

    //---------------------------------------------------------------------------------------------
    //  OrionSource listener
    //---------------------------------------------------------------------------------------------

    static OrionSourceListener mSourceListener = new OrionSourceListener() {
        public void onInvalidURI(OrionSource source) {
            synchronized (mSources) {
                // Iterates a copy because the lock is reentrant: a handler on this thread may add
                // or remove contents without a ConcurrentModificationException. The same pattern
                // is used in every callback below.
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onInvalidURI(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onInvalidURI(source);
                }
            }
        }
        public void onSourceURIChanged(OrionSource newSource) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onSourceURIChanged(newSource);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onSourceURIChanged(newSource);
                }
            }
        }
        public void onVideoPrepared(OrionVideoSource source) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoPrepared(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoPrepared(source);
                }
            }
        }
        public void onVideoSeekStarted(OrionVideoSource source, int position) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoSeekStarted(source, position);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoSeekStarted(source, position);
                }
            }
        }
        public void onVideoSeekCompleted(OrionVideoSource source, int position) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoSeekCompleted(source, position);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoSeekCompleted(source, position);
                }
            }
        }
        public void onVideoPositionChanged(OrionVideoSource source, int newPosition) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoPositionChanged(source, newPosition);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoPositionChanged(source, newPosition);
                }
            }
        }
        public void onVideoDurationUpdate(OrionVideoSource source, int newDuration) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoDurationUpdate(source, newDuration);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoDurationUpdate(source, newDuration);
                }
            }
        }
        public void onVideoStarted(OrionVideoSource source) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoStarted(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoStarted(source);
                }
            }
        }
        public void onVideoCompleted(OrionVideoSource source) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoCompleted(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoCompleted(source);
                }
            }
        }
        public void onVideoPaused(OrionVideoSource source) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoPaused(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoPaused(source);
                }
            }
        }
        public void onVideoStopped(OrionVideoSource source) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoStopped(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoStopped(source);
                }
            }
        }
        public void onVideoSizeChanged(OrionVideoSource source, int width, int height) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoSizeChanged(source, width, height);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoSizeChanged(source, width, height);
                }
            }
        }
        public void onVideoBufferingStart(OrionVideoSource source) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoBufferingStart(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoBufferingStart(source);
                }
            }
        }
        public void onVideoBufferingEnd(OrionVideoSource source) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoBufferingEnd(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoBufferingEnd(source);
                }
            }
        }
        public void onVideoBufferingUpdate(OrionVideoSource source, int start, int end) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoBufferingUpdate(source, start, end);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoBufferingUpdate(source, start, end);
                }
            }
        }
        public void onVideoRenderingStart(OrionVideoSource source) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoRenderingStart(source);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoRenderingStart(source);
                }
            }
        }
        public void onVideoError(OrionVideoSource source, int what, int extra) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoError(source, what, extra);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoError(source, what, extra);
                }
            }
        }
        public void onVideoInfo(OrionVideoSource source, int what, String info) {
            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    content.onVideoInfo(source, what, info);
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    group.onVideoInfo(source, what, info);
                }
            }
        }
        // Returns the sum of positive results from all contents and groups; zero and negative
        // results are ignored. Example: returns 1, 0, 2 and -1 give 3.
        public int onCameraPreviewFrame(OrionCameraSource source, int format, int width,
                                         int height, byte[] frameBuffer) {
            int clientsProcessingData = 0;

            synchronized (mSources) {
                for(OrionContent content : new HashSet<>(mContents)) {
                    int client = content.onCameraPreviewFrame(source, format, width, height, frameBuffer);
                    if (client > 0) {
                        clientsProcessingData += client;
                    }
                }
                for(OrionContentGroup group : new HashSet<>(mContentGroups)) {
                    int client = group.onCameraPreviewFrame(source, format, width, height, frameBuffer);
                    if (client > 0) {
                        clientsProcessingData += client;
                    }
                }
            }

            return clientsProcessingData;
        }
    };

    //---------------------------------------------------------------------------------------------
    //  License validation
    //---------------------------------------------------------------------------------------------
    public static ArrayList<String> getLicenseVerificationReports() {
        // Only valid after init(); before that mLicenseManager is null and this throws
        // NullPointerException.
        return mLicenseManager.getLicenseVerificationReports();
    }

    public static boolean isLicenseValid() {
        // Same precondition as above: init() must have run.
        return mLicenseManager.isLicenseValid();
    }

    /**
     * Returns parameter values associated to given key from currently verified license, if any are given.
     * Check parameter key from OrionContext constants.
     *
     * @param key Key used to identify parameter values.
     * @return List of values found, or NULL if no values for given key.
     */
    public static List<String> getLicenseParameterValuesByKey(String key) {
        List<String> ret = null;

        String value =
                mLicenseManager.getLicenseMessageByKey(key);

        if (value != null) {
            // Split values with space marker
            String[] values = value.split(" ");
            // Length is zero only when the value is all spaces; an empty value gives one empty
            // entry.
            if (values.length != 0) {
                ret = Arrays.asList(values);
            }
        }

        return ret;
    }

    //---------------------------------------------------------------------------------------------
    //  Native
    //---------------------------------------------------------------------------------------------
    private static native void nativeCreate(Context context);
    private static native void nativeDestroy();
    protected static native void nativeLock();
    protected static native void nativeUnlock();
    private static native void nativeSetApplicationDataDir(String path);
    private static native void nativeSetAssetManager(AssetManager assetMgr);
    private static native void nativeCleanup();
    private static native void nativeSetDisplayDpi(float xdpi, float ydpi);

    //---------------------------------------------------------------------------------------------
    //  Utility
    //---------------------------------------------------------------------------------------------

    /**
     * Checks for any errors and logs them if they occur.
     * @param op Operation name, which is also added to logs
     */
    public static void checkGlError(String op) {
        // glGetError returns one flag per call, so this loops until GL_NO_ERROR to drain every
        // pending error. Errors are only logged.
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError()) {
            Logger.logE(TAG, op + ": glError " + error);
        }
    }
}
