/*
 * Loads a native task library and relays the events it reports to an Android Handler: each
 * SKADBCallBack wraps its arguments in a SkadbEvent and posts it as a message with what 7, so it
 * is handled on the handler's thread rather than the native caller's.
 */
package com.ue.port.jni;

import android.os.Handler;
import android.os.Message;

import app.ftp.core.event.SkadbEvent;

public class TaskServer {
    static {
        System.loadLibrary("SSTS00");
    }

    private Handler myHandler = null;

    public TaskServer(Handler handler) {
        myHandler = handler;
    }

    public native int Init(int port, String host, String libDir, String version);
    public native int UnInit(int handle);

    public native void PassCommand(int handle, String command);

    // invoked from native code; forwards the event to the handler
    public void SKADBCallBack(int msgType, int argNo, byte[] msgData, int msgDataLen, long msgTimestamp) {
        Message msg = myHandler.obtainMessage(7,
                new SkadbEvent(msgType, argNo, msgData, msgDataLen, msgTimestamp));

        msg.sendToTarget();
    }
}
