/*
 * Sink for raw packet bytes, taking one whole packet per write call.
 */
package com.torvilin.toyshark;

import java.io.IOException;

public interface PacketWriter {

	void write(byte[] pkt) throws IOException;

}
