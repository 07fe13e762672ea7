package com.torvilin.toyshark.transport.udp;

public class UdpHandler {
}
