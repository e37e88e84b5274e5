package fi.solnotec.licensing;

/**
 * Finds the parts of a license file.
 *
 * A license is text: first the message lines, then an empty line, then the Base64 signature
 * of the message, which may span several lines. The message part is everything before the
 * empty line, including the line break that ends its last line.
 */
public class LicenseParser
{
	/**
	 * Finds the message part.
	 *
	 * @param licenseBytes Full license file contents
	 * @return {offset, length} of the message part, or null if there is no empty line after it
	 */
	public static int[] findMessagePart(byte[] licenseBytes)
	{
		int emptyLineIndex = findEmptyLine(licenseBytes);
		if (emptyLineIndex <= 0)
		{
			return null;
		}
		return new int[] { 0, emptyLineIndex };
	}

	/**
	 * Finds the signature part, without the white space around it.
	 *
	 * @param licenseBytes Full license file contents
	 * @return {offset, length} of the signature part, or null if nothing follows the empty line
	 */
	public static int[] findSignaturePart(byte[] licenseBytes)
	{
		int emptyLineIndex = findEmptyLine(licenseBytes);
		if (emptyLineIndex == -1)
		{
			return null;
		}

		int start = emptyLineIndex;
		int end = licenseBytes.length;
		while (start < end && isWhitespace(licenseBytes[start]))
		{
			start++;
		}
		while (end > start && isWhitespace(licenseBytes[end - 1]))
		{
			end--;
		}
		if (start == end)
		{
			return null;
		}
		return new int[] { start, end - start };
	}

	/**
	 * Returns the index where the first empty line ("\n" or "\r\n") begins, or -1 if there is none.
	 */
	private static int findEmptyLine(byte[] bytes)
	{
		int lineStart = 0;
		while (lineStart < bytes.length)
		{
			int i = lineStart;
			if (bytes[i] == '\r')
			{
				i++;
			}
			if (i < bytes.length && bytes[i] == '\n')
			{
				return lineStart;
			}
			while (i < bytes.length && bytes[i] != '\n')
			{
				i++;
			}
			lineStart = i + 1;
		}
		return -1;
	}

	private static boolean isWhitespace(byte b)
	{
		return b == ' ' || b == '\t' || b == '\r' || b == '\n';
	}
}
