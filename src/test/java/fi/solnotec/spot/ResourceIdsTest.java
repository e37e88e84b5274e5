/*
 * Reads the R.txt file that aapt writes under target/android and checks by reflection that each
 * int resource id equals the matching static field of the nested fi.solnotec.spot.R class.
 */
package fi.solnotec.spot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** aapt's R.txt must give every resource the id of the committed R classes. */
public class ResourceIdsTest {

    @Test
    public void aaptIdsMatchCommittedR() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("target/android/R.txt"));
        assertTrue(lines.size() > 0);
        for (String line : lines) {
            // A line splits into at most four fields: kind, type, name and value. Styleable
            // entries and other kinds, such as int[], are skipped.
            String[] f = line.split(" ", 4);
            if (!f[0].equals("int") || f[1].equals("styleable")) {
                continue;
            }
            Class<?> type = Class.forName("fi.solnotec.spot.R$" + f[1]);
            // Long.decode followed by a cast keeps the same 32 bits for hex ids above 0x7fffffff,
            // which an int parse would reject.
            assertEquals(line, (int) Long.decode(f[3]).longValue(), type.getField(f[2]).getInt(null));
        }
    }
}
