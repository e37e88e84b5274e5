/*
 * Describes one license location: each factory builds a uri whose scheme prefix picks how
 * LicenseVerifier.verify reads it, while name and resID hold what the asset and raw-resource
 * readers open.
 */
package fi.solnotec.orion360.licensing;

import java.io.File;

public class LicenseSource
{
	public String uri;
	public String name;
	public String className;
	/**
	 * Zero for file and asset sources; only the raw-resource reader uses it.
	 */
	int     resID;

	static LicenseSource fromFile(File f)
	{
		return new LicenseSource("file://"+f.getAbsolutePath(), f.getName(), "", 0);
	}

	static LicenseSource fromAsset(String filename)
	{
		return new LicenseSource("asset://"+filename, filename, "", 0);
	}

	static LicenseSource fromResource(String packageName, String name, String className, int resID)
	{
		return new LicenseSource("android.resource://"+packageName+"/"+resID, name, className, resID);
	}

	public LicenseSource() { }

	public LicenseSource(String uri, String name, String className, int resID)
	{
		this.uri = uri;
		this.name = name;
		this.className = className;
		this.resID = resID;
	}
}
