/*
 * Exposes three static native calls from the UBPort library; a failed load is ignored until one of
 * them is called.
 */
package com.ue.port.util;

public class UBPort {
    static {
        try {
            System.loadLibrary("UBPort");
        } catch (UnsatisfiedLinkError ue) {
        }
    }

    public static native String start();

    public static native String stop();

    public static native String getVersion();
}
