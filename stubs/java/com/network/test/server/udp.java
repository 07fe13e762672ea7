package com.network.test.server;

public class udp {
}
