package com.torvilin.toyshark.transport;

/**
 * Stand-in for the packet-capture library's protocol handler type (toyshark): a marker for the
 * handlers a PayloadHolder carries.
 */
public interface ProtocolHandler {
}
