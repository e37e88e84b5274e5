/*
 * Checks FileUtils' extension lookup and interrupted stream copy, and StringUtil's byte-count
 * formatting, against fixed expected results.
 */
package fi.solnotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class FileUtilsTest {

    @Test
    public void getExtensionWithAndWithoutDot() {
        assertEquals(".M4A", FileUtils.getExtension("clip.M4A", true));
        assertEquals("M4A", FileUtils.getExtension("/sdcard/clip.M4A", false));
        // A dot in a directory name does not count: a last path segment with no dot gives an empty
        // extension.
        assertEquals("", FileUtils.getExtension("/sdcard/dir.v2/clip", true));
    }

    @Test
    public void saveFullyStoppedByListenerReturnsNegative() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[20000]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int result = FileUtils.saveFully(in, out, new FileUtils.ProgressListener() {
            @Override
            public boolean onProgressUpdate(int progress, int total) {
                // Returning false at the first progress report asks saveFully to stop copying.
                return false;
            }
        }, 20000);
        // A stopped copy must return a negative value and leave fewer than all 20000 bytes
        // written.
        assertTrue(result < 0);
        assertTrue(out.size() < 20000);
    }

    @Test
    public void humanReadableByteCount() {
        assertEquals("999 B", StringUtil.getHumanReadableByteCount(999, true));
        // With false the units are binary: 1536 / 1024 = 1.5 KiB; with true they are decimal, so
        // 1920000 / 1000000 = 1.92 shows as 1.9 MB.
        assertEquals("1.5 KiB", StringUtil.getHumanReadableByteCount(1536, false));
        assertEquals("1.9 MB", StringUtil.getHumanReadableByteCount(1920000, true));
    }
}
