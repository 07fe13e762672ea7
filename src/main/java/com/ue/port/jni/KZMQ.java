package com.ue.port.jni;

/**
 * JNI bridge. The native library must load before any native method is called, hence the static
 * block.
 */
public class KZMQ {

    static {
        System.loadLibrary("SSPRXX");
    }

    private ZmqCallback callBack = null;

    public KZMQ(ZmqCallback callBack) {
        this.callBack = callBack;
    }

    public native int CreateClient(int type, String endpoint);

    public native int CreateServer(int type, String endpoint);

    public native int CreatePeer(int type, int nClID, String endpoint);

    public native void Close(int socketType);

    /**
     * Synchronized on this instance, so concurrent sends through one KZMQ are serialized.
     */
    public synchronized native int SendMsg(byte[] msg, int offset, int msgLen);

    // invoked from native code
    public void ZMQMessageCallBack(int hCurank, byte[] msg) {
        // Runs on whatever thread native code uses, not necessarily the UI thread.
        callBack.onMessage(hCurank, msg);
    }
}
