package fi.solnotec.licensing;

import android.util.Base64;

import fi.solnotec.log.Logger;
import fi.solnotec.util.ByteArrayUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Utility functions to perform fine grain processing on licenses.
 */
public class LicenseAnalyzer
{
	/**
	 * Verifies that the message portion of the license is valid.
	 * This does not assume the size of the identifiers.
	 *
	 * @param licenseMessage Decoded license fields and values
	 * @param packagename Package name derived from the Android Context that the application identifies with
	 * @return ACCESS_DENIED_VALID_MESSAGE if valid
	 */
	public static final LicenseStatus verifyLicenseMessageValidity(HashMap<String, ArrayList<String>> licenseMessage, String packagename)
	{
		LicenseStatus status;
		if (licenseMessage == null)
		{
			status = LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
		}
		else
		{
			ArrayList<String> declaredPackageNames = licenseMessage.get("packagename");
			if (declaredPackageNames != null)
			{
				for (String declaredPackageName : declaredPackageNames)
				{
					String unmatchedPackageName = packagename;

					boolean wildcardEnabled = false;
					int declaredPackageNameIndex = 0;
					while (true)
					{
						int declaredPackageNameWildcardIndex = declaredPackageName.indexOf('*', declaredPackageNameIndex);
						if (declaredPackageNameWildcardIndex == -1)
						{
							// No more wildcards found, take all rest of declared name
							String declaredPart = declaredPackageName.substring(declaredPackageNameIndex);

							if (wildcardEnabled)
							{
								// * is taken as far to the right as possible, so the rest must end the package name
								int idx = unmatchedPackageName.lastIndexOf(declaredPart);
								if (idx != -1 && unmatchedPackageName.substring(idx).equals(declaredPart)) // If it has been found
								{
									return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
								}
								else
								{
									// * at the beginning matched some actual characters, but now the whole expression does not
									break;
								}
							}
							else
							{
								// Check if unmatched part and rest of the declared name match exactly
								if (unmatchedPackageName.equals(declaredPart))
								{
									return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
								}
								else
								{
									break;
								}
							}
						}
						else
						{
							// Handle next wildcard
							String declaredPart = declaredPackageName.substring(declaredPackageNameIndex, declaredPackageNameWildcardIndex);

							if (wildcardEnabled)
							{
								// Let the previous * consume everything up to the first occurrence of the declared part
								int idx = unmatchedPackageName.indexOf(declaredPart);
								if (idx == -1)
								{
									break;
								}
								else
								{
									// Advance to the part that begins with what the next declared part should be
									unmatchedPackageName = unmatchedPackageName.substring(idx);
								}
							}

							// See if the part between two wildcards is present in the unmatched part without any intervening wildcards
							if (unmatchedPackageName.startsWith(declaredPart))
							{
								// Advance unmatched string pointer and search for next part
								declaredPackageNameIndex = declaredPackageNameWildcardIndex + 1;
								unmatchedPackageName = unmatchedPackageName.substring(declaredPart.length());
								if (declaredPackageNameIndex >= declaredPackageName.length())
								{
									return LicenseStatus.ACCESS_DENIED_VALID_MESSAGE;
								}
								// There are further parts that can be matched with wildcards
								wildcardEnabled = true;
								continue;
							}

							// The part between two wildcards was not found
							break;
						}
					}
				}

				status = LicenseStatus.ACCESS_DENIED_INVALID_LICENSE;
			} // if (declaredPackageNames != null)
			else
			{
				// No packagename field
				status = LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
			}
		}

		return status;
	}

	/**
	 * Verifies that the signature of the license matches its message portion.
	 *
	 * @param licenseBytes Full license file contents
	 * @param salt Salt content, can be null if none is used
	 * @param pubkey Public key
	 * @return ACCESS_DENIED_VALID_SIGNATURE if valid
	 */
	public static final LicenseStatus verifyLicenseSignatureValidity(byte[] licenseBytes, byte[] salt, RSAPublicKey pubkey)
	{
		LicenseStatus status;
		if (licenseBytes == null)
		{
			status = LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND;
		}
		else
		{
			int[] messagepartindex = LicenseParser.findMessagePart(licenseBytes);
			if (messagepartindex == null)
			{
				status = LicenseStatus.INVALID_MESSAGE_NOT_FOUND;
			}
			else
			{
				int[] signatureindex = LicenseParser.findSignaturePart(licenseBytes);
				if (signatureindex == null)
				{
					status = LicenseStatus.INVALID_SIGNATURE_NOT_FOUND;
				}
				else
				{
					byte[] base64decodedSignature = null;
					try
					{
						base64decodedSignature = Base64.decode(licenseBytes, signatureindex[0], signatureindex[1], Base64.DEFAULT);
					}
					catch (IllegalArgumentException e)
					{
						// Contents were invalid and could not be decoded
					}
					if (base64decodedSignature == null)
					{
						status = LicenseStatus.INVALID_SIGNATURE;
					}
					else
					{
						try
						{
							byte[] decryptedbytes = CryptUtils.runCipher(false, pubkey, pubkey.getModulus().bitLength(), "RSA/ECB/PKCS1Padding", base64decodedSignature);
							byte[] calculateddigest = CryptUtils.generateDigest("SHA-512", salt, licenseBytes, messagepartindex[0], messagepartindex[1]);

							status = ByteArrayUtils.equals(calculateddigest, decryptedbytes) ? LicenseStatus.ACCESS_DENIED_VALID_SIGNATURE : LicenseStatus.INVALID_SIGNATURE_MISMATCH;
						}
						catch (InvalidKeyException e)
						{
							// Should not occur
							status = LicenseStatus.ERROR_INTERNAL;
						}
						catch (NoSuchAlgorithmException e)
						{
							// Should not occur
							status = LicenseStatus.ERROR_INTERNAL;
						}
						catch (NoSuchPaddingException e)
						{
							// Should not occur
							status = LicenseStatus.ERROR_INTERNAL;
						}
						catch (IllegalBlockSizeException e)
						{
							status = LicenseStatus.ERROR_INTERNAL;
						}
						catch (BadPaddingException e)
						{
							Logger.logW("LicenseAnalyzer", "Invalid cipher");
							status = LicenseStatus.INVALID_SIGNATURE;
						}
					}
				} // else if (signatureindex == null)
			} // else if (messagepartindex == null)
		} // if (licenseBytes == null)

		return status;
	}
}
