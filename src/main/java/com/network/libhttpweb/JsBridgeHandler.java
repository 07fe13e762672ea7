package com.network.libhttpweb;

public class JsBridgeHandler {
}
