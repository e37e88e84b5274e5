/*
 * Shows a bar with up to three external link buttons and a share button, and lets the user send a
 * share image to an app they pick. Link buttons open their configured string as a URI through
 * ACTION_VIEW. The share button builds a grid dialog of activities that accept ACTION_SEND with
 * image/jpeg, minus excluded activity names. Picking one calls doShare, which gets an image URI
 * from shareContentUri, grants read access to the chosen package and starts that activity
 * directly. The exclusion and compatibility arrays are loaded in onCreateView and read later by
 * addShareTarget and shareContentUri. onDestroy revokes the read grant on the share file under the
 * internal files folder.
 */
package fi.solnotec.template.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import fi.solnotec.log.Logger;
import fi.solnotec.spot.R;
import fi.solnotec.template.main.MyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for showing sharing bar.
 * <p>
 * Activity that uses this fragment should implement the ShareBarListener
 * interface for callbacks.
 */
public class ShareBarFragment extends Fragment implements View.OnClickListener {

    /**
     * Listener interface, activity that uses this fragment must implement for callbacks.
     */
    public interface ShareBarListener {
        /**
         * Share activity was cancelled.
         */
        void onShareCancelled();
    }

    // Class simple name as a TAG
    /** @suppress Tag for debug and error logs. */
    private static final String TAG = ShareBarFragment.class.getSimpleName();
    /**
     * Same value as TAG, the simple class name, exposed publicly.
     */
    public static final String TAG_FRAGMENT = TAG;

    /**
     * Authority handed to FileProvider.getUriForFile both when building share URIs and when
     * revoking, so the two places always name the same provider.
     */
    protected static final String SHARE_PROVIDER_AUTHORITY = "fi.solnotec.template.fincloud.fileprovider";
    protected static final String SHARE_FOLDER = "share";
    protected static final String SHARE_FILE_NAME_MOD = "_share.";
    protected static final String SHARE_FILE_EXTENSION = "jpg";
    /**
     * Evaluated once when the class is initialised, calling MyApplication.getInstance() at that
     * moment; for package "com.example.app" it gives "com.example.app_share.jpg".
     */
    protected static final String SHARE_FILENAME = MyApplication.getInstance().getPackageName() + SHARE_FILE_NAME_MOD + SHARE_FILE_EXTENSION;

    public static final String PACKAGENAME_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGENAME_INSTAGRAM = "com.instagram.android";
    public static final String PACKAGENAME_TWITTER = "com.twitter.android";

    /**
     * Activity class names compared case-insensitively in addShareTarget; while null, no share
     * target is excluded.
     */
    private String[] mExcludedShareActivities = null;
    /**
     * Package name endings checked with endsWith in shareContentUri; while null, every share takes
     * the FileProvider path.
     */
    private String[] mCompatibilitySharingPkgEndings = null;

    /** @suppress Listener for callbacks */
    protected ShareBarListener mListener;

    /** @suppress Root view for fragment. */
    private View mRootView;

    private ImageView mExternalLinkButton1, mExternalLinkButton2, mExternalLinkButton3;
    private ImageView mBtnShare;
    /**
     * Kept so that a second tap on the share button while the dialog is showing does not open
     * another one.
     */
    private Dialog mShareDialog;

    public ShareBarFragment() {
        Logger.logF();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Logger.logF();

        // Cast for interface callbacks
        try {
            // If the activity does not implement the interface, only a warning is logged and
            // mListener keeps its previous value.
            mListener = (ShareBarListener) activity;
        } catch (ClassCastException e) {
            Logger.logW(TAG, activity.toString() + " does not implement interface " + ShareBarListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_share, container, false);

        // TODO Move this FinCloud specific stuff somewhere else. Perhaps to a subclass of this fragment.
        if (getResources().getBoolean(R.bool.spot_app)) {
            // With the spot_app flag the whole bar is hidden, but the buttons below are still
            // looked up and wired.
            mRootView.setVisibility(View.GONE);
        }

        mExternalLinkButton1 = (ImageView) mRootView.findViewById(R.id.gallery_view_external_link_1_button);
        mExternalLinkButton2 = (ImageView) mRootView.findViewById(R.id.gallery_view_external_link_2_button);
        mExternalLinkButton3 = (ImageView) mRootView.findViewById(R.id.gallery_view_external_link_3_button);

        // A link button gets the click listener only when its link string is non-empty; an empty
        // string hides the button instead, so it can never be clicked.
        if (getResources().getString(R.string.gallery_view_external_link_1_link) != null && !getResources().getString(R.string.gallery_view_external_link_1_link).equals("")) {
            mExternalLinkButton1.setOnClickListener(this);
        } else {
            mExternalLinkButton1.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.gallery_view_external_link_2_link) != null && !getResources().getString(R.string.gallery_view_external_link_2_link).equals("")) {
            mExternalLinkButton2.setOnClickListener(this);
        } else {
            mExternalLinkButton2.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.gallery_view_external_link_3_link) != null && !getResources().getString(R.string.gallery_view_external_link_3_link).equals("")) {
            mExternalLinkButton3.setOnClickListener(this);
        } else {
            mExternalLinkButton3.setVisibility(View.GONE);
        }

