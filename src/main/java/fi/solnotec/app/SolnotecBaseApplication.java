package fi.solnotec.app;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import fi.solnotec.app.ui.NetworkStatusAlertActivity;
import fi.solnotec.content.ImageContentManager;
import fi.solnotec.log.Logger;
import fi.solnotec.net.ConnectionStatusMonitor;

import java.io.File;
import java.util.Vector;

/**
 * This application class provides static access to app-wide resources. <br><br>
 *  
 * <b>IMPORTANT:</b> If you don't wish to show network status alerts, specify 
 * bool/show_network_status_alerts as 'false' <br><br>
 * 
 * <b>IMPORTANT:</b> Network status monitoring uses the following permissions: <br>
 * android.permission.INTERNET <br>
 * android.permission.ACCESS_NETWORK_STATE <br>
 *
 */
public class SolnotecBaseApplication extends Application implements ConnectionStatusMonitor.ConnectionStatusListener {
	protected static final String TAG = SolnotecBaseApplication.class.getSimpleName();
	
	private static final String EXPANSION_FILE_PATH = "/Android/obb/";
    
	public static final String NETWORK_UP = "fi.solnotec.app.ui.NETWORK_UP";
	public static final String NETWORK_DOWN = "fi.solnotec.app.ui.NETWORK_DOWN";
	
    /**
     * This is null until onCreate has run, so getImageContentManager returns null before that.
     */
    protected static ImageContentManager mImageContentManager;
	
    protected Boolean mIsReleaseSigned;
    
	/**
	 * This is true only while this instance is registered as a ConnectionStatusMonitor listener.
	 */
	protected boolean mIsMonitoringConnectionStatus = false;
	protected boolean mIsNetworkConnected = true;
	
	//=================================================
	// Base class lifecycle
	//================================================= 
	
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logI(TAG, "*** Starting application " + 
        		  getResources().getString(getResources().getIdentifier("app_name", "string", getPackageName())) + " ***");
        
        Logger.logI(TAG, "Is debuggable: " + isDebuggable());
		Logger.logI(TAG, "Is being debugged: " + isBeingDebugged());
		Logger.logI(TAG, "Is release signed: " + isReleaseSigned());
        
