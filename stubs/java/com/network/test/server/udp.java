/*
 * Stand-in for the UDP test library (com.network.test.server.udp): init(libName) loads the named
 * native engine from the app's native library folder when it is there. FragmentUdp runs its own
 * step loop, so nothing more is called.
 */
package com.network.test.server;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class udp {
    private final Context context;

    public udp(Handler handler, Context context) {
        this.context = context;
    }

    /** Loads libName (e.g. "libSSUPXX.so") from the app's native library folder. */
    public void init(String libName) {
        File lib = new File(context.getApplicationInfo().nativeLibraryDir, libName);
        if (lib.isFile()) {
            System.load(lib.getAbsolutePath());
        }
    }
}
