package com.network.libhttpweb;

public class WebViewCacheUtils {
}
