package fi.solnotec.orion360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fi.solnotec.orion360.licensing.LicenseSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * OrionContext.init with an activity verifies the given licence and then searches the assets;
 * the native stand-in refuses every licence, so nothing valid is found, and destroy releases it.
 */
@RunWith(RobolectricTestRunner.class)
public class OrionContextTest {

    @Test
    public void initFindsNoValidLicenceAndDestroyReleases() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File licence = new File(activity.getFilesDir(), "app.lic");
        Files.write(licence.toPath(), "not a licence".getBytes("UTF-8"));
        String uri = "file://" + licence.getAbsolutePath();

        OrionContext.init(activity, new LicenseSource(uri, licence.getName(), "", 0));
        assertTrue(OrionContext.isReady());
        assertFalse(OrionContext.isLicenseValid());
        // One report line per verified source: the refused file (the assets hold no licence).
        assertEquals(Collections.singletonList(uri + ": NOK_INVALID_LICENSE"),
                OrionContext.getLicenseVerificationReports());
        assertEquals(1, OrionContext.getControllers().getControllerCount());

        OrionContext.destroy();
        assertFalse(OrionContext.isReady());
        assertNull(OrionContext.getSensorFusion());
        assertEquals(0, OrionContext.getControllers().getControllerCount());
    }
}
