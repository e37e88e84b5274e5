/*
 * Process-wide clock that prefers NTP time. initialize asks a public NTP pool once in the
 * background, and getTime returns the device wall-clock time until that request has succeeded. The
 * two flags stop a second request from starting while one runs or after a success; after a failure
 * initialize may be called again.
 */
package fi.solnotec.template.main;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.Date;

public class SntpBasedTime {

    private static final String SNTP_HOST_SERVER_NAME = "0.pool.ntp.org";
    private static final int TIMEOUT_MILLIS = 3000;

    private static SntpClient mSntpClient;

    private static boolean mNtpTimeAvailable;
    private static boolean mNtpTimeRequesting;

    static {
        mSntpClient = new SntpClient();
        mNtpTimeAvailable = false;
        mNtpTimeRequesting = false;
    }

    public static Date getTime() {
        Date currentTimeDate;
        if(mNtpTimeAvailable) {
            // Adds the monotonic time since the NTP reading: an NTP time T taken at
            // elapsedRealtime 1000 gives T + 5000 when elapsedRealtime is 6000, unaffected by
            // later changes to the device clock.
            long now = mSntpClient.getNtpTime() + SystemClock.elapsedRealtime() - mSntpClient.getNtpTimeReference();
            currentTimeDate = new Date(now);
        }
        else {
            currentTimeDate = new Date();
        }

        return currentTimeDate;
    }

    public static void initialize() {

        if (mNtpTimeAvailable || mNtpTimeRequesting) {
            return;
        }
        mNtpTimeRequesting = true;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {
                return mSntpClient.requestTime(SNTP_HOST_SERVER_NAME, TIMEOUT_MILLIS);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mNtpTimeAvailable = result;
                mNtpTimeRequesting = false;
            }
        }.execute();
    }

}
