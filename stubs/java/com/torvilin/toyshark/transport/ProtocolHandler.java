package com.torvilin.toyshark.transport;

public interface ProtocolHandler {
}
