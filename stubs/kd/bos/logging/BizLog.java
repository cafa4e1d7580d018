/*
 * Stand-in for the host platform: the business log, written to standard error.
 */
package kd.bos.logging;

/**
 * Business log.
 */
public final class BizLog {

    private BizLog() {
    }

    public static void log(String message) {
        System.err.println(message);
    }
}
