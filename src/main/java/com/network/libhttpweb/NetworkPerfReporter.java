/*
 * Turns page-load timing and byte counts into typed binary messages and sends them over a KZMQ
 * socket. parseTiming reads navigation timing JSON, sends one message for each milestone that is
 * set, and on domComplete sends a summary built by buildPayload from the timing offsets and status
 * counts it has just stored. Every typed message passes through dispatch, which sends each type at
 * most once until reset and drops everything once type 62 has gone out. Sending type 62 also posts
 * what 9 to the main handler. sendPacket and sendQos use sender directly, so setSocket has to be
 * called before anything is sent.
 */
package com.network.libhttpweb;

import android.os.Handler;

import com.ue.port.jni.KZMQ;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkPerfReporter {
	
	/**
	 * Stays null until setSocket, so any send before that throws NullPointerException.
	 */
	private KZMQ sender = null;
	private int socketHandle = 0;
	private Handler mainHandler = null;
	/**
	 * Starts as 64 zero bytes and is copied into every packet header, so its length sets the
	 * header length; setTaskId replaces it.
	 */
	private byte[] taskId = new byte[64];
	
	private int totalCount = 0;//统计的条目总数
	private int zeroCount = 0;//值为0的条目数
	private int nonZeroCount = 0;//值非0的条目数
	

   
    /**
     * These timing offsets are written by parseTiming and serialized by buildPayload; they keep
     * their last values across reset.
     */
    private int responseStartOffset = 0;
    private int domInteractiveOffset = 0;
    private int domCompleteDelta = 0;
	private int domContentLoadedOffset = 0;
	private int domCompleteOffset = 0;
	private int loadOffset = 0;
	private int loadEventDuration = 0;
	private int responseDuration=0;
    
    /**
     * started is set by start() and finished by parseTiming when loadEventEnd is present; either
     * one makes parseTiming return at once.
     */
    private boolean started = false;
    private boolean finished = false;
    /**
     * Keys are autoboxed message types, and presence alone means that type was sent; key 62 acts
     * as the end marker that blocks all further typed sends.
     */
    private HashMap sentMessages = new HashMap();
    /**
     * Set to 1 when the last parsed timing had secureConnectionStart above zero, otherwise 0; it
     * goes out as the value of type 57 and inside every payload.
     */
    private int secureFlag;

    public NetworkPerfReporter(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    /**
     * Lets a new run send every type again, including 62; counts and timing offsets are not
     * cleared.
     */
    public void reset() {
        sentMessages.clear();
        started = false;
        finished = false;
    }
    //统计条目总数、值非0的条目数以及值为0的条目数
    private void computeCounts(Map<String, Integer> statusCodes) {
        totalCount = statusCodes.size();
        nonZeroCount = 0;
        for (String key : statusCodes.keySet())
        {
            if (statusCodes.get(key).intValue() != 0)
            {
            	nonZeroCount++;
            }
        }
        zeroCount = totalCount - nonZeroCount;
    }

    public void start(int domainId) {
        // The flag is set even when 62 was already sent and every send below is dropped.
        if (!started) {
            started = true;
            sendMessage(50, -1, System.currentTimeMillis());
            // With bytes and ms both 0, buildPayload returns its zero-filled 20-byte array.
            sendWithTimestamp(
                    25,
                    buildPayload(3, domainId, 0, 0),
                    System.currentTimeMillis());
            // When type 25 is actually dispatched, dispatch already sends 62, so this call only
            // acts if 25 was blocked.
            sendMessage(62, 0, System.currentTimeMillis());
        }
    }

    /**
     * The duplicate and 62 checks happen before any bytes are built. The payload is the
     * microsecond timestamp followed by value. Example: timeMs 5 with offset 3 gives 8000.
     */
    public void sendMessage(int type, int value, long timeMs) {
        if (sentMessages.containsKey(type)) return;
        if (sentMessages.containsKey(62)) return;
        long adjustedTimeMs = timeMs + WebViewCacheUtils.getTimeZoneOffset();
        long timeUs = adjustedTimeMs * 1000L;
        byte[] timeBytes = ByteUtils.longToBytes(timeUs);
        byte[] valueBytes = ByteUtils.intToBytes(value);
        byte[] data = ByteUtils.concat(timeBytes, valueBytes);
        // dispatch repeats both checks and records the type as sent.
        dispatch(type, data);
    }

    /**
     * Packs totalBytes, responseBytes, durationMs and a bytes-per-second rate in that order; for
     * example, 500 bytes over 250 ms gives 500 / 0.25 = 2000. parseTiming passes -16777215 as
     * responseBytes, so that call always takes the sentinel branch.
     */
    private byte[] encodeRateSample(int totalBytes, int responseBytes, int durationMs) {
        float rateKbps;
        if (responseBytes < 0 || durationMs <= 0) {
            rateKbps = -16777215.0f;
        } else {
            rateKbps = responseBytes / (durationMs * 0.001f);
        }
        byte[] totalBytesBytes = ByteUtils.intToBytes(totalBytes);
        byte[] responseBytesBytes = ByteUtils.intToBytes(responseBytes);
        byte[] durationMsBytes = ByteUtils.intToBytes(durationMs);
        byte[] rateBytes = ByteUtils.intToBytes((int) rateKbps);
        return ByteUtils.concat(
        		ByteUtils.concat(
        				ByteUtils.concat(totalBytesBytes, responseBytesBytes), durationMsBytes), rateBytes);
    }

    /**
     * Before type 21 (responseStart) has been sent this falls back to start(); afterwards it sends
     * type 24 with payload tag 2, and dispatch then closes the run with 62, so the last line here
     * only acts if 24 was blocked.
     */
    public void sendIfReady(int domainId, long totalBytes, int elapsedMs) {
        if (!sentMessages.containsKey(21)) {
            start(domainId);
        } else {
            sendWithTimestamp(
                    24,
                    buildPayload(2, domainId, totalBytes, elapsedMs),
                    System.currentTimeMillis());
            sendMessage(62, 0, System.currentTimeMillis());
        }
    }

    /**
     * Returns true whenever type 22 has not been sent, whether or not anything is actually
     * dispatched, and always passes domain id 5.
     */
    public boolean sendProbe(long totalBytes, int elapsedMs) {
        boolean sent = false;
        if (!sentMessages.containsKey(22)) {
            sendIfReady(5, totalBytes, elapsedMs);
            sent = true;
        }
        return sent;
    }

    /**
     * All three messages share one timestamp; type 23 does not trigger 62 inside dispatch, so 62
     * has to be sent here explicitly.
     */
    public void sendFinal(int domainId, long totalBytes, int elapsedMs) {
        long now = System.currentTimeMillis();
        sendWithTimestamp(
                23,
                buildPayload(1, domainId, totalBytes, elapsedMs),
                now);
        sendMessage(26, -1, now);
        sendMessage(62, 0, now);
    }

    /**
     * Unlike sendMessage, this has no early checks, so the bytes are built even when dispatch then
     * drops them.
     */
    public void sendWithTimestamp(int type, byte[] data, long timeMs) {
        long adjustedTimeMs = timeMs + WebViewCacheUtils.getTimeZoneOffset();
        long timeUs = adjustedTimeMs * 1000L;
        byte[] timeBytes = ByteUtils.longToBytes(timeUs);
        data = ByteUtils.concat(timeBytes, data);
        dispatch(type, data);
    }

    public void onIdle(long now) {
    }

    /**
     * The type is recorded before sending, so the nested sendMessage(62) calls below cannot send a
     * type twice; once 62 is recorded, every later call, 62 included, returns here.
     */
    public void dispatch(int type, byte[] data) {
        if (sentMessages.containsKey(type)) return;
        if (sentMessages.containsKey(62)) return;
        sentMessages.put(type, true);
        sendPacket(type, data);
        // Types 24 and 25 end the run right away; for example, dispatch(24) leads to
        // sendMessage(62), then dispatch(62), which posts the handler message.
        if (type == 24 || type == 25) {
            sendMessage(62, 0, System.currentTimeMillis());
        }
        if (type == 62) {
        	PerformanceMonitor.error("MSG_TEST_FINISH mMainHandler: " + mainHandler);
            WebViewCacheUtils.sendHandlerMessage(mainHandler, 9, Integer.valueOf(0));
        }
    }

    /**
     * Sent only between type 21 and type 23 and not recorded in sentMessages, so it can repeat;
     * the flag (1 << 16) | 2 = 65538 and the fixed field order flag, 9, taskId, 24, deltaBytes,
     * totalBytes, intervalMs, elapsedMs carry no length field.
     */
    public void sendQos(long deltaBytes, long totalBytes, int intervalMs, int elapsedMs) {
        int flag = (1 << 16) | 2;
        if (sentMessages.containsKey(21) && !sentMessages.containsKey(23)) {
            byte[] msgData = ByteUtils.concat(ByteUtils.intToBytes(flag),
            		           ByteUtils.concat(ByteUtils.intToBytes(9),
                                      ByteUtils.concat(taskId,
                                            ByteUtils.concat(ByteUtils.intToBytes(24),
                                                    ByteUtils.concat(ByteUtils.longToBytes(deltaBytes),
                                                            ByteUtils.concat(ByteUtils.longToBytes(totalBytes),
                                                                    ByteUtils.concat(ByteUtils.intToBytes(intervalMs),
                                                                            ByteUtils.intToBytes(elapsedMs))))))));
            PerformanceMonitor.error("SendMsg qos len: " + msgData.length);
            sender.SendMsg(msgData, msgData.length, socketHandle);
        }
    }

    public void setSocket(KZMQ sender, int socketHandle) {
        this.sender = sender;
        this.socketHandle = socketHandle;
    }

    /**
     * Layout: flag 65539, then 9, taskId, type, data length, then data; empty data sends the
     * header alone.
     */
    public void sendPacket(int type, byte[] data) {
        int BASE_VERSION = 1 << 16;
        int flag = BASE_VERSION | 3;
        byte[] typeBytes = ByteUtils.intToBytes(9);

        byte[] header = ByteUtils.concat(ByteUtils.intToBytes(flag), typeBytes);
        header = ByteUtils.concat(header, taskId);
        byte[] typeEnc = ByteUtils.intToBytes(type);
        byte[] lenEnc = ByteUtils.intToBytes(data.length);
        header = ByteUtils.concat(header, typeEnc);
        header = ByteUtils.concat(header, lenEnc);
        byte[] fullPacket;
        if (data.length > 0) {
            fullPacket = ByteUtils.concat(header, data);
        } else {
            fullPacket = header;
        }
        sender.SendMsg(fullPacket, fullPacket.length, socketHandle);
    }

    /**
     * Field order is tag, domainId, bytes, ms, rate, secureFlag, the three counts, then seven
     * timing offsets. It reads fields that parseTiming and computeCounts fill, so sendFinal and
     * sendIfReady send whatever the last parse left, or zeros.
     */
    private byte[] buildPayload(int tag, int domainId, long bytes, int ms) {
        // With ms 0, the double division for the rate would give infinity.
        if (ms <= 0) return new byte[20];
        byte[] tagBytes = ByteUtils.intToBytes(tag);
        byte[] domainBytes = ByteUtils.intToBytes(domainId);
        byte[] bytesBytes = ByteUtils.longToBytes((int) bytes);
        byte[] msBytes = ByteUtils.intToBytes(ms);
        // The rate is bits per second: 125000 bytes over 500 ms gives 1000000 / 0.5 = 2000000.
        byte[] rateBytes = ByteUtils.intToBytes((int) ((bytes * 8) / (ms * 0.001)));
        byte[] httpsBytes=ByteUtils.intToBytes(secureFlag);
        byte[] rdCountBytes=ByteUtils.intToBytes(totalCount);
        byte[] rdZeroResponCountBytes=ByteUtils.intToBytes(zeroCount);
        byte[] rdNonZeroResponCountBytes=ByteUtils.intToBytes(nonZeroCount);
        byte[] responseStartOffsetBytes=ByteUtils.intToBytes(responseStartOffset);
        byte[] domInteractiveOffsetBytes=ByteUtils.intToBytes(domInteractiveOffset);
        byte[] domCompleteDeltaBytes=ByteUtils.intToBytes(domCompleteDelta);
        byte[] domContentLoadedOffsetBytes=ByteUtils.intToBytes(domContentLoadedOffset);
        byte[] domCompleteOffsetBytes=ByteUtils.intToBytes(domCompleteOffset);
        byte[] loadOffsetBytes=ByteUtils.intToBytes(loadOffset);
        byte[] loadEventDurationBytes=ByteUtils.intToBytes(loadEventDuration);
        
        
        byte[] payload = tagBytes;
        payload = ByteUtils.concat(payload, domainBytes);
        payload = ByteUtils.concat(payload, bytesBytes);
        payload = ByteUtils.concat(payload, msBytes);
        payload = ByteUtils.concat(payload, rateBytes);
        payload = ByteUtils.concat(payload, httpsBytes);
        payload = ByteUtils.concat(payload, rdCountBytes);
        payload = ByteUtils.concat(payload, rdZeroResponCountBytes);
        payload = ByteUtils.concat(payload, rdNonZeroResponCountBytes);
        payload = ByteUtils.concat(payload, responseStartOffsetBytes);
        payload = ByteUtils.concat(payload, domInteractiveOffsetBytes);
        payload = ByteUtils.concat(payload, domCompleteDeltaBytes);
        payload = ByteUtils.concat(payload, domContentLoadedOffsetBytes);
        payload = ByteUtils.concat(payload, domCompleteOffsetBytes);
        payload = ByteUtils.concat(payload, loadOffsetBytes);
        payload = ByteUtils.concat(payload, loadEventDurationBytes);
        
        return payload;
    }

    
    public void parseTiming(String timingJson, long totalBytes, int elapsedMs, HashMap statusCodeMap) {
        try {
            // Every getLong below throws JSONException when its key is missing, and all of them
            // run before any send, so a missing key aborts the whole parse without sending
            // anything.
            if (finished || started) return;
            JSONObject timing = new JSONObject(timingJson);

            long NavigationStart = timing.getLong("navigationStart");
            long UnloadEventStart = timing.getLong("unloadEventStart");
            long UnloadEventEnd = timing.getLong("unloadEventEnd");
            long RedirectStart = timing.getLong("redirectStart");
            long RedirectEnd = timing.getLong("redirectEnd");
            long FetchStart = timing.getLong("fetchStart");
            long DomainLookupStart = timing.getLong("domainLookupStart");
            long DomainLookupEnd = timing.getLong("domainLookupEnd");
            long ConnectStart = timing.getLong("connectStart");
            long ConnectEnd = timing.getLong("connectEnd");
            long SecureConnectionStart = timing.getLong("secureConnectionStart");
            long SendStart = timing.getLong("requestStart");
            long ReceiveHeadersEnd = timing.getLong("responseStart");
            long DoneTime = timing.getLong("responseEnd");
            long DocInsertTime = timing.getLong("domLoading");
            long DomInteractive = timing.getLong("domInteractive");
            long DomContentLoadedStart = timing.getLong("domContentLoadedEventStart");
            long DomContentLoadedEnd = timing.getLong("domContentLoadedEventEnd");
            long DocTime = timing.getLong("domComplete");
            long LoadEventStart = timing.getLong("loadEventStart");
            long LoadEventEnd = timing.getLong("loadEventEnd");

            // The offsets are cleared so that milestones absent from this timing serialize as 0.
            responseStartOffset = 0;
            domInteractiveOffset = 0;
            domCompleteDelta = 0;
            domContentLoadedOffset = 0;
            domCompleteOffset = 0;
            loadOffset = 0;
            loadEventDuration = 0;
            secureFlag = 0;

            // Each milestone above zero sends one message at its own time, with the delta from the
            // previous milestone as the value; for example, domainLookupStart 1000 and
            // domainLookupEnd 1030 send type 56 with value 30 at 1030.
            long stamp = NavigationStart; int val;
            if (NavigationStart > 0) sendMessage(50, -1, NavigationStart);
            if (RedirectStart > 0) sendMessage(52, -1, RedirectStart);
            if (RedirectEnd > 0) { stamp = RedirectEnd; val = (int)(stamp - RedirectStart); sendMessage(53, val, stamp); }
            if (FetchStart > 0) sendMessage(54, -1, FetchStart);
            if (DomainLookupStart > 0) sendMessage(55, -1, DomainLookupStart);
            if (DomainLookupEnd > 0) { stamp = DomainLookupEnd; val = (int)(stamp - DomainLookupStart); sendMessage(56, val, stamp); }
            if (ConnectStart > 0) sendMessage(0, -1, ConnectStart);
            if (SecureConnectionStart > 0) { secureFlag = 1; sendMessage(57, secureFlag, SecureConnectionStart); }
            if (ConnectEnd > 0) { stamp = ConnectEnd; val = (int)(stamp - ConnectStart); sendMessage(1, val, stamp); }
            // The same requestStart-from-navigationStart value goes out as both type 20 and type
            // 51.
            if (SendStart > 0) { stamp = SendStart; val = (int)(stamp - NavigationStart); sendMessage(20, val, stamp); sendMessage(51, val, stamp); }
            // Sending type 21 opens the window in which sendQos sends and sendIfReady stops
            // falling back to start().
            if (ReceiveHeadersEnd > 0) { stamp = ReceiveHeadersEnd; responseStartOffset = (int)(stamp - NavigationStart); val = (int)(stamp - SendStart); sendMessage(21, val, stamp); }
            if (DoneTime > 0) {
                stamp = DoneTime;
                responseDuration = (int)(stamp - ReceiveHeadersEnd);
                int delta = (int)(stamp - SendStart);
                // The responseEnd minus requestStart delta fills the totalBytes field, and the
                // responseStart-to-responseEnd duration fills durationMs.
                byte[] encoded = encodeRateSample(delta, -16777215, responseDuration);
                sendWithTimestamp(22, encoded, stamp);
            }
            if (DocInsertTime > 0) { stamp = DocInsertTime; val = (int)(stamp - NavigationStart); sendMessage(58, val, stamp); }
            if (DomInteractive > 0) { stamp = DomInteractive; domInteractiveOffset = (int)(stamp - NavigationStart); val = (int)(stamp - DocInsertTime); sendMessage(59, val, stamp); }
            if (DomContentLoadedEnd > 0) { stamp = DomContentLoadedEnd; domContentLoadedOffset = (int)(stamp - NavigationStart); val = (int)(stamp - DomInteractive); sendMessage(60, val, stamp); }
            // domComplete triggers the summary. Example: navigationStart 1000, domComplete 1800,
            // loadEventEnd 1900 give domCompleteOffset 800, loadOffset 900 and loadEventDuration
            // 100. Without loadEventEnd, loadOffset stays 800 and finished stays false, but the 62
            // sent below still blocks further sends until reset.
            if (DocTime > 0) {
                stamp = DocTime;
                domCompleteDelta = (int)(stamp - DomContentLoadedEnd);
                domCompleteOffset = (int)(stamp - NavigationStart);
                loadOffset = domCompleteOffset;
                int dur = (int)(stamp - ReceiveHeadersEnd);
                if (LoadEventEnd > 0) {
                    finished = true;
                    loadOffset = (int)(LoadEventEnd - NavigationStart);
                    loadEventDuration = (int)(LoadEventEnd - DocTime);
                }
                // The counts must be computed before buildPayload, which serializes them.
                computeCounts(statusCodeMap);
                sendWithTimestamp(23, buildPayload(1, 0, totalBytes, dur), stamp);
                if (LoadEventEnd > 0) sendMessage(61, loadOffset, LoadEventEnd);
                else sendMessage(61, loadOffset, stamp);
                sendMessage(26, -1, stamp);
                // Type 62 carries loadOffset, ends the run and posts what 9 to the main handler.
                sendMessage(62, loadOffset, stamp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setTaskId(byte[] id) {
        // The array is stored as given, and its length sets the length of every later header.
        taskId = id;
        PerformanceMonitor.error("taskID: " + ByteUtils.bytesToString(taskId));
    }
}
