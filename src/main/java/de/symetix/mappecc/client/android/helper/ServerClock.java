/*
 * Stores the difference between server and device time so that the current server time can be
 * estimated later without asking the server again. The offset stays null until a server time has
 * been set.
 */
package de.symetix.mappecc.client.android.helper;

import android.text.format.Time;

public class ServerClock {
    private Long offsetMillis;

    public void setCurrentServerTime(Time serverTimeNow) {
        long clientMillis = getClientTimeMillis();
        long serverMillis = serverTimeNow.toMillis(false);
        // A server time of 10:00:05 read at device time 10:00:00 gives an offset of +5000 ms.
        offsetMillis = serverMillis - clientMillis;
    }

    private long getClientTimeMillis() {
        Time clientTime = new Time();
        clientTime.setToNow();
        return clientTime.toMillis(false);
    }

    public Long getOffsetMillis() {
        return offsetMillis;
    }

    /**
     * Returns null until setCurrentServerTime has run. Callers such as isCurrentTokenExpired then
     * fall back to the device clock.
     */
    public Time getServerTime() {
        Time res;
        if (offsetMillis == null) {
            res = null;
        } else {
            long serverTimeMillis = getClientTimeMillis() + offsetMillis;
            res = new Time();
            res.set(serverTimeMillis);
        }
        return res;
    }
}
