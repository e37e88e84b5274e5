package fi.solnotec.licensing;

/**
 * Results of the license message and signature checks in {@link LicenseAnalyzer}.
 */
public enum LicenseStatus
{
	/** The message part is valid for the package */
	ACCESS_DENIED_VALID_MESSAGE,

	/** The signature matches the message part */
	ACCESS_DENIED_VALID_SIGNATURE,

	/** No license, or no packagename field in it */
	ACCESS_DENIED_LICENSE_NOT_FOUND,

	/** The license does not cover the package */
	ACCESS_DENIED_INVALID_LICENSE,

	/** The license has no message part */
	INVALID_MESSAGE_NOT_FOUND,

	/** The license has no signature part */
	INVALID_SIGNATURE_NOT_FOUND,

	/** The signature could not be decoded or deciphered */
	INVALID_SIGNATURE,

	/** The signature does not match the message part */
	INVALID_SIGNATURE_MISMATCH,

	/** Internal error */
	ERROR_INTERNAL
}
