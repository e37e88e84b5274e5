/*
 * Checks the round trip between SolnotecBaseApplication and NetworkStatusAlertActivity. Showing
 * the alert starts the activity with an alert dialog; hiding it sends another intent after which
 * the activity is finishing.
 */
package fi.solnotec.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import fi.solnotec.app.SolnotecBaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = SolnotecBaseApplication.class)
public class NetworkStatusAlertActivityTest {

    @Test
    public void applicationShowsTheAlertAndHidesIt() {
        SolnotecBaseApplication app = (SolnotecBaseApplication) RuntimeEnvironment.getApplication();

        app.showNetworkStatusAlert();
        // Robolectric only records started activities, so the test builds the activity from the
        // recorded intent itself.
        Intent show = shadowOf(app).getNextStartedActivity();
        ActivityController<NetworkStatusAlertActivity> alert =
                Robolectric.buildActivity(NetworkStatusAlertActivity.class, show).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No network connection", shadowOf(dialog).getTitle().toString());
        assertFalse(alert.get().isFinishing());

        app.hideNetworkStatusAlert();
        // The hide intent is passed with newIntent to the activity that already exists rather than
        // to a new one, and the next assertion expects it to finish.
        alert.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(alert.get().isFinishing());
    }
}
