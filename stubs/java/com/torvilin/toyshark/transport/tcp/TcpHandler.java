package com.torvilin.toyshark.transport.tcp;

public class TcpHandler {
}
