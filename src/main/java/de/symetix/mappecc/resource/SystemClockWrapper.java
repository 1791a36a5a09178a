package de.symetix.mappecc.resource;

import java.util.Calendar;

/**
 * wrapper-class for the system clock in order to improve managed-able testing.
 */
public class SystemClockWrapper {

    /**
     * Returns a new Calendar at the current time. Tests can override this.
     */
    public Calendar getCalendar() {
        return Calendar.getInstance();
    }
    
}
