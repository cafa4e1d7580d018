/*
 * Stand-in for the host platform: new record ids, counted up in this JVM.
 */
package kd.bos.id;

/**
 * Id generator.
 */
public final class ID {

    private static long next = 1_000_000_000_000L;

    private ID() {
    }

    public static long genLongId() {
        return next++;
    }
}
