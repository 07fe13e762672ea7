/*
 * Stand-in for the task engine that drives the TaskJar web test (HttpWebManager) over its ZeroMQ
 * message port. It binds 127.0.0.1:port through KZMQ (libSSPRXX over libzmq) and sends the
 * engine's packets, all integers little-endian:
 *   init       cmd 1 | 0 | 64-byte task key | length 569 | 0 | connect, main-resource, page and
 *              no-flow timeouts (s) | thread count | 256-byte URL | 256 bytes 0 | 32-byte user
 *              agent type | show-page byte                           (641 bytes, as applyConfig reads)
 *   run        cmd 2 | 1 start, 2 stop
 *   heartbeat  cmd 3 | 0
 * and prints what comes back: the app's hello (65537, 9), replies (cmd, 1, 0), timing reports
 * (65539, 9, key, type, length, data) and QoS packets (65538, 9, key, 24, ...).
 *
 * Run alone: java engine.TaskEngine <port> <url> [seconds]; it waits for the app's hello, then
 * sends init and start, a heartbeat each second, and stop after the given seconds (default 20).
 */
package engine;

import com.ue.port.jni.KZMQ;
import com.ue.port.jni.ZmqCallback;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TaskEngine implements ZmqCallback {
    public static final int HELLO = 65537;
    public static final int QOS = 65538;
    public static final int REPORT = 65539;

    private final PrintStream out;
    private final KZMQ zmq = new KZMQ(this);
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    private int handle = 0;

    public TaskEngine(PrintStream out) {
        this.out = out;
    }

    /** Binds 127.0.0.1:port; false when the port cannot be bound. */
    public boolean start(int port) {
        handle = zmq.CreateServer(port, "127.0.0.1");
        return handle != 0;
    }

    public void close() {
        if (handle != 0) {
            zmq.Close(handle);
            handle = 0;
        }
    }

    public void sendInit(String taskKey, String url, int connectS, int mainResourceS, int pageS, int noFlowS,
                         String userAgent, boolean showPage) {
        ByteBuffer b = ByteBuffer.allocate(641).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(1).putInt(0);
        putText(b, 8, taskKey, 64);
        b.position(72);
        b.putInt(569).putInt(connectS).putInt(mainResourceS).putInt(pageS).putInt(noFlowS).putInt(1);
        putText(b, 72 + 24, url, 256);
        putText(b, 72 + 536, userAgent, 32);
        b.put(72 + 568, (byte) (showPage ? 1 : 0));
        send(b.array());
    }

    /** 1 starts the load, 2 stops it. */
    public void sendRun(int cmdId) {
        send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(2).putInt(cmdId).array());
    }

    public void sendHeartbeat() {
        send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(3).putInt(0).array());
    }

    /** The next packet from the app, or null after timeoutMs. */
    public byte[] next(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onMessage(int handle, byte[] msg) {
        out.println("engine <- " + describe(msg));
        received.add(msg);
    }

    private void send(byte[] packet) {
        out.println("engine -> cmd " + readInt(packet, 0) + ", " + packet.length + " bytes");
        zmq.SendMsg(packet, packet.length, handle);
    }

    public static int readInt(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static String describe(byte[] msg) {
        if (msg.length < 8) {
            return msg.length + " bytes";
        }
        int first = readInt(msg, 0);
        if (first == HELLO) {
            return "hello, test type " + readInt(msg, 4);
        }
        if (first == QOS && msg.length >= 100) {
            ByteBuffer b = ByteBuffer.wrap(msg, 76, 24).order(ByteOrder.LITTLE_ENDIAN);
            return "qos delta " + b.getLong() + " B, total " + b.getLong() + " B, interval " + b.getInt()
                    + " ms, elapsed " + b.getInt() + " ms";
        }
        if (first == REPORT && msg.length >= 80) {
            return "report type " + readInt(msg, 72) + ", " + readInt(msg, 76) + " data bytes";
        }
        if (msg.length == 12) {
            return "reply to cmd " + first + ", session " + readInt(msg, 4) + ", result " + readInt(msg, 8);
        }
        return "packet " + first + ", " + msg.length + " bytes";
    }

    private static void putText(ByteBuffer b, int offset, String text, int max) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length && i < max - 1; i++) {
            b.put(offset + i, bytes[i]);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 20;
        TaskEngine engine = new TaskEngine(System.out);
        if (!engine.start(port)) {
            System.out.println("engine: cannot bind port " + port);
            return;
        }
        System.out.println("engine: waiting on 127.0.0.1:" + port);
        byte[] msg;
        do {
            msg = engine.next(Long.MAX_VALUE);
        } while (readInt(msg, 0) != HELLO);
        engine.sendInit("task-" + System.currentTimeMillis(), args[1], 10, 15, 30, 15, "Android", true);
        engine.sendRun(1);
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            engine.sendHeartbeat();
        }
        engine.sendRun(2);
        Thread.sleep(2000);
        engine.close();
    }
}
