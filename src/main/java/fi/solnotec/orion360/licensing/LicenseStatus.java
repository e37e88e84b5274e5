package fi.solnotec.orion360.licensing;

/**
 * Possible status values for the license verification process.
 */
public enum LicenseStatus {

	/** License is invalid */
	NOK_INVALID_LICENSE(1),

	/** License is valid */
	OK(0),

	/** License has not been verified */
	NOK_UNVERIFIED(-1),

	/** License has expired */
	NOK_EXPIRED(-2),

	/** Invalid package name */
	NOK_INVALID_PACKAGE(-3),

	/** Invalid Android version */
	NOK_INVALID_OS(-4),

	NOK_INVALID_VERSION(-5),

	/** Could not read file or other resource */
	ERROR_IO(-20),

	/** Internal error */
	ERROR_INTERNAL(-21);

	/**
	 * Returns the LicenseStatus corresponding to the native return value,
	 * or null if it could not be found.
	 */
	public static LicenseStatus fromValue(int value) {
		// Linear scan. An unknown code returns null, and verifyLicenseBytes stores that as the
		// status.
		LicenseStatus[] values = values();
		for (LicenseStatus v : values)
			if (v.code == value) {
				return v;
			}
		return null;
	}

	/**
	 * Matches the native verifier's return value. 0 is OK, and every other code is a failure.
	 */
	public final int code;
	LicenseStatus(int code) {
		this.code = code;
	}
}
