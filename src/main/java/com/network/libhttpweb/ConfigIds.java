/*
 * Holds one int id, assigned in a static block rather than inline, so it is not a compile-time
 * constant and cannot appear in a switch case label.
 */
package com.network.libhttpweb;

/**
 * @Description: Resource ids.
 */
public final class ConfigIds {

    public static final int httpweb;

    static {
        httpweb = 2131296289;
    }

}
