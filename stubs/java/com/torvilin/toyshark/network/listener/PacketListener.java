package com.torvilin.toyshark.network.listener;

/**
 * Stand-in for the packet-capture library's packet listener type (toyshark): PayloadHolder takes
 * one and calls nothing on it.
 */
public interface PacketListener {
}
