/*
 * Keeps one app-wide expiry alarm for the secure area. refreshTimer reads the server's "now" and
 * "secureAreaValidUntil" times, waits for their difference and then asks the registered activity
 * to refresh. Both times come from the same server response, so the device clock's offset does not
 * change the wait.
 */
package de.symetix.mappecc.client.android.timer;

import android.os.CountDownTimer;
import android.text.format.Time;
import android.util.Log;

import de.symetix.mappecc.client.android.ui.LinearSpaceActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureTimer {

    private CountDownTimer countDownTimer;
    private static SecureTimer instance = null;
    private LinearSpaceActivity currentActivity;

    private SecureTimer() {

    }

    public static SecureTimer getInstance() {
        if (instance == null) {
            instance = new SecureTimer();
        }
        return instance;
    }

    /**
     * Any pending timer is cancelled first, so at most one is active; a null argument only
     * cancels.
     */
    public void refreshTimer(JSONObject secureAreaInfo) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (secureAreaInfo != null) {
            long diff = 0;
            try {
                String now = secureAreaInfo.getString("now");
                String secureAreaValidUntil = secureAreaInfo.getString("secureAreaValidUntil");
                // Example: now 10:00:00 and validUntil 10:05:00 give a diff of 300000 ms.
                diff = this.getTimeDifferenceInMS(now, secureAreaValidUntil);
            } catch (JSONException e) {
                // If a field is missing, the error is logged and no new timer is set; the earlier
                // timer is already cancelled.
                Log.e("SecureTimer", "Wrong secureAreaInfo JsonObject: " + secureAreaInfo, e);
                return;
            }
            if (diff > 0) {
                // single tick: fires once when the secure area expires
                countDownTimer = new CountDownTimer(diff, diff) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        SecureTimer.this.refreshCurrentActivity();
                    }
                }.start();
            } else {
                // A validity that is already expired or zero-length triggers the refresh at once.
                this.refreshCurrentActivity();
            }
        }

    }

    private void refreshCurrentActivity() {
        // With no registered activity, the expiry is dropped.
        if (this.currentActivity != null) {
            this.currentActivity.refreshActivity(true);
        }
    }

    private long getTimeDifferenceInMS(String firstServerTime, String validUntilTime) {
        Time firstTime = new Time();
        firstTime.parse3339(firstServerTime);
        long firstMillis = firstTime.toMillis(false);
        Time validUntil = new Time();
        validUntil.parse3339(validUntilTime);
        long validUntilMillis = validUntil.toMillis(false);
        // Both strings are parsed as RFC 3339 timestamps; a positive result means the area is
        // still valid.
        return validUntilMillis - firstMillis;
    }

    public void setCurrentActivity(LinearSpaceActivity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
