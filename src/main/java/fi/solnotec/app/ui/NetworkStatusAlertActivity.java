/*
 * Shows a non-cancelable alert that the network connection is lost, with one button that opens the
 * wireless settings and one that just closes it. Both a fresh launch and a new intent go through
 * handleIntent. Any action other than SHOW finishes the activity. SHOW builds the dialog once and
 * shows it again on later calls. onDestroy dismisses the dialog so it is not left attached to a
 * destroyed activity.
 */
package fi.solnotec.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import fi.solnotec.app.R;
import fi.solnotec.log.Logger;

/**
 * Tells the user that the network connection is lost. Started by the application with the
 * SHOW action; the HIDE action closes it.
 */
public class NetworkStatusAlertActivity extends Activity {

    public static final String ACTION_SHOW = "fi.solnotec.app.ui.NetworkStatusAlertActivity.SHOW_NETWORK_STATUS_ALERT";
    public static final String ACTION_HIDE = "fi.solnotec.app.ui.NetworkStatusAlertActivity.HIDE_NETWORK_STATUS_ALERT";

    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        Logger.logF();
        // HIDE, a null action and any unknown action all end here, so an alert already on screen
        // closes with the activity.
        if (!ACTION_SHOW.equals(intent.getAction())) {
            finish();
            return;
        }
        // Built once per activity instance, so a repeated SHOW arriving through onNewIntent reuses
        // this dialog instead of stacking a second one.
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.network_no_network_title)
                    .setMessage(R.string.network_no_network_msg)
                    .setPositiveButton(R.string.network_no_network_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            // Finishing after opening the settings removes the alert; it comes
                            // back only with a new SHOW intent.
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.network_no_network_negative_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Null when the activity was finished before any SHOW arrived.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
