package com.network.libhttpweb;

public class ByteUtils {
}
