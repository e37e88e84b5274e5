package fi.solnotec.template.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fi.solnotec.content.RawContent;
import fi.solnotec.content.RawContentManager;
import fi.solnotec.log.Logger;
import fi.solnotec.math.QuatF;
import fi.solnotec.math.Vec2F;
import fi.solnotec.math.Vec3F;
import fi.solnotec.orion360.OrionContentBase;
import fi.solnotec.orion360.OrionContentGroup;
import fi.solnotec.orion360.OrionContentListener;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.orion360.OrionFragment;
import fi.solnotec.orion360.OrionPresentationConfig;
import fi.solnotec.orion360.OrionViewport;
import fi.solnotec.orion360.OrionViewportConfig;
import fi.solnotec.orion360.controllable.DisplayClickable;
import fi.solnotec.orion360.controller.RotationAligner;
import fi.solnotec.orion360.controller.TouchClickListener;
import fi.solnotec.orion360.controller.TouchPincher;
import fi.solnotec.orion360.controller.TouchRotater;
import fi.solnotec.orion360.extension.SelectablePointerIcon;
import fi.solnotec.orion360.item.OrionCamera;
import fi.solnotec.orion360.item.OrionPanorama;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MainActivity;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.model.Gallery;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.model.PhotoItem;
import fi.solnotec.template.model.VideoItem;

import java.util.ArrayList;

/**
 * Player fragment for one panorama with a single content slot. The camera is driven by sensors and
 * touch, with a HUD and a gaze-selected gallery. The host activity receives PlayerListener
 * callbacks when it implements the interface.
 */
public class PlayerFragment extends OrionFragment implements GalleryListener {
	
    /*************** Raw resource URIs for the VR off / VR on intro videos **********************/
    private static final String mSpotVrOffVideoURIRaw = "android.resource://fi.solnotec.template.fincloud/2131165186";
    private static final String mSpotVrOnVideoURIRaw = "android.resource://fi.solnotec.template.fincloud/2131165187";

	/**
	 * Diagonal field of view in degrees outside VR, passed to setPerspectiveDFOVDeg.
	 */
	private static final float FOV_NORMAL = 110.0f;
	/**
	 * Diagonal field of view in degrees in VR mode.
	 */
	private static final float FOV_VR = 120.0f;

    protected static final String TAG = PlayerFragment.class.getSimpleName();
    public static final String TAG_FRAGMENT = TAG; // use same TAG for fragment


    /**
     * Implemented by the host activity. Every call is guarded against a null listener, so a host
     * without it gets only a logged warning.
     */
    public interface PlayerListener {
        void playerCloseButtonClicked();
        void playerLogoButtonClicked();
        void playerRequestShowNaviBar();
        void playerRequestHideNaviBar();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PlayerFragment.
     */
    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private PlayerListener mListener; //callback
    protected OrionPresentationConfig mPresConf;
    private Context mContext;
    private Activity mActivity;

    private OrionPanorama mPanorama;
    private OrionContentGroup mContentGroup;
    private OrionContentListener mContentListener;
    private OrionCamera mDefaultCamera;
    private RotationAligner mRotationAligner;
    protected PlayerControls mControlPanel;
    private TouchPincher mTouchPincher;
    private TouchRotater mTouchRotater;
    private TouchClickListener mTouchClickListener;
    //Time after which the the hud disappears.
    protected int mHUDHideDelayMs = 2000;
    //Class used to delay the hiding of hud
    protected Handler mHUDHideHandler = new Handler();
    private boolean mVRModeEnabled = false;
    /**
     * The mode the current viewports were built for; updateViewports compares it with
     * mVRModeEnabled.
     */
    private boolean mVRModeActive = false;

    private boolean mGyroEnabled = true;
    /**
     * Whether updateGyro currently has the camera bound to sensor fusion.
     */
    private boolean mGyroActive = false;
    private boolean mControlsVisible = true;

    // Gallery items:
    private PlayerGallery mGallery = new PlayerGallery(this);
    private SelectablePointerIcon mGalleryButton = new SelectablePointerIcon(this);
    private SelectablePointerIcon mGalleryButtonArea = new SelectablePointerIcon(this);
    /**
     * Selection saved when the gallery opens and restored when VR is left by long press.
     */
    private ArrayList<GalleryItem> mPreviousSelection = new ArrayList<GalleryItem>();

    // Sensor orientation parameters:
    private boolean mIsCameraBoundToSensors = false;
    /**
     * Cleared before each new source so updateCamera applies the default direction again.
     */
    private boolean mIsCameraDefaultDirectionSet = false;

    /**
     * Photo waiting for its download; set by photoItemOnResume.
     */
    private PhotoItem mSpotAppPhotoItemOnResume = null;
    private boolean mEnableVrGallery = false;
    private boolean mShowVrOnIntroVideo = false;

