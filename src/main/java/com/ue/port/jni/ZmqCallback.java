/*
 * Receives a message arriving on a native handle; KZMQ calls it.
 */
package com.ue.port.jni;

public interface ZmqCallback {
    void onMessage(int handle, byte[] msg);
}
