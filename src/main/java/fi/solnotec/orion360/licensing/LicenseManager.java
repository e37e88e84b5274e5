package fi.solnotec.orion360.licensing;

import android.content.Context;

import fi.solnotec.log.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds license sources in files, assets and raw resources, and verifies them one at a time
 * through LicenseVerifier.
 */
public class LicenseManager
{
	/** log identifier */
	protected static String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();
	
	/** default license resource file suffix */
	public static final String DEFAULT_SUFFIX_LICENSE_RESOURCE = "_lic";

	/** default license file suffix */
	public static final String DEFAULT_SUFFIX_LICENSE = ".lic";
	
	private Map<String, String>				mLicenseMessage				= new HashMap<String, String>();
	private int                             mValidLicenseCount          = 0;                                /** how many valid licenses wa found */
	private ArrayList<String>               mLicenseVerificationReports  = new ArrayList<String>();

	/**
	 * Returns the internal list itself, so changes made by the caller show up here.
	 */
	public ArrayList<String> getLicenseVerificationReports()
    {
        return mLicenseVerificationReports;
    }

    public boolean isLicenseValid()
	{
		// Reflects only the most recent verifyLicense call, since that call resets the count.
		return ( mValidLicenseCount > 0 );
	}
	
	public String getLicenseMessageByKey(String key) 
	{
		String val = mLicenseMessage.get(key);
		// A missing key gives an empty string, never null.
		if (val == null)
			val = "";
		return val;
	}

	
    /**
     * Find all license files with DEFAULT_SUFFIX_LICENSE from given root path.
     * 
     * @param rootPath
     * @param includeSubFolders true for traversing sub folders
     * @return a list of LicenseSources for initializing LicenseVerfier
     */
	public List<LicenseSource> findLicensesFromPath(String rootPath, boolean includeSubFolders)
	{		
		List<LicenseSource> ret = new ArrayList<LicenseSource>();
		// Depth 1 lists only rootPath's direct entries: root/a.lic is found, root/sub/b.lic is
		// not. 256 bounds the recursion.
		findLicensesFromPath(rootPath, includeSubFolders ? 256 : 1, ret);
		return ret;
	}
	
	private void findLicensesFromPath(String path, int depth, List<LicenseSource> licenseSources)
	{		
		File f = new File(path);
		// Files are matched regardless of depth, so a rootPath that is itself a .lic file is
		// returned alone.
		if (f.isFile())
		{
			// The suffix check ignores case, so "KEY.LIC" matches too.
			if (path.toLowerCase(Locale.US).endsWith(LicenseManager.DEFAULT_SUFFIX_LICENSE))
			{
				licenseSources.add(LicenseSource.fromFile(f));
			}
		}
		else if (f.isDirectory() && depth>0)
		{
			String[] list = f.list();
			// list() returns null when the directory cannot be read; nothing is added then.
			if (list==null)
			{
				return;
			}
			for (String filename : list)
			{
				String nextPath = path + File.separator + filename;
				findLicensesFromPath(nextPath, depth-1, licenseSources);
			}
		}
	}
	
	/**
     * Find all license files with DEFAULT_SUFFIX_LICENSE from assets root.
     * 
     * @param context
     * @return a list of LicenseSources for initializing LicenseVerfier
     */
	public List<LicenseSource> findLicensesFromAssets(Context context) 
	{
		List<LicenseSource> licenseUris = new ArrayList<LicenseSource>();
		try {
		    // Only the assets root is searched, not subfolders.
		    String[] assetFilenames = context.getAssets().list(""); // from assets root
		    for (String assetFilename : assetFilenames)
		    {
		    	if (assetFilename.toLowerCase(Locale.US).endsWith(LicenseManager.DEFAULT_SUFFIX_LICENSE))
		    	{
		    		licenseUris.add(LicenseSource.fromAsset(assetFilename));
		    	}
		    }
		} catch (IOException e) {
			// A listing failure is logged, and an empty list is returned.
			Logger.logE(TAG, android.util.Log.getStackTraceString(e));
		}
		return licenseUris;
	}
	
	/**
     * Find all license files with DEFAULT_SUFFIX_LICENSE_RESOURCE from raw resources root.
     * 
     * @param context
     * @return a list of LicenseSources for initializing LicenseVerfier
     */
	public List<LicenseSource> findLicensesFromRawResources(Context context) 
	{
		List<LicenseSource> licenseUris = new ArrayList<LicenseSource>();
				
		/* #java hax to find license files .. This assumes that all license files are located in raw resources. */
		String rawClassname = context.getPackageName() + ".R$raw";				
		try {
			// R$raw holds one static int per raw resource, so getInt(null) reads the ID. Names are
			// compared case-sensitively.
			Class<?> rawR = Class.forName(rawClassname);
			Field[] fields = rawR.getFields();
			for (Field field : fields) 
			{				
			    String rid = field.getName();
			    if (rid.endsWith(LicenseManager.DEFAULT_SUFFIX_LICENSE_RESOURCE))
			    	licenseUris.add(LicenseSource.fromResource(context.getPackageName(), field.getName(), rawClassname, field.getInt(null)));
			}
		} catch (ClassNotFoundException e) {
			// the package has no raw resources
		} catch (IllegalArgumentException e) {
			Logger.logE(TAG, android.util.Log.getStackTraceString(e));
		} catch (IllegalAccessException e) {
			Logger.logE(TAG, android.util.Log.getStackTraceString(e));
	    }
		return licenseUris;
	}		
	
	/**
	 * Verifies one license file at a time.
	 * 
	 * @param context
	 * @param source
	 * @return LicenseVerifier with detailed license file info.
	 */
	public LicenseVerifier verifyLicense(Context context, LicenseSource source)
	{
		// Reset first so a failed check clears an earlier success.
		mValidLicenseCount = 0;
		LicenseVerifier verifier = new LicenseVerifier(context, source);
		verifier.verify();
		mLicenseVerificationReports.add(source.uri + ": " + verifier.getLicenseStatus());
		if (verifier.getLicenseStatus() == LicenseStatus.OK)
		{
			mValidLicenseCount = 1;
			mLicenseMessage = verifier.getLicenseMessage();
		}
		
		return verifier;
	}
	
}
