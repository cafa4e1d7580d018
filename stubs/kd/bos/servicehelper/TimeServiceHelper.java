/*
 * Stand-in for the host platform: the server clock.
 */
package kd.bos.servicehelper;

import java.util.Date;

/**
 * Server time.
 */
public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }
}
