package com.torvilin.toyshark.network.listener;

public interface PacketListener {
}
