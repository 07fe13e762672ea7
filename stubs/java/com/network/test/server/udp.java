/*
 * Stand-in for the UDP test library (com.network.test.server.udp): keeps the handler and context it
 * is given, and init(libName) loads the named native engine from the app's native library folder
 * when it is there. FragmentUdp runs its own step loop, so nothing more is called.
 */
package com.network.test.server;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class udp {
    private final Handler handler;
    private final Context context;
    private boolean loaded = false;

    public udp(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    /**
     * Loads libName (e.g. "libSSUPXX.so") from the app's native library folder; returns whether it
     * was found and loaded.
     */
    public boolean init(String libName) {
        String dir = context.getApplicationInfo().nativeLibraryDir;
        File lib = new File(dir == null ? "" : dir, libName);
        if (lib.isFile()) {
            try {
                System.load(lib.getAbsolutePath());
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