    // Runnable which hides HUD when it is triggered.
    protected Runnable mHUDHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by contentSetSource; hides both the title and control panels.
            Logger.logF();
            setPlayerControlsVisible(false);
        }
    };

    /**
     * Sets the camera's default rotation at most once per reset of mIsCameraDefaultDirectionSet.
     * It waits while sensor fusion is available but not yet bound to the camera, and runs at once
     * when no rotation sensors exist. PlayerCamera calls it again on the main thread after
     * binding. The content loaders clear the flag before calling it, so each new source starts
     * from the default direction.
     */
    private void updateCamera() {
        // The lock is the fragment itself, the same monitor PlayerCamera uses when it changes
        // mIsCameraBoundToSensors from the sensor thread.
        synchronized (this) { // Avoid concurrency between the main thread and the sensor thread
            // Set the default direction for the camera once, either when no rotation sensors
            // are available or when the camera has been bound to the sensors:
            if (!mIsCameraDefaultDirectionSet
                    && !(OrionContext.getSensorFusion().isAvailable() && !mIsCameraBoundToSensors)) {

                Vec3F displayDirection = mDefaultCamera.getDirectionBase();

                // Base rotation is identity
                QuatF defaultRotation = new QuatF(1.0f, 0.0f, 0.0f, 0.0f);

                // Degrees the display is turned from the device's natural orientation; for
                // example, 90 becomes about 1.571 rad of roll compensation about Z.
                float rotRadFromNatural = (float) Math.toRadians(getDisplayRotationDegreesFromNatural());

                // A rotation component around local Z is needed to compensate device rotation.
                QuatF displayRollCompensation = QuatF.fromRotationAxisZ(rotRadFromNatural);

                // A rotation component around local X is needed when not looking at horizontal direction
                float devicePitchRad = displayDirection.getPitch();
                // The pitch comes from the camera's base direction, so a base looking above or
                // below the horizon keeps that pitch.
                QuatF pitchOffset = QuatF.fromRotationAxisX(devicePitchRad);

                // Combine quaternions to final default rotation
                mDefaultCamera.setRotation(defaultRotation.multiply(pitchOffset.multiply(displayRollCompensation)));

                // Checked and set inside the same lock, so a sensor-thread binding and a
                // main-thread call cannot both apply the default rotation.
                mIsCameraDefaultDirectionSet = true;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) { // called when fragment is attached to a activity
        super.onAttach(activity);
        Logger.logF();

        //check that activity implements the callback interface
        try {
            // A host that does not implement PlayerListener leaves mListener null.
            mListener = (PlayerListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement interface "
                    + PlayerListener.class.getSimpleName());
        }

        mContext = activity;
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { // called when fragment initialized

        // createOrionObjects must come first: the bindings use mDefaultCamera, mRotationAligner
        // and mControlPanel created there.
        super.onCreate(savedInstanceState);

        // Use this method to initiate customized Orion objects before this view is created.
        createOrionObjects();

        // Default object bindings may need to be changed in some cases
        updateOrionObjectBindings();

        // Viewports bind mPanorama and use mPresConf, so this follows object creation.
        updateViewports();

        // Gyroscope optionally enabled
        updateGyro();

        // Need to request update sources to start/stop sensors
        OrionContext.updateSources();

        // After configuring the sensors, the magnetometer is not used by default
        OrionContext.getSensorFusion().setMagnetometerEnabled(false);

        // spot_app selects the behaviour: otherwise the VR gallery may be enabled; with spot_app,
        // a one-time VR start may have been requested through MyApplication.
        if (!getResources().getBoolean(R.bool.spot_app)) {
            mEnableVrGallery = getResources().getBoolean(R.bool.enable_vr_gallery);
        } else {
            mShowVrOnIntroVideo = MyApplication.getInstance().isPlayVrMode();
        }

        // Display taps. UI work is posted to the UI thread and skipped when the fragment has no
        // activity.
        setDisplayClickableListener(new DisplayClickable.Listener() {
            @Override
            public void onDisplayClick(Vec2F pos) {
                Logger.logF();

                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // In VR a tap only shows how to exit; outside VR it toggles the
                            // controls.
                            if (mVRModeEnabled) {
                                Toast.makeText(activity, R.string.player_vr_exit_guide,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                setPlayerControlsVisible(!mControlsVisible);
                            }
                        }
                    });
                }
            }

            @Override
            public void onDisplayDoubleClick(Vec2F pos) {
                Logger.logF();

                // Double tap toggles play and pause, only outside VR.
                if (!mVRModeEnabled) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (contentPlaybackState() == OrionContentBase.VideoPlaybackState.PLAY)
                                    contentPause();
                                else
                                    contentPlay();
                            }
                        });
                    }
                }
            }

            // Long press toggles VR mode. Leaving VR while the gallery is open closes it, restores
            // the saved selection (or item 0 of the gallery when none was saved) and then loads
            // that item.
            @Override
            public void onDisplayLongClick(Vec2F pos) {
                Logger.logF();

                boolean itemSelected = false;
                if (mVRModeEnabled) {
                    setVRModeEnabled(false); // Leave stereo VR display mode
                    if(mEnableVrGallery) {
                        setMenuButtonVisiblity(false);
                    }

                    if (mGallery.isVisible()) {
                        // Gallery visible --> Go back
                        mGallery.hide();
                        // Marks that the selection changed, so the UI runnable reloads content;
                        // item 0 is used only if the gallery has at least one item.
                        itemSelected = true;

                        // Revert to previous selection:
                        if (mPreviousSelection.size() > 0)
                            MyApplication.getInstance().getGallery().select(mPreviousSelection.get(0));
                        else // Just select the first item as there is no previous items
                            MyApplication.getInstance().getGallery().select(MyApplication.getInstance().getGallery().get(0));
                    }
                    // Copied into a final local so the runnable can read it.
                    final boolean playItem = itemSelected;
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Go back to non-VR viewing --> Show controls and navi bar:
                                if (mControlPanel.isProgressBarVisible()) {
                                    // Showing the bar again passes the new mVRModeEnabled value to
                                    // showProgressBar.
                                    setPlayerProgressBarVisibility(true);
                                }

                                if (mListener != null) {
                                    mListener.playerRequestShowNaviBar();
                                }

                                setPlayerControlsVisible(true);

                                // If the gallery was closed, start playing the selected resource.
                                if (playItem) {
                                    ArrayList<GalleryItem> selections = MyApplication.getInstance().getGallery().getSelected();
                                    if (selections.size() > 0) {
                                        GalleryItem selected = selections.get(0);
                                        Uri uri = selected.getGalleryItemDefaultContentUri();
                                        if (selected instanceof PhotoItem && uri != null && uri.toString().startsWith("http")) {
                                            photoItemOnResume((PhotoItem)selected);
                                        } else if (uri != null) {
                                            contentSetSource(uri.toString());
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    setVRModeEnabled(true); // Go to stereo 360 viewing mode
                    if(mEnableVrGallery)
                    {
                        setMenuButtonVisiblity(true);
                    }

                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mControlPanel.isProgressBarVisible()) {
                                    // Same re-show as when leaving VR, now with VR enabled.
                                    setPlayerProgressBarVisibility(true);
                                }

                                setPlayerControlsVisible(false);

                                if (mListener != null) {
                                    mListener.playerRequestHideNaviBar();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logF();

        // Choose whether or not to update content sources before creating the view.
        // If there are possible devices attached/detached or SD cards
        // inserted/removed, this is the time to call updateSource() method.
        OrionContext.updateSources();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    // OrionPlayer initialize
    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        // Reloads the first selected item on every resume and resets the camera default direction;
        // contentSetSource ignores a URI that is already set.
        ArrayList<GalleryItem> selections = MyApplication.getInstance().getGallery().getSelected();

        if (selections.size() > 0) {
            GalleryItem selected = selections.get(0);
            Uri uri = selected.getGalleryItemDefaultContentUri();
            if (uri != null) {
                // Without spot_app any item but an http(s) photo loads directly. With spot_app,
                // videos load directly and photos may need a download first.
                if (!mContext.getResources().getBoolean(R.bool.spot_app)) {
                    if (selected instanceof PhotoItem && uri.toString().startsWith("http")) {
                        photoItemOnResume((PhotoItem)selected);
                        return;
                    }
                    contentSetSource(uri.toString());
                    mIsCameraDefaultDirectionSet = false;
                    updateCamera();
                } else if (!showVrOnIntroVideo()) {
                    if (selected instanceof VideoItem) {
                        contentSetSource(uri.toString());
                        mIsCameraDefaultDirectionSet = false;
                        updateCamera();
                    } else if (selected instanceof PhotoItem) {
                        photoItemOnResume((PhotoItem)selected);
                    }
                }
            }
        }
    }


    // Switches to VR mode once if it was requested on startup.
    // Always returns false, so the selected content is still loaded.
    private boolean showVrOnIntroVideo() {

        boolean showingIntro = false;

        if (mShowVrOnIntroVideo) {
            // Cleared here and in MyApplication so the VR start happens only once.
            mShowVrOnIntroVideo = false;

            MyApplication.getInstance().setPlayVrMode(false);

            setVRModeEnabled(true);
            setPlayerControlsVisible(false);

        };
        return showingIntro;
    }

    private void showVrOffOutroVideo() {
        contentSetSource(mSpotVrOffVideoURIRaw);
        mIsCameraDefaultDirectionSet = false;
        updateCamera();

    }

    /* take app cover photo and open it in 3d vr 
    *  or trigger download if photo is not already downloaded.
    */
    private void photoItemOnResume(PhotoItem photoItemOnResume) {

        // URIs starting with "file" load at once; any other URI is downloaded first.
        String photoUriString = photoItemOnResume.getGalleryItemDefaultContentUri().toString();

        if(photoUriString.startsWith("file")) {
            contentSetSource(photoUriString);
            mIsCameraDefaultDirectionSet = false;
            updateCamera();
        } else {

            Logger.logD(TAG, "Start download for photo: " + photoItemOnResume.getGalleryItemTitle());
            // Held so the download callback updates and loads this item.
            mSpotAppPhotoItemOnResume = photoItemOnResume;
            setPlayerProgressBarVisibility(true);

            // Start downloading cover photo
            String downloadPathPrefix = MyApplication.getInstance().getCurrentPrivateDonwloadPathPrefix();


            RawContentManager rawCM = new RawContentManager(mContext, downloadPathPrefix);

            rawCM.requestDownload(photoUriString, new RawContent.UpdateListener() {

                @Override
                public void onRawDownloadRedirected(RawContent raw, String uri) {

                }

                /**
                 * @param raw Data source.
                 * @param progress Current progress value, range [0, max].
                 * @param max Maximum value for the progress; indicating 100% when progress=max.
                 */
                @Override
                public void onRawDownloadProgress(RawContent raw, int progress, int max) {
                    Logger.logI(TAG, "Downloading " + raw.getURI() + " (" + progress + "/" + max + ")");
                }

                /**
                 * This is called before using the data source after successful retrieval/opening.
                 * @param raw Data source.
                 * @return Always true.
                 */
                @Override
                public boolean onRawContentReady(RawContent raw) {
                    return true;
                }

                @Override
                public boolean onRawContentRetrievalError(RawContent raw) {
                    // Returns true without informing the user. The item keeps its remote URI, so
                    // the next resume starts the download again.
                    Logger.logE(TAG, "Download failed for photo: " + raw.getURI());
                    setPlayerProgressBarVisibility(false);
                    // no alert for the user as the file could be downloaded later.
                    return true;
                }

                @Override
                public boolean onRawContentDownloadReady(RawContent rawContent) {

                    String localUrl = rawContent.getCachedFilePath();
                    // Force local uri path (file://)
                    if(localUrl != null && !localUrl.isEmpty() && !localUrl.startsWith("file")) {
                        localUrl = "file://" + localUrl;
                    }
                    if(mSpotAppPhotoItemOnResume != null) {
                        // The item's default URI now points at the local copy, so the next resume
                        // takes the direct path.
                        mSpotAppPhotoItemOnResume.setGalleryItemDefaultContentUri(Uri.parse(localUrl));
                        Uri photoUri = mSpotAppPhotoItemOnResume.getGalleryItemDefaultContentUri();
                        if (photoUri != null) {
                            contentSetSource(photoUri.toString());
                            mIsCameraDefaultDirectionSet = false;
                            updateCamera();
                        }
                    }
                    // The progress bar shown when the download began is hidden on success here and
                    // on error above.
                    setPlayerProgressBarVisibility(false);
                    return true;
                }

            });
        }
    }

    @Override
    public void onPause() {
        Logger.logF();
        super.onPause();
    }

    // Player release
    @Override
    public void onDestroy() {
        Logger.logF();
        destroyOrionObjects();

        super.onDestroy();
    }

    @Override
    public void onDetach() { // called when fragment is removed from an activity
        Logger.logF();
        // Cleared so no callback reaches a detached activity.
        mListener = null;

        super.onDetach();
    }

    @Override
    public void onGalleryItemFocused(GalleryItem galleryItem) {
        Logger.logF();
        if (galleryItem == null) { // no item focused
            mControlPanel.setTitleText(null);
        } else { // gallery visible, an item is focused
            mControlPanel.setTitleText(galleryItem.getGalleryItemTitle());
        }
    }

    @Override
    public void onGalleryItemSelected(GalleryItem galleryItem) {
        // Selects the item, hides the gallery, shows the menu button again when the VR gallery is
        // enabled, loads the item and resets yaw. A null content URI leaves the current source.
        Logger.logF();
        MyApplication.getInstance().getGallery().select(galleryItem); // Select the active item
        mGallery.hide(); //This hides image on the sphere
        if(mEnableVrGallery == true) {
            setMenuButtonVisiblity(true);
        }
        Uri uri = galleryItem.getGalleryItemDefaultContentUri();
        if (galleryItem instanceof PhotoItem && uri != null && uri.toString().startsWith("http")) {
            // The image source loads only local files: download the photo first.
            photoItemOnResume((PhotoItem)galleryItem);
        } else if (uri != null) {
            contentSetSource(uri.toString());
        }
        turnCameraToDefaultYaw();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // OrionPlayer specific methods:
    //////////////////////////////////////////////////////////////////////////////////////////////////

    // Initialize custom Orion objects
    private void createOrionObjects() {
        //Initially create only one item for videos
        mPanorama = new OrionPanorama(); // creates panorama to be presented
        // Paired with setFloatingReference(false) in destroyOrionObjects.
        mPanorama.setFloatingReference(true);

        //Creates OrionContent object with default properties.
        mContentGroup = mPanorama.createContentGroup(null);

        // Decides which part of the created objects are rendered to the screen
        mDefaultCamera = new PlayerCamera(); // Possible customizations here
        // Upper limit for pinch zoom; setVRModeEnabled resets zoom to 1.0.
        mDefaultCamera.setZoomMax(3.0f);
        // VR camera eye distance and focal distance
        mDefaultCamera.setVRCameraDistance(0.035f);
        mDefaultCamera.setVRCameraFocalDistance(1.5f);

        // Defines the viewing to be presented
        mPresConf = new OrionPresentationConfig();

        // Default setup for barrel distortion (enabled only in VR mode)
        mPresConf.setBarrelDistortionEnabled(false);
        // setVRModeEnabled switches distortion on and off; these coefficients stay as set here.
        mPresConf.setBarrelDistortionCoeffs(1.0f, 0.39f, -0.35f, 0.19f);
        mPresConf.setBarrelFillScale(1.0f);
        mPresConf.setBarrelLensCenterOffset(0.0f,0.0f);

        // Rotation corrector
        mRotationAligner = new RotationAligner();
        Vec3F downVector = new Vec3F(0.0f, -1.0f, 0.0f);
        int rotDegFromNatural = getDisplayRotationDegreesFromNatural();
        // The align vector is the down direction counter-rotated by the display rotation; for
        // example, a display turned 90 degrees rotates (0, -1, 0) by -90 degrees about Z. It is
        // computed once, at creation.
        mRotationAligner.setDeviceAlignVector(downVector.rotateZ((float) Math.toRadians(-rotDegFromNatural)));

        mTouchPincher = new TouchPincher();
        // Pinch detection uses a minimum finger distance of 20 dp.
        mTouchPincher.setMinimumDistanceDp(getActivity(), 20.0f);
        mTouchRotater = new TouchRotater();
        mTouchClickListener = new TouchClickListener();

        // region Items in explore page:
        mGallery.setListener(this);
        // Gallery items need the camera, so this must follow its creation above.
        mGallery.createItems(mDefaultCamera); // Requires the 'active' camera

        // Initial placement only; the trigger area's focus handler moves the button to the current
        // yaw.
        mGalleryButton.setPolarRotation(QuatF.fromEulerAnglesZXYDeg(0, -70, 0));
        mGalleryButton.setTextureURI("asset://menu.png");
        mGalleryButton.setPieFXTextureAsset("asset://select_glow_300.png");
        mGalleryButton.setScale(0.13f, 0.13f);
        mGalleryButton.setSelectionTrigger(75);
        mGalleryButton.setPointer(mDefaultCamera);
        mGalleryButton.setUiThreadListener(new SelectablePointerIcon.Listener() {
            @Override
            public void onSelectionCountUpdate(int progress) {
            }

            @Override
            public void onGazeSelectionFocusGained() {
            }

            @Override
            public void onGazeSelectionFocusLost() {
            }

            // Opening the gallery saves the current selection so a long-press exit can restore it,
            // then clears it while browsing. The background asset replaces the content, and the
            // camera yaw is reset to the default heading.
            @Override
            public void onGazeSelectionTrigger() {
                Logger.logF();
                mPreviousSelection = new ArrayList<GalleryItem>(MyApplication.getInstance().getGallery().getSelected());
                MyApplication.getInstance().getGallery().clearSelection(); // Clear selection state in gallery

                mControlPanel.hideControlPanel();
                contentSetSource("asset://gallery_room_white.jpg");
                mGallery.show();
                if (mEnableVrGallery) {
                    setMenuButtonVisiblity(false);
                }

                turnCameraToDefaultYaw();
            }

            @Override
            public void onGazeApproach() {

            }

            @Override
            public void onGazeRetreat() {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onDoubleClick() {

            }

            @Override
            public void onLongClick() {

            }
        });

        // Starts disabled; only the trigger area enables it.
        mGalleryButton.setEnabled(false);

        // An invisible area below the view is used to trigger the button visibility
        mGalleryButtonArea.setPolarRotation(QuatF.fromEulerAnglesZXYDeg(0, -90, 0));
        // Null texture and effect assets keep this area invisible.
        mGalleryButtonArea.setTextureURI(null);
        mGalleryButtonArea.setPieFXTextureAsset(null);
        mGalleryButtonArea.setScale(0.8f, 0.8f);
        mGalleryButtonArea.setSelectionTrigger(10000); // Trigger really large so that this object does not trigger selection. The radius is used only to trigger "focus gained/lost" event
        mGalleryButtonArea.setPointer(mDefaultCamera);
        mGalleryButtonArea.setUiThreadListener(new SelectablePointerIcon.Listener() {
            @Override
            public void onSelectionCountUpdate(int progress) {
            }

            // When the gaze reaches the area below the view, the menu button is moved 60 degrees
            // down at the current yaw, offset by 30 degrees, and then enabled. For example, a yaw
            // of 45 degrees gives a Y angle of -15.
            @Override
            public void onGazeSelectionFocusGained() {
                Logger.logF();
                Vec3F displayDirection = mDefaultCamera.getDirection();
                float yawDeg = (float)Math.toDegrees(displayDirection.getYaw());
                // Place the button at the current yaw, offset by 30 degrees
                mGalleryButton.setPolarRotation(QuatF.fromEulerAnglesZXYDeg(-30, -60, -yawDeg + 30));

                mGalleryButton.setEnabled(true);
            }

            @Override
            public void onGazeSelectionFocusLost() {
                Logger.logF();
                mGalleryButton.setEnabled(false);
            }

            @Override
            public void onGazeSelectionTrigger() {
            }

            @Override
            public void onGazeApproach() {

            }

            @Override
            public void onGazeRetreat() {

            }

            @Override
            public void onClick() {

            }

            @Override
            public void onDoubleClick() {

            }

            @Override
            public void onLongClick() {

            }
        });

        // Starts disabled; setMenuButtonVisiblity(true) enables it when the VR gallery is in use.
        mGalleryButtonArea.setEnabled(false);
        // endregion

        // Initiate HUD after other objects (that may be related to the controls)
        final PlayerControls playerControls = new PlayerControls(mContext, this);

        // The HUD is anchored to R.id.hud_container only when the fragment already has an
        // activity.
        final Activity activity = getActivity();
        if (activity != null) {
            ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.hud_container);
            playerControls.setAnchorView(viewGroup);
        }

        playerControls.setPlayerControlsListener(new PlayerControls.PlayerControlsListener() {
            @Override
            public void onLogoButtonClicked() {
                Logger.logF();
                if (mListener != null) {
                    mListener.playerLogoButtonClicked();
                }
            }

            @Override
            public void onCloseButtonClicked() {
                Logger.logF();
                if (mListener != null) {
                    mListener.playerCloseButtonClicked();
                }
            }

            @Override
            public void onVRModeButtonClicked() {
            Logger.logF();

            // Analytics casts the host to MainActivity, so with enable_analytics set the host must
            // be a MainActivity.
            if (mActivity.getResources().getBoolean(R.bool.enable_analytics) == true) {
                ((MainActivity) mActivity).getAnalyticsTracker().trackPlayerControls("VRButton click");
            }

            // Same transitions as enableVRMode and the long-press toggle: VR hides the controls
            // and the navigation bar and offers the menu button; leaving VR does the reverse.
            if (mVRModeEnabled) {
                // Go back to non-VR viewing --> Show controls and navi bar:
                setVRModeEnabled(false);
                setPlayerControlsVisible(true);
                if (mEnableVrGallery == true) {
                    setMenuButtonVisiblity(false);
                }
                if (mListener != null) {
                    mListener.playerRequestShowNaviBar();
                }
            } else {
                // Start VR viewing --> Hide controls and navi bar:
                setVRModeEnabled(true);
                setPlayerControlsVisible(false);
                if (mEnableVrGallery == true) {
                    setMenuButtonVisiblity(true);
                }
                if (mListener != null) {
                    mListener.playerRequestHideNaviBar();
                }
            }
        }

            @Override
            public void onRemainingTextClicked() {
                if (mActivity.getResources().getBoolean(R.bool.enable_analytics) == true) {
                    ((MainActivity) mActivity).getAnalyticsTracker().trackPlayerControls("Remaining text click");
                }
            }

            @Override
            public void onDurationTextClicked() {
                if (mActivity.getResources().getBoolean(R.bool.enable_analytics) == true) {
                    ((MainActivity) mActivity).getAnalyticsTracker().trackPlayerControls("Duration text click");
                }
            }

            @Override
            public void onSeekBarDragged() {
                if (mActivity.getResources().getBoolean(R.bool.enable_analytics) == true) {
                    ((MainActivity) mActivity).getAnalyticsTracker().trackPlayerControls("Seekbar drag");
                }
            }
        });

        // Call as last, to bind Orion objects
        contentSetControlPanel(playerControls);

        ///Set Orion Content Listener
        contentSetListener(new MyOrionContentListener());
    }

    /**
     * Public entry to VR mode, with the same UI changes as the VR button.
     */
    public void enableVRMode() {
        Logger.logF();
        setVRModeEnabled(true);
        setPlayerControlsVisible(false);
        if (mEnableVrGallery == true) {
            setMenuButtonVisiblity(true);
        }
        if (mListener != null) {
            mListener.playerRequestHideNaviBar();
        }
    }

    // Re-defines custom bindings between Orion objects
    private void updateOrionObjectBindings() {
        bindDefaultCamera(mDefaultCamera);

        // Bind sensors to cameras
        OrionContext.getSensorFusion().bindControllable(getCamera());
        // Bind rotational corrector to sensors and camera
        mRotationAligner.bindControllable(getCamera());
        OrionContext.getSensorFusion().bindControllable(mRotationAligner);
        bindDefaultRotationAligner(mRotationAligner);

        // Touch screen panning moves the camera (objects remain visually, relatively static)
        mTouchPincher.bindControllable(getCamera(), 10);
        bindController(mTouchPincher);
        mTouchRotater.bindControllable(getCamera());
        bindController(mTouchRotater);

        // Touch screen clicks are forwarded to this fragment
        mTouchClickListener.bindControllable(this);
        bindController(mTouchClickListener);

        // Add common HUD (displayed as overlay)
        bindExtension(mControlPanel);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Viewport configurations
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /** Updates viewports used based on VR mode requested. */
    private void updateViewports()
    {
        // Recreate viewports only if either the count or the activated configuration changes
        if (mViewports.size() <= 0 || mVRModeEnabled != mVRModeActive) {
            clearViewports();

            // Get complete (and consistent) viewport configuration
            RectF[] viewportConfig;
            if (mVRModeEnabled) {
                viewportConfig = OrionViewportConfig.VIEWPORT_CONFIG_SPLIT_VERTICAL;
            } else {
                viewportConfig = OrionViewportConfig.VIEWPORT_CONFIG_FULL;
            }

            // One viewport per rectangle in the chosen configuration, each using mPresConf and
            // showing the panorama.
            for (int n = 0; n < viewportConfig.length; n++) {
                OrionViewport viewport = new OrionViewport(viewportConfig[n],
                        OrionViewportConfig.CoordinateType.FIXED_PORTRAIT, mPresConf);
                updateViewportItems(viewport);
                bindViewport(viewport);
            }

            // Records which mode the current viewports represent, so repeated calls for the same
            // mode do nothing.
            mVRModeActive = mVRModeEnabled;
        }
    }

    /** Updates all items rendered to the viewport. */
    private void updateViewportItems(OrionViewport viewport)
    {
        //Labeled as Orion item rendered to this viewport
        viewport.bindViewportItem(mPanorama);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Sensor support
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void updateGyro() {
        // Acts only when the requested and actual gyro states differ. With no camera yet, nothing
        // is bound and mGyroActive stays false, so a later call retries.
        if (mGyroEnabled != mGyroActive) {
            if (mGyroEnabled) {
                if (!mGyroActive && mDefaultCamera != null) {
                    OrionContext.getSensorFusion().bindControllable(mDefaultCamera);
                    mGyroActive = true;
                }
            } else {
                if (mGyroActive && mDefaultCamera != null) {
                    OrionContext.getSensorFusion().releaseControllable(mDefaultCamera);
                    mGyroActive = false;
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Object release
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Release all custom Orion objects
    private void destroyOrionObjects() {
        // Release the default camera reference
        releaseDefaultCamera();

        // Release standalone viewports (regular display views) if any
        clearViewports();

        // Release content group
        if (mContentGroup != null) {
            // Remove the content listener
            contentSetListener(null);

            // The listener is removed first because contentSetListener needs mContentGroup to
            // unregister it.
            mContentGroup = null;
        }

        // Release main item
        if (mPanorama != null) {
            mPanorama.setFloatingReference(false);
            mPanorama = null;
        }
    }

    public void turnCameraToDefaultYaw() {
        Logger.logF();

        // 1) find current direction (yaw the only relevant rotation)
        Vec3F currentDirection = mDefaultCamera.getDirection();
        float yawRad = currentDirection.getYaw();
        Logger.logD(TAG, "Yaw angle, current (degrees): " + Math.toDegrees(yawRad));

        // 2) update camera to compensate it
        QuatF yawOffset = QuatF.fromRotationAxisY(yawRad);
        // Premultiplies a Y rotation by the current yaw to compensate it; pitch and roll are kept.
        // The second log shows the yaw that remains.
        mDefaultCamera.setRotation(yawOffset.multiply(mDefaultCamera.getRotation()));

        // Log the remaining yaw after compensation
        yawRad = mDefaultCamera.getDirection().getYaw();
        Logger.logD(TAG, "Yaw angle, compensated (degrees): " + Math.toDegrees(yawRad));
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Getters and setters
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public OrionCamera getCamera() {
        return mDefaultCamera;
    }

    public OrionPresentationConfig getPresentationConfig() {
        return mPresConf;
    }

    /**
     * Barrel distortion and the 120-degree field of view apply only in VR; 110 degrees is used
     * otherwise. Zoom is reset to 1.0 on every switch, so a pinch zoom does not carry over.
     * Viewports are rebuilt last, after the presentation config has been changed.
     */
    public void setVRModeEnabled(boolean enabled) {
        mVRModeEnabled = enabled;

        mPresConf.setBarrelDistortionEnabled(enabled);

        if(mVRModeEnabled)
            mDefaultCamera.setPerspectiveDFOVDeg(FOV_VR);
        else
            mDefaultCamera.setPerspectiveDFOVDeg(FOV_NORMAL);
        mDefaultCamera.setZoom(1.0f);

        updateViewports();
    }

    public void setGyroEnabled(boolean enabled) {
        mGyroEnabled = enabled;
        updateGyro();
    }

    /**
     * Acts only on a real change of mControlsVisible, so repeated calls are harmless. While the
     * gallery is shown, the title panel returns but the control panel stays hidden.
     */
    public void setPlayerControlsVisible(boolean visible) {

        if(mControlsVisible && !visible)
        {
            mControlPanel.hideTitlePanel();
            mControlPanel.hideControlPanel();
            mControlsVisible = false;
        }
        else if(!mControlsVisible && visible)
        {
            mControlPanel.showTitlePanel();
            if (!mGallery.isVisible())
                mControlPanel.showControlPanel();
            mControlsVisible = true;
        }
    }

    /**
     * Loads a URI into the single content slot. Does nothing before the content group exists or
     * after destroyOrionObjects has cleared it.
     */
    public void contentSetSource(String contentUri) {
        if (mContentGroup != null) {
            if (contentUri != null) {
                String currentUri = mContentGroup.getContent(0).getSourceURI();
                // An unchanged URI returns before anything else, so reselecting the current item
                // neither reloads it, updates the title nor restarts the HUD timer. The reference
                // check covers the same String instance and equals covers equal text.
                if (contentUri == currentUri ||
                        (contentUri != null && currentUri != null && currentUri.equals(contentUri)))
                    return;
                mContentGroup.getContent(0).setSourceURI(contentUri);

                // With spot_app set, every new source plays once without looping.
                if (mContext.getResources().getBoolean(R.bool.spot_app)) {
                    mContentGroup.getContent(0).setLooping(false);
                }
            } else {
                // Stop watching the "previous content"
                mContentGroup.getContent(0).setSourceURI(null);
            }
            // Orion sources are refreshed after every URI change, including clearing to null.
            OrionContext.updateSources();

            if (mControlPanel != null) {
                Gallery gallery = MyApplication.getInstance().getGallery();
                // The title follows the first selected gallery item, not the URI just set; with no
                // selection the title is cleared.
                if (gallery.getSelected().size() > 0) {
                    mControlPanel.setTitleText(gallery.getSelected().get(0).getGalleryItemTitle());
                    if (!mVRModeEnabled) {
                        setPlayerControlsVisible(true);
                        // Outside VR the controls are shown and then hidden after mHUDHideDelayMs,
                        // 2000 ms by default.
                        mHUDHideHandler.postDelayed(mHUDHideRunnable, mHUDHideDelayMs);
                    }
                } else {
                    mControlPanel.setTitleText(null);
                }
            }
        }
    }

    public final boolean contentSetListener(OrionContentListener listener) {
        boolean ok = false;
        // Returns false and changes nothing when this listener is already set or no content group
        // exists. The previous listener is unregistered before the new one is registered, so at
        // most one is attached; null only detaches.
        if (!(mContentListener == listener || mContentGroup == null)) {
            // Unbind previous listener if one existed
            if (mContentListener != null)
                mContentGroup.unregisterUpdateListener(mContentListener);
            mContentListener = listener;
            if (mContentListener != null)
                mContentGroup.registerUpdateListener(listener);
            ok = true;
        }
        return ok;
    }

    public final OrionContentBase.VideoPlaybackState contentPlaybackState() {
        Logger.logF();
        // The control panel's state is used when a panel is attached, otherwise the state of slot
        // 0, and null when neither exists. The double-click handler treats null as not playing and
        // calls contentPlay.
        return mControlPanel != null ? mControlPanel.getPlaybackState() : mContentGroup != null ? mContentGroup.getContent(0).getVideoPlaybackState() : null;
    }

    public final void contentPlay() {
        Logger.logF();
        if (mControlPanel != null) {
            mControlPanel.runPlayAnimation();
            mControlPanel.play();
        } else if (mContentGroup != null)
            mContentGroup.getContent(0).play();
    }

    public final void contentStop() {
        Logger.logF();
        if (mControlPanel != null)
            mControlPanel.stop();
        else if (mContentGroup != null)
            mContentGroup.getContent(0).stop();
    }

    public final void contentPause() {
        Logger.logF();
        if (mControlPanel != null) {
            mControlPanel.pause();
            mControlPanel.runPauseAnimation();
        } else if (mContentGroup != null)
            mContentGroup.getContent(0).pause();
    }

    /**
     * Goes straight to slot 0, bypassing the control panel, and does nothing without content.
     */
    public final void contentSeekTo(int milliseconds) {
        if (mContentGroup != null)
            mContentGroup.getContent(0).seekTo(milliseconds);
    }

    public final void contentSetControlPanel(PlayerControls controlPanel) {
        // Setting the same panel again is a no-op. The old panel is detached from content and
        // camera before the new one takes over. The new panel is wired to mContentGroup and
        // mDefaultCamera as they are now, so both must exist before this call.
        if (mControlPanel != controlPanel) {
            if (mControlPanel != null) {
                mControlPanel.setControlledContent(null);
                mControlPanel.setControlledCamera(null);
            }
            mControlPanel = controlPanel;
            if (mControlPanel != null) {
                mControlPanel.setControlledContent(mContentGroup);
                mControlPanel.setControlledCamera(mDefaultCamera);
            }
        }
    }

    /**
     * Hiding disables both the button and its trigger area. Showing enables only the area; the
     * button itself is enabled when the gaze enters the area and disabled when it leaves.
     */
    public final void setMenuButtonVisiblity(boolean isVisible) {
        Logger.logF();

        if (!isVisible) {
            mGalleryButton.setEnabled(false);
        }
        mGalleryButtonArea.setEnabled(isVisible);

    }

    /**
     * Requires mControlPanel; the current VR state is passed to the panel when showing.
     */
    public void setPlayerProgressBarVisibility(boolean isVisible) {
        if(isVisible)
        {
            mControlPanel.showProgressBar(mVRModeEnabled);
        }
        else
        {
            mControlPanel.hideProgressBar();
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Classes
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // The control listener for local events
    protected class MyOrionContentListener implements OrionContentListener {
        @Override
        public void onInvalidURI(OrionContentBase content, String uri) {
        }

        /**
         * Called when the content source URI has changed.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onSourceURIChanged(OrionContentBase content, String uri) {
            // The progress bar is shown on each source change and hidden at buffering end or
            // rendering start.
            setPlayerProgressBarVisibility(true);
        }

        /**
         * Called when the play method is called.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onVideoStarted(OrionContentBase content, String uri) {
        }

        /**
         * Called when video playback is paused.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onVideoPaused(OrionContentBase content, String uri) {

        }

        /**
         * Called when video playback is stopped.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onVideoStopped(OrionContentBase content, String uri) {

        }

        /**
         * Called when video playback has completed playing its the playlist.
         * (If playlist contains multiple videos, it is also called after a single video has ended.)
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onVideoCompleted(OrionContentBase content, String uri) {
            if (mActivity.getResources().getBoolean(R.bool.enable_analytics) == true) {
                // Reads the first selected item, so a selection must exist when a video completes
                // with analytics enabled.
                String title = MyApplication.getInstance().getGallery().getSelected().get(0).getGalleryItemTitle();
                ((MainActivity) mActivity).getAnalyticsTracker().trackEventCompleteVideo(title);
            }
        }

        /**
         * Called when video playback size has changed.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         * @param width New width of the video picture, zero or less if unspecified.
         * @param height New height of the video picture, zero or less if unspecified.
         */
        @Override
        public void onVideoSizeChanged(OrionContentBase content, String uri, int width,
                                       int height) {

        }

        /**
         * Called when video playback buffering starts.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onVideoBufferingStart(OrionContentBase content, String uri) {
            setPlayerProgressBarVisibility(true);
        }

        /**
         * Called when video playback buffering ends.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onVideoBufferingEnd(OrionContentBase content, String uri) {
            setPlayerProgressBarVisibility(false);
        }

        /**
         * Called when video playback buffering updates (typically for every one percent).
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         * @param bufferedPercent Current percent loaded for the playing buffer.
         * @param totalPercent For a cache buffer, the total percent downloaded. Negative if N/A.
         */
        @Override
        public void onVideoBufferingUpdate(OrionContentBase content, String uri, int bufferedPercent,
                                           int totalPercent) {
        }

        /**
         * Called when video playback starts rendering images.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onVideoRenderingStart(OrionContentBase content, String uri) {
            setPlayerProgressBarVisibility(false);
        }

        /**
         * Called when video playback fails.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         * @param mediaError The value can be either MediaPlayer.MEDIA_ERROR_UNKNOWN or
         *     MediaPlayer.MEDIA_ERROR_SERVER_DIED.
         * @param extra More details about the error - see those of MediaPlayer.OnErrorListener.
         */
        @Override
        public void onVideoError(OrionContentBase content, String uri, int mediaError, int extra) {

        }

        /**
         * Called when video playback info event occurs.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         * @param mediaInfo The value can be any of the MediaPlayer values MEDIA_INFO_*
         *     (http://developer.android.com/reference/android/media/MediaPlayer.html).
         * @param msg Additional message.
         */
        @Override
        public void onVideoInfo(OrionContentBase content, String uri, int mediaInfo, String msg) {

        }

        /**
         * Called when video source is ready to play and the decoder/renderer is initialized.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         */
        @Override
        public void onVideoPrepared(OrionContentBase content, String uri) {
        }

        /**
         * Called when the seeking to given position is started.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         * @param requestedPositionMs Requested position in milliseconds.
         */
        @Override
        public void onVideoSeekStarted(OrionContentBase content, String uri, int requestedPositionMs) {

        }

        /**
         * Called when the seeking to given position is completed.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         * @param requestedPositionMs Requested position in milliseconds.
         */
        @Override
        public void onVideoSeekCompleted(OrionContentBase content, String uri,
                                         int requestedPositionMs) {
        }

        /**
         * Called every few milliseconds during the playback.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         * @param currentPositionMs Current video playback time in milliseconds.
         */
        @Override
        public void onVideoPositionChanged(OrionContentBase content, String uri,
                                           int currentPositionMs) {

        }

        /**
         * Called when media duration (video length in milliseconds) is updated.
         * @param content The content to be controlled.
         * @param uri Content URI (which actually reported the event).
         * @param durationMs Video duration in milliseconds.
         */
        @Override
        public void onVideoDurationUpdate(OrionContentBase content, String uri, int durationMs) {

        }

        /**
         * Called when a camera preview frame has been loaded to the memory.
         * @return Always true.
         */
        @Override
        public boolean onCameraPreviewFrame(OrionContentBase content, String uri, int maxFps,
                                            int width, int height, byte[] data) {
            return true;
        }
    }

    // Camera that sets its default direction once it has been bound to the rotation sensors

    private class PlayerCamera extends OrionCamera {
        /**
         * Runs when sensor fusion binds to this camera, possibly off the main thread. The flag is
         * set under the fragment lock and updateCamera is posted to the main looper, so the
         * default direction is applied only after the sensor base rotation exists.
         */
        @Override
        public void onRotationBaseControllerBound(QuatF rotationBase) {
            super.onRotationBaseControllerBound(rotationBase);

            synchronized (PlayerFragment.this) { // Avoid concurrency between the main thread and the sensor thread
                mIsCameraBoundToSensors = true;
            }

            // Update the camera on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateCamera();
                }
            });
        }
        @Override
        public void onRotationBaseControllerReleased(QuatF rotationBase) {
            // Clearing the flag makes later updateCamera calls wait for the next binding while
            // sensors are available.
            synchronized (PlayerFragment.this) { // Avoid concurrency between the main thread and the sensor thread
                mIsCameraBoundToSensors = false;
            }
        }
    }

}
