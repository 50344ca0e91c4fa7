/*
 * Holds app-wide settings and the shared back-office reachability flag that the monitor and the
 * background service write. Reads and writes of the flag go through one lock. A change from
 * unreachable to reachable records the current time, so callers can ask whether the back office
 * has stayed reachable for a given number of minutes.
 */
package com.alvonix.opconnect;

import android.app.Application;

public class OpConnectApplication extends Application {

    public final static Boolean isRelease = true;
    public final static String BASE_IP = "www.chargeportal.example";
    public static int applicationType = IApplicationBrand.AMBU_ENERGY;

    private static volatile boolean backOfficeIsReachable = false;
    private static long backOfficeIsReachableSince = 0l;
    private static final Object syncObject = new Object();

    public static Double latitude = null;
    public static Double longitude = null;

    public static boolean getBackOfficeIsReachable() {
        synchronized (syncObject) {
            return backOfficeIsReachable;
        }
    }

    /**
     * Setting true while the flag is already true keeps the earlier since-time, so the measured
     * duration covers the whole unbroken reachable period.
     */
    public static void setBackOfficeIsReachable(boolean reachable) {
        synchronized (syncObject) {
            if (!backOfficeIsReachable && reachable) {
                backOfficeIsReachableSince = System.currentTimeMillis();
            }
            backOfficeIsReachable = reachable;

        }

    }

    /**
     * With reachability recorded at time t and minutes = 5, the result becomes true once now minus
     * 300000 ms is at least t. minutes = 0 gives true whenever the back office is reachable. The
     * nested synchronized getter works because Java monitors are reentrant.
     */
    public static boolean backOfficeIsReachableAtLeastNMinutes(int minutes) {
        synchronized (syncObject) {
            boolean backOfficeIsReachable = getBackOfficeIsReachable();
            boolean backOfficeIsReachableAtLeastNMinutes = false;
            if (backOfficeIsReachable) {
                long minuteCheck = System.currentTimeMillis() - (minutes * 60L * 1000L);
                if (minuteCheck >= backOfficeIsReachableSince) {
                    backOfficeIsReachableAtLeastNMinutes = true;
                }
            }
            return backOfficeIsReachableAtLeastNMinutes;
        }
    }
}
