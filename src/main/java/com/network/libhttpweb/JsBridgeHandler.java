package com.network.libhttpweb;

/**
 * What MyWebView hands on from the page's scripts: onResource gets window.performance.timing as
 * JSON once the page has loaded, onError a script error's text.
 */
public interface JsBridgeHandler {

    void onError(String info);

    void onResource(String data);
}
