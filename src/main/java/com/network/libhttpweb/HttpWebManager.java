/*
 * Runs a WebView page-load test that is controlled over a local ZMQ client socket. Incoming
 * packets are moved onto the main thread and routed to configuration, start/stop or heartbeat
 * handling, and each one is acknowledged. startLoad rebuilds the WebView, clears its caches and
 * starts a background monitor thread. Once a second, that thread measures the on-disk WebView
 * cache size as a traffic estimate, reports rate and QoS through flowReporter, and ends the run on
 * timeouts. Page timing JSON from the JavaScript bridge is parsed to detect completion. The
 * handler and monitor thread share finished, reported, totalSize and elapsedMs, and createView and
 * initClient must both have run before a start command, since startLoad uses the views and
 * flowReporter they set up.
 */
package com.network.libhttpweb;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ue.port.jni.KZMQ;
import com.ue.port.jni.ZmqCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * KZMQ delivers received packets through onMessage, which forwards them to uiHandler as message 7.
 */
public class HttpWebManager implements ZmqCallback {

    private MyWebView webView = null;
    private LinearLayout tipLayout = null;
    private LinearLayout webContainer = null;
    private TextView rateText = null;
    private EditText urlEdit = null;
    /**
     * Loop flag of the monitor thread; it is volatile because the main thread sets it to end a run
     * while that thread reads it.
     */
    private volatile boolean finished = false;
    /**
     * Cache size at the previous accepted sample; 0 means no sample has been taken yet, so no
     * delta is computed.
     */
    private long lastTotalSize = 0;
    private long lastSampleTime = 0;
    private PageWebClient pageClient = null;
    private KZMQ zmqClient = null;
    private int clientHandle = 0;
    private NetworkPerfReporter flowReporter = null;
    private int zmqPort = 33334;
    /**
     * Bytes of cache growth between the last two accepted samples; startLoad resets it to 0, and
     * it keeps that value until the second sample.
     */
    private long flowDelta = 0;
    private long totalSize = 0;
    private int sampleIntervalMs = 0;
    private int elapsedMs = 0;
    private long startTime = 0;
    /**
     * Start of the current stretch of low traffic, or the run's start before any such stretch; the
     * no-flow timeout is measured from here.
     */
    private long lastActiveTime = 0;
    private String appDataDir = null;
    /**
     * Timeouts in seconds, replaced by applyConfig when a config packet arrives.
     */
    private int pageTimeoutSec = 15;
    private int mainResourceTimeoutSec = 15;
    private int noFlowTimeoutSec = 15;
    private String userAgentType = "PC";
    private boolean showPage = true;
    /**
     * True once a main-resource probe has been sent or page timing shows a response end, so the
     * probe timeout fires at most once per run.
     */
    private boolean reported = false;
    private boolean noFlow = false;
    /**
     * 64 bytes copied from the config packet and handed to flowReporter as the task id.
     */
    private byte[] configKey = new byte[64];
    private Context context = null;
    private String url = "";
    private Thread monitorThread = null;

    /**
     * The directory given here is where the monitor reads and startLoad clears the WebView cache.
     */
    public HttpWebManager(String appDataDir) {
        // 初始化路径
        this.appDataDir = appDataDir;
        PerformanceMonitor.error("mPacketPath: " + this.appDataDir);
    }

    private void applyUserAgent(WebSettings settings, String type) {
        String ua = null;
        // Any type other than the four listed returns without touching the settings, so the
        // WebView keeps its own user agent string.
        if (type.equals("Android")) {
            ua = "Mozilla/5.0 (Linux; Android 10; Redmi K30 5G Build/QKQ1.191222.002; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/81.0.4044.138 Mobile Safari/537.36";
        } else if (type.equals("PC")) {
            ua = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.134 Safari/537.36";
        } else if (type.equals("iPhone")) {
            ua = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_3_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.5 Mobile/15E148 Snapchat/10.77.0.54 (like Safari/604.1)";
        } else if (type.equals("iPad")) {
            ua = "Mozilla/5.0 (iPad; CPU OS 11_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.0 Tablet/15E148 Safari/604.1";
        } else {
            return;
        }

        settings.setUserAgentString(ua);
    }