        mBtnShare = (ImageView) mRootView.findViewById(R.id.button_share);
        mBtnShare.setOnClickListener(this);

        // The arrays are loaded only while still null, so they keep their values if the view is
        // recreated on the same instance. Both loads share one try, so if the first array resource
        // is missing the second is not attempted and both filters stay off.
        if (mExcludedShareActivities == null || mCompatibilitySharingPkgEndings == null) {
            try {
                if (mExcludedShareActivities == null) {
                    mExcludedShareActivities = getResources().getStringArray(R.array.gallery_share_excluded_activities);
                }
                if (mCompatibilitySharingPkgEndings == null) {
                    mCompatibilitySharingPkgEndings = getResources().getStringArray(R.array.gallery_share_package_endings_for_compatibility_sharing);
                }
            } catch (Resources.NotFoundException e) {
                Logger.logE(TAG, Log.getStackTraceString(e));
            }
        }

        return mRootView;
    }

    @Override
    public void onDestroy() {
        Logger.logF();

        // Runs before super.onDestroy and needs getActivity() to still return the activity.
        revokeSharedFileReadPermission();

        super.onDestroy();
    }

    /**
     * Builds <internal files dir>/share/SHARE_FILENAME and, only if that file exists, revokes the
     * read grant on its FileProvider URI under SHARE_PROVIDER_AUTHORITY.
     */
    private void revokeSharedFileReadPermission() {
        Context appContext = getActivity().getApplicationContext();
        String sharePath = appContext.getFilesDir() + File.separator + SHARE_FOLDER;
        File sharedFile = new File(sharePath, SHARE_FILENAME);

        if (sharedFile.exists()) {
            Uri uri = FileProvider.getUriForFile(appContext, SHARE_PROVIDER_AUTHORITY, sharedFile);
            appContext.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Override
    public void onClick(View v) {
        // Link buttons re-read their string resource at click time rather than caching it from
        // onCreateView.
        switch (v.getId()) {
            case R.id.gallery_view_external_link_1_button:
                showInBrowser(getResources().getString(R.string.gallery_view_external_link_1_link));
                break;
            case R.id.gallery_view_external_link_2_button:
                showInBrowser(getResources().getString(R.string.gallery_view_external_link_2_link));
                break;
            case R.id.gallery_view_external_link_3_button:
                showInBrowser(getResources().getString(R.string.gallery_view_external_link_3_link));
                break;
            case R.id.button_share:
                showShareDialog();
                break;
            default:
                Logger.logE(TAG, "Unknown button: " + v.getId());
                break;
        }
    }

    /**
     * Returns false only when name equals an excluded entry ignoring case; for exclusions
     * {"com.example.ShareActivity"} the name "COM.EXAMPLE.SHAREACTIVITY" gives false, any other
     * name true.
     */
    protected boolean addShareTarget(String name) {
        boolean addTarget = true;

        if (mExcludedShareActivities != null) {
            for (String activity : mExcludedShareActivities) {
                if (name.equalsIgnoreCase(activity)) {
                    addTarget = false;
                    break;
                }
            }
        }

        return addTarget;
    }

    protected void showShareDialog() {
        // A new dialog is built only when none exists or the old one is not showing, and each
        // build re-queries the installed targets, so newly installed apps appear on the next open.
        if (mShareDialog == null || !mShareDialog.isShowing()) {
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/jpeg");

            final PackageManager pm = getActivity().getPackageManager();
            // Flags 0 return every activity matching ACTION_SEND with type image/jpeg.
            List<ResolveInfo> resInfos = pm.queryIntentActivities(sendIntent, 0);

            final List<ShareTarget> itemList = new ArrayList<ShareTarget>();
            for (ResolveInfo ri: resInfos) {
                // Filtering is by activity class name, so one package can keep some of its
                // activities and lose others.
                if (addShareTarget(ri.activityInfo.name)) {
                    final String context = ri.activityInfo.packageName;
                    final String packageClassName = ri.activityInfo.name;
                    final CharSequence cs = ri.loadLabel(pm);
                    Logger.logD(TAG, "Found potential share target: " + context + " " + packageClassName);
                    final ShareTarget item = new ShareTarget(cs.toString(), ri.loadIcon(pm), context, packageClassName);
                    itemList.add(item);
                }
            }

            // The same array backs the adapter and the click listener, so a grid position always
            // maps to the same ShareTarget.
            final ShareTarget itemArray[] = itemList.toArray(new ShareTarget[itemList.size()]);

            final ListAdapter adapter = new ArrayAdapter<ShareTarget>(getActivity(), R.layout.share_dialog_item, android.R.id.text1, itemArray) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A fresh item view is inflated on every call and convertView is not reused;
                    // only the icon is set, so the label does not appear in the item.
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.share_dialog_item, null);

                    ImageView iv = (ImageView)v.findViewById(R.id.share_dialog_item_image);
                    iv.setImageDrawable(itemArray[position].icon);

                    return v;
                }
            };

            mShareDialog = new Dialog(getActivity(), R.style.share_dialog);
            mShareDialog.setContentView(R.layout.share_dialog);
            GridView gridView = (GridView)mShareDialog.findViewById(R.id.share_target_grid);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The dialog is dismissed before the share intent is sent, and it stays
                    // dismissed even when doShare returns false.
                    mShareDialog.dismiss();
                    doShare(itemArray[position]);
                }
            });

            ImageView shareCloseButton = (ImageView)mShareDialog.findViewById(R.id.share_close_button);
            shareCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logD(TAG, "Share close button clicked");
                    // Closing the dialog does not notify mListener; the dismiss listener below
                    // only logs.
                    mShareDialog.dismiss();
                }
            });

            mShareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Logger.logD(TAG, "Share dialog dismissed.");
                }
            });
            mShareDialog.show();
        }
    }

    /**
     * Show content uri in external browser.
     *
     * @param resourceStringReference Resource id for URI string
     */
    public void showInBrowser(int resourceStringReference) {
        // Resolves the resource id to its string and passes it to the String overload; a missing
        // resource is logged instead of thrown.
        try {
            showInBrowser(getResources().getString(resourceStringReference));
        } catch (Resources.NotFoundException e) {
            Logger.logE(TAG, "URI string not defined in resources!", e);
        }
    }

    /**
     * Show content uri in external browser.
     *
     * @param uriString
     *            the string of content to show
     */
    public void showInBrowser(String uriString) {
        try {
            // Uri.parse throws NullPointerException for a null string; it is caught below and
            // logged.
            Uri uri = Uri.parse(uriString);
            showInBrowser(uri);
        } catch (NullPointerException e) {
            Logger.logE(TAG, "URI string is null!", e);
        }
    }

    /**
     * Show content in external browser.
     *
     * @param uri
     *            the uri of content to show
     */
    public void showInBrowser(Uri uri) {
        // The URI goes out as the data of an implicit ACTION_VIEW, so the system picks the
        // handling app, typically a browser for http links.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        startActivity(i);
    }

    /**
     * One entry in the share grid; context holds the package name and packageClassName the
     * activity class, both taken from the ResolveInfo; toString returns the label.
     */
    class ShareTarget {

        public final String name;
        public final Drawable icon;
        public final String context;
        public final String packageClassName;

        public ShareTarget(String name, Drawable icon, String context, String packageClassName) {
            this.name = name;
            this.icon = icon;
            this.context = context;
            this.packageClassName = packageClassName;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Sends ACTION_SEND directly to the chosen package and activity, with subject, HTML-formatted
     * message text and the share image as stream. Returns false when the target's package or
     * class name is null or the share image could not be written, and then nothing is started.
     */
    private boolean doShare(ShareTarget target) {
        boolean result = true;
        // Both names come from the ResolveInfo, and the explicit class name below needs both of
        // them.
        if (target.context != null && target.packageClassName != null) {
            final Intent share = new Intent(android.content.Intent.ACTION_SEND);

            share.setClassName(target.context, target.packageClassName);

            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gallery_share_title));
            share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.gallery_share_message)));

            // The URI is fetched before any flags or grants are added, so a failed copy returns
            // early with no permission granted and no activity started.
            Uri contentUri = shareContentUri(target.context);
            if (contentUri == null) {
                return false;
            }

            // The read flag on the intent covers the EXTRA_STREAM URI for the receiving activity,
            // and FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET clears that activity from the task when it
            // is reset.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            // The type is looked up from the "jpg" extension through MimeTypeMap instead of being
            // written out literally.
            share.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(SHARE_FILE_EXTENSION));

            // The explicit grant to the target package works alongside the intent flag; the only
            // revoke is in onDestroy and covers just the file under the internal share folder.
            getActivity().getApplicationContext().grantUriPermission(target.context, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(share);
        } else {
            Logger.logE(TAG, "Null content");
            result = false;
        }
        return result;
    }

    /**
     * Picks how the image is shared with packageName. If the package name ends with any configured
     * ending, the image resource is copied to <external files dir>/share and a file URI is
     * returned, or null if the copy failed. Otherwise nothing is written and a FileProvider
     * content URI under SHARE_PROVIDER_AUTHORITY is returned.
     */
    protected Uri shareContentUri(String packageName) {
        boolean doCompatShare = false;
        // A null package name or null endings array leaves doCompatShare false. With endings
        // {"app"}, "com.example.app" takes the compatibility path and "com.example.viewer" does
        // not.
        if (packageName != null && mCompatibilitySharingPkgEndings != null) {
            for (String ending : mCompatibilitySharingPkgEndings) {
                if (packageName.endsWith(ending)) {
                    doCompatShare = true;
                    break;
                }
            }
        }

        // For compatibility sharing, copy the default share image from resources to external storage.
        Context appContext = getActivity().getApplicationContext();
        // saveDirectory stays null outside the compatibility path and is only read when
        // doCompatShare is true.
        File saveDirectory = null;

        if (doCompatShare) {
            // Saving in the app's external files directory
            saveDirectory = new File(appContext.getExternalFilesDir(null), SHARE_FOLDER);
        }

        File file = null;
        boolean copyFailed = false;

        InputStream in = null;
        OutputStream out = null;
        try {
            if (doCompatShare) {
                if (!saveDirectory.isDirectory()) {
                    // A failed mkdirs is only logged. Opening the output stream then throws
                    // FileNotFoundException, which is caught and logged, and null is
                    // returned.
                    if (!saveDirectory.mkdirs()) {
                        Logger.logE(TAG, "Error creating share path: " + saveDirectory.getPath());
                    }
                }
                file = new File(saveDirectory, SHARE_FILENAME);

            } else {
                // On the FileProvider path nothing is copied; only the file name relative to the
                // working directory is passed to getUriForFile below.
                file = new File(SHARE_FILENAME);
            }

            if (doCompatShare) {
                in = getResources().openRawResource(R.drawable.gallery_share_image);
                // FileOutputStream creates the file or truncates an older copy, so each
                // compatibility share rewrites the image.
                out = new FileOutputStream(file);

                // Copies in 16 KB chunks until read returns 0 or -1. A read error is logged and
                // ends the copy, and null is returned.
                byte[] buffer = new byte[16384];
                int len;
                while (true) {
                    try {
                        len = in.read(buffer);
                        // A read that returns 0 also ends the loop, not only -1 at the end of the
                        // stream.
                        if (len > 0) {
                            out.write(buffer, 0, len);
                        } else {
                            break;
                        }
                    } catch (IOException e) {
                        Logger.logE(TAG, Log.getStackTraceString(e));
                        copyFailed = true;
                        break;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
            copyFailed = true;
        } catch (IOException e) {
            Logger.logE(TAG, Log.getStackTraceString(e));
            copyFailed = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.logE(TAG, Log.getStackTraceString(e));
                    // A failed close on the output also marks the copy failed, since buffered
                    // bytes may not have been written; a failed input close is only logged.
                    copyFailed = true;
                }
            }
        }

        if (copyFailed) {
            // Null tells doShare to stop without granting permission or starting the target.
            return null;
        }

        Uri contentUri;
        if (doCompatShare) {
            contentUri = Uri.fromFile(file);
        } else {
            contentUri = FileProvider.getUriForFile(appContext, SHARE_PROVIDER_AUTHORITY, file);
        }

        return contentUri;
    }
}
