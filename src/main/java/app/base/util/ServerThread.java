package app.base.util;

import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the objects given to send() back to the handler, in order, as messages of the code it was
 * made with. shutdown() stops it.
 */
public class ServerThread extends Thread {
	private final Handler handler;
	private final int what;
	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
	private volatile boolean running = true;

	public ServerThread(Handler handler, String name, int what) {
		super(name);
		this.handler = handler;
		this.what = what;
	}

	public void send(Object obj) {
		queue.offer(obj);
	}

	public void shutdown() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				handler.obtainMessage(what, queue.take()).sendToTarget();
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
