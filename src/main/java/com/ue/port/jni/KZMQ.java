/*
 * Java side of a native messaging library: the native methods create client, server or peer
 * handles, send bytes on them and close them, and native code calls ZMQMessageCallBack to hand
 * each incoming message to the ZmqCallback given at construction.
 */
package com.ue.port.jni;

public class KZMQ {

    static {
        System.loadLibrary("SSPRXX");
    }

    private ZmqCallback callBack = null;

    public KZMQ(ZmqCallback callBack) {
        this.callBack = callBack;
    }

    public native int CreateClient(int port, String host);

    public native int CreateServer(int port, String host);

    public native int CreatePeer(int type, int nClID, String endpoint);

    public native void Close(int handle);

    /**
     * synchronized, so concurrent sends on one instance run one at a time.
     */
    public synchronized native int SendMsg(byte[] msg, int msgLen, int handle);

    // invoked from native code
    public void ZMQMessageCallBack(int handle, byte[] msg) {
        callBack.onMessage(handle, msg);
    }
}
