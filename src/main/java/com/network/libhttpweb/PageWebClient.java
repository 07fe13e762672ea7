package com.network.libhttpweb;

public class PageWebClient {
}
