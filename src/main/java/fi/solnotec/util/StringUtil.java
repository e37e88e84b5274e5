package fi.solnotec.util;

import java.util.List;
import java.util.Locale;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Formats a byte count with one decimal and a unit prefix, e.g. 1536 gives "1.5 KiB".
     *
     * @param bytes Number of bytes
     * @param si    true for SI units (powers of 1000: kB, MB, ...), false for binary units
     *              (powers of 1024: KiB, MiB, ...)
     * @return The count as text; below one kilo unit it is "<bytes> B"
     */
    public static String getHumanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * Joins the strings in order with the separator between them.
     */
    public static String join(String separator, List<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(strings.get(i));
        }
        return sb.toString();
    }
}
