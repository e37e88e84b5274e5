package fi.solnotec.orion360.licensing;

import android.content.Context;

import fi.solnotec.log.Logger;
import fi.solnotec.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Helper class to verify licenses from assets, raw resources, or files.
 *
 * Intended usage:
 * <pre>
 * LicenseVerifier lv = new LicenseVerifier(context, source);
 * lv.verify();
 * if (lv.getLicenseStatus() == LicenseStatus.OK) {
 *     // successfully verified license
 * }
 * </pre>
 */
public final class LicenseVerifier {
	/**
	 * Logs under the manager's tag.
	 */
	public static final String	TAG  = "LicenseManager";

	private Context mContext;
	private LicenseSource 		mSource;
	private LicenseStatus 		mLicenseStatus   = LicenseStatus.NOK_UNVERIFIED;
	private HashMap<String, String>	mMessage	 = null;	/** key-value messages contained in a verified license */

	public LicenseVerifier(Context context, LicenseSource source)
	{
		mContext = context;
		mSource = source;
	}

	/**
	 * Dispatches on the uri prefix. An unknown prefix leaves the status NOK_UNVERIFIED.
	 */
	public void verify() {
		if (mSource.uri.startsWith("file://")) {
			verifyLicenseFromFile();
		} else if (mSource.uri.startsWith("asset://")) {
			verifyLicenseFromAsset();
		} else if (mSource.uri.startsWith("android.resource://")) {
			verifyLicenseFromResource();
		}
	}

	public LicenseStatus getLicenseStatus() { return this.mLicenseStatus; }
	public LicenseSource getLicenseSource() { return this.mSource; }

	/**
	 * Null until a verification returns OK.
	 */
	public HashMap<String, String> getLicenseMessage() { return this.mMessage; }

	/**
	 * Verifies the license file of the source.
	 *
	 * @return true if and only if the license was successfully verified, i.e. status is OK.
	 */
	public boolean verifyLicenseFromFile() {
		InputStream inputStream = null;
		try {
			// the source uri carries a file:// scheme prefix
			String path = mSource.uri.startsWith("file://") ? mSource.uri.substring("file://".length()) : mSource.uri;
		    inputStream = new BufferedInputStream(new FileInputStream(path));
			byte[] licenseBytes = FileUtils.readFully(inputStream);
			return verifyLicenseBytes(licenseBytes);
		} catch (IOException e) {
			// Open or read failures map to ERROR_IO, and the native check never runs.
			mLicenseStatus = LicenseStatus.ERROR_IO;
			return false;
		} finally {
			// A close failure is only logged and changes neither the status nor the result.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.logE(TAG, android.util.Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * Verifies the license file of the source in assets.
	 *
	 * @return true if and only if the license was successfully verified, i.e. status is OK.
	 */
	public boolean verifyLicenseFromAsset() {
		InputStream inputStream = null;
		try {
			// Assets are opened by name, not by uri.
			inputStream = mContext.getAssets().open(mSource.name);
			byte[] licenseBytes = FileUtils.readFully(inputStream);
			return verifyLicenseBytes(licenseBytes);
		} catch (IOException e) {
			mLicenseStatus = LicenseStatus.ERROR_IO;
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.logE(TAG, android.util.Log.getStackTraceString(e));
				}
			}
		}
	}

	/**
	 * Verifies the license file of the source in a raw resource.
	 *
	 * @return true if and only if the license was successfully verified, i.e. status is OK.
	 */
	public boolean verifyLicenseFromResource() {
		InputStream inputStream = null;
		try {
			// Raw resources are opened by resID. A source built from a file or asset has 0 here.
			inputStream = mContext.getResources().openRawResource(mSource.resID);
			byte[] licenseBytes = FileUtils.readFully(inputStream);
			return verifyLicenseBytes(licenseBytes);
		} catch (IOException e) {
			mLicenseStatus = LicenseStatus.ERROR_IO;
			return false;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Logger.logE(TAG, android.util.Log.getStackTraceString(e));
				}
			}
		}
	}

	public boolean verifyLicenseBytes(byte[] licenseBytes) {
		int status = nativeVerifyLicense(licenseBytes);
		// An unknown native code leaves the status null, not OK, so false is returned.
		mLicenseStatus = LicenseStatus.fromValue(status);
		if (mLicenseStatus == LicenseStatus.OK)
		{
			// Messages are fetched only after an OK result, and a new map replaces any earlier
			// one.
			mMessage = new HashMap<String, String>();
			int n_message = nativeGetLicenseMessageCount();
			for (int n=0; n<n_message; ++n)
			{
				mMessage.put(nativeGetLicenseMessageKey(n), nativeGetLicenseMessageValue(n));
			}
			return true;
		}
		return false;
	}

	private native int nativeVerifyLicense(byte[] licenseBytes);
	private native int nativeGetLicenseMessageCount();
    private native String nativeGetLicenseMessageKey(int n);
    private native String nativeGetLicenseMessageValue(int n);
}
