package com.network.libhttpweb;

public class MyWebView {
}