        if(hasPermission("android.permission.INTERNET")){
        	Logger.logV(TAG, "INTERNET permission granted.");
        	
	        if(hasPermission("android.permission.ACCESS_NETWORK_STATE")){
	        	Logger.logV(TAG, "ACCESS_NETWORK_STATE permission granted.");
	        	
		        ConnectionStatusMonitor.setConnectivityManager((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
		        ConnectionStatusMonitor.setContext(getApplicationContext());
				// The listener is registered before the first check, so the result of that check
				// reaches this class.
				ConnectionStatusMonitor.addConnectionStatusListener(this);
				mIsMonitoringConnectionStatus = true;
				Logger.logD(TAG, "Started monitoring connection status.");
				
				ConnectionStatusMonitor.checkConnectionStatus();
	        } else {
	        	Logger.logW(TAG, "ACCESS_NETWORK_STATE permission NOT granted. Cannot monitor network connection status!");
	        }
        }
        // This is created whether or not the network permissions are granted.
        mImageContentManager = new ImageContentManager(getApplicationContext(),
									        		   getResources().getString(R.string.image_content_manager_path_prefix));
    }
    
    //=================================================
	// ConnectionStatusListener implementation
	//================================================= 
    
    @Override
	public void onNetworkConnectionSuccess() {
		Logger.logF();
		
		// The flag starts as true, so an initial success is silent and only a change to down, or
		// back up, is broadcast and closes the alert.
		if(mIsNetworkConnected == false){
			mIsNetworkConnected = true;
			localBroadcastNetworkStatus(); // notify app components of network status changes
			hideNetworkStatusAlert();
		}
	}



	@Override
	public void onNetworkConnectionFailure() {
		Logger.logF();
		
		if(mIsNetworkConnected == true){
			mIsNetworkConnected = false;
			localBroadcastNetworkStatus(); // notify app components of network status changes
		}
		// Unlike the broadcast, the alert is requested on every failure callback, even when the
		// status was already down.
		showNetworkStatusAlert(); // display alert if enabled
	}
	
	//=================================================
	// Getters and setters
	//================================================= 
	
    public static ImageContentManager getImageContentManager(){
    	Logger.logF();
    	
    	return mImageContentManager;
    }
	
    /**
     * Send LocalBroadcast about network status changes.
     */
    public void localBroadcastNetworkStatus(){
    	Logger.logF();
    	
    	// This always sends the current state, not a change, so a call outside a transition
    	// repeats the last known status.
    	if(mIsNetworkConnected){
    		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NETWORK_UP));
    	} else {
    		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NETWORK_DOWN));
    	}
    }
    
    /**
     * Shows the network status alert if alerts are enabled.
     */
    public void showNetworkStatusAlert() {
    	// The resource is read on every call, so both show and hide do nothing when alerts are
    	// disabled.
    	if(getResources().getBoolean(R.bool.show_network_status_alerts)){
	        Logger.logF();
	        
	        Intent intent = new Intent(this, NetworkStatusAlertActivity.class);
	        intent.setAction("fi.solnotec.app.ui.NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT");
	        
	        // Need to call addFlags method, since we want to start new activity outside UI task
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        try {
	            startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	            Logger.logE(TAG, "Failed to notify user of network down event", e);
	        }
        }
    }
    
    /**
     * Hides the network status alert if alerts are enabled.
     */
    public void hideNetworkStatusAlert() {
    	if(getResources().getBoolean(R.bool.show_network_status_alerts)){
	        Logger.logF();
	        
	        Intent intent = new Intent(this, NetworkStatusAlertActivity.class);
	        // This starts the same activity as the show path. Only the action string tells it to
	        // hide, so the two action strings must match what the activity handles.
	        intent.setAction("fi.solnotec.app.ui.NetworkStatusAlertActivity.HIDE_NETWORK_STATUS_ALERT");
	        
	        // Need to call addFlags method, since we want to start new activity outside UI task
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        try {
	            startActivity(intent);
	        } catch (ActivityNotFoundException e) {
	            Logger.logE(TAG, "Failed to cancel notification of network down event", e);
	        }
    	}
    }
	
    /**
     * @return true if app is monitoring network connection status
     */
	public boolean isMonitoringConnectionStatus() {
		Logger.logF();
		
		return mIsMonitoringConnectionStatus;
	}

	/**
	 * Sets the status of network connection status monitoring.
	 */
	public void setMonitoringConnectionStatus(boolean isMonitoring) {
		Logger.logF();
		
		// Nothing happens when the state is unchanged, so the listener is never added or removed
		// twice.
		if(isMonitoring != mIsMonitoringConnectionStatus){
			if(mIsMonitoringConnectionStatus){
				ConnectionStatusMonitor.removeConnectionStatusListener(this);
			} else {
				ConnectionStatusMonitor.addConnectionStatusListener(this);
				// The status is re-checked so the current state is reported right after
				// registering again.
				ConnectionStatusMonitor.checkConnectionStatus();
			}
			
			mIsMonitoringConnectionStatus = isMonitoring;
		}
	}
    
	//=================================================
	// Data management methods
	//================================================= 
	
	/**
	 * @return True if the application is debuggable, false otherwise
	 */
    public boolean isDebuggable(){
    	Logger.logF();
    	
    	// This tests the debuggable bit of the manifest flags.
    	return ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    }
    
    /**
     * @return True if the application is currently being debugged
     */
    public boolean isBeingDebugged(){
    	Logger.logF();
    	
    	return Debug.isDebuggerConnected();
    }
    
    /**
     * @return True if the application is signed using the certificate whose hash code is
     * configured in integer/release_signature_hash
     */
    public boolean isReleaseSigned(){
		Logger.logF();
		
		if(mIsReleaseSigned == null){ //this is the first call, so determine if app is signed with release key
			mIsReleaseSigned = false;
			try {
				// The result is cached in a Boolean, so null means not yet computed. False is
				// stored before this lookup, so any caught failure leaves false cached and the
				// check is never retried.
				final PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
				final Signature[] sigs = pInfo.signatures;
				// The hash is looked up by name in the running package. A missing name gives ID 0,
				// and getInteger then throws Resources.NotFoundException, which is handled below.
				int releaseHash = getApplicationContext().getResources().
						  getInteger(getResources().getIdentifier("release_signature_hash", "integer", getApplicationContext().getPackageName()));
				Logger.logV(TAG, "Hash for APK release key: " + releaseHash);
				for (int i = 0; i < sigs.length; i++)
				{
					// Each signing certificate's Signature.hashCode() is compared with the
					// configured integer. One match is enough.
					int hash = sigs[i].hashCode();
					Logger.logV(TAG, "APK signing key has hash code: " + hash);
					if(hash == releaseHash){
						Logger.logV(TAG, "APK signed with release key");
						mIsReleaseSigned = true;
						break;
					}
				}
			}
			catch (Resources.NotFoundException e){
				// There is no defined hash for the release key in the resources
				Logger.logW(TAG, "Hash for APK release key not configured!");
			}
			catch (PackageManager.NameNotFoundException ne) {
				ne.printStackTrace();
			}
		}
		
		return mIsReleaseSigned;
    }
    
    /**
     * A convenience method to query whether the app has been given a certain permission.
     * @param permission One of the string values of android.Manifest.permission class.
     * @return True if the app has the permission, false otherwise.
     */
    public boolean hasPermission(String permission){
    	Logger.logF();
    	
    	return getApplicationContext().getPackageManager().checkPermission(permission, getApplicationContext().getPackageName()) 
    		   == PackageManager.PERMISSION_GRANTED;
    }
	
    /**
     * A convenience method to get reference to APK Expansion File in external storage
     * IMPORTANT: Execute this method in another thread!
     * 
     * @param mainVersion Version of main APKX file 
     * @param patchVersion Version of patch APKX file 
     * @return String array containing the paths of APKX files found
     * Empty string array is returned in case external storage is not mounted or no files are found
     */
	public String[] getAPKExpansionFiles(int mainVersion, int patchVersion) {
		Vector<String> ret = new Vector<String>();

		// When storage is not mounted, the folder is absent or no file exists, an empty array is
		// returned, never null.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File root = Environment
					.getExternalStorageDirectory();
			File expPath = new File(root.toString()
					+ EXPANSION_FILE_PATH
					+ getPackageName());

			if (expPath.exists()) {
				// A version of 0 or less skips that file. The main file is listed before the patch
				// file.
				if (mainVersion > 0) {
					// For example, package com.example with mainVersion 3 gives
					// <external>/Android/obb/com.example/main.3.com.example.obb.
					String strMainPath = expPath + File.separator
							+ "main." + mainVersion + "."
							+ getPackageName() + ".obb";
					File main = new File(strMainPath);
					if (main.isFile()) {
						ret.add(strMainPath);
					}
				}

				if (patchVersion > 0) {
					String strPatchPath = expPath + File.separator
							+ "patch." + patchVersion + "."
							+ getPackageName() + ".obb";
					File main = new File(strPatchPath);
					if (main.isFile()) {
						ret.add(strPatchPath);
					}
				}
			}
		}
		String[] retArray = new String[ret.size()];
		ret.toArray(retArray);
		return retArray;
	}

	//=================================================
	// Other helper methods
	//================================================= 
    
    /**
     * @param drawableId Resource ID of the drawable resource to convert to Uri
     * @return URI to specified drawable resource
     */
    public Uri getUriForDrawable(int drawableId){
    	Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                	"://" + getResources().getResourcePackageName(drawableId) +
                	'/' + getResources().getResourceTypeName(drawableId) + '/' + getResources().getResourceEntryName(drawableId) );
    	return uri;    	
    }

}
