/*
 * Narrows the window in which the lookups made for one timestamp remain valid. Each
 * adaptTimeslideInfos call folds one spec's bounds into a shared TimeslideInfos accumulator.
 * Bounds at or before the timestamp raise maxValidFrom, bounds after it lower minValidUntil, and
 * the largest lastUpdate is kept. Of the overloads, only the ResourceInfo one supplies a real
 * update time. Each call also reports whether the timestamp lies in that spec's half-open
 * interval.
 */
package de.symetix.mappecc.resource;

import java.util.Date;

public class TimeslideUtils {
    public static final Date earliestDate = new Date(0);
    public static final Date latestDate = new Date(Long.MAX_VALUE);

    /**
     * Starts as the widest window, from the epoch to Long.MAX_VALUE, with latestUpdate 0, so spec
     * bounds can only narrow it.
     */
    public static class TimeslideInfos {
        Date minValidUntil = latestDate;
        Date maxValidFrom = earliestDate;
        long latestUpdate = earliestDate.getTime();
        
		public Date getMinValidUntil() {
			return minValidUntil;
		}
		public Date getMaxValidFrom() {
			return maxValidFrom;
		}
		public long getLatestUpdate() {
			return latestUpdate;
		}
    }

    public static boolean adaptTimeslideInfos(TimeslideInfos timeslideInfos, Date timestamp, TimeslidedResourceKeySet set) {
        // Key sets carry no update time; passing 0 leaves latestUpdate unchanged.
        return adaptTimeslideInfos(timeslideInfos, timestamp, set.getValidFrom(), set.getValidUntil(), earliestDate.getTime());
    }

    public static boolean adaptTimeslideInfos(TimeslideInfos timeslideInfos, Date timestamp, final ResourceKeySpec keySpec) {
        return adaptTimeslideInfos(timeslideInfos, timestamp, keySpec.getValidFrom(), keySpec.getValidUntil(), earliestDate.getTime());
    }

    public static boolean adaptTimeslideInfos(TimeslideInfos timeslideInfos, Date timestamp, final ResourceInfo curResourceInfo) {
        return adaptTimeslideInfos(timeslideInfos, timestamp, curResourceInfo.getValidFrom(), curResourceInfo.getValidUntil(), curResourceInfo.getLastUpdate());
    }
    
    /**
     * Example with timestamp 10: spec [5,20) sets maxValidFrom 5 and minValidUntil 20 and returns
     * true. Spec [15,open) sets minValidUntil 15 and returns false. A timestamp equal to
     * validUntil is invalid, and that bound becomes maxValidFrom. A null timestamp throws.
     */
    public static boolean adaptTimeslideInfos(TimeslideInfos timeslideInfos, Date timestamp, Date specValidFrom, Date specValidUntil, long lastUpdate) 
    {
        if (specValidFrom != null) {
            // A start still in the future is when the result will change, so it caps
            // minValidUntil.
            if (timestamp.before(specValidFrom)) {
                if (timeslideInfos.minValidUntil.after(specValidFrom))
                    timeslideInfos.minValidUntil = specValidFrom;
            } else {
                if (timeslideInfos.maxValidFrom.before(specValidFrom))
                    timeslideInfos.maxValidFrom = specValidFrom;
            }
        } else {
        	// A missing start counts as the epoch for the final check, so a timestamp before the
        	// epoch is reported invalid.
        	specValidFrom = earliestDate;
        }
        if (specValidUntil != null) {
            if (!timestamp.before(specValidUntil)) {
                if (timeslideInfos.maxValidFrom.before(specValidUntil))
                    timeslideInfos.maxValidFrom = specValidUntil;
            } else {
                if (timeslideInfos.minValidUntil.after(specValidUntil))
                    timeslideInfos.minValidUntil = specValidUntil ;
            }
        } else {
        	specValidUntil = latestDate;
        }
        // The newest update is kept whether or not this spec is valid at the timestamp.
        if (lastUpdate > timeslideInfos.latestUpdate)
        	timeslideInfos.latestUpdate = lastUpdate;

        // valid if timestamp lies within [specValidFrom, specValidUntil):
        return !(timestamp.before(specValidFrom)) && (timestamp.before(specValidUntil));
    }
}
