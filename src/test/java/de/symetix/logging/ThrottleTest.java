/*
 * Checks a Throttle's volume limit over its time window, using string length as each entry's
 * volume.
 */
package de.symetix.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThrottleTest {

    private static final Throttle.VolumeConverter LENGTH = new Throttle.VolumeConverter() {
        @Override
        public long getVolume(String entity) {
            return entity.length();
        }
    };

    @Test
    public void volumeUpToTheThresholdPassesUntilTheWindowFreesIt() throws Exception {
        Throttle throttle = new Throttle(200, 10, LENGTH, "t");
        assertTrue(throttle.canAdd("123456"));
        throttle.add("123456");
        assertTrue(throttle.canAdd("1234"));
        // 6 already added plus 5 gives 11, more than the 10 this throttle allows, while 6 plus 4
        // fits exactly.
        assertFalse(throttle.canAdd("12345"));
        throttle.add("1234");
        assertFalse(throttle.canAdd("1"));

        // Once the 200 ms window has passed, even a full 10 fits again.
        Thread.sleep(250);
        assertTrue(throttle.canAdd("1234567890"));
    }
}