    private void notifyPlatform(String platform) {
        // On API 23 (M) and above this starts flowReporter with 0; below that it does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           flowReporter.start(0);
        }
    }

    private void applyConfig(byte[] buffer) {
        // The guard only ensures the 72-byte header (command, a skipped word, 64-byte key) is
        // present before the key copy.
        if (buffer.length < 64 + 8) {
            PerformanceMonitor.error("config buffer too small: " + buffer.length);
            return;
        }
        try {
            // The second header word is read and discarded.
            ByteUtils.readUint32LE(buffer, 4);
            System.arraycopy(buffer, 8, configKey, 0, 64);
            // The declared length at offset 72 must be at least 565. For example, a value of 564
            // logs an error and keeps all previous settings.
            int configLength = (int) ByteUtils.readUint32LE(buffer, 64 + 8);
            if (configLength < 64 + 500 + 1) {
                PerformanceMonitor.error("config buffer too small len: " + configLength + ", total: " + buffer.length);
                return;
            }
            // config fields follow the 8-byte header and the 64-byte key
            int shift = 64 + 8;
            // Offsets from 72: +4 connect, +8 main-resource, +12 page and +16 no-flow timeouts,
            // +20 thread count, +24 a 256-byte URL, +536 a 32-byte user-agent type and +568 a
            // show-page flag byte.
            int connectTimeout = (int) ByteUtils.readUint32LE(buffer, shift + 4);
            mainResourceTimeoutSec = (int) ByteUtils.readUint32LE(buffer, shift + 8);
            pageTimeoutSec = (int) ByteUtils.readUint32LE(buffer, shift + 12);
            noFlowTimeoutSec = (int) ByteUtils.readUint32LE(buffer, shift + 16);
            int threadCount = (int) ByteUtils.readUint32LE(buffer, shift + 20);
            byte[] urlBytes = new byte[256];
            System.arraycopy(buffer, shift + 24, urlBytes, 0, 256);
            String webAddr = ByteUtils.bytesToString(urlBytes);
            byte[] userAgentBytes = new byte[32];
            System.arraycopy(buffer, shift + 536, userAgentBytes, 0, 32);
            userAgentType = ByteUtils.bytesToString(userAgentBytes);
            byte isPage = buffer[shift + 568];
            if (isPage == 1) {
                showPage = true;
            } else {
                showPage = false;
            }
            PerformanceMonitor.error("ConnectTimeout: " + connectTimeout);
            PerformanceMonitor.error("MainResourceTimeout: " + mainResourceTimeoutSec);
            PerformanceMonitor.error("TotalPageTimeout: " + pageTimeoutSec);
            PerformanceMonitor.error("NoFlowTimeout: " + noFlowTimeoutSec);
            PerformanceMonitor.error("ThreadCount: " + threadCount);
            PerformanceMonitor.error("WebAddr: " + webAddr);
            PerformanceMonitor.error("IsShowPage: " + isPage);
            PerformanceMonitor.error("UserAgent: " + userAgentType);
            // The URL goes into the edit box, and startLoad reads it back from there, so a
            // configured address takes effect at the next start.
            urlEdit.setText(webAddr);
            flowReporter.setTaskId(configKey);
        } catch (Exception e) {
            // Any exception, including an index past the end of buffer, lands here; fields already
            // assigned before it keep their new values.
            e.printStackTrace();
        }
    }

    private String getAppDataDir() {
        return appDataDir;
    }

    private void parseTimingJson(String data) {
        try {
            PerformanceMonitor.error(data);
            JSONObject timing = new JSONObject(data);
            // getLong throws if any of these keys is missing, so one absent field skips the whole
            // parse, including the completion check.
            long navigationStart = timing.getLong("navigationStart");
            long unloadEventStart = timing.getLong("unloadEventStart");
            long unloadEventEnd = timing.getLong("unloadEventEnd");
            long redirectStart = timing.getLong("redirectStart");
            long redirectEnd = timing.getLong("redirectEnd");
            long fetchStart = timing.getLong("fetchStart");
            long dnsStart = timing.getLong("domainLookupStart");
            long dnsEnd = timing.getLong("domainLookupEnd");
            long connectStart = timing.getLong("connectStart");
            long connectEnd = timing.getLong("connectEnd");
            long sslStart = timing.getLong("secureConnectionStart");
            long requestStart = timing.getLong("requestStart");
            long responseStart = timing.getLong("responseStart");
            long responseEnd = timing.getLong("responseEnd");
            long domLoading = timing.getLong("domLoading");
            long domInteractive = timing.getLong("domInteractive");
            long domReadyStart = timing.getLong("domContentLoadedEventStart");
            long domReadyEnd = timing.getLong("domContentLoadedEventEnd");
            long domComplete = timing.getLong("domComplete");
            long loadStart = timing.getLong("loadEventStart");
            long loadEnd = timing.getLong("loadEventEnd");

            int fixedFetch = fetchStart < 0 ? -1 : (fetchStart == 0 ? 0 : 1);
            int fixedConnect = connectEnd < 0 ? -1 : (connectEnd == 0 ? 0 : 1);
            int fixedComplete = domComplete < 0 ? -1 : (domComplete == 0 ? 0 : 1);
            int fixedResponse = responseStart < 0 ? -1 : (responseStart == 0 ? 0 : 1);
            int fixedDomReady = domReadyEnd < 0 ? -1 : (domReadyEnd == 0 ? 0 : 1);

            // Load time counts only once loadEventEnd is set. For example, navigationStart 1000
            // and loadEnd 3500 give 2500, which stops the page timer and sets finished.
            long total = loadEnd > 0 ? loadEnd - navigationStart : 0;
            // A non-zero response end marks the main resource as done, so the monitor thread never
            // sends its main-resource timeout probe.
            if (responseEnd > 0) {
                reported = true;
            }
            if (total > 0) {
                if (pageClient != null) {
                    pageClient.stopTimer();
                }
                finished = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dispatchPacket(byte[] data) {
        // Runs on the main thread via uiHandler. Command 1 is config, 2 carries a sub-id (1 start,
        // 2 stop), and 3 is a heartbeat.
        int cmd = (int) ByteUtils.readUint32LE(data, 0);
        Log.e("TSHttpwebActivity", "flag: " + cmd);
        if (cmd == 1) {
            PerformanceMonitor.error("zmq sr init: " + cmd);
            applyConfig(data);
        } else if (cmd == 2) {
            int cmdId = (int) ByteUtils.readUint32LE(data, 4);
            Log.e("TSHttpwebActivity", "zmq sr run: " + cmdId);
            if (cmdId == 1) {
                startLoad();
            } else if (cmdId == 2) {
                stopLoad();
            }
        } else if (cmd == 3) {
            Log.e("TSHttpwebActivity", "zmq sr heartbeat");
        }
        // Every packet is acknowledged, including unrecognised commands.
        sendReply(cmd);
    }

    Runnable flowMonitor = new Runnable() {
        @Override
        public void run() {
            lastActiveTime = System.currentTimeMillis();
            // Each pass sleeps one second; an interrupt from startLoad breaks the loop at once.
            while (!finished) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                // While there is no network connection, code 10001 is offered to the reporter on
                // every pass.
                if (!WebViewCacheUtils.isNetworkConnected(context)) {
                    flowReporter.sendIfReady(10001, totalSize, elapsedMs);
                }
                totalSize = WebViewCacheUtils.getChromiumCacheSize(getAppDataDir());
                totalSize += WebViewCacheUtils.getHwsCacheSize(getAppDataDir());
                PerformanceMonitor.error("mTotalSize: " + totalSize / 1024);
                long now = System.currentTimeMillis();
                // elapsedMs is measured from startTime, which startLoad sets before starting this
                // thread.
                elapsedMs = (int) (now - startTime);

                // With a timeout of 15, elapsedMs 15000 gives 15.0 ≥ 15 and the probe is sent. If
                // it reports success the run ends; either way reported becomes true, so this fires
                // once.
                if (!reported && elapsedMs * 0.001 >= mainResourceTimeoutSec) {
                    reported = flowReporter.sendProbe(totalSize, elapsedMs);
                    if (reported) {
                        if (pageClient != null) {
                            pageClient.stopTimer();
                        }
                        finished = true;
                    }
                    reported = true;
                }

                // The no-flow timeout counts from when low traffic began. Setting finished still
                // lets this pass finish its sampling, and the loop exits at the next check.
                if (noFlow && (now - lastActiveTime) * 0.001 >= noFlowTimeoutSec) {
                    Log.e("TSHttpwebActivity", "no flow timeout");
                    reported = flowReporter.sendProbe(totalSize, elapsedMs);
                    flowReporter.sendIfReady(1, totalSize, elapsedMs);
                    if (pageClient != null) {
                        pageClient.stopTimer();
                    }
                    finished = true;
                }
                // A shrinking cache skips the sample without moving lastTotalSize or
                // lastSampleTime, so the next delta spans back to the larger earlier reading.
                if (totalSize < lastTotalSize) {
                    continue;
                }
                if (lastTotalSize > 0) {
                    flowDelta = totalSize - lastTotalSize;
                    // Growth under 100 bytes opens a no-flow stretch, stamped only on entry so the
                    // timeout is not pushed forward; growth of 100 or more closes it.
                    if (flowDelta < 100) {
                        if (!noFlow) {
                            lastActiveTime = now;
                            noFlow = true;
                        }
                    } else {
                        noFlow = false;
                    }
                }
                sampleIntervalMs = (int) (now - lastSampleTime);
                // Integer division gives bytes per millisecond. For example, 250000 bytes over
                // 1000 ms gives 250, which the handler shows as 250 × 0.008 = 2.00 megabits per
                // second.
                long bytesPerMs = flowDelta / sampleIntervalMs;
                WebViewCacheUtils.sendHandlerMessage(uiHandler, 6, bytesPerMs);
                // The baseline moves only after the rate has been sent, so each delta covers
                // exactly one accepted interval.
                lastTotalSize = totalSize;
                lastSampleTime = now;
                flowReporter.sendQos(flowDelta, totalSize, sampleIntervalMs, elapsedMs);
            }
        }
    };

    /**
     * Must run after startLoad has created webView; it also creates the pageClient that startLoad
     * then configures and starts.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        applyUserAgent(settings, userAgentType);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        pageClient = new PageWebClient();
        pageClient.setHandler(uiHandler);
        webView.setWebViewClient(pageClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });
        webView.setAndroidObject(new JsBridgeHandler() {
            @Override
            public void onError(String info) {
            }

            // Resource timing JSON from page script is posted as message 5, so parsing and the
            // reporter run on the main thread.
            @Override
            public void onResource(String data) {
                WebViewCacheUtils.sendHandlerMessage(uiHandler, 5, data);
            }
        });
    }

    private void sendReply(int cmd) {
        // The reply is the echoed command followed by the ints 1 and 0, packed by ByteUtils.
        byte[] session = ByteUtils.intToBytes(1);
        byte[] result = ByteUtils.intToBytes(0);
        byte[] payload = ByteUtils.concat(ByteUtils.concat(ByteUtils.intToBytes(cmd), session), result);
        zmqClient.SendMsg(payload, payload.length, clientHandle);
    }

    private int connectClient() {
        if (zmqClient == null) {
            // The KZMQ instance is created once and kept; later calls only create a new client
            // handle on it.
            zmqClient = new KZMQ(this);
        }
        PerformanceMonitor.error("zmp port: " + zmqPort);
        clientHandle = zmqClient.CreateClient(zmqPort, "127.0.0.1");
        // A handle of 0 means the connection failed; the method then returns 0 without creating
        // the reporter or sending anything.
        if (clientHandle == 0) {
            return 0;
        }
        if (flowReporter == null) {
            flowReporter = new NetworkPerfReporter(uiHandler);
        }
        flowReporter.setSocket(zmqClient, clientHandle);
        // Right after connecting, an 8-byte message of two ints, 65537 and 9, is sent; its result
        // is only logged.
        byte[] op = ByteUtils.intToBytes(65537);
        byte[] ver = ByteUtils.intToBytes(9);
        byte[] data = ByteUtils.concat(op, ver);
        PerformanceMonitor.error("SendMsg start");
        PerformanceMonitor.error("SendMsg: " + zmqClient.SendMsg(data, data.length, clientHandle));
        return 1;
    }

    private void startLoad() {
        try {
            // A load still being monitored is ended first, so one monitor thread runs at a time.
            if (monitorThread != null) {
                finished = true;
                monitorThread.interrupt();
                monitorThread.join();
            }
            flowReporter.reset();
            lastTotalSize = 0;
            flowDelta = 0;
            reported = false;
            // Clearing the caches makes the cache size, and so the traffic estimate, start near
            // zero for this run.
            WebViewCacheUtils.clearAllCaches(getAppDataDir());
            if (webView != null) {
                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
            if (pageClient != null) {
                pageClient.release();
                pageClient = null;
            }
            webContainer.removeAllViews();
            webView = new MyWebView(context);
            webContainer.addView(webView);
            setupWebView();
            if (showPage) {
                webContainer.setVisibility(View.VISIBLE);
                webView.setVisibility(View.VISIBLE);
                tipLayout.setVisibility(View.INVISIBLE);
            } else {
                webContainer.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.INVISIBLE);
                tipLayout.setVisibility(View.VISIBLE);
            }
            // finished must be false before the thread starts, or its loop would exit at once.
            finished = false;
            pageClient.setTimeout(pageTimeoutSec * 1000);
            startTime = System.currentTimeMillis();
            // The first sample interval is measured from the load start.
            lastSampleTime = startTime;
            flowReporter.onIdle(startTime);
            monitorThread = new Thread(flowMonitor);
            monitorThread.start();
            pageClient.startTimer();
            url = urlEdit.getText().toString();
            if (url.isEmpty()) {
                // An empty edit box falls back to this default address.
                url = "http://www.sina.cn";
            }
            PerformanceMonitor.error("url: " + url);
            webView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopLoad() {
        // Reports code 6 with the current totals before ending the run; the monitor thread stops
        // at its next check.
        flowReporter.sendFinal(6, totalSize, elapsedMs);
        if (pageClient != null) {
            pageClient.stopTimer();
        }
        finished = true;
    }

    public int initClient(int port) {
        Log.e("TSHttpwebActivity", "TSInit");
        zmqPort = port;
        // Returns 1 on success and 0 if the client could not be created.
        return connectClient();
    }

    public View createView(LayoutInflater inflater) {
        // The context saved here is used later to build each new WebView and to check
        // connectivity.
        context = inflater.getContext();
        View contentView = inflater.inflate(R.layout.httpweb, null);
        webContainer = (LinearLayout) contentView.findViewById(R.id.webview);
        tipLayout = (LinearLayout) contentView.findViewById(R.id.ll_tip);
        rateText = (TextView) contentView.findViewById(R.id.rate_tv);
        urlEdit = (EditText) contentView.findViewById(R.id.url_et);
        return contentView;
    }

    public void uninit() {
        Log.e("TSHttpwebActivity", "TSUninit");
        // Closes only when a client was successfully created.
        if (zmqClient != null && clientHandle != 0) {
            zmqClient.Close(clientHandle);
        }
        Log.e("TSHttpwebActivity", "TSUninit end");
    }

    @Override
    public void onMessage(int handle, byte[] data) {
        // Hands the packet to the main looper, so dispatchPacket and the views it touches run on
        // the UI thread.
        WebViewCacheUtils.sendHandlerMessage(uiHandler, 7, data);
    }

    public void setBackground(int color) {
        webContainer.setBackgroundColor(color);
        tipLayout.setBackgroundColor(color);
    }

    final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            PerformanceMonitor.error("main handle: " + msg.what);
            switch(msg.what) {
            case 1:
                flowReporter.sendIfReady(5, totalSize, elapsedMs);
                break;
            case 5:
                try {
                    if (pageClient == null) {
                        break;
                    }
                    // Message 5 does nothing once the page client is gone, for example after
                    // message 9 has torn down the view.
                    flowReporter.parseTiming((String) msg.obj, totalSize, elapsedMs, pageClient.getLoadResult());
                    parseTimingJson((String) msg.obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                long value = (Long) msg.obj;
                // The value is bytes per millisecond, and 0.008 converts it to megabits per
                // second.
                String speed = String.format("%.2f", value * 0.008);
                rateText.setText(speed);
                break;
            case 7:
                byte[] zmqData = (byte[]) msg.obj;
                dispatchPacket(zmqData);
                break;
            case 8:
                String platform = (String) msg.obj;
                if (Build.VERSION.SDK_INT >= 23) {
                    notifyPlatform(platform);
                }
                break;
            case 9:
                // Ends the monitor loop, then blocks the main thread for 500 ms before destroying
                // the WebView and releasing the page client; the next startLoad builds new ones.
                finished = true;
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (webView != null) {
                    webView.removeAllViews();
                    webView.destroy();
                    webView = null;
                }
                if (pageClient != null) {
                    pageClient.release();
                    pageClient = null;
                }
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };
}
