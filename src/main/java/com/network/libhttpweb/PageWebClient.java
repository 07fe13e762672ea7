package com.network.libhttpweb;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Tracks one page load: the page timer posts message 1 to the handler when the load outlasts the
 * timeout, and getLoadResult holds the HTTP status of each resource the page loaded (0 while no
 * status is known, e.g. the resource got no response).
 */
public class PageWebClient extends WebViewClient {
    private Handler handler = null;
    private int timeoutMs = 0;
    private HashMap<String, Integer> loadResult = new HashMap<String, Integer>();

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void startTimer() {
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, timeoutMs);
    }

    public void stopTimer() {
        handler.removeMessages(1);
    }

    public HashMap<String, Integer> getLoadResult() {
        return loadResult;
    }

    public void release() {
        stopTimer();
        loadResult.clear();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        loadResult.putIfAbsent(url, 0);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        loadResult.putIfAbsent(url, 0);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        loadResult.put(request.getUrl().toString(), errorResponse.getStatusCode());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The main document arrived; a status already set by an HTTP error stays.
        Integer status = loadResult.get(url);
        if (status == null || status == 0) {
            loadResult.put(url, 200);
        }
        ((MyWebView) view).pageLoaded();
    }
}
