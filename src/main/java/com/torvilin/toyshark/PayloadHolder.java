/*
 * Pairs a packet payload with the protocol handler meant to process it. The constructor starts a
 * TcpHandler right away, so creating the holder has that side effect. The payload array is stored
 * as given, not copied.
 */
package com.torvilin.toyshark;

import com.torvilin.toyshark.network.listener.PacketListener;
import com.torvilin.toyshark.transport.ProtocolHandler;
import com.torvilin.toyshark.transport.tcp.TcpHandler;
import com.torvilin.toyshark.transport.udp.UdpHandler;

public class PayloadHolder {
	private final byte[] payload;
	private final ProtocolHandler handler;

	public PayloadHolder(PacketListener listener, ProtocolHandler handler, byte[] payload) {
		super();
		this.handler = handler;
		if (handler instanceof TcpHandler) {
			((TcpHandler) handler).start();
		} else if (handler instanceof UdpHandler) {
		}
		this.payload = payload;

	}


	public byte[] getPayload() {
		return payload;
	}

	public ProtocolHandler getHandler() {
		return handler;
	}
}
