/*
 * Shows the spot login screen and turns four kinds of input into one spot load: a scanned QR code,
 * the skip button with a fixed default PIN, digits typed on a pop-up keypad, or a tap on a saved
 * shortcut, plus a spot id handed over by the application when the view is created. Every path
 * ends in loginPinEntered, which shows a spinning progress image and asks SpotJsonContentLoader to
 * load the spot, using mPinQueryType to choose between a plain PIN load and a password load. The
 * loader calls back through the SpotContentListener methods: a password request reopens the keypad
 * in password mode, success saves a shortcut and hands the PIN to the hosting activity after a
 * short delay, and failure shows an error dialog and resets the screen. Shortcuts are SpotShortcut
 * records kept in mShortcuts, newest first, and mirrored as image views in a horizontal scroller.
 * The whole list is rewritten to a private file whenever it changes and read back when the view is
 * created.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import fi.solnotec.app.ui.ImageContentView;
import fi.solnotec.content.ImageContent;
import fi.solnotec.content.RawContentManager;
import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.QRScanResultListener;
import fi.solnotec.template.main.MyApplication;
import fi.solnotec.template.main.SpotJsonContentLoader;
import fi.solnotec.template.main.SpotJsonContentLoader.SpotContentListener;
import fi.solnotec.template.main.SpotJsonContentLoader.SpotContentListener.ErrorType;
import fi.solnotec.template.settingmodel.AvailabilityItem;
import fi.solnotec.template.settingmodel.DownloadItem;
import fi.solnotec.template.settingmodel.LicenseItem;
import fi.solnotec.template.settingmodel.TopBarViewItem;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.LinkedList;

public class LoginFragment extends Fragment implements OnClickListener, SpotContentListener, QRScanResultListener {

    /**
     * Length in milliseconds of the short vibration given for each keypad press.
     */
    private static final int VIBRATOR_DELAY = 10;

    /**
     * Milliseconds between a successful load and the hand-off to the listener, leaving time for
     * the progress fade-out to play.
     */
    private static final int LOGIN_PIN_ENTERED_DELAY = 250;

    /**
     * Lower-case prefix that a non-numeric QR code must start with to be treated as a web link
     * carrying a spot PIN.
     */
    protected static final String HTTP_PREFIX = "http";
    /**
     * Query marker in a web-link QR code; the digits after it, to the end of the code, are taken
     * as the PIN.
     */
    protected static final String SPOT_WEB_LINK_QR_CODE_PIN_PARAM = "?spot=";
    /**
     * PIN loaded by the skip button, which is shown only while there are no shortcut views.
     */
    private static final String DEFAULT_SPOT_PIN = "0000";
    /**
     * Private app file that holds the externalized shortcuts; it is fully rewritten on every
     * change.
     */
    protected static final String SPOT_SHORTCUTS_FILENAME = "SpotShortcuts.ini";



    protected static final String TAG = LoginFragment.class.getSimpleName();

    public static final String TAG_FRAGMENT = TAG;

    private RelativeLayout mQRScanButton;
    private RelativeLayout mSkipButton;
    private RelativeLayout mPinButton;

    /**
     * Hosting activity as a LoginListener, or null when the activity does not implement it or
     * after onDetach; every use checks for null.
     */
    private LoginListener mListener;

    Vibrator mVibrator;

    private RelativeLayout mShortcutsContainer;
    private HorizontalScrollView mShortcutsHorizontalScrollView;
    private LinearLayout mShortcutsScrollContainer;

    /**
     * Saved spots, newest first, in the same order as they are written to the file. An entry that
     * fails isValid stays in this list but gets no view in the scroller.
     */
    private LinkedList<SpotShortcut> mShortcuts = new LinkedList<SpotShortcut>();

    private RelativeLayout mProgressContainer;
    private ImageView mProgressBar;
    private Animation mProgressAnimation;
    private AnimationSet mProgressAnimationSet;
    private Animation mProgressFadeOutAnimation;

    /**
     * Keypad dialog, built once by createPinKeyboard and reused for both the PIN and the password
     * query.
     */
    private Dialog mPinKBDialog;
    private TextView mKBDisplay;

    private Dialog mShortcutLongClickDialog;
    private Dialog mShortcutDeleteSpotConfirmDialog;

    /**
     * Created on first use and registered with this fragment as its listener, so one loader serves
     * every load.
     */
    private SpotJsonContentLoader mSpotJsonContentLoader;

    /**
     * PIN of the spot being loaded. It is kept across the password step so that the password load
     * and the success callbacks know which spot they concern, and it is cleared to "" after the
     * hand-off or a reset.
     */
    private String mLoadingPin;

    /**
     * Last bounds seen for the scroll view and for its inner row; both must be known before the
     * row's gravity can be chosen.
     */
    private Rect mHorizontalScrollRect = null;
    private Rect mScrollContainerRect = null;

    private Activity mActivity;

    protected View mRootView;

    /**
     * Tells loginPinEntered whether keypad input is a spot PIN or the password for the spot in
     * mLoadingPin.
     */
    private PinQueryType mPinQueryType = PinQueryType.PIN_QUERY;

    private enum PinQueryType {
        PIN_QUERY,
        PASSWORD_QUERY
    }

    /**
     * Implemented by the hosting activity: it starts the QR scanner and takes over once a spot has
     * loaded.
     */
    public interface LoginListener {
        public void onLoginQRButtonClicked(QRScanResultListener qrScanResultlistener);

        public void onLoginPinEntered(String spotId);
    }

    /**
     * One saved spot: its numeric id, the logo image URI, the title and the download flag, as they
     * were read from the app settings when the spot loaded.
     */
    private class SpotShortcut implements Externalizable {
        /**
         * A shortcut whose image URI is shorter than this, for example 5 characters, fails isValid
         * and gets no view.
         */
        private static final int MIN_IMAGE_URI_LEN = 6;

        /**
         * Tags written before each value in the stream so that reading can dispatch on the tag
         * rather than on position.
         */
        private static final int SPOT_SHORTCUT_ID = 0;
        private static final int SPOT_SHORTCUT_IMAGE_URI = 1;
        private static final int SPOT_SHORTCUT_TITLE = 2;
        private static final int SPOT_SHORTCUT_ALLOW_DOWNLOAD = 3;

        private String mId;
        private String mImageURI;
        private String mTitle;
        private boolean mAllowDownload;

        /**
         * Empty constructor for the reading path: initializeShortcuts creates an instance and then
         * fills it through readExternal.
         */
        public SpotShortcut() {
        }

        public SpotShortcut(String id, String imageURI, String title, boolean allowDownload) {
            mId = id;
            mImageURI = imageURI;
            mTitle = title;
            mAllowDownload = allowDownload;
        }

        public String getId() {
            return mId;
        }

        public String getImageURI() {
            return mImageURI;
        }

        public void setImageURI(String imageURI) {
            mImageURI = imageURI;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isDownloadAllowed() {
            return mAllowDownload;
        }

        /**
         * A shortcut is usable only if its id passes isPinValid (digits only) and the image URI is
         * non-null with at least MIN_IMAGE_URI_LEN characters.
         */
        public boolean isValid() {
            boolean valid = false;
            if (isPinValid(mId) && mImageURI != null && mImageURI.length() >= MIN_IMAGE_URI_LEN) {
                valid = true;
            }
            return valid;
        }

        /**
         * Compares ids only and is false when either id is null.
         */
        public boolean isSameId(SpotShortcut shortcut) {
            boolean isSame = false;
            if (mId != null && shortcut.mId != null && mId.equals(shortcut.mId)) {
                isSame = true;
            }
            return isSame;
        }

        /**
         * Reads one value for the given tag. The three strings are read as objects and the flag as
         * a primitive boolean, matching writeExternal. An unknown tag has one object read and
         * thrown away, so a record with a tag this code does not know still stays aligned, as long
         * as that value was written as an object.
         */
        private void readField(ObjectInput input, int fieldId) throws IOException, ClassNotFoundException {
            switch (fieldId) {
                case SPOT_SHORTCUT_ID:
                    mId = (String) input.readObject();
                    break;
                case SPOT_SHORTCUT_IMAGE_URI:
                    mImageURI = (String) input.readObject();
                    break;
                case SPOT_SHORTCUT_TITLE:
                    mTitle = (String) input.readObject();
                    break;
                case SPOT_SHORTCUT_ALLOW_DOWNLOAD:
                    mAllowDownload = input.readBoolean();
                    break;
                default:
                    Logger.logE(TAG, "SpotShortcut ignoring undefined field ID " + fieldId);
                    input.readObject();
            }
        }

        @Override
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            // 4 significant fields
            int fieldId = input.readInt();
            // Each of the four reads takes a tag and then its value, so fields are accepted in any
            // order. A record is always exactly four tag and value pairs, since the next record
            // starts right after.
            readField(input, fieldId);
            fieldId = input.readInt();
            readField(input, fieldId);
            fieldId = input.readInt();
            readField(input, fieldId);
            fieldId = input.readInt();
            readField(input, fieldId);
        }

        @Override
        public void writeExternal(ObjectOutput output) throws IOException {
            // Every record is four pairs in the fixed order id, image URI, title, download flag.
            // Null strings are written as null objects and read back as null.
            output.writeInt(SPOT_SHORTCUT_ID);
            output.writeObject(mId);
            output.writeInt(SPOT_SHORTCUT_IMAGE_URI);
            output.writeObject(mImageURI);
            output.writeInt(SPOT_SHORTCUT_TITLE);
            output.writeObject(mTitle);
            output.writeInt(SPOT_SHORTCUT_ALLOW_DOWNLOAD);
            output.writeBoolean(mAllowDownload);
        }

    }

    public LoginFragment() {
        Logger.logF();
    }

    /**
     * Keeps the activity for inflating views, opening files and building dialogs. A host that is
     * not a LoginListener is only logged; the fragment still works, but the QR button and the
     * final hand-off then do nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        mActivity = activity;
        try {
            mListener = (LoginListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG,
                    activity.toString() + " does not implement interface " + LoginListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logF();

        // Inflated without attaching to the container; the framework adds the returned view
        // itself.
        mRootView = inflater.inflate(R.layout.fragment_login, container, false);

        mQRScanButton = (RelativeLayout) mRootView.findViewById(R.id.login_qr_button);
        mSkipButton = (RelativeLayout) mRootView.findViewById(R.id.login_skip_button);
        mPinButton = (RelativeLayout) mRootView.findViewById(R.id.login_pin_button);

        mQRScanButton.setOnClickListener(this);
        mSkipButton.setOnClickListener(this);
        mPinButton.setOnClickListener(this);

        mShortcutsContainer = (RelativeLayout) mRootView.findViewById(R.id.login_spot_shortcuts_container);
        mShortcutsHorizontalScrollView = (HorizontalScrollView) mRootView
                .findViewById(R.id.login_spot_shortcut_scroller);
        mShortcutsScrollContainer = (LinearLayout) mRootView.findViewById(R.id.login_spot_shortcuts);

        mProgressContainer = (RelativeLayout) mRootView.findViewById(R.id.login_progress_container);
        mProgressBar = (ImageView) mProgressContainer.findViewById(R.id.login_progressbar);
        // The rotation alone is wrapped in an AnimationSet so that fadeOutProgressBar can later
        // append the fade-out to the running animation.
        mProgressAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_around_center_point);
        mProgressAnimationSet = new AnimationSet(false);
        mProgressAnimationSet.addAnimation(mProgressAnimation);
        mProgressFadeOutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.login_progress_fade_out);
        // When the fade-out ends the spinner image is hidden; its container is hidden separately
        // by the delayed hand-off in showLoadedSpotContent.
        mProgressFadeOutAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });

        mVibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

        // Both layout listeners keep the latest bounds and redo the gravity choice only when the
        // bounds change. Because setting new layout params triggers another layout, the equality
        // test is what stops an endless relayout when the size stays the same.
        mShortcutsHorizontalScrollView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                Rect rect = new Rect(left, top, right, bottom);
                if (mHorizontalScrollRect == null || !mHorizontalScrollRect.equals(rect)) {
                    mHorizontalScrollRect = rect;
                    updateShortcutsScrollerContainerLayoutGravity();
                }
            }
        });

        mShortcutsScrollContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                Rect rect = new Rect(left, top, right, bottom);
                if (mScrollContainerRect == null || !mScrollContainerRect.equals(rect)) {
                    mScrollContainerRect = rect;
                    updateShortcutsScrollerContainerLayoutGravity();
                }
            }
        });

        // Shortcuts are loaded after the scroller views have been found, because loading adds
        // child views and toggles the skip button.
        initializeShortcuts();

        // Clears any download path prefix left by an earlier spot; a prefix is set again only when
        // a spot loads or a shortcut dialog opens.
        MyApplication.getInstance().setCurrentPrivateDonwloadPathPrefix(null);

        // A spot id handed over by the application is logged into at once and then cleared, so a
        // later re-creation of the view does not load it again.
        if (MyApplication.getInstance().getSchemeSpotId() != null) {
            mPinQueryType = PinQueryType.PIN_QUERY;
            loginPinEntered(MyApplication.getInstance().getSchemeSpotId());
            MyApplication.getInstance().setSchemeSpotId(null);
        }

        return mRootView;
    }

    @Override
    public void onDetach() {
        Logger.logF();

        // Cleared so that late loader callbacks and the delayed hand-off do not reach a detached
        // activity.
        mListener = null;

        super.onDetach();
    }

    /**
     * True between onResume and onPause. The loader callbacks check it so that no dialog is shown
     * and no hand-off happens while the screen is not in front.
     */
    private boolean mResumed = false;

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
    }

    @Override
    public void onPause() {
        Logger.logF();
        mResumed = false;
        super.onPause();
    }

    /**
     * Set to false while a load is in progress and back to true when the load fails, ends or is
     * handed off; the host can read it through isBackPressAllowed.
     */
    private boolean mAllowBackPress = true;

    public boolean isBackPressAllowed() {
        return mAllowBackPress;
    }

    /**
     * Skip and QR both force PIN mode before loading, so a password step left over from an earlier
     * load cannot affect them.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_qr_button:
                if (mListener != null) {
                    mListener.onLoginQRButtonClicked(this);
                }
                break;
            case R.id.login_skip_button:
                mPinQueryType = PinQueryType.PIN_QUERY;
                loginPinEntered(DEFAULT_SPOT_PIN);
                break;
            case R.id.login_pin_button:
                showPinKeyboard();
                break;
            default:
                break;
        }
    }

    /**
     * Only a successful scan in QR format with a PIN that getQrCodePin can extract starts a load.
     * Any other successful scan, such as a different barcode format or text without a PIN, shows
     * the invalid-PIN dialog. A cancelled or failed scan is only logged.
     */
    @Override
    public void onQRScanResult(int resultCode, String content, String format) {
        if (resultCode == Activity.RESULT_OK) {
            Logger.logI(TAG, "QR SCAN - content:" + content + ", format:" + format);
            boolean showInvalidPinDialog = true;
            if (format.equals(BarcodeFormat.QR_CODE.toString())) {
                String pin = getQrCodePin(content);
                if (pin != null) {
                    showInvalidPinDialog = false;
                    mPinQueryType = PinQueryType.PIN_QUERY;
                    loginPinEntered(pin);
                }
            }
            if (showInvalidPinDialog) {
                showInavalidPinDialog();
            }
        } else {
            Logger.logD(TAG, "QR SCAN - resultCode:" + resultCode);
        }
    }

    /**
     * doInBackground does nothing but post the work back to the UI thread, so the layout params
     * change runs after the current layout callback has returned. If the scroll view is narrower
     * than the row, for example 300 against 500 pixels, the row is anchored at START so it scrolls
     * from the left edge. Otherwise it is CENTERed, so a few shortcuts sit in the middle of the
     * screen.
     */
    private class ShortcutsScrollerContainerLayoutGravityTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mHorizontalScrollRect != null && mScrollContainerRect != null) {
                        final LayoutParams params = mShortcutsScrollContainer.getLayoutParams();
                        if (params != null) {
                            // A new FrameLayout params object is built from the current params so
                            // that size and margins are kept and only gravity changes.
                            final FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams(params);
                            if (mHorizontalScrollRect.width() < mScrollContainerRect.width()) {
                                newParams.gravity = Gravity.START;
                            } else {
                                newParams.gravity = Gravity.CENTER;
                            }
                            mShortcutsScrollContainer.setLayoutParams(newParams);
                        }
                    }
                }
            });

            return null;
        }
    }

    /**
     * Does nothing until both bounds have been recorded by the layout listeners.
     */
    private void updateShortcutsScrollerContainerLayoutGravity() {
        if (mHorizontalScrollRect != null && mScrollContainerRect != null) {
            new ShortcutsScrollerContainerLayoutGravityTask().execute();
        }
    }

    /**
     * Reads shortcut records one after another while the object stream reports bytes available. A
     * missing file simply means no shortcuts have been saved yet. An unknown class stops the
     * reading. A corrupted stream or an I/O error is logged and the stream is closed. In each case
     * the shortcuts read before the problem stay in the list.
     */
    private void initializeShortcuts() {
        FileInputStream iniFileStream = null;
        ObjectInputStream iniFileObjectStream = null;
        try {
            iniFileStream = mActivity.openFileInput(SPOT_SHORTCUTS_FILENAME);
            iniFileObjectStream = new ObjectInputStream(iniFileStream);
            while (iniFileObjectStream.available() > 0) {
                final SpotShortcut shortcut = new SpotShortcut();
                try {
                    shortcut.readExternal(iniFileObjectStream);
                    mShortcuts.add(shortcut);
                } catch (ClassNotFoundException e) {
                    Logger.logE(TAG, "Spot shortcut persistency error, unknown class, aborting!", e);
                    break;
                }
            }
            iniFileObjectStream.close();
        } catch (FileNotFoundException e) {
            // ok
        } catch (StreamCorruptedException e) {
            Logger.logE(TAG, "Spot shortcut persistency corrupted!", e);
            try {
                // Closing the object stream also closes the file stream under it. The plain file
                // stream is closed only when the failure happened before the object stream
                // existed.
                if (iniFileObjectStream != null) {
                    iniFileObjectStream.close();
                } else {
                    iniFileStream.close();
                }
            } catch (IOException e1) {
                Logger.logE(TAG, "Spot shortcut INI file error.", e1);
            }
        } catch (IOException e) {
            Logger.logE(TAG, "Spot shortcut persistency IO error!", e);
            try {
                if (iniFileObjectStream != null) {
                    iniFileObjectStream.close();
                } else {
                    iniFileStream.close();
                }
            } catch (IOException e1) {
                Logger.logE(TAG, "Spot shortcut INI file stream close error.", e1);
            }
        }

        Logger.logI(TAG, "Spot shortcut count: " + mShortcuts.size());

        // Only shortcuts for which createShortcutView returns a view, that is valid ones, are
        // shown, so there may be fewer views than list entries.
        for (SpotShortcut shortcut : mShortcuts) {
            View view = createShortcutView(shortcut);
            if (view != null) {
                mShortcutsScrollContainer.addView(view);
            }
        }

        updateShortcutsVisibility();
    }

    /**
     * The shortcut row and the skip button take turns: with one or more shortcut views the row is
     * shown and skip is hidden, and with none it is the other way round.
     */
    private void updateShortcutsVisibility() {
        if (mShortcutsScrollContainer.getChildCount() > 0) {
            mSkipButton.setVisibility(View.GONE);
            mShortcutsContainer.setVisibility(View.VISIBLE);
        } else {
            mShortcutsContainer.setVisibility(View.GONE);
            mSkipButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes all of mShortcuts, in list order, into a fresh private file, replacing the earlier
     * content. Failures are logged and leave the in-memory list unchanged.
     */
    private void updateIniFile() {
        FileOutputStream iniFileStream = null;
        ObjectOutputStream iniFileObjectStream = null;
        try {
            iniFileStream = mActivity.openFileOutput(SPOT_SHORTCUTS_FILENAME, Context.MODE_PRIVATE);
            iniFileObjectStream = new ObjectOutputStream(iniFileStream);
            for (SpotShortcut shortcut : mShortcuts) {
                shortcut.writeExternal(iniFileObjectStream);
            }
            iniFileObjectStream.close();
        } catch (FileNotFoundException e) {
            Logger.logE(TAG, "Spot shortcut persistency file not found!", e);
        } catch (IOException e) {
            Logger.logE(TAG, "Spot shortcut persistency IO error!", e);
            try {
                if (iniFileObjectStream != null) {
                    iniFileObjectStream.close();
                } else {
                    iniFileStream.close();
                }
            } catch (IOException e1) {
                Logger.logE(TAG, "Spot shortcut INI file stream close error.", e1);
            }
        }
    }

    /**
     * Called after a spot has loaded successfully, so the app settings then describe that spot.
     * Nothing happens unless the top bar, download and license items are all present and the PIN
     * is digits only. A new PIN is saved only if the shortcut is valid and the license is not
     * expired. It goes to the front of both the list and the row, and the scroller jumps back to
     * the start. For a PIN already saved, only the logo URI is compared, and it is copied over
     * when it differs.
     */
    private void addShortcut(String pin) {
        TopBarViewItem topBarItem = MyApplication.getInstance().getSettings().getGalleryScreenTopBarViewItem();
        DownloadItem downloadItem = MyApplication.getInstance().getSettings().getDownloadItem();
        LicenseItem licenseItem = MyApplication.getInstance().getSettings().getLicenseItem();
        if (topBarItem != null && downloadItem != null && licenseItem != null) {
            if (isPinValid(pin)) {
                boolean updateIniFile = false;
                SpotShortcut shortcut = new SpotShortcut(pin, topBarItem.getLogoImageUri().toString(),
                        topBarItem.getTitle(), downloadItem.isDownloadAllowed());
                // A new shortcut is built first even when the PIN is already saved, because its
                // image URI is what the saved entry is compared against.
                int index = shortcutIndex(pin);
                if (index == -1) {
                    boolean spotExpired = false;
                    final AvailabilityItem availability = licenseItem.getAvailabilityItem();
                    if (availability != null) {
                        spotExpired = availability.isExpired();
                    }

                    if (shortcut.isValid() && !spotExpired) {
                        View view = createShortcutView(shortcut);
                        if (view != null) {
                            // View and list are both updated at index 0 so that the newest spot
                            // comes first on screen and in the file.
                            mShortcutsScrollContainer.addView(view, 0);
                            mShortcutsHorizontalScrollView.setScrollX(0);
                            mShortcuts.addFirst(shortcut);
                            updateIniFile = true;
                        }
                    }
                } else {
                    SpotShortcut currentShortcut = mShortcuts.get(index);
                    if (!currentShortcut.getImageURI().equals(shortcut.getImageURI())) {
                        currentShortcut.setImageURI(shortcut.getImageURI());
                        updateViewImage(currentShortcut);
                        updateIniFile = true;
                    }
                }
                if (updateIniFile) {
                    updateIniFile();
                }
            }
        }
    }

    /**
     * Linear search by id. For example, with saved ids "42" and "7", the PIN "7" gives index 1,
     * and an unsaved PIN gives -1.
     */
    private int shortcutIndex(String pin) {
        int index = 0;
        for (SpotShortcut shortcut : mShortcuts) {
            if (pin.equals(shortcut.getId())) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * SpotShortcut does not override equals, so the view is found by object identity. This works
     * because each view's tag is the same instance that sits in mShortcuts.
     */
    public void updateViewImage(SpotShortcut shortcut) {
        Logger.logF();
        for (int i = 0; i < mShortcutsScrollContainer.getChildCount(); ++i) {
            // Each child of the row is cast to ImageContentView; children are added only by this
            // class, from createShortcutView.
            ImageContentView icView = (ImageContentView) mShortcutsScrollContainer.getChildAt(i);
            SpotShortcut viewShortcut = (SpotShortcut) icView.getTag();
            if (shortcut.equals(viewShortcut)) {
                icView.setImageContentURI(shortcut.getImageURI());
                break;
            }
        }
    }

    /**
     * Finds the shortcut through the view's tag. The view, the list entry and the file are updated
     * in that order, and the skip button comes back if this was the last view.
     */
    public void removeShortcut(View shortcutView) {
        Logger.logF();
        SpotShortcut shortcut = (SpotShortcut) shortcutView.getTag();
        if (shortcut != null) {
            mShortcutsScrollContainer.removeView(shortcutView);
            updateShortcutsVisibility();
            mShortcuts.remove(shortcut);
            updateIniFile();
        }
    }

    /**
     * Removes the view whose tag is this exact instance, then always clears the cached raw content
     * stored under the shortcut's id.
     */
    public void removeShortcut(SpotShortcut shortcut) {
        Logger.logF();
        for (int i = 0; i < mShortcutsScrollContainer.getChildCount(); ++i) {
            ImageContentView icView = (ImageContentView) mShortcutsScrollContainer.getChildAt(i);
            SpotShortcut viewShortcut = (SpotShortcut) icView.getTag();
            if (shortcut.equals(viewShortcut)) {
                mShortcutsScrollContainer.removeView(icView);
                updateShortcutsVisibility();
                mShortcuts.remove(shortcut);
                updateIniFile();
                break;
            }
        }
        
        RawContentManager rawCM = new RawContentManager(mActivity, shortcut.getId());
        rawCM.clearCache();
    }

    private void closePinKeyboard() {
        if (mPinKBDialog != null) {
            mPinKBDialog.dismiss();
        }
    }

    private void showPinKeyboard() {
        showPinKeyboard(PinQueryType.PIN_QUERY);
    }

    /**
     * The query type is stored before the hint is set so that the hint matches the mode. The
     * dialog is built on first use and shown only if it is not already on screen.
     */
    private void showPinKeyboard(PinQueryType type) {
        mPinQueryType = type;
        createPinKeyboard();
        setKBDisplayHintText();
        if (mPinKBDialog != null && !mPinKBDialog.isShowing()) {
            mPinKBDialog.show();
        }
    }

    /**
     * Besides choosing the hint for PIN or password mode, this empties the display, so each
     * opening starts with no digits.
     */
    private void setKBDisplayHintText() {
        if (mKBDisplay != null) {
            if (mPinQueryType == PinQueryType.PIN_QUERY) {
                mKBDisplay.setHint(R.string.login_spot_pin_query_hint);
            } else if (mPinQueryType == PinQueryType.PASSWORD_QUERY) {
                mKBDisplay.setHint(R.string.login_spot_password_query_hint);
            }
            mKBDisplay.setText("");
        }
    }

    /**
     * Returns null for a shortcut that fails isValid; callers skip null views. The shortcut is
     * stored as the view's tag, which is how the click, long-click and remove paths find it again.
     */
    private View createShortcutView(SpotShortcut shortcut) {
        ImageContentView shortcutView = null;
        if (shortcut.isValid()) {
            shortcutView = (ImageContentView) mActivity.getLayoutInflater()
                    .inflate(R.layout.spot_shortcut_item, null);
            shortcutView.setImageAdjustViewBounds(true);
            shortcutView.setImageContentURI(shortcut.getImageURI());
            shortcutView.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);
            shortcutView.setTag(shortcut);
            shortcutView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpotShortcut shortcut = (SpotShortcut) v.getTag();
                    // A tap loads the spot in PIN mode; if the spot needs a password, the loader
                    // will ask for it through onSpotContentAuthenticate.
                    if (isPinValid(shortcut.getId())) {
                        mPinQueryType = PinQueryType.PIN_QUERY;
                        loginPinEntered(shortcut.getId());
                    }
                }
            });
            shortcutView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    SpotShortcut shortcut = (SpotShortcut) v.getTag();
                    showShortcutLongClickDialog(shortcut);
                    return true;
                }
            });
            shortcutView.setImageContentUpdateListener(new ImageContentView.UpdateListener() {
                @Override
                public void onImageReady(ImageContentView updatedView, ImageContent imageContent) {
                    // The square size is applied only while the fragment is added, since the image
                    // can arrive after the fragment has left its activity and the resources lookup
                    // needs it attached.
                    if (isAdded()) {
                        final int viewWidthHeight = getResources().getDimensionPixelSize(
                                R.dimen.login_shortcut_view_height);
                        updatedView.setLayoutRequest(viewWidthHeight, viewWidthHeight);
                    }
                }

                @Override
                public void onImageRetrievalError(ImageContentView updatedView, ImageContent imageContent) {
                }

                @Override
                public void onImageDownloadProgress(ImageContentView updatedView, ImageContent imageContent,
                        int currentBytes, int totalBytes) {
                }

                @Override
                public void onImageDownloadRedirected(ImageContentView updatedView, ImageContent imageContent,
                        String redirectURI) {
                }
            });
        }
        return shortcutView;
    }

    /**
     * A new dialog is built on every long press, showing that shortcut's logo, title and id.
     */
    private void showShortcutLongClickDialog(SpotShortcut shortcut) {
        createShortcutLongClickDialog(shortcut);
        if (mShortcutLongClickDialog != null) {
            mShortcutLongClickDialog.show();
        }
    }

    /**
     * Dropping the dialog reference and clearing the download path prefix undoes what
     * createShortcutLongClickDialog set up.
     */
    private void closeShortcutLongClickDialog() {
        if (mShortcutLongClickDialog != null) {
            mShortcutLongClickDialog.dismiss();
            mShortcutLongClickDialog = null;
        }

        MyApplication.getInstance().setCurrentPrivateDonwloadPathPrefix(null);
    }

    private void createShortcutLongClickDialog(SpotShortcut shortcut) {
        // The download path prefix points at this spot for as long as the dialog is open and is
        // cleared again by closeShortcutLongClickDialog.
        MyApplication.getInstance().setCurrentPrivateDonwloadPathPrefix(shortcut.getId());
        
        mShortcutLongClickDialog = new Dialog(mActivity, R.style.ShortcutDialog);
        mShortcutLongClickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = mActivity.getLayoutInflater().inflate(R.layout.spot_shortcut_long_click_dialog, null);
        mShortcutLongClickDialog.setContentView(view);

        ImageView close = (ImageView) view.findViewById(R.id.login_shortcut_dialog_container_close_icon);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShortcutLongClickDialog();
            }
        });

        ImageContentView thumbnail = (ImageContentView) view.findViewById(R.id.login_shortcut_dialog_spot_thumbnail);
        thumbnail.setImageAdjustViewBounds(true);
        thumbnail.setImageContentURI(shortcut.getImageURI());
        thumbnail.setImageContentPriority(ImageContentView.PRIORITY_ACTIVE);

        TextView title = (TextView) view.findViewById(R.id.login_shortcut_dialog_spot_title);
        title.setText(shortcut.getTitle());

        TextView idText = (TextView) view.findViewById(R.id.login_shortcut_dialog_spot_id);
        // The id line is the localized label followed directly by the id.
        String spotIdText = getResources().getString(R.string.login_shortcut_dialog_spot_id_text);
        spotIdText += shortcut.getId();
        idText.setText(spotIdText);

        RelativeLayout deleteSpotButton = (RelativeLayout) view
                .findViewById(R.id.login_shortcut_dialog_delete_spot_button);
        // The shortcut travels on the button's tag to the confirm dialog.
        deleteSpotButton.setTag(shortcut);
        deleteSpotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpotShortcut shortcut = (SpotShortcut) v.getTag();
                showShortcutDeleteSpotConfirmDialog(shortcut);
            }
        });

        mShortcutLongClickDialog.setCancelable(true);
        mShortcutLongClickDialog.setCanceledOnTouchOutside(true);
    }

    private void showShortcutDeleteSpotConfirmDialog(SpotShortcut shortcut) {
        createShortcutDeleteSpotConfirmDialog(shortcut);
        if (mShortcutDeleteSpotConfirmDialog != null && !mShortcutDeleteSpotConfirmDialog.isShowing()) {
            mShortcutDeleteSpotConfirmDialog.show();
        }
    }

    private void closeShortcutDeleteSpotConfirmDialog() {
        if (mShortcutDeleteSpotConfirmDialog != null) {
            mShortcutDeleteSpotConfirmDialog.dismiss();
            mShortcutDeleteSpotConfirmDialog = null;
        }
    }

    private void createShortcutDeleteSpotConfirmDialog(SpotShortcut shortcut) {
        mShortcutDeleteSpotConfirmDialog = new Dialog(mActivity, R.style.ShortcutDialog);
        mShortcutDeleteSpotConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = mActivity.getLayoutInflater().inflate(R.layout.spot_shortcut_delete_confirm_dialog, null);
        mShortcutDeleteSpotConfirmDialog.setContentView(view);

        RelativeLayout noButton = (RelativeLayout) view.findViewById(R.id.login_shortcut_delete_spot_dialog_no_button);
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeShortcutDeleteSpotConfirmDialog();
            }
        });

        RelativeLayout yesButton = (RelativeLayout) view
                .findViewById(R.id.login_shortcut_delete_spot_dialog_yes_button);
        yesButton.setTag(shortcut);
        // On confirm, the shortcut is removed first and then both dialogs are closed, the confirm
        // dialog before the detail dialog, which also clears the download path prefix.
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpotShortcut shortcut = (SpotShortcut) v.getTag();
                removeShortcut(shortcut);
                closeShortcutDeleteSpotConfirmDialog();
                closeShortcutLongClickDialog();
            }
        });

        mShortcutDeleteSpotConfirmDialog.setCancelable(true);
    }

    /**
     * Builds a new dialog each time it is called, with nothing kept in a field; the final copy
     * lets the OK handler dismiss it.
     */
    private void showInavalidPinDialog() {
        final Dialog invalidPinDialog = new Dialog(mActivity, R.style.ShortcutDialog);
        invalidPinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = mActivity.getLayoutInflater().inflate(R.layout.spot_invalid_pin_dialog, null);
        invalidPinDialog.setContentView(view);
        final Dialog closeInvalidPinDialog = invalidPinDialog;

        TextView okButton = (TextView) view.findViewById(R.id.login_invalid_pin_ok_button);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInvalidPinDialog.dismiss();
            }
        });

        invalidPinDialog.setCancelable(true);
        invalidPinDialog.show();
    }

    /**
     * Builds the keypad only once; later calls reuse the same dialog and display. Each digit key
     * plays a short vibration and appends its digit to the display text.
     */
    private void createPinKeyboard() {
        if (mPinKBDialog == null) {
            mPinKBDialog = new Dialog(mActivity, R.style.PinKeyboardDialog);
            mPinKBDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View view = mActivity.getLayoutInflater().inflate(R.layout.pin_keyboard, null);
            mPinKBDialog.setContentView(view);

            Button btn0 = (Button) view.findViewById(R.id.pin_keyboard_btn_0);
            Button btn1 = (Button) view.findViewById(R.id.pin_keyboard_btn_1);
            Button btn2 = (Button) view.findViewById(R.id.pin_keyboard_btn_2);
            Button btn3 = (Button) view.findViewById(R.id.pin_keyboard_btn_3);
            Button btn4 = (Button) view.findViewById(R.id.pin_keyboard_btn_4);
            Button btn5 = (Button) view.findViewById(R.id.pin_keyboard_btn_5);
            Button btn6 = (Button) view.findViewById(R.id.pin_keyboard_btn_6);
            Button btn7 = (Button) view.findViewById(R.id.pin_keyboard_btn_7);
            Button btn8 = (Button) view.findViewById(R.id.pin_keyboard_btn_8);
            Button btn9 = (Button) view.findViewById(R.id.pin_keyboard_btn_9);
            Button btnDone = (Button) view.findViewById(R.id.pin_keyboard_done_btn);
            Button btnBack = (Button) view.findViewById(R.id.pin_keyboard_back_btn);
            mKBDisplay = (TextView) view.findViewById(R.id.pin_keyboard_text);

            btn0.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "0");
                }
            });
            btn1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "1");
                }
            });
            btn2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "2");
                }
            });
            btn3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "3");
                }
            });
            btn4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "4");
                }
            });
            btn5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "5");
                }
            });
            btn6.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "6");
                }
            });
            btn7.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "7");
                }
            });
            btn8.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "8");
                }
            });
            btn9.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    mKBDisplay.setText(mKBDisplay.getText() + "9");
                }
            });

            btnBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    // The length check keeps removeLastChar from being called on empty text, where
                    // substring(0, -1) would throw.
                    if (mKBDisplay.getText().length() > 0) {
                        mKBDisplay.setText(removeLastChar(mKBDisplay.getText().toString()));
                    }
                }
            });
            btnBack.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    keyVibrate();
                    if (mKBDisplay.getText().length() > 0) {
                        mKBDisplay.setText("");
                    }
                    return true;
                }
            });

            // Done accepts only a non-empty string of digits; otherwise nothing happens and the
            // keypad stays open. The same check applies in password mode, so passwords can only be
            // digits.
            btnDone.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    keyVibrate();
                    String pinCode = mKBDisplay.getText().toString();
                    if (isPinValid(pinCode)) {
                        loginPinEntered(pinCode);
                    }
                }
            });

            mPinKBDialog.setCancelable(true);
        }
    }

    /**
     * Returns the code itself when it is only digits, for example "12345". Otherwise, a code
     * starting with "http" in any case has its text after "?spot=" taken: "http...?spot=42" gives
     * "42", while "http...?spot=42&x=1" gives null, because everything to the end must be digits.
     * Any other code also gives null.
     */
    private String getQrCodePin(String qrCode) {
        String qrCodePin = null;
        if (qrCode != null && qrCode.length() > 0) {
            if (qrCode.matches("[0-9]+")) {
                qrCodePin = qrCode;
            } else {
                String lowerCaseQrCode = qrCode.toLowerCase();
                if (lowerCaseQrCode.startsWith(HTTP_PREFIX)) {
                    int pinParamIndex = lowerCaseQrCode.indexOf(SPOT_WEB_LINK_QR_CODE_PIN_PARAM);
                    if (pinParamIndex != -1) {
                        pinParamIndex += SPOT_WEB_LINK_QR_CODE_PIN_PARAM.length();
                        String pinParam = lowerCaseQrCode.substring(pinParamIndex);
                        if (pinParam.matches("[0-9]+")) {
                            qrCodePin = pinParam;
                        }
                    }
                }
            }
        }
        return qrCodePin;
    }

    /**
     * True only for a non-null, non-empty string of the digits 0 to 9. For example, "0042" passes,
     * while null, "" and "12a" fail. Leading zeros are kept.
     */
    private boolean isPinValid(String pin) {
        boolean valid = false;
        if (pin != null) {
            if (pin.length() > 0) {
                if (pin.matches("[0-9]+")) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    private void keyVibrate() {
        if (mVibrator != null) {
            mVibrator.vibrate(VIBRATOR_DELAY);
        }
    }

    /**
     * Expects a non-empty string; "123" becomes "12".
     */
    private static String removeLastChar(String str) {
        return str.substring(0, str.length() - 1);
    }

    /**
     * Every login path enters here. It resets the gallery, blocks back presses through
     * showProgressBar and closes the keypad before loading. In password mode the argument is the
     * password and the spot PIN comes from mLoadingPin, saved by the earlier PIN load.
     */
    private void loginPinEntered(String pin) {
        MyApplication.getInstance().resetGallery();
        showProgressBar();
        closePinKeyboard();
        if (mPinQueryType == PinQueryType.PIN_QUERY) {
            loadSpotJsonContent(pin);
        } else if (mPinQueryType == PinQueryType.PASSWORD_QUERY) {
            loadSpotJsonContent(mLoadingPin, pin);
        }
    }

    /**
     * Saves the PIN before starting the load so that the callbacks and a later password step know
     * which spot is loading.
     */
    private void loadSpotJsonContent(String pin) {
        if (mSpotJsonContentLoader == null) {
            mSpotJsonContentLoader = new SpotJsonContentLoader();
            mSpotJsonContentLoader.setSpotContentListener(this);
        }
        mLoadingPin = pin;
        mSpotJsonContentLoader.loadSpotJsonContent(pin);
    }

    /**
     * Leaves mLoadingPin as it is, because it still holds the PIN of the spot that asked for the
     * password.
     */
    private void loadSpotJsonContent(String pin, String password) {
        if (mSpotJsonContentLoader == null) {
            mSpotJsonContentLoader = new SpotJsonContentLoader();
            mSpotJsonContentLoader.setSpotContentListener(this);
        }
        mSpotJsonContentLoader.loadSpotAuthenticatedJsonContent(pin, password);
    }

    /**
     * Brings the screen back to a plain PIN entry: no spot loading, keypad closed and empty with
     * the PIN hint, and the progress bar hidden with back presses allowed again.
     */
    private void resetLoginUi() {
        mLoadingPin = "";
        mPinQueryType = PinQueryType.PIN_QUERY;
        if (mPinKBDialog != null) {
            mPinKBDialog.dismiss();
        }
        if (mKBDisplay != null) {
            mKBDisplay.setHint(R.string.login_spot_pin_query_hint);
            mKBDisplay.setText("");
        }
        hideProgressBar();
    }

    /**
     * The spot needs a password. The progress bar is hidden, and the keypad is reopened in
     * password mode only while the screen is in front. mLoadingPin keeps the PIN for the password
     * load.
     */
    @Override
    public void onSpotContentAuthenticate() {
        hideProgressBar();
        if(mResumed) {
            showPinKeyboard(PinQueryType.PASSWORD_QUERY);
        }
    }

    @Override
    public void onSpotContentReady() {
        // Only a spot loaded by PIN becomes a shortcut: after a password load the mode is still
        // PASSWORD_QUERY at this point, so addShortcut is skipped. The mode is reset to PIN
        // afterwards. When the screen is not in front, the spinner is only hidden and there is no
        // hand-off.
        if (mResumed) {
            fadeOutProgressBar();
            
            if (mPinQueryType == PinQueryType.PIN_QUERY) {
                addShortcut(mLoadingPin);
            }
            
            MyApplication.getInstance().setCurrentPrivateDonwloadPathPrefix(mLoadingPin);
            
            mPinQueryType = PinQueryType.PIN_QUERY;
            if (mPinKBDialog != null) {
                mPinKBDialog.cancel();
            }
            showLoadedSpotContent();
        } else {
            hideProgressBar();
        }
    }

    @Override
    public void onSpotContentError(ErrorType error) {
        if (mResumed) {
            Logger.logE(TAG, "onSpotContentError: " + error);
            // The error type only chooses the logged text, for example INVALID_PIN gives "Spot
            // error: Invalid PIN". The user sees the same invalid-PIN dialog for every error, and
            // only while the screen is in front.
            String errorMsg = "Spot error: Unknown ERROR!";
            if (error == ErrorType.INVALID_PIN) {
                errorMsg = "Spot error: Invalid PIN";
            } else if (error == ErrorType.SETTINGS_ERROR) {
                errorMsg = "Spot error: Settings failed.";
            } else if (error == ErrorType.CONTENT_ERROR) {
                errorMsg = "Spot error: Content failed.";
            }
            Log.e(TAG, errorMsg);
            showInavalidPinDialog();
        }
        // The reset runs even when the screen is not in front, so a failed load never leaves the
        // spinner up or back presses blocked.
        resetLoginUi();
    }

    /**
     * A fade-out appended by an earlier successful load leaves the set with two animations,
     * rotation and fade. In that case the set is rebuilt with the rotation alone, so the spinner
     * does not fade again straight away. Back presses stay blocked until hideProgressBar or the
     * delayed hand-off.
     */
    private void showProgressBar() {
        mAllowBackPress = false;
        mProgressAnimationSet.cancel();
        mProgressBar.clearAnimation();
        if (mProgressAnimationSet.getAnimations().size() > 1) {
            mProgressAnimationSet = new AnimationSet(false);
            mProgressAnimationSet.addAnimation(mProgressAnimation);
        }
        mProgressBar.startAnimation(mProgressAnimationSet);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressAnimationSet.cancel();
        mProgressBar.clearAnimation();
        mProgressContainer.setVisibility(View.GONE);
        mAllowBackPress = true;
    }

    /**
     * Appends the fade-out to the running set; its end listener hides the spinner image, and
     * showProgressBar removes it again before the next load.
     */
    private void fadeOutProgressBar() {
        mProgressAnimationSet.addAnimation(mProgressFadeOutAnimation);
    }

    /**
     * The Handler is tied to the looper of the thread that calls this. After
     * LOGIN_PIN_ENTERED_DELAY milliseconds it hides the progress container, passes mLoadingPin to
     * the listener, clears mLoadingPin and allows back presses again.
     */
    private void showLoadedSpotContent() {
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                mProgressContainer.setVisibility(View.GONE);
                if (mListener != null) {
                    mListener.onLoginPinEntered(mLoadingPin);
                }
                Logger.logD(TAG, "SPOT " + mLoadingPin + " content READY!");
                mLoadingPin = "";
                mAllowBackPress = true;
            }
        }, LOGIN_PIN_ENTERED_DELAY);
    }

}
