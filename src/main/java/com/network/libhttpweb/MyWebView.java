package com.network.libhttpweb;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * A WebView whose page scripts reach a JsBridgeHandler through the "android" object. Once a page
 * has loaded (PageWebClient.onPageFinished), pageLoaded() asks the page for its
 * window.performance.timing, which comes back as JSON through onResource.
 */
public class MyWebView extends WebView {
    private static final String BRIDGE_NAME = "android";
    private static final String TIMING_SCRIPT = "javascript:(function(){try{" + BRIDGE_NAME
            + ".onResource(JSON.stringify(window.performance.timing));}catch(e){" + BRIDGE_NAME
            + ".onError(String(e));}})()";

    private JsBridgeHandler handler = null;

    public MyWebView(Context context) {
        super(context);
    }

    public void setAndroidObject(JsBridgeHandler handler) {
        this.handler = handler;
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    void pageLoaded() {
        loadUrl(TIMING_SCRIPT);
    }

    /** Only methods marked @JavascriptInterface are visible to the page. */
    public class Bridge {
        @JavascriptInterface
        public void onError(String info) {
            handler.onError(info);
        }

        @JavascriptInterface
        public void onResource(String data) {
            handler.onResource(data);
        }
    }
}
