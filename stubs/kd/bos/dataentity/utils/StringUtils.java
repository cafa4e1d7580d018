/*
 * Stand-in for the host platform: string helpers.
 */
package kd.bos.dataentity.utils;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
