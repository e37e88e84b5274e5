/*
 * Checks licence verification that needs no key: the package-name test on a parsed message, and
 * how raw licence bytes are split into message and signature. check builds a message map holding
 * only the packagename entry, with its comma-separated patterns split into a list. It passes that
 * map to verifyLicenseMessageValidity with the app's package name.
 */
package fi.solnotec.licensing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class LicenseAnalyzerTest {

    private static LicenseStatus check(String declared, String packageName) {
        HashMap<String, ArrayList<String>> message = new HashMap<String, ArrayList<String>>();
        // A declared list such as com.other,fi.solnotec.* becomes two patterns, and a match with
        // any one of them is enough, as the second assert shows.
        message.put("packagename", new ArrayList<String>(Arrays.asList(declared.split(","))));
        return LicenseAnalyzer.verifyLicenseMessageValidity(message, packageName);
    }

    @Test
    public void packageNameMatchesExactlyOrByWildcards() {
        assertEquals(LicenseStatus.ACCESS_DENIED_VALID_MESSAGE, check("fi.solnotec.spot", "fi.solnotec.spot"));
        assertEquals(LicenseStatus.ACCESS_DENIED_VALID_MESSAGE, check("com.other,fi.solnotec.*", "fi.solnotec.spot"));
        assertEquals(LicenseStatus.ACCESS_DENIED_VALID_MESSAGE, check("*.solnotec.*", "fi.solnotec.spot"));
        // A wildcard may span several name segments, so fi.*.spot covers solnotec.a in the middle.
        // The pattern must still cover the whole name, so fi.solnotec.spot.demo is refused below.
        assertEquals(LicenseStatus.ACCESS_DENIED_VALID_MESSAGE, check("fi.*.spot", "fi.solnotec.a.spot"));

        assertEquals(LicenseStatus.ACCESS_DENIED_INVALID_LICENSE, check("fi.solnotec.spot", "fi.solnotec.spot2"));
        assertEquals(LicenseStatus.ACCESS_DENIED_INVALID_LICENSE, check("fi.*.spot", "fi.solnotec.spot.demo"));
        assertEquals(LicenseStatus.ACCESS_DENIED_INVALID_LICENSE, check("com.*", "fi.solnotec.spot"));
    }

    @Test
    public void missingLicenseOrPackageFieldIsNotFound() {
        HashMap<String, ArrayList<String>> message = new HashMap<String, ArrayList<String>>();
        message.put("logo", new ArrayList<String>(Arrays.asList("none")));
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND, LicenseAnalyzer.verifyLicenseMessageValidity(message, "fi.solnotec.spot"));
        assertEquals(LicenseStatus.ACCESS_DENIED_LICENSE_NOT_FOUND, LicenseAnalyzer.verifyLicenseMessageValidity(null, "fi.solnotec.spot"));
    }

    @Test
    public void parserSplitsMessageAndSignatureAtEmptyLine() {
        byte[] license = "packagename=fi.*\r\nlogo=none\r\n\r\n QUJD\nREVG\n\n".getBytes(StandardCharsets.US_ASCII);
        // Results are offset and length. The 29 bytes cover both message lines with their CRLFs.
        // The signature starts at 32, after the blank line's CRLF and the leading space. Its 9
        // bytes span the two four-character lines and the newline between them, without the
        // trailing newlines.
        assertArrayEquals(new int[] { 0, 29 }, LicenseParser.findMessagePart(license));
        assertArrayEquals(new int[] { 32, 9 }, LicenseParser.findSignaturePart(license));

        // No key is needed: a missing part is reported before the signature is checked
        byte[] noSeparator = "packagename=fi.*\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals(LicenseStatus.INVALID_MESSAGE_NOT_FOUND, LicenseAnalyzer.verifyLicenseSignatureValidity(noSeparator, null, null));
        byte[] noSignature = "packagename=fi.*\n\n \n".getBytes(StandardCharsets.US_ASCII);
        assertEquals(LicenseStatus.INVALID_SIGNATURE_NOT_FOUND, LicenseAnalyzer.verifyLicenseSignatureValidity(noSignature, null, null));
    }
}
