/*
 * Builds MainActivity with no qualifier and checks that it runs under the manifest's application
 * class and that a visible LoginFragment is among its fragments.
 */
package fi.solnotec.template.main;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import fi.solnotec.template.ui.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The default configuration is the spot app, which starts at the login. */
    @Test
    public void startsAtTheLoginThroughTheManifestApplication() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(MyApplication.getInstance(), activity.getApplication());
        boolean login = false;
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // |= keeps the flag true once any fragment matches, so the order of the fragments does
            // not matter.
            login |= fragment instanceof LoginFragment && fragment.isVisible();
        }
        assertTrue(login);
    }
}
