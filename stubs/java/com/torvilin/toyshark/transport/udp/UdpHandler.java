package com.torvilin.toyshark.transport.udp;

import com.torvilin.toyshark.transport.ProtocolHandler;

/**
 * Stand-in for the packet-capture library's UDP handler (toyshark): PayloadHolder only stores it.
 */
public class UdpHandler implements ProtocolHandler {
}
