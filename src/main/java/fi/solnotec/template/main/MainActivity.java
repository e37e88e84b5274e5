/*
 * Hosts every screen of the app in one activity by swapping whole groups of fragments
 * (FragmentSets built from FragmentContainers) through showFragmentSet, then fixing orientation
 * and screen flags for the new group in postShowFragmentSet. onCreate picks the first group from
 * resources: LOGIN for spot builds, a splash variant, or the gallery. The fragment callbacks it
 * implements move the user between groups and send analytics events. It also handles NFC text tags
 * that switch the player to VR mode, deep links carrying a spot id, Pushwoosh messages shown as
 * dialogs, and QR scans by an external scanner activity. A PlaybackControl poller reports live
 * modes; in TIMESET mode a Timer, corrected by an SNTP-measured clock offset, fires at the server
 * launch time, shows PLAY_START, and the player then starts with a seek equal to how late it is.
 */
package fi.solnotec.template.main;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;

import fi.solnotec.app.ui.FragmentActivityBase;
import fi.solnotec.log.Logger;
import fi.solnotec.orion360.OrionContext;
import fi.solnotec.spot.R;
import fi.solnotec.template.analytics.AdobeAnalyticsTracker;
import fi.solnotec.template.analytics.AnalyticsTrackerBase;
import fi.solnotec.template.analytics.GoogleAnalyticsTracker;
import fi.solnotec.template.model.GalleryItem;
import fi.solnotec.template.settingmodel.AvailabilityItem;
import fi.solnotec.template.settingmodel.LicenseItem;
import fi.solnotec.template.settingmodel.TopBarViewItem;
import fi.solnotec.template.ui.AboutFragment;
import fi.solnotec.template.ui.GalleryListener;
import fi.solnotec.template.ui.GalleryPagerFragment;
import fi.solnotec.template.ui.GridGalleryFragment;
import fi.solnotec.template.ui.HorizontalGalleryScrollerFragment;
import fi.solnotec.template.ui.LoginFragment;
import fi.solnotec.template.ui.MySplashFragmentBase;
import fi.solnotec.template.ui.MySplashFragmentButton;
import fi.solnotec.template.ui.MySplashFragmentTimer;
import fi.solnotec.template.ui.PlayStartIndicationFragment;
import fi.solnotec.template.ui.PlayerFragment;
import fi.solnotec.template.ui.PreferencesFragment;
import fi.solnotec.template.ui.ShareBarFragment;
import fi.solnotec.template.ui.SpotSplashFragmentBase;
import fi.solnotec.template.ui.SpotSplashFragmentTimer;
import fi.solnotec.template.ui.TitleBarFragment;
import fi.solnotec.template.ui.VerticalGalleryScrollerFragment;
import fi.solnotec.template.ui.WaitingRoomFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends
    FragmentActivityBase
    implements MySplashFragmentBase.SplashListener,
        TitleBarFragment.TitleBarListener,
        GalleryListener,
        ShareBarFragment.ShareBarListener,
        AboutFragment.AboutListener,
        PlayerFragment.PlayerListener,
        PlaybackControl.PlayerControlListener,
        PlayStartIndicationFragment.PlayStartIndicationListener,
        LoginFragment.LoginListener,
        WaitingRoomFragment.WaitingRoomListener,
        SpotSplashFragmentBase.SpotSplashListener {

    // The different FragmentSet configurations. A FragmentSet can contain one or more
    // FragmentContainers, so this application uses two levels of configuration to achieve
    // some form of stacking of GUI.
    protected enum FragmentSets {

        /**
         * Each constant builds its own FragmentSet instance, so fromValue can tell sets apart by
         * reference even where two sets hold equal containers.
         */
        SPOT_SPLASH(new FragmentSet(
                R.animator.fade_in,
                R.animator.fade_out,
                new FragmentContainer[] {
                        FragmentContainers.SPOT_SPLASH.container
                })),

        LOGIN(new FragmentSet(
                R.animator.fade_in,
                0, /* No fade out. */
                new FragmentContainer[] {
                        FragmentContainers.LOGIN.container,
                })),

        SPLASH(new FragmentSet(
                R.animator.fade_in,
                R.animator.fade_out,
                new FragmentContainer[] {
                    FragmentContainers.SPLASH.container
                })),

        /**
         * Uses 0 as the enter animator, so unlike its neighbours it appears without fading in. It
         * reuses the SPLASH_WITH_TIMER container rather than the SPOT_SPLASH one;
         * onLoginPinEntered shows it once the license is currently available.
         */
        SPOT_SPLASH_WITH_TIMER(new FragmentSet(
                0,
                R.animator.fade_out,
                new FragmentContainer[] {
                        FragmentContainers.SPLASH_WITH_TIMER.container
                })),

        SPLASH_WITH_TIMER(new FragmentSet(
                R.animator.fade_in,
                R.animator.fade_out,
                new FragmentContainer[] {
                        FragmentContainers.SPLASH_WITH_TIMER.container
                })),

        SPLASH_WITH_BUTTON(new FragmentSet(
                R.animator.fade_in,
                R.animator.fade_out,
                new FragmentContainer[] {
                        FragmentContainers.SPLASH_WITH_BUTTON.container
                })),


        /**
         * The four gallery sets stack a gallery with the title and share bars. All four gallery
         * variants put their list into the same gallery_container, so only one variant can be
         * shown at a time, and showGalleryFragmentSet picks which.
         */
        GALLERY_PAGER(new FragmentSet(
                R.animator.fade_in,
                R.animator.fade_out,
                new FragmentContainer[] {
                    FragmentContainers.GALLERY_PAGER.container,
                        FragmentContainers.TITLE_BAR.container,
                        FragmentContainers.SHARE_BAR.container
                })),

        GALLERY_SCROLLER(new FragmentSet(
                R.animator.fade_in,
                R.animator.fade_out,
                new FragmentContainer[] {
                    FragmentContainers.GALLERY_SCROLLER.container,
                    FragmentContainers.TITLE_BAR.container,
                    FragmentContainers.SHARE_BAR.container
                })),

        GALLERY_SCROLLER_VERTICAL(new FragmentSet(
                R.animator.fade_in,
                R.animator.fade_out,
                new FragmentContainer[] {
                    FragmentContainers.GALLERY_SCROLLER_VERTICAL.container,
                    FragmentContainers.TITLE_BAR.container,
                    FragmentContainers.SHARE_BAR.container
                })),

        GALLERY_GRID(new FragmentSet(
                R.animator.fade_in,
                R.animator.fade_out,
                new FragmentContainer[] {
                    FragmentContainers.GALLERY_GRID.container,
                    FragmentContainers.TITLE_BAR.container,
                    FragmentContainers.SHARE_BAR.container
                })),

        /**
         * Built with the single-argument constructor, so no enter or exit animator is given here,
         * unlike every other set in this enum.
         */
        PLAYER(new FragmentSet(
                FragmentContainers.PLAYER.container)),

        
        /**
         * The only set with a shrinking fade in and an enlarging fade out instead of the plain
         * fades.
         */
        ABOUT(new FragmentSet(
                R.animator.fade_in_shrink,
                R.animator.fade_out_enlarge,
                new FragmentContainer[] {
                        FragmentContainers.ABOUT.container,
                })),

        /**
         * Shown by the launch timer through startFirstVideoItem; its completion callback,
         * onPlayStartIndicationComplete, leads on to the player.
         */
        PLAY_START(new FragmentSet(
        		R.animator.fade_in,
        		R.animator.fade_out,
        		new FragmentContainer[] {
        			FragmentContainers.PLAY_START.container,
        		})),

        WAITING_ROOM(new FragmentSet(
        		R.animator.fade_in,
        		R.animator.fade_out,
        		new FragmentContainer[]  {
        			FragmentContainers.WAITING_ROOM.container,
        		}));

        /**
         * Read by getAsArray and fromValue; fromValue compares by reference, so the instance
         * passed to showFragmentSet must be the one stored here.
         */
        public FragmentSet set;

        FragmentSets(FragmentSet set) {
            this.set = set;
        }

        /**
         * Linear scan comparing by identity, not equals; returns null for a set that is not one of
         * these constants.
         */
        public static FragmentSets fromValue(FragmentSet set) {
            for (FragmentSets value : FragmentSets.values()) {
                if (value.set == set) return value;
            }
            return null;
        }

        /**
         * Copies the sets in declaration order for initFragmentSet in onCreate; values() is called
         * on each pass and returns a fresh array each time.
         */
        public static FragmentSet[] getAsArray() {
            FragmentSet[] array = new FragmentSet[FragmentSets.values().length];
            for (int i = 0; i < FragmentSets.values().length; i++) {
                array[i] = FragmentSets.values()[i].set;
            }
            return array;
        }
    }

    /**
     * The fragment containers that the FragmentSet configurations are built from.
     */
    protected static enum FragmentContainers {
        /**
         * Each container ties a layout view id to a fragment class and tag. The same tag is what
         * this activity passes to findFragmentByTag to reach a live fragment, as done for
         * LoginFragment and PlayerFragment.
         */
        SPOT_SPLASH(new FragmentContainer(
                R.id.spot_splash_container,
                SpotSplashFragmentTimer.class,
                SpotSplashFragmentTimer.TAG_FRAGMENT)),

        LOGIN(new FragmentContainer(
                R.id.login_container,
                LoginFragment.class,
                LoginFragment.TAG_FRAGMENT)),

        /**
         * SPLASH and SPLASH_WITH_TIMER are separate objects with identical id, class and tag, so
         * both show MySplashFragmentTimer in splash_container.
         */
        SPLASH(new FragmentContainer(
                R.id.splash_container,
                MySplashFragmentTimer.class,
                MySplashFragmentTimer.TAG_FRAGMENT)),

        SPLASH_WITH_TIMER(new FragmentContainer(
                R.id.splash_container,
                MySplashFragmentTimer.class,
                MySplashFragmentTimer.TAG_FRAGMENT)),

        /**
         * The button splash uses the same splash_container as the timed splash, so only one splash
         * variant occupies that view.
         */
        SPLASH_WITH_BUTTON(new FragmentContainer(
                R.id.splash_container,
                MySplashFragmentButton.class,
                MySplashFragmentButton.TAG_FRAGMENT)),


        /**
         * Shared by all four gallery sets, so the title bar stays in place while the gallery
         * variant changes.
         */
        TITLE_BAR(new FragmentContainer(
                R.id.title_bar_container,
                TitleBarFragment.class,
                TitleBarFragment.TAG_FRAGMENT)),

        GALLERY_PAGER(new FragmentContainer(
                R.id.gallery_container,
                GalleryPagerFragment.class,
                GalleryPagerFragment.TAG)),
        
        GALLERY_SCROLLER(new FragmentContainer(
                R.id.gallery_container,
                HorizontalGalleryScrollerFragment.class,
                HorizontalGalleryScrollerFragment.TAG)),

        GALLERY_SCROLLER_VERTICAL(new FragmentContainer(
                R.id.gallery_container,
                VerticalGalleryScrollerFragment.class,
                VerticalGalleryScrollerFragment.TAG)),
        
        GALLERY_GRID(new FragmentContainer(
                R.id.gallery_container,
                GridGalleryFragment.class,
                GridGalleryFragment.TAG)),

        SHARE_BAR(new FragmentContainer(
                R.id.share_bar_container,
                ShareBarFragment.class,
                ShareBarFragment.TAG_FRAGMENT)),

        PLAYER(new FragmentContainer(
                R.id.player_container,
                PlayerFragment.class,
                PlayerFragment.TAG_FRAGMENT)),

        ABOUT(new FragmentContainer(
                R.id.about_container,
                AboutFragment.class,
                AboutFragment.TAG_FRAGMENT)),

        /**
         * Uses about_container, the same view as ABOUT, so the play start indication is drawn in
         * that slot.
         */
        PLAY_START(new FragmentContainer(
        		R.id.about_container,
                PlayStartIndicationFragment.class,
        		PlayStartIndicationFragment.TAG_FRAGMENT)),

        WAITING_ROOM(new FragmentContainer(
        		R.id.waitingroom_container,
        		WaitingRoomFragment.class,
        		WaitingRoomFragment.TAG_FRAGMENT));

        public FragmentContainer container;

        FragmentContainers(FragmentContainer container) {
            this.container = container;
        }

        /**
         * Same identity lookup as FragmentSets.fromValue; returns null when the container is not
         * one of these constants.
         */
        public static FragmentContainers fromValue(FragmentContainer container) {
            for (FragmentContainers value : FragmentContainers.values()) {
                if (value.container == container) return value;
            }
            return null;
        }

        /**
         * Order matches the declarations; onCreate registers these before the sets that refer to
         * them.
         */
        public static FragmentContainer[] getAsArray() {
            FragmentContainer[] array = new FragmentContainer[FragmentContainers.values().length];
            for (int i = 0; i < FragmentContainers.values().length; i++) {
                array[i] = FragmentContainers.values()[i].container;
            }
            return array;
        }
    }

    protected final static String TAG = MainActivity.class.getSimpleName();

    /**
     * UTC pattern used by getUTCdatetimeAsString. It has no milliseconds, which is why
     * getUTCdatetimeAsDate appends .000 before parsing with the millisecond pattern.
     */
    static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Passed to the scanner as its PROMPT_MESSAGE extra in startQRScanning.
     */
    private static final String QR_CODE_SCAN_PROMPT_MESSAGE = "Place a QR code inside the viewfinder rectangle to scan it.";

    /**
     * Stays null when analytics is off or the type is neither Adobe nor Google. The calls in this
     * class first check enable_analytics, and getAnalyticsTracker may return null.
     */
    AnalyticsTrackerBase mAnalyticsTracker;

    // Controls video playback when livebroadcasting is active
    PlaybackControl mPlayerControl;
    /**
     * Last mode reported by PlaybackControl, starting at OFF. It is updated at the end of
     * onPlayControlStateChanged so that method can compare the old and new modes.
     */
    PlaybackControl.PlayControlMode mCurrentMode = PlaybackControl.PlayControlMode.OFF;
    /**
     * Timer of the pending timed launch. Each startTimedVideoLaunch replaces it and
     * cancelTimedVideoLaunch cancels it; a cancelled Timer cannot be reused.
     */
    Timer mVideoLauchTimer = null;
    /**
     * True while a timed launch is scheduled. It is volatile because the Timer thread clears it
     * through cancelTimedVideoLaunch while the control callback reads it.
     */
    volatile boolean mVideoLaunchSet = false;
    /**
     * Cleared by the launch task once it fires, so repeated TIMESET reports do not schedule a
     * second launch; a FREE or OFF report sets it true again.
     */
    volatile boolean mTimedLaunchAllowed = true;
    /**
     * Device clock and SNTP time, sampled together in setTimeCorrection. Both stay 0 until a sync
     * succeeds, which leaves the launch time uncorrected.
     */
    long mLocalTimeMs = 0;
    long mNTPTimeMs = 0;
    /**
     * Corrected launch time set by startTimedVideoLaunch; onPlayStartIndicationComplete measures
     * the seek offset from it.
     */
    Date mLaunchDate = null;
    /**
     * Magnitude of the clock offset only; startTimedVideoLaunch chooses whether to add or subtract
     * it.
     */
    long mTimeCorrectionMs;
    
    private PushManager mPushManager;
    /**
     * Values passed as messageMode to checkMessageCustomData: cold start for the launch
     * notification read on resume, normal for a broadcast received while running.
     */
    private static boolean PW_MSG_MODE_COLD_START = true;
    private static boolean PW_MSG_MODE_NORMAL = false;
    /**
     * Holds the custom data entry (articles, events, drivers or sponsors) of the last push. It is
     * reset to null on each parse that reaches the u object.
     */
    private String mCustomDataString;
    private AlertDialog mPWAlertDialog;
    /**
     * Set by checkForUrlScheme or onNewIntent when a deep link matches; onCreate consumes it and
     * resets it.
     */
    private boolean urlSchemeReceived = false;
    private String mUrlSchemeId = null;

    /**
     * One-shot listener for the QR scan, kept from onLoginQRButtonClicked until onActivityResult.
     */
    private QRScanResultListener mQRScanResultListener;
    private boolean mAllowVideoPlayback = false;

    /* Pushwoosh */
    BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
        // Registration-side receiver: checkMessage logs the event kind and strips that extra from
        // the activity intent.
        @Override
        protected void onRegisterActionReceive(final Context context, Intent intent) {
            checkMessage(intent);
        }
    };

    /* Pushwoosh */
    private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
        @Override
        protected void onMessageReceive(Intent intent) {
            // The push payload arrives as a JSON string extra. It is handled in normal mode, so a
            // rich-page message does not clear the launch notification here.
            checkMessageCustomData(intent.getExtras().getString("pw_data_json_string"), PW_MSG_MODE_NORMAL);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logF();

        // Hide status bar and title.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature has to run before setContentView, which is why the window setup comes
        // before the layout.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Check whether the application was launched by an urlscheme
        checkForUrlScheme();

        // Initialize fragment containers and GUI component sets.
        initFragmentContainer(FragmentContainers.getAsArray());
        // Containers are registered before the sets that refer to them, and both happen before the
        // first showFragmentSet below.
        initFragmentSet(FragmentSets.getAsArray());

        // Initialize Orion360 context.
        OrionContext.init(this);

        // Copies the resource flag into the inherited field before any back press can arrive.
        mDoubleBackToExitEnabled = getResources().getBoolean(R.bool.enable_double_back_to_exit);
        // Spot builds always open on LOGIN. A deep-link id found by checkForUrlScheme is handed to
        // the application; otherwise any earlier id is cleared with null. The flag is reset so the
        // id is used once.
        if(getResources().getBoolean(R.bool.spot_app)) {
            if(urlSchemeReceived) {
                urlSchemeReceived = false;
                MyApplication.getInstance().setSchemeSpotId(mUrlSchemeId);
            } else {
                MyApplication.getInstance().setSchemeSpotId(null);
            }
            showFragmentSet(FragmentSets.LOGIN.set);
        } else {
            // Non-spot builds pick a splash by splash_screen_type: image and
            // image_with_animated_logo both use the timed splash, and image_with_start_button uses
            // the button splash. Any other type shows no set here.
            if (getResources().getBoolean(R.bool.use_splash_screen)){
                if(getResources().getString(R.string.splash_screen_type).equals("image")) {
                    showFragmentSet(FragmentSets.SPLASH_WITH_TIMER.set);
                } else if (getResources().getString(R.string.splash_screen_type).equals("image_with_animated_logo")){
                    showFragmentSet(FragmentSets.SPLASH_WITH_TIMER.set);
                } else if (getResources().getString(R.string.splash_screen_type).equals("image_with_start_button")){
                    showFragmentSet(FragmentSets.SPLASH_WITH_BUTTON.set);
                }
            } else {
                // Without a splash, the gallery chosen by gallery_mode is shown at once.
                showGalleryFragmentSet();
            }
        }

        /* Pushwoosh */
        if (getResources().getBoolean(R.bool.pushwoosh_enabled)) {
                
                // The notification preference defaults to true, so push stays enabled until the
                // user turns it off.
                mPushManager  = PushManager.getInstance(this);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                final String keyPushMessages = getResources().getString(R.string.pref_key_pushwoosh_notifications);
                boolean isPushOn = prefs.getBoolean(keyPushMessages, true);
                Logger.logD(TAG, "Subscribe to push: "+isPushOn);
                if(isPushOn) {
                	enablePushwoosh();
                }
                
                
        }
        
        // Set up the analytics tracker
        if (getResources().getBoolean(R.bool.enable_analytics)){
        	// Adobe is given the application context and Google the activity; any other type
        	// leaves the tracker null.
        	if (getResources().getString(R.string.analytics_type).equals("Adobe")){
                mAnalyticsTracker = new AdobeAnalyticsTracker(getApplicationContext());        		    
        	} else if (getResources().getString(R.string.analytics_type).equals("Google")){
        		mAnalyticsTracker = new GoogleAnalyticsTracker(this);        		
        	}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logF();
        // Connection monitoring runs only between onStart and onStop.
        MyApplication.getInstance().setMonitoringConnectionStatus(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logF();
        if (getResources().getBoolean(R.bool.enable_analytics)){
              // Lifecycle collection resumes here and is paused again in onPause.
              mAnalyticsTracker.collectLifecycleData(this);
        }

        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The PendingIntent relaunches this same activity with FLAG_ACTIVITY_SINGLE_TOP. A tag
        // seen while the activity is in front is therefore delivered to onNewIntent of this
        // instance instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        if (nfcAdapter != null) {
            // Null filters and tech lists make the dispatch take every tag while this activity is
            // in the foreground; onPause turns it off again.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }

        if (getResources().getBoolean(R.bool.pushwoosh_enabled)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String keyPushMessages = getResources().getString(R.string.pref_key_pushwoosh_notifications);
            if (prefs.getBoolean(keyPushMessages, true)) {
                // Receivers are registered on each resume while the preference is on and are
                // unregistered in onDestroy.
                registerReceivers();
            }
        }
        
        // Check whether there may be a pending push wooshmessage
        checkPendingPWMessage();
    }

    @Override
    public void onPause() {
        Logger.logF();
        super.onPause();
        if (getResources().getBoolean(R.bool.enable_analytics)){
        	mAnalyticsTracker.pauseCollectingLifecycleData();
        }
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            // Foreground dispatch has to be released before the activity leaves the foreground,
            // which is why this happens in onPause rather than onStop.
            nfcAdapter.disableForegroundDispatch(this);
        }

    }

    @Override
    public void onStop() {
        Logger.logF();
        super.onStop();
        MyApplication.getInstance().setMonitoringConnectionStatus(false);
    }

    @Override
    public void onDestroy() {
        Logger.logF();

        // Cancelling the launch timer first keeps a pending timed launch from showing PLAY_START
        // after teardown.
        cancelTimedVideoLaunch();

        // Shut down Orion360 context.
        OrionContext.destroy();

        super.onDestroy();

        /* Pushwoosh */
        if (getResources().getBoolean(R.bool.pushwoosh_enabled)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String keyPushMessages = getResources().getString(R.string.pref_key_pushwoosh_notifications);
            if (prefs.getBoolean(keyPushMessages, true)) {
                // Receivers are unregistered under the same preference check that onResume used to
                // register them. unregisterReceivers ignores a receiver that was never registered.
                unregisterReceivers();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.logF();

        if (mCurrentFragmentSet != null) {
            // The current set decides the outcome. Splash sets and PLAY_START swallow the press.
            // PLAYER and ABOUT return to the gallery. WAITING_ROOM and a spot build's pager go to
            // LOGIN. The other galleries use the default handling.
            switch (FragmentSets.fromValue(mCurrentFragmentSet)) {
                case SPOT_SPLASH:
                case SPLASH:
                case SPOT_SPLASH_WITH_TIMER:
                case SPLASH_WITH_TIMER:
                case SPLASH_WITH_BUTTON:
                case PLAY_START:
                	// Splash screen is not intended to be back pressable.
                    break;
                case LOGIN:
                    // The login fragment can refuse the press; the default handling runs only when
                    // it allows it.
                    final LoginFragment loginFragment = (LoginFragment)getFragmentManager().findFragmentByTag(LoginFragment.TAG_FRAGMENT);
                    if(loginFragment.isBackPressAllowed()) {
                        super.onBackPressed();
                    }
                    break;
                case GALLERY_PAGER:
                    // In spot builds the pager is reached from LOGIN, so back returns there
                    // instead of leaving.
                    if(getResources().getBoolean(R.bool.spot_app)) {
                        showFragmentSet(FragmentSets.LOGIN.set);
                    } else {
                        super.onBackPressed();
                    }
                    break;
                case GALLERY_SCROLLER:
                    super.onBackPressed();
                    break;
                case GALLERY_SCROLLER_VERTICAL:
                    super.onBackPressed();
                    break;
                case GALLERY_GRID:
                    super.onBackPressed();
                    break;
                case PLAYER:
                case ABOUT:
                    showGalleryFragmentSet();
                    break;
                case WAITING_ROOM:
                    showFragmentSet(FragmentSets.LOGIN.set);
                    break;
                default:
                    Logger.logW(TAG, "onBackPressed(): unhandled fragment set type: " +
                            FragmentSets.fromValue(mCurrentFragmentSet));
                    break;
            }
        } else {
            // With no current set, nothing can be chosen, so the default handling runs.
            Logger.logW(TAG, "Current fragment set == NULL!");
            super.onBackPressed();
        }


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logF();
        String action = intent.getAction();
            // Any of the three NFC discovery actions is treated as a possible text tag. Every
            // other intent is handled below as a push event or a deep link.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                final String prefNFC = getResources().getString(R.string.pref_key_nfc_enabled);
                // The NFC preference defaults to true, so tags are read until the user turns it
                // off.
                if(prefs.getBoolean(prefNFC, true)) {
                    Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
                            NfcAdapter.EXTRA_NDEF_MESSAGES);

                    if (rawMsgs != null) {
                        NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                        for (int i = 0; i < rawMsgs.length; i++) {
                            msgs[i] = (NdefMessage) rawMsgs[i];
                            // Only the first record of each message is read.
                            byte[] type = msgs[i].getRecords()[0].getType();
                            byte[] payload = msgs[i].getRecords()[0].getPayload();
                            Logger.logD(TAG, "NFC msg: " + i + " type: " + type);
                            Logger.logD(TAG, "NFC msg: " + i + " payload: " + payload);
                            // An empty payload has no status byte, so that message is skipped.
                            if (payload.length == 0) {
                                continue;
                            }
                            // Following the NDEF text record layout, the first payload byte is a
                            // status byte: bit 7 (octal 0200) selects UTF-16 over UTF-8, and the
                            // low six bits (octal 0077) give the length of the language code that
                            // follows it.
                            byte status = payload[0];
                            
                            
                            String encString;
                            if((status & 0200) == 0) {
                                encString= "UTF-8";
                            } else {
                                encString= "UTF-16";
                            }

                            int ianaLength = status & 0077;
                            try {
                                // The text starts after the status byte and the language code. For
                                // example, status 0x02 with a 10-byte payload gives UTF-8, a
                                // language length of 2, and a 7-byte string read from offset 3.
                                String content = new String(payload,
                                        ianaLength+1,
                                        payload.length - 1 - ianaLength,
                                        encString);
                                Logger.logD(TAG, "NFC msg: " + i + " content: " + content);
                                if(content.startsWith("cardboard://")) {
                                    final PlayerFragment player = (PlayerFragment)getFragmentManager().findFragmentByTag(PlayerFragment.TAG_FRAGMENT);
                                    if(player != null) {
                                        player.enableVRMode();
                                    }
                                }
                            } catch(Throwable t) {
                                // Decoding errors, such as an unsupported encoding or an offset
                                // past the payload, are printed, and the loop moves on to the next
                                // message.
                                t.printStackTrace();
                            }
                        }
                    }
                }
            /* Pushwoosh */    
            } else {
                    // The new intent replaces the activity intent first, so resetIntentValues
                    // inside checkMessage strips the extras from this intent.
                    setIntent(intent);
                    checkMessage(intent);

                    // Allow spot startup by a deep link while the activity is running
                    if(intent.getData() != null && intent.getScheme() != null && intent.getData().getHost()!= null && intent.getData().getPath() != null) {
                        // Same match as checkForUrlScheme: scheme, host and path must all equal
                        // the configured values. The spot id query parameter may be absent, which
                        // gives null.
                        if(intent.getData().getScheme().equals(getResources().getString(R.string.deep_linking_scheme))
                            && intent.getData().getHost().equals(getResources().getString(R.string.deep_linking_host))
                            && intent.getData().getPath().equals(getResources().getString(R.string.deep_linking_path))) {

                            urlSchemeReceived = true;
                            final Uri data = intent.getData();
                            mUrlSchemeId = data.getQueryParameter(getResources().getString(R.string.deep_linking_spot_id_query));
                            MyApplication.getInstance().setSchemeSpotId(mUrlSchemeId);


                            // A deep link while running always returns to LOGIN, whatever set is
                            // showing.
                            showFragmentSet(FragmentSets.LOGIN.set);

                            // Fragment transaction to clear user input from the previous run spot (or start-up)
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            final LoginFragment loginFragment = (LoginFragment) getFragmentManager().findFragmentByTag(LoginFragment.TAG_FRAGMENT);
                            if (loginFragment != null && loginFragment.isAdded()) {
                                // Detaching and reattaching in one transaction rebuilds the
                                // fragment's view. This is done only when the fragment is already
                                // added; otherwise an empty transaction is committed.
                                ft.detach(loginFragment).attach(loginFragment);
                            }
                            ft.commit();
                        }
                    }
            }
    }

    @Override
    public void postShowFragmentSet(FragmentSet configuration) {
        Logger.logF();

        // Check what/where we are dealing with.
        if (mPreviousFragmentSet != null) {
            // The previous set matters only when leaving PLAYER, where the keep-screen-on flag
            // added on entry is cleared. SPOT_SPLASH and PLAY_START have no case and only log a
            // warning.
            switch (FragmentSets.fromValue(mPreviousFragmentSet)) {
                case LOGIN:
                case SPLASH:
                case SPOT_SPLASH_WITH_TIMER:
                case SPLASH_WITH_TIMER:
                case SPLASH_WITH_BUTTON:
                    break;
                case GALLERY_PAGER:
                case GALLERY_SCROLLER:
                case GALLERY_SCROLLER_VERTICAL:
                case GALLERY_GRID:
                    break;
                case ABOUT:
                	break;
                case WAITING_ROOM:
                    break;
                case PLAYER:
                	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                	break;
                default:
                    Logger.logW(TAG, "showFragmentSet(): unhandled fragment set type: " +
                            FragmentSets.fromValue(mPreviousFragmentSet));
                    break;
            }
        } else {
            Logger.logW(TAG, "Previous fragment set == NULL!");
        }

        if (mCurrentFragmentSet != null) {
            // Orientation per new set: spot screens, the waiting room and the vertical gallery are
            // portrait; the player and the other galleries are landscape. The splash variants and
            // ABOUT follow gallery_mode so they match the gallery shown next.
            switch (FragmentSets.fromValue(mCurrentFragmentSet)) {
                case SPOT_SPLASH:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case LOGIN:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case SPLASH:
                	// vertical_list is the only gallery mode shown in portrait
                	// (GALLERY_SCROLLER_VERTICAL), so the splash uses portrait for it and
                	// landscape for every other mode.
                	if (getResources().getString(R.string.gallery_mode).equals("vertical_list"))  {
                		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);;
                	} else {
                		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                	}
                    break;
                case SPOT_SPLASH_WITH_TIMER:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case SPLASH_WITH_TIMER:
                	if (getResources().getString(R.string.gallery_mode).equals("vertical_list"))  {
                		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);;
                	} else {
                		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                	}
                    break;
                case SPLASH_WITH_BUTTON:
                	if (getResources().getString(R.string.gallery_mode).equals("vertical_list"))  {
                		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);;
                	} else {
                		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                	}
                    break;
                case GALLERY_PAGER:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    // Galleries show the navigation bar; the player hides it, so returning from
                    // the player brings it back.
                    showNavigationBar();
                    break;
                case GALLERY_SCROLLER:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    showNavigationBar();
                    break;
                case GALLERY_SCROLLER_VERTICAL:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    showNavigationBar();
                    break;
                case GALLERY_GRID:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    showNavigationBar();
                    break;
                case PLAYER:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    hideNavigationBar();

                    /* Keep the screen on during media playback. */
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case ABOUT:
                    if (getResources().getString(R.string.gallery_mode).equals("vertical_list"))  {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);;
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                case WAITING_ROOM:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                // PLAY_START has no case here, so showing it leaves the orientation unchanged and
                // logs this warning.
                default:
                    Logger.logW(TAG, "showFragmentSet(): unhandled fragment set type: " +
                            FragmentSets.fromValue(mCurrentFragmentSet));
                    break;
            }
        } else {
            Logger.logW(TAG, "Current fragment set == NULL!");
        }
    }

    @Override
    public void OnSplashReady() {
        Logger.logF();

        // Show the gallery after the splash.
        MyApplication.getInstance().getGallery().clearSelection();
        // The selection was cleared just above, so the gallery shown here starts with no item
        // selected.
        showGalleryFragmentSet();

        // Initialize playback control and start polling livebroadcasting indicator
        if (getResources().getBoolean(R.bool.enable_playback_control)){
        	// PlaybackControl is created only here, so startPlayBackControl and
        	// stopPlayBackControl need the splash to have finished first. The poll interval comes
        	// from resources, and this activity receives the mode changes.
        	mPlayerControl = new PlaybackControl(this);
        	mPlayerControl.setPlayerControlListener(this);
            mPlayerControl.setPollingDelay(getResources().getInteger(R.integer.playback_control_poll_delay_ms));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String keyPlaybackControl = getResources().getString(R.string.pref_key_livesync);
            // The live sync preference defaults to true, so polling starts unless the user has
            // turned it off.
            if(prefs.getBoolean(keyPlaybackControl, true)) {
                startPlayBackControl();
            }
        }

        // For non-spot builds whose items come from an expansion file, a missing expansion package
        // is reported with a long toast; the gallery is still shown.
        if(getResources().getString(R.string.gallery_item_option).equals("obb") && !getResources().getBoolean(R.bool.spot_app)) {
            if(MyApplication.getInstance().getExpansionPackageUris().length == 0) {
                Toast.makeText(this, getString(R.string.msg_expansion_package_not_available), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void OnSpotSplashReady() {
        // The spot splash always leads to LOGIN.
        showFragmentSet(FragmentSets.LOGIN.set);
    }
    
    public void startPlayBackControl(){
    	if (getResources().getBoolean(R.bool.enable_playback_control)){
            // Polling starts only when online; offline, the call does nothing.
            if(!isOffline()) {
                mPlayerControl.startPolling();
            }
    	}
    }
    
    public void stopPlayBackControl(){
    	if (getResources().getBoolean(R.bool.enable_playback_control)){

            // When offline this method does nothing, so a scheduled launch is not cancelled here.
            if(!isOffline()) {
                cancelTimedVideoLaunch();
                mPlayerControl.stopPolling();
            }
    	}
    }

    @Override
    public void onTitleBarLogoButtonClicked() {
        Logger.logF();
        String linkUrl = null;
        if(getResources().getBoolean(R.bool.spot_app)) {
            // Spot builds take the link from the gallery screen's top bar settings; other builds
            // use gallery_link_url. A null or empty link opens nothing, but the click is still
            // tracked.
            TopBarViewItem topBarViewItem = MyApplication.getInstance().getSettings().getGalleryScreenTopBarViewItem();
            if (topBarViewItem != null) {
                linkUrl = topBarViewItem.getCustomerLinkUri().toString();
            }
        } else {
            linkUrl = getResources().getString(R.string.gallery_link_url);
        }

        if(linkUrl != null && !linkUrl.isEmpty()) {
            showInBrowser(linkUrl);
        }
        if (getResources().getBoolean(R.bool.enable_analytics)){
    		mAnalyticsTracker.trackEventButtonClick("TitleBarLogoButton");
        }
    }

    @Override
    public void onTitleBarTitleTextClicked() {
        Logger.logF();

        String linkUrl = null;

        // Same selection as the logo button, except that non-spot builds use the separate title
        // text link resource.
        if(getResources().getBoolean(R.bool.spot_app)) {
            TopBarViewItem topBarViewItem = MyApplication.getInstance().getSettings().getGalleryScreenTopBarViewItem();
            if (topBarViewItem != null) {
                linkUrl = topBarViewItem.getCustomerLinkUri().toString();
            }
        } else {
            linkUrl = getResources().getString(R.string.title_bar_title_text_link);
        }

        if(linkUrl != null && !linkUrl.isEmpty()) {
            showInBrowser(linkUrl);
        }
        if (getResources().getBoolean(R.bool.enable_analytics)){
    		mAnalyticsTracker.trackEventButtonClick("TitleBarTitleText");
        }
    }

    @Override
    public void onTitleBarInfoButtonClicked() {
        Logger.logF();
        // Opens ABOUT; its close and back paths both return to the gallery chosen by gallery_mode.
        showFragmentSet(FragmentSets.ABOUT.set);
        if (getResources().getBoolean(R.bool.enable_analytics)){
        	mAnalyticsTracker.trackEventButtonClick("About");
        }
    }

    @Override
    public void onTitleBarBackButtonClicked() {
        Logger.logF();

        // The back button always returns to LOGIN, whatever gallery mode is in use.
        showFragmentSet(FragmentSets.LOGIN.set);
                
        if (getResources().getBoolean(R.bool.enable_analytics)){
        	mAnalyticsTracker.trackEventButtonClick("TitleBarBackButton");
        }
    }

    @Override
    public void onGalleryItemFocused(GalleryItem item) {
        Logger.logF();
    }

    @Override
    public void onGalleryItemSelected(GalleryItem item) {
        Logger.logF();
        // With playback control on, only FREE mode selects the item and opens the player. OFF and
        // TIMESET show a toast, and any other mode does nothing.
        if (getResources().getBoolean(R.bool.enable_playback_control)){
                if (mCurrentMode == PlaybackControl.PlayControlMode.FREE){
                	// Play stream/video
            	Logger.logD(TAG, "Playback control: Video playback allowed, starting playback.");
        		MyApplication.getInstance().getGallery().select(item);
        		showFragmentSet(FragmentSets.PLAYER.set);
                } else if (mCurrentMode == PlaybackControl.PlayControlMode.OFF){
                	// Prevent playback
                Toast.makeText(this, getResources().getString(R.string.playbackcontrol_videoplay_not_available), Toast.LENGTH_SHORT).show();
                Logger.logD(TAG, "Playback control: Video playback prevented.");
                } else if (mCurrentMode == PlaybackControl.PlayControlMode.TIMESET){
                    // Prevent playback
                	Toast.makeText(this, getResources().getString(R.string.playbackcontrol_videoplay_not_available), Toast.LENGTH_SHORT).show();
                }
        } else {
        	// Without playback control, every selection plays at once.
        	MyApplication.getInstance().getGallery().select(item);
        	showFragmentSet(FragmentSets.PLAYER.set);
        }


    }

    /* ShareBarFragment.ShareBarListener */

    @Override
    public void onShareCancelled() {
        Logger.logF();
        if (getResources().getBoolean(R.bool.enable_analytics)){
        	mAnalyticsTracker.trackEventShareCancelled();
        }
    }

    @Override
    public void onAboutClosed() {
        Logger.logF();

        showGalleryFragmentSet();
        if (getResources().getBoolean(R.bool.enable_analytics)){
        	mAnalyticsTracker.trackEventButtonClick("About close");
        }
    }

    /* PlayerFragment.PlayerListener */
    @Override
    public void playerRequestHideNaviBar(){
    	// Only logs; the navigation bar is shown and hidden in postShowFragmentSet.
    	Logger.logF();
    }
    
    @Override
    public void playerRequestShowNaviBar(){
    	Logger.logF();
    }
    
    
    /* PlayerFragment.PlayerListener */
    @Override
    public void playerLogoButtonClicked(){
        Logger.logF();
        String linkUrl = null;
        if(getResources().getBoolean(R.bool.spot_app)) {
            // Uses the player screen's top bar item rather than the gallery screen's.
            TopBarViewItem topBarViewItem = MyApplication.getInstance().getSettings().getPlayerScreenTopBarViewItem();
            if (topBarViewItem != null) {
                linkUrl = topBarViewItem.getCustomerLinkUri().toString();
            }
        } else {
            linkUrl = getResources().getString(R.string.gallery_link_url);
        }

        if(linkUrl != null && !linkUrl.isEmpty()) {
            showInBrowser(linkUrl);
        }

            if (getResources().getBoolean(R.bool.enable_analytics)){
        		mAnalyticsTracker.trackEventButtonClick("PlayerLogoButton");
            }
    }
    
    /* PlayerFragment.PlayerListener */
    @Override
    public void playerCloseButtonClicked(){
        Logger.logF();

        showGalleryFragmentSet();
        if (getResources().getBoolean(R.bool.enable_analytics)){
        	mAnalyticsTracker.trackEventButtonClick("Player close");
        }
    }

    /* AboutFragment.AboutListener */

    @Override
    public void onSettingsButtonClicked() {
        final PreferencesFragment fragment =
                (PreferencesFragment)getFragmentManager().findFragmentByTag(
                        PreferencesFragment.TAG);

        final RelativeLayout settingsView =
                (RelativeLayout) findViewById(R.id.about_settings_container);
        final RelativeLayout settingsControls =
                (RelativeLayout) findViewById(R.id.about_settings_controls);


        // The fragment is added only when absent, so repeated clicks do not stack preference
        // fragments.
        if (fragment == null) {
            Logger.logD(TAG, "No Preferences fragment found, adding...");
            getFragmentManager().beginTransaction().add(R.id.about_settings_container,
                        new PreferencesFragment(),
                        PreferencesFragment.TAG).commit();
        }

        // The settings container slides right while the controls slide down; the controls become
        // visible only when their animation ends.
        Animation slide_in = AnimationUtils.loadAnimation(this, R.anim.slide_right);
        settingsView.startAnimation(slide_in);

        final Animation slide_down = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                settingsControls.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        settingsControls.startAnimation(slide_down);

                    if (getResources().getBoolean(R.bool.enable_analytics)){
            		mAnalyticsTracker.trackEventButtonClick("Settings");
                    }
    }

    @Override
    public void onExitSettingsButtonClicked() {
        final PreferencesFragment prefFrag =
                (PreferencesFragment)getFragmentManager().findFragmentByTag(
                        PreferencesFragment.TAG);

        final RelativeLayout settingsView =
                (RelativeLayout) findViewById(R.id.about_settings_container);
        final RelativeLayout settingsControls =
                (RelativeLayout) findViewById(R.id.about_settings_controls);


        // With no preferences fragment, nothing is animated or removed, but the close is still
        // tracked.
        if (prefFrag != null) {
            Logger.logD(TAG, "Preferences fragment found, removing...");
            Animation slide_out = AnimationUtils.loadAnimation(this, R.anim.slide_left);
            slide_out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal waits for the slide-out to finish, so the fragment stays visible
                    // during the animation.
                    getFragmentManager().beginTransaction().remove(prefFrag).commit();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            settingsView.startAnimation(slide_out);

            final Animation slide_up = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            slide_up.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The controls are hidden only after sliding up, mirroring the open path.
                    settingsControls.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            settingsControls.startAnimation(slide_up);
        }
        if (getResources().getBoolean(R.bool.enable_analytics)){
        	mAnalyticsTracker.trackEventButtonClick("Settings close");
        }
    }

    @Override
    public void onLoginQRButtonClicked(QRScanResultListener listener) {
        // The listener is kept until onActivityResult delivers the scan result once and then
        // clears it.
        mQRScanResultListener = listener;
        startQRScanning();
    }

    @Override
    public void onLoginPinEntered(String pin) {
        // The PIN argument is not read; the license in settings decides. If availability has begun
        // and not expired, the timed spot splash is shown; otherwise the waiting room. With no
        // license or availability, nothing changes.
        final LicenseItem license = MyApplication.getInstance().getSettings().getLicenseItem();
        if(license != null) {
            final AvailabilityItem availability = license.getAvailabilityItem();
            if (availability != null) {
                if (!availability.isInFuture() && !availability.isExpired()) {
                    showFragmentSet(FragmentSets.SPOT_SPLASH_WITH_TIMER.set);
                } else {
                    showFragmentSet(FragmentSets.WAITING_ROOM.set);
                }
            }
        }
    }

    @Override
    public void onWaitCountDownFinished() {
        final MyApplication application = MyApplication.getInstance();
        // The settings id is stored as the scheme spot id, the same slot a deep link fills, before
        // returning to LOGIN.
        final String spotPin = application.getSettings().getId();
        application.setSchemeSpotId(spotPin);
        showFragmentSet(FragmentSets.LOGIN.set);
    }

    @Override
    public void onOpenBrowserLinkClicked(String linkUrl) {
        if(linkUrl != null && !linkUrl.isEmpty()) {
            showInBrowser(linkUrl);
        }
    }

    public void startTimedVideoPlay(){
    	
    		// Replays the first selected item, so the selection must hold at least one item.
    		final GalleryItem item = MyApplication.getInstance().getGallery().getSelected().get(0);
    		MyApplication.getInstance().getGallery().select(item);
    		showFragmentSet(FragmentSets.PLAYER.set);
    }


    /**
     * Runs on the Timer's background thread at the corrected launch time.
     */
    public class TimedVideoLauchTask extends TimerTask {
		    	@Override
				public void run(){
		    		// Cleared first so that TIMESET reports arriving after the launch do not
		    		// reschedule it. Cancelling the Timer from its own task lets this run finish
		    		// and stops the 1 ms repeats.
		    		mTimedLaunchAllowed = false;
		    		// At this point it is time for video play start:
		    		// cancel the scheduled task and show the play start indication
		    		cancelTimedVideoLaunch();
		    		// startFirstVideoItem moves to the UI thread, because this runs on the Timer
		    		// thread.
		    		startFirstVideoItem();
	    		}
    }
    
    @Override
    public void onPlayControlStateChanged(PlaybackControl.PlayControlMode newMode, String uuid, String timeStamp ) {

    	Logger.logD(TAG, "onPlayControlStateChanged() : " + newMode.toString() + ", UUID: " + uuid + ", Timestamp: " + timeStamp);
        // The live delay is reset to 0 on every report; only onPlayStartIndicationComplete sets a
        // real seek.
        MyApplication.getInstance().setLivePlaybackDelayMs(0);

        // The current UTC time is only logged.
        String time = getUTCdatetimeAsString();
        Logger.logD(TAG, "Current time (GMT 0): " + time);

        // Check correction difference between server time and local time skew
        if (!isOffline()){
        	// An SNTP sync starts when online. It completes asynchronously, so the
        	// startTimedVideoLaunch call below may still use offsets from an earlier sync, or
        	// zeros if none has succeeded.
        	setTimeCorrection();
        }


    	// Take action to preparation phase
    	if (newMode == PlaybackControl.PlayControlMode.FREE){ 		    		 		
    		// The toast appears only on a change of mode, not on every poll.
    		if (mCurrentMode != newMode){
                Toast.makeText(this, getResources().getString(R.string.playbackcontrol_videoplay_state_changed_on), Toast.LENGTH_SHORT).show();
    		}
    		// FREE and OFF both allow a later timed launch again and drop any pending one.
    		mTimedLaunchAllowed = true;
    		cancelTimedVideoLaunch();
    	} else if (newMode == PlaybackControl.PlayControlMode.OFF){	    		
    		if (mCurrentMode != newMode){
                Toast.makeText(this, getResources().getString(R.string.playbackcontrol_videoplay_state_changed_off), Toast.LENGTH_SHORT).show();
            	// Switching to OFF ends playback, but only when the player is visible.
            	cancelOngoingVideoPlayback();
            }
            mTimedLaunchAllowed = true;
    		cancelTimedVideoLaunch();
    	} else if (newMode == PlaybackControl.PlayControlMode.TIMESET){
    		
	            // TIMESET schedules only when nothing is pending and the previous launch has not
	            // already fired. Later TIMESET reports with a new timestamp are ignored until FREE
	            // or OFF arrives.
	            if (!mVideoLaunchSet){
	                // Scheduled touring broadcasting mode is to be taken into use, timer is to be set 
	                
	            	if (mTimedLaunchAllowed){
	            		
	            		startTimedVideoLaunch(timeStamp);
	            		mVideoLaunchSet = true;	            		
	            	}
	            }
	    
	    	}
	    		// Updated last so the branches above compare against the previous mode.
	    		mCurrentMode = newMode;
    		}
    
    public static Date getUTCdatetimeAsDate() {
    	 // Appends .000 so the seconds-only string fits the millisecond pattern. The result has
    	 // whole-second precision, or is null if parsing fails.
    	 return stringDateToDate(getUTCdatetimeAsString() + ".000");
    	 }
    
    
    public static String getUTCdatetimeAsString() {

    	// A new SimpleDateFormat is built per call because that class is not thread-safe. UTC is
    	// set so the string does not depend on the device time zone.
    	final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	final String utcTime = sdf.format(new Date());
    	return utcTime;
    }
    
    public static Date stringDateToDate(String strDate){
    	Date date = null;
	    // Expects exactly yyyy-MM-dd HH:mm:ss.SSS in UTC; on a ParseException it prints the trace
	    // and returns null.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	    try {
	    	date = dateFormat.parse(strDate);
	        Logger.logD(TAG, "Time with timezone offset: " + date);
	    } catch (ParseException e) {
	        e.printStackTrace();
	    }
	    return date;
    }
    
    public void startTimedVideoLaunch(String timeStamp){

    	// The timestamp must be at least 23 characters, or substring throws. The date is taken
    	// from indices 0–9, the character at index 10 is replaced by a space, and the time comes
    	// from indices 11–22.
    	String tstampPart1 = timeStamp.substring(0, 10);
	    	String tstampPart2 = timeStamp.substring(11, 23);
	    	// The rebuilt string has the form yyyy-MM-dd HH:mm:ss.SSS, which stringDateToDate
	    	// parses as UTC.
	    	mLaunchDate = stringDateToDate(tstampPart1 + " " + tstampPart2);
	    	Logger.logE(TAG, "Original launchtime: " + mLaunchDate);
    	// Shifts the launch by the device-minus-server offset. If the device clock runs 2000 ms
    	// ahead, mTimeCorrectionMs is 2000 and the launch moves 2000 ms later, so it fires when
    	// the server clock reaches the timestamp. A slow device clock moves it earlier; equal
    	// values leave it as is.
    	if (mLocalTimeMs > mNTPTimeMs){
	    		
		    	mTimeCorrectionMs = mLocalTimeMs-mNTPTimeMs;
		    	mLaunchDate.setTime(mLaunchDate.getTime() + mTimeCorrectionMs);
		    	
    	} else if (mLocalTimeMs < mNTPTimeMs){
    		
		    	mTimeCorrectionMs = mNTPTimeMs - mLocalTimeMs;
		    	mLaunchDate.setTime(mLaunchDate.getTime() - mTimeCorrectionMs);
    	}
    	
    	Logger.logE(TAG, "NTPTimeMs: " + mNTPTimeMs);
    	Logger.logE(TAG, "LocalTimeMs: " + mLocalTimeMs);
    	Logger.logE(TAG, "Time correction (Ms): " + mTimeCorrectionMs);
    	Logger.logE(TAG, "Corrected launchtime: " + mLaunchDate);
    	
	    	// Start a new timer for video start
	    	mVideoLauchTimer = new Timer();
	    	// Scheduled at the corrected Date with a 1 ms period. A date already past makes it run
	    	// at once, and the task cancels the Timer on its first run, so it does not repeat.
	    	mVideoLauchTimer.schedule(new TimedVideoLauchTask(), mLaunchDate, 1);    	
    }
    
    public void cancelTimedVideoLaunch(){
    	// The flag is cleared even when no timer exists, so this is callable at any time,
    	// including from onDestroy.
    	mVideoLaunchSet = false;
    	if (mVideoLauchTimer != null){
    		mVideoLauchTimer.cancel();
    	}
    }
    
    public void startFirstVideoItem(){
    	
    	// Starting video must done on UI thread
	    this.runOnUiThread(new Runnable() {
	
		     @Override
		     public void run() {
		    	  // Runs on the UI thread, where fragment transactions may be made.
		    	  Logger.logD(TAG, "LAUNCH at " + getUTCdatetimeAsString());
		    	  showFragmentSet(FragmentSets.PLAY_START.set);
			     }
	    });
    
    }
    
    
    /**
     * Shows the gallery set that R.string.gallery_mode names; any other value gives the pager.
     */
    private void showGalleryFragmentSet() {
        if (getResources().getString(R.string.gallery_mode).equals("horizontal_list")) {
            showFragmentSet(FragmentSets.GALLERY_SCROLLER.set);
        } else if (getResources().getString(R.string.gallery_mode).equals("vertical_list")) {
            showFragmentSet(FragmentSets.GALLERY_SCROLLER_VERTICAL.set);
        } else if (getResources().getString(R.string.gallery_mode).equals("vertical_grid")) {
            showFragmentSet(FragmentSets.GALLERY_GRID.set);
        } else {
            showFragmentSet(FragmentSets.GALLERY_PAGER.set);
        }
    }

    public void cancelOngoingVideoPlayback(){

    	final PlayerFragment pfragment = (PlayerFragment)getFragmentManager().findFragmentByTag(PlayerFragment.TAG_FRAGMENT);
    	// This returns to the configured gallery only when the player is actually visible.
    	// Otherwise the current set is left as is.
    	if (pfragment != null && pfragment.isVisible()){
    		showGalleryFragmentSet();
        }
    }
    
    
    @Override
    public void onPlayStartIndicationComplete(){
    	
    	// Always plays the first gallery item, not the user's selection.
    	final GalleryItem item = MyApplication.getInstance().getGallery().get(0);
		MyApplication.getInstance().getGallery().select(item);
		Date localTime = new Date();
		long currentTimeMs = localTime.getTime();
		// The seek equals how late playback starts: a launch at T and completion at T+4500 ms give
		// a 4500 ms live delay, and starting early leaves 0. mLaunchDate must already have been
		// set by startTimedVideoLaunch.
		long launchTimeMs = mLaunchDate.getTime();
		long seekVal = 0;
		if (currentTimeMs > launchTimeMs){
	    	seekVal = currentTimeMs - launchTimeMs;
	    }
	    MyApplication.getInstance().setLivePlaybackDelayMs(seekVal);
		showFragmentSet(FragmentSets.PLAYER.set);
		
    }
    
    public void setTimeCorrection(){
    	// setTimeCorrection may be invoked in several situations,
        // reset timecorrection to 0 ms
    	mTimeCorrectionMs = 0;
    	// Find difference between server time and device time;
	    SntpClient sntpClient = new SntpClient();
	    // The network request runs off the UI thread, with 1000 ms as the request timeout.
	    new AsyncTask<Void, Integer, Boolean>(){
		         @Override
		         protected Boolean doInBackground(Void... params) {
		             return sntpClient.requestTime("0.pool.ntp.org", 1000);
		         }

		         @Override
		         protected void onPostExecute(Boolean result) {
		             if(result)
		             {
		                 // On success, server and device time are sampled back to back, so their
		                 // difference is the clock offset. On failure, both keep their previous
		                 // values.
		                 long now = sntpClient.getNtpTime();
		                 mNTPTimeMs = now;
		                 Date localTime = new Date();
		                 mLocalTimeMs = localTime.getTime();
		             }
		         }
	    }.execute();

    }

    public PlaybackControl.PlayControlMode getPlayControlMode(){
    	return mCurrentMode;
    }

    public PlaybackControl getPlayBackControl(){
    	return mPlayerControl;
    }
    
    public AnalyticsTrackerBase getAnalyticsTracker(){
    	return(mAnalyticsTracker);
    }


    // Pushwoosh -->
    
    public void checkMessage(Intent intent) {
	    // If push notification was received
		if (intent != null) {
			// Only the first matching event extra is logged; this check is informational.
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				Logger.logD("Pushwoosh", "push receive event");
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				Logger.logD("Pushwoosh", "register event");					
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
				Logger.logD("Pushwoosh", "unregister event");					
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				Logger.logD("Pushwoosh", "register error event");					
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				Logger.logD("Pushwoosh", "unregister error event");					
			}
			
			
			// Runs after logging for any non-null intent, whether or not an event extra was found.
			resetIntentValues();
		}
		
	}

	/**
	 * Removes only the first event extra present from the activity's current intent, which may not
	 * be the intent passed to checkMessage. setIntent keeps the stripped intent so a later
	 * getIntent does not see the event again.
	 */
	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();

		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}
		
		setIntent(mainAppIntent);
	}
    
    public void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter(getPackageName()
                + ".action.PUSH_MESSAGE_RECEIVE");
        
        // The message receiver accepts broadcasts only from senders holding this package's
        // C2D_MESSAGE permission; the registration receiver is registered without a permission.
        registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);
        registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "." + "com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
    }

    public void unregisterReceivers() {
        // Each unregister is wrapped separately, so a receiver that was never registered, which
        // throws, does not stop the other from being removed.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            // pass.
        }
        
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            //pass through
        }
    }


    // Check whether it's an ordinary message (no rich page or other such)
    public void checkMessageCustomData(String message, boolean messageMode) {
    	boolean simpleMessageOnly = true;
    	String simpleMsgTitle = null;

    	// Check whether there's rich page associated with the message
        try {
            // A j key marks a rich page; when it is absent, getInt throws and the message stays
            // simple.
            int richpageId = new JSONObject(message).getInt("j"); 
            Logger.logD("Pushwoosh", "Rich page found, id: " + richpageId);
            simpleMessageOnly = false;
        } catch (JSONException e) {
            //pass through
        }

        // Check wheter there is userdefined title field in the pushnotification message
        if (simpleMessageOnly){
	        // A simple message defaults to an empty dialog text when it has no title key.
	        simpleMsgTitle = "";
	        try {
	            simpleMsgTitle = new JSONObject(message).getString("title");
	        } catch (JSONException e) {
	            //pass through
	        }
        }
      
        // The resource text is used unless the custom data supplies btn_title.
        String okBtnText = getResources().getString(R.string.PW_dialog_box_button_text);

        // Check wheter there is userdefined button-text in the pushnotification message
        if (simpleMessageOnly){
	        try {
	        	JSONObject messageJson = new JSONObject(message);
	        	// The u key holds a nested JSON object encoded as a string, so it is parsed a
	        	// second time.
	        	JSONObject customJson = new JSONObject(messageJson.getString("u"));
	        	if (customJson.has("btn_title")){
	        		okBtnText = customJson.getString("btn_title");
	        	}
	        } catch (JSONException e) {
	            //pass through
	        }
        }

        // Check wheter there message contain JSON data that holds content id
        // and what content the id is referring
        try {
        	JSONObject messageJson = new JSONObject(message);
        	JSONObject customJson = new JSONObject(messageJson.getString("u"));
        	mCustomDataString = null;
        	// The first of articles, events, drivers or sponsors present wins; with none present
        	// the field stays null.
        	if (customJson.has("articles")){
        		mCustomDataString = customJson.getString("articles");
        	} else if (customJson.has("events")){
        		mCustomDataString = customJson.getString("events");	
        	} else if (customJson.has("drivers")){
        		mCustomDataString = customJson.getString("drivers");	
        	} else if (customJson.has("sponsors")){
        		mCustomDataString = customJson.getString("sponsors");	
        	}
        	Logger.logD("JSON Custom data : ", mCustomDataString);
        } catch (JSONException e) {
            //pass through
        }

         // If message has not custom data start prompt dialog showing mechanism
         if (simpleMessageOnly) {
        	
                 // A simple message shows a dialog titled with the app name that cannot be
                 // cancelled, so only the button closes it.
                 final ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.PushWooshDialog);

                  mPWAlertDialog = new AlertDialog.Builder(context, R.style.PushWooshDialog)
                                 .setTitle(getResources().getString(fi.solnotec.app.R.string.app_name))
                                 .setCancelable(false)
                                 .setMessage(simpleMsgTitle)
                                 .setPositiveButton(okBtnText, new DialogInterface.OnClickListener() {
							         @Override
							         public void onClick(DialogInterface dialog, int which) {
							        	  
							        	 // Confirming clears the launch notification, so the
							        	 // dialog does not come back on the next resume.
							        	 PushManager.getInstance(MainActivity.this).clearLaunchNotification();
							             
							         }
							     })
							     .show();
              // No push woosh prompt dialog box needs to be shown.	 
         } else {
        	 // A rich message shows no dialog. On a cold start, the launch notification is cleared
        	 // at once so the next resume does not handle it again.
        	 if (messageMode == PW_MSG_MODE_COLD_START){
        		 PushManager.getInstance(MainActivity.this).clearLaunchNotification();
             }
         }
      
    }


    // Check if there are any pending pushmessages
    public void checkPendingPWMessage() {
    	 //Check if triggered from Pushwoosh notification
        Logger.logD(TAG, "handlePendingPWMessage");
        // The launch notification is the message that opened the app. It stays until cleared, so
        // each resume handles it again until the dialog is confirmed or a rich message clears it.
        final String launchNotification = PushManager.getInstance(this).getLaunchNotification();
        
        if (launchNotification != null) {
            Logger.logD(TAG, "Launch notification received: " + launchNotification);
            checkMessageCustomData(launchNotification, PW_MSG_MODE_COLD_START);
        } else {
            Logger.logD(TAG, "No launch notification received");
        }
    }

    public void enablePushwoosh() {

    	
    		// Receivers are registered before Pushwoosh starts, so early registration broadcasts
    		// reach checkMessage.
    		registerReceivers();
            mPushManager  = PushManager.getInstance(this);
            class RichPageListenerImpl implements PushManager.RichPageListener {
            
                 @Override
                 public void onRichPageAction(String actionParams) {
                         Logger.logD("Pushwoosh", "Rich page action: " + actionParams);
                 }
                 @Override
                 public void onRichPageClosed() {
                         Logger.logD("Pushwoosh", "Rich page closed");
                 }
            
            }
            // The rich page listener only logs actions and closes.
            mPushManager.setRichPageListener(new RichPageListenerImpl());

            try {
                // Startup failures are swallowed so the app runs without push, and registration is
                // still requested afterwards.
                mPushManager.onStartup(this);
            } catch (Exception e) {
                // push notifications are not available or AndroidManifest.xml is not configured properly
            }

            mPushManager.registerForPushNotifications();
       }

       public void disablePushwoosh() {
          PushManager.getInstance(this).unregisterForPushNotifications();
       }
       
       public String getPushwooshToken(){
    	   return PushManager.getPushToken(this);
       }

       

       public void startQRScanning() {
           Logger.logF();

           // Scanning is done by the zxing barcode scanner application
           Intent intent = new Intent("com.google.zxing.client.android.SCAN");
           // Requests QR mode with a prompt; request code 0 is the one onActivityResult matches.
           intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
           intent.putExtra("PROMPT_MESSAGE", QR_CODE_SCAN_PROMPT_MESSAGE);
           startActivityForResult(intent, 0);
       }

       @Override
       public void onActivityResult(int requestCode, int resultCode, Intent intent) {
           if (requestCode == 0) {
               String content = null;
               String format = null;
               // On cancel or failure, content and format stay null, but the result code is still
               // passed on.
               if (resultCode == RESULT_OK) {
                   content = intent.getStringExtra("SCAN_RESULT");
                   format = intent.getStringExtra("SCAN_RESULT_FORMAT");
               }

               if(mQRScanResultListener != null) {
                   mQRScanResultListener.onQRScanResult(resultCode, content, format);
               }
               // Cleared even when no listener was set, so a later scan needs a fresh listener.
               mQRScanResultListener = null;
           }
       }


    public void checkForUrlScheme() {
        final Intent intent = getIntent();
        setIntent(intent);
        if(intent != null) {
            // All four URI parts must be present before they are compared, so a partial URI is
            // ignored.
            if(intent.getData() != null && intent.getScheme() != null && intent.getData().getHost()!= null && intent.getData().getPath() != null) {
                if(intent.getData().getScheme().equals(getResources().getString(R.string.deep_linking_scheme))
                        && intent.getData().getHost().equals(getResources().getString(R.string.deep_linking_host))
                        && intent.getData().getPath().equals(getResources().getString(R.string.deep_linking_path))) {

                    urlSchemeReceived = true;
                    final Uri data = intent.getData();
                    // getQueryParameter gives null when the spot id parameter is missing, and that
                    // null is stored as the scheme spot id.
                    mUrlSchemeId = data.getQueryParameter(getResources().getString(R.string.deep_linking_spot_id_query));
                    MyApplication.getInstance().setSchemeSpotId(mUrlSchemeId);

                }
            }
        }
    }

}
