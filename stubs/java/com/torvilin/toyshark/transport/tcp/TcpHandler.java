package com.torvilin.toyshark.transport.tcp;

import com.torvilin.toyshark.transport.ProtocolHandler;

/**
 * Stand-in for the packet-capture library's TCP handler (toyshark): a handler thread that
 * PayloadHolder starts.
 */
public class TcpHandler extends Thread implements ProtocolHandler {
}
