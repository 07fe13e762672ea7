/*
 * Runs a test plan on a background thread. runPlan walks the plan's enabled tasks, and runTask
 * sends each one to a ping or iperf process, to parallel FTP transfers through Apache Commons Net,
 * or, for multi, to several tasks at once in their own threads. Results reach the bound handler
 * through send, while progress and currentTask are volatile fields read through LocalBinder.
 * startProcess and transfer register their processes and clients so stopTest can end blocking
 * reads. addResult accumulates per-key sums and counts, which runPlan averages into one history
 * record when the run ends.
 */
package com.ue.port.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.base.util.AppLog;
import app.ftp.plan.AppSettings;
import app.ftp.plan.ConfigKeys;
import app.ftp.plan.HistoryDao;
import app.ftp.plan.MultiKeys;
import app.ftp.plan.PingKeys;
import app.ftp.plan.SettingKeys;
import app.ftp.plan.TaskPlanner;
import app.ftp.plan.TaskType;
import app.task.setting.plan.TaskKeys;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the enabled tasks of TaskPlanner's plan in order, each TestTimes times, TaskInterval ms
 * apart, and reports to the handler FragmentTest sets: 200 task started (the task), 201
 * "cycle/total", 101 "delay,count", 107 "received/sent" and 108 average delay for ping, 102 FTP
 * and 104 iperf upload "text,Mbps", 103 FTP and 105 iperf download "text,Mbps", 106 task done,
 * 100 run finished. Each run adds one entry to HistoryDao.
 */
public class TestService extends Service {
	private final String tag = TestService.class.getSimpleName();

	/**
	 * Captures the sequence number and reply time of a reply line, e.g. "icmp_seq=3 ttl=64
	 * time=12.4 ms" gives 3 and 12.4.
	 */
	private static final Pattern PING_REPLY = Pattern.compile("icmp_seq=(\\d+).*time=([\\d.]+)");
	/**
	 * Group 1 is packets sent and group 2 is received, e.g. "10 packets transmitted, 9 received"
	 * is sent on as "9/10".
	 */
	private static final Pattern PING_COUNT = Pattern.compile("(\\d+) packets transmitted, (\\d+) received");
	/**
	 * Takes the second slash-separated value after "= ", the average in "min/avg/max/mdev =
	 * 1.1/2.2/3.3/0.4 ms", giving 2.2.
	 */
	private static final Pattern PING_RTT = Pattern.compile("= [\\d.]+/([\\d.]+)/");
	/**
	 * Groups are interval start, interval end and rate, e.g. "2.00-3.00 sec 11.2 MBytes 94.0
	 * Mbits/sec" gives end 3.00 and rate 94.0.
	 */
	private static final Pattern IPERF_RATE = Pattern.compile("([\\d.]+)-\\s*([\\d.]+)\\s+sec.*?([\\d.]+) Mbits/sec");

	private final LocalBinder binder = new LocalBinder();
	private Handler handler = null;
	private Thread testThread = null;
	/**
	 * Every loop in the test, FTP worker and pause threads checks this flag, so setting it ends
	 * them at their next check.
	 */
	private volatile boolean stopped = false;
	/**
	 * Reset to 0 at the start of each cycle and raised by the running task.
	 */
	private volatile int progress = 0;
	private volatile JSONObject currentTask = null;
	/**
	 * Copy-on-write so stopTest can iterate while worker threads add and remove entries.
	 */
	private final List<Process> processes = new CopyOnWriteArrayList<Process>();
	private final List<FTPClient> ftpClients = new CopyOnWriteArrayList<FTPClient>();
	// per history key: sum and count of the results of this run
	private final double[] sums = new double[5];
	/**
	 * Index matches QOS_KEYS: 0 ping delay, 1 FTP download, 2 FTP upload, 3 iperf download, 4
	 * iperf upload.
	 */
	private final int[] counts = new int[5];
	private static final String[] QOS_KEYS = {"PingDelay", "FtpDownQos", "FtpUpQos", "BwtDownQos", "BwtUpQos"};

	public class LocalBinder extends Binder {
		public void setHandler(Handler handler) {
			// Messages from the test threads are delivered on this handler's own looper.
			TestService.this.handler = handler;
		}

		/** 1 starts a run, 0 stops it. */
		public void control(int command) {
			// Commands other than 1 and 0 are ignored.
			if (command == 1) {
				startTest();
			} else if (command == 0) {
				stopTest();
			}
		}

		/** Progress of the running cycle, 0..100. */
		public int getProgress() {
			return progress;
		}

		public JSONObject getCurrentTask() {
			return currentTask;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Stops a running test so its processes and FTP connections do not outlive the service.
		stopTest();
		super.onDestroy();
	}

	private void startTest() {
		// Cleared before the new thread starts, so a flag left by an earlier stop does not end
		// this run at once.
		stopped = false;
		testThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runPlan();
			}
		}, "TestService");
		testThread.start();
	}

	private void stopTest() {
		// The flag is set first, so loops woken by the steps below see it and exit.
		stopped = true;
		for (Process process : processes) {
			// Destroying the process closes its output, so the readLine loop in runPing or
			// runIperf returns null.
			process.destroy();
		}
		for (FTPClient client : ftpClients) {
			try {
				// A failed disconnect is ignored, because closing the connection is the only goal
				// here.
				client.disconnect();
			} catch (Exception e) {
			}
		}
		if (testThread != null) {
			// Wakes the test thread out of pause, await or join.
			testThread.interrupt();
		}
	}

	private void send(int what, Object obj) {
		// Read once into a local, so a setHandler call in between cannot leave a null for the
		// send.
		Handler h = handler;
		if (h != null) {
			h.obtainMessage(what, obj).sendToTarget();
		}
	}

	private void pause(long millis) {
		// Sleeps in steps of at most 100 ms so a stop is seen within about that time; the +1 keeps
		// the last step from being zero. For 250 ms the steps are about 100, 100 and 51. A zero or
		// negative wait returns at once.
		long end = System.currentTimeMillis() + millis;
		while (!stopped && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(Math.min(100, end - System.currentTimeMillis() + 1));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Waits until the time, or less when every worker has ended; true while one is still running. */
	private boolean await(List<Thread> workers, long until) {
		boolean alive = false;
		for (Thread worker : workers) {
			try {
				// At least 1 ms, since join(0) would wait without limit; when until is
				// Long.MAX_VALUE the wait is effectively unbounded.
				worker.join(Math.max(1, until - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				// stopTest interrupts: its disconnects end the workers
			}
			// The worker is joined first, so alive is true only if some worker outlives its wait.
			alive |= worker.isAlive();
		}
		return alive;
	}

	/**
	 * Synchronized because runMulti runs tasks in parallel threads that all add results.
	 */
	private synchronized void addResult(int index, double value) {
		sums[index] += value;
		counts[index]++;
	}

	private static String mbps(double rate) {
		// The text and the number for the handler, e.g. 94.0 gives "94.00Mbps,94.00".
		return String.format(Locale.US, "%.2fMbps,%.2f", rate, rate);
	}

	/** A task value as TaskPlanner's getters find it: at top level, else in TestContent. */
	private static Object value(JSONObject task, String key) throws JSONException {
		// Throws JSONException when the key is in neither place or TestContent is missing.
		return task.has(key) ? task.get(key) : task.getJSONObject(ConfigKeys.TestContent.name()).get(key);
	}

	private static int intValue(JSONObject task, String key) throws JSONException {
		// Going through String parses both numbers and numeric strings.
		return Integer.parseInt(String.valueOf(value(task, key)));
	}

	private void runPlan() {
		TaskPlanner planner = TaskPlanner.getInstance(this);
		long startTime = System.currentTimeMillis();
		// Clears the previous run's totals so the history record covers only this run.
		for (int i = 0; i < sums.length; i++) {
			sums[i] = 0;
			counts[i] = 0;
		}
		try {
			JSONArray tasks = planner.getTasks();
			boolean first = true;
			// A null task list runs nothing, but the history record is still written, with "--"
			// for every key.
			for (int i = 0; tasks != null && i < tasks.length() && !stopped; i++) {
				JSONObject task = tasks.getJSONObject(i);
				// A task without TaskEnable throws here and ends the whole plan through the catch
				// below.
				if (!task.getBoolean(ConfigKeys.TaskEnable.name())) {
					continue;
				}
				// The interval falls only between enabled tasks, never before the first.
				if (!first) {
					pause(planner.getTaskInterval());
					if (stopped) {
						break;
					}
				}
				first = false;
				currentTask = task;
				send(200, task);
				String type = task.getString(ConfigKeys.TaskType.name());
				// a ping task keeps its packet count under TestTimes
				int cycles = type.equals(TaskType.ping.name()) ? 1 : task.getInt(ConfigKeys.TestTimes.name());
				for (int cycle = 1; cycle <= cycles && !stopped; cycle++) {
					progress = 0;
					send(201, cycle + "/" + cycles);
					// An exception from a task leaves the loops and ends the rest of the plan in
					// the catch below.
					runTask(type, task);
				}
				// Also sent when a stop ends the task early.
				send(106, null);
			}
		} catch (Exception e) {
			AppLog.error(tag, "runPlan", e);
		}
		// Cleared whether the run finished, was stopped or failed.
		currentTask = null;
		try {
			JSONObject record = new JSONObject();
			record.put("Times", startTime);
			for (int i = 0; i < QOS_KEYS.length; i++) {
				// Averages each key over its results, e.g. ping averages 12.0 and 14.5 give
				// "13.25ms"; a key with no results gives "--".
				record.put(QOS_KEYS[i], counts[i] == 0 ? "--" : String.format(Locale.US, i == 0 ? "%.2fms" : "%.2fMbps", sums[i] / counts[i]));
			}
			HistoryDao.getInstance(this).add(record);
		} catch (JSONException e) {
			AppLog.error(tag, "saveHistory", e);
		}
		// The test state is reset before the 100 message reaches the handler.
		AppSettings.getInstance().setTestState(0);
		send(100, null);
	}

	private void runTask(String type, JSONObject task) throws Exception {
		// Types that match no branch do nothing.
		if (type.equals(TaskType.ping.name())) {
			runPing(task);
		} else if (type.equals(TaskType.mftpdl.name())) {
			runFtp(task, true);
		} else if (type.equals(TaskType.mftpul.name())) {
			runFtp(task, false);
		} else if (type.equals(TaskType.iperf.name()) || type.equals(TaskType.bwt.name())) {
			runIperf(task);
		} else if (type.equals(TaskType.multi.name())) {
			runMulti(task);
		}
	}

	/** The enabled subtasks of MultiList, each with its own task's settings, run together once. */
	private void runMulti(JSONObject task) throws Exception {
		// MultiList entries supply only the type and enable flag; each subtask's settings come
		// from the plan's own task of that type.
		JSONArray multiList = task.getJSONObject(ConfigKeys.TestContent.name()).getJSONArray(MultiKeys.MultiList.name());
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < multiList.length(); i++) {
			if (!multiList.getJSONObject(i).getBoolean(ConfigKeys.TaskEnable.name())) {
				continue;
			}
			final String subType = multiList.getJSONObject(i).getString(ConfigKeys.TaskType.name());
			final JSONObject subTask = TaskPlanner.getInstance(this).getTaskByType(subType);
			if (subTask == null) {
				continue;
			}
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Subtask failures are only logged and do not end the other subtasks.
						runTask(subType, subTask);
					} catch (Exception e) {
						AppLog.error(tag, "runMulti", e);
					}
				}
			});
			threads.add(thread);
			thread.start();
		}
		for (Thread thread : threads) {
			// An interrupt from stopTest throws out of join to runPlan's catch.
			thread.join();
		}
	}

	private Process startProcess(List<String> command) throws Exception {
		AppLog.info(tag, "--exec:" + command);
		// Error output is merged so error lines are read in the same loop as normal output.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		processes.add(process);
		return process;
	}

	/** The system ping: TestTimes packets of PacketSize_B bytes, TestInterval s apart, MaxResponseTime ms each. */
	private void runPing(JSONObject task) throws Exception {
		// Used both for -c and as the divisor of the progress.
		int count = intValue(task, ConfigKeys.TestTimes.name());
		List<String> command = new ArrayList<String>();
		command.add("ping");
		command.add("-c");
		command.add(String.valueOf(count));
		command.add("-s");
		command.add(String.valueOf(value(task, PingKeys.PacketSize_B.name())));
		command.add("-i");
		command.add(String.valueOf(value(task, PingKeys.TestInterval.name())));
		command.add("-W");
		// Milliseconds to seconds, e.g. 1500 gives "1.500".
		command.add(String.format(Locale.US, "%.3f", intValue(task, PingKeys.MaxResponseTime.name()) / 1000.0));
		command.add(String.valueOf(value(task, ConfigKeys.Address.name())));
		Process process = startProcess(command);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher m = PING_REPLY.matcher(line);
				if (m.find()) {
					int seq = Integer.parseInt(m.group(1));
					// E.g. sequence 3 of 10 gives 30; min caps the value at 100.
					progress = Math.min(100, seq * 100 / count);
					send(101, m.group(2) + "ms," + seq + "/" + count);
					continue;
				}
				m = PING_COUNT.matcher(line);
				if (m.find()) {
					send(107, m.group(2) + "/" + m.group(1));
					continue;
				}
				m = PING_RTT.matcher(line);
				// Only the summary line starting with "rtt" is taken for the average delay.
				if (line.startsWith("rtt") && m.find()) {
					send(108, m.group(1) + "ms");
					addResult(0, Double.parseDouble(m.group(1)));
				}
			}
			process.waitFor();
		} finally {
			// Removed first so stopTest no longer sees it; destroy also covers a process that is
			// still running.
			processes.remove(process);
			process.destroy();
		}
	}

	/**
	 * An iperf client run with the task's settings: ProtocolVer 4 uses iperf3, the others iperf.
	 * UL sends from here, DL (-R) receives.
	 */
	private void runIperf(JSONObject task) throws Exception {
		// Any value other than "UL" runs a download.
		boolean upload = "UL".equals(String.valueOf(value(task, TaskKeys.TestType.name())));
		int threads = intValue(task, TaskKeys.Thread.name());
		int testTime = intValue(task, TaskKeys.TestTime.name());
		List<String> command = new ArrayList<String>();
		boolean iperf3 = "4".equals(String.valueOf(value(task, TaskKeys.ProtocolVer.name())));
		command.add(iperf3 ? "iperf3" : "iperf");
		command.add("-c");
		command.add(String.valueOf(value(task, ConfigKeys.Address.name())));
		command.add("-p");
		command.add(String.valueOf(value(task, TaskKeys.Port.name())));
		command.add("-t");
		command.add(String.valueOf(testTime));
		command.add("-P");
		command.add(String.valueOf(threads));
		// One report per second in Mbits, the unit IPERF_RATE expects.
		command.add("-i");
		command.add("1");
		command.add("-f");
		command.add("m");
		if ("UDP".equals(String.valueOf(value(task, TaskKeys.Protocol.name())))) {
			command.add("-u");
			command.add("-b");
			// The stored number in kilobits, e.g. 500 gives "500K".
			command.add(value(task, TaskKeys.UDPBandwidth.name()) + "K");
			command.add("-l");
			command.add(String.valueOf(value(task, TaskKeys.UDPPacketSize.name())));
			command.add("-w");
			command.add(value(task, TaskKeys.UDPBufferSize.name()) + "K");
		} else {
			command.add("-l");
			command.add(value(task, TaskKeys.TCPBufferLength.name()) + "K");
			command.add("-w");
			command.add(value(task, TaskKeys.TCPWindowsSize.name()) + "K");
			command.add("-M");
			command.add(String.valueOf(value(task, TaskKeys.MaxSegmentSize.name())));
			// A limit of 0 adds no -b, leaving the rate unlimited.
			if (intValue(task, TaskKeys.TCPLimitedRate.name()) > 0) {
				command.add("-b");
				command.add(value(task, TaskKeys.TCPLimitedRate.name()) + "K");
			}
		}
		if (!upload) {
			command.add("-R");
		}
		if (iperf3) {
			// each interval line at once, not when the output is closed
			command.add("--forceflush");
		}
		Process process = startProcess(command);
		// -1 marks that no rate line was seen, so nothing is added to the totals.
		double rate = -1;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				AppLog.d(tag, line);
				Matcher m = IPERF_RATE.matcher(line);
				// With several streams only the [SUM] lines count, so per-stream lines never
				// overwrite the total.
				if (m.find() && (threads <= 1 || line.startsWith("[SUM"))) {
					rate = Double.parseDouble(m.group(3));
					// From the interval end, e.g. 3.00 s of a 10 s test gives 30.
					progress = (int) Math.min(100, Double.parseDouble(m.group(2)) * 100 / testTime);
					send(upload ? 104 : 105, mbps(rate));
				}
			}
			process.waitFor();
		} finally {
			processes.remove(process);
			process.destroy();
		}
		// the last rate line is the whole run's
		if (rate >= 0) {
			addResult(upload ? 4 : 3, rate);
		}
	}

	/**
	 * Thread connections to each server of ServerAry at once: download its File over and over for
	 * DownloadTime s, or upload into its StorePath by UploadSchema (time: UploadTime s of data;
	 * size: FileSize MB; file: the local FilePath, both within UploadTimeout s). A connection
	 * that moves nothing for NoFlowTimeout s ends. The rate goes out each second.
	 */
	private void runFtp(final JSONObject task, final boolean download) throws Exception {
		JSONArray servers = (JSONArray) value(task, SettingKeys.ServerAry.name());
		int threadCount = intValue(task, SettingKeys.Thread.name());
		final int noFlowTimeout = intValue(task, SettingKeys.NoFlowTimeout.name());
		final String schema = download ? "time" : String.valueOf(value(task, SettingKeys.UploadSchema.name()));
		// Download uses DownloadTime; upload uses UploadTime in the time schema and UploadTimeout
		// in size and file schemas.
		int seconds = download ? intValue(task, SettingKeys.DownloadTime.name())
				: intValue(task, schema.equals("time") ? SettingKeys.UploadTime.name() : SettingKeys.UploadTimeout.name());
		// One deadline shared by every connection, so they all stop at the same wall time.
		final long deadline = System.currentTimeMillis() + seconds * 1000L;
		final String filePath = schema.equals("file") ? String.valueOf(value(task, SettingKeys.FilePath.name())) : null;
		// FileSize in MB as bytes, e.g. 10 gives 10485760; other schemas have no byte limit.
		final long limit = schema.equals("size") ? intValue(task, SettingKeys.FileSize.name()) * 1024L * 1024L : Long.MAX_VALUE;
		// bytes per connection when the amount is known (size, file), for the progress
		long fileSize = filePath != null ? new File(filePath).length() : (limit == Long.MAX_VALUE ? 0 : limit);
		// The one counter all workers add to; the sampling loop reads it each second.
		final AtomicLong bytes = new AtomicLong();
		List<Thread> workers = new ArrayList<Thread>();
		for (int i = 0; i < servers.length(); i++) {
			for (int t = 0; t < threadCount; t++) {
				final JSONObject server = servers.getJSONObject(i);
				// Server and thread index, e.g. "1_0", used in logs and remote file names.
				final String name = i + "_" + t;
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							transfer(server, download, filePath, limit, name, deadline, noFlowTimeout, bytes);
						} catch (Exception e) {
							AppLog.error(tag, "ftp " + name, e);
						}
					}
				});
				workers.add(worker);
				worker.start();
			}
		}
		long start = System.currentTimeMillis();
		long sampled = start;
		long last = 0;
		// E.g. 2 servers, 2 threads and 10 MiB each give 41943040; 0 in the time schema makes
		// progress follow time instead.
		long total = fileSize * workers.size();
		boolean alive = true;
		while (alive && !stopped) {
			// a sample each second; the one that reaches the deadline waits for the connections to end
			alive = await(workers, sampled + 1000 < deadline ? sampled + 1000 : Long.MAX_VALUE);
			long now = bytes.get();
			if (!alive && now == last && last > 0) {
				// the connections ended with nothing moved since the last sample
				break;
			}
			// nothing moves after the deadline but a last read or write
			long time = Math.min(System.currentTimeMillis(), deadline);
			// Bytes since the last sample in megabits per second, e.g. 12,500,000 bytes in 1000 ms
			// give 100 Mbps.
			double rate = (now - last) * 8 / 1e6 / (Math.max(1, time - sampled) / 1000.0);
			last = now;
			sampled = time;
			// Time-based example: 4 s into a 10 s run gives 40.
			progress = (int) Math.min(100, total > 0 ? now * 100 / total : (time - start) * 100 / Math.max(1, deadline - start));
			send(download ? 103 : 102, mbps(rate));
		}
		for (Thread worker : workers) {
			// Waits for every worker, including after a stop, before the result is added.
			worker.join();
		}
		// Averages over time up to the last sample, which is capped at the deadline, e.g.
		// 50,000,000 bytes over 4 s give 100 Mbps.
		double elapsed = Math.max(1, sampled - start) / 1000.0;
		addResult(download ? 1 : 2, bytes.get() * 8 / 1e6 / elapsed);
	}

	private void transfer(JSONObject server, boolean download, String filePath, long limit, String name, long deadline,
			int noFlowTimeout, AtomicLong bytes) throws Exception {
		// The connection fields live under FTPSite; File and StorePath are on the server entry
		// itself.
		JSONObject site = server.getJSONObject(SettingKeys.FTPSite.name());
		FTPClient client = new FTPClient();
		// Registered so stopTest can disconnect it and unblock a pending read or write.
		ftpClients.add(client);
		try {
			// Both timeouts come from NoFlowTimeout, so a stalled data stream throws after that
			// many seconds.
			client.setConnectTimeout(noFlowTimeout * 1000);
			client.setDataTimeout(Duration.ofSeconds(noFlowTimeout));
			client.connect(site.getString(SettingKeys.Address.name()), site.getInt(SettingKeys.Port.name()));
			if (site.getBoolean(SettingKeys.Anonymous.name())) {
				client.login("anonymous", "");
			} else {
				client.login(site.getString(SettingKeys.User.name()), site.getString(SettingKeys.Pass.name()));
			}
			if (site.getBoolean(SettingKeys.Passive.name())) {
				client.enterLocalPassiveMode();
			}
			// Binary mode sends the bytes unchanged.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			byte[] buffer = new byte[64 * 1024];
			if (download) {
				String file = server.getString(SettingKeys.File.name());
				// the file again and again until the time is up
				while (!stopped && System.currentTimeMillis() < deadline) {
					InputStream in = client.retrieveFileStream(file);
					// Null means the server refused the transfer; its reply is logged and this
					// connection ends.
					if (in == null) {
						AppLog.info(tag, "--ftp download failed:" + client.getReplyString());
						return;
					}
					int read;
					while (!stopped && System.currentTimeMillis() < deadline && (read = in.read(buffer)) > 0) {
						bytes.addAndGet(read);
					}
					in.close();
					// The stream must be closed and the command completed before another RETR can
					// be sent on this client.
					client.completePendingCommand();
				}
			} else {
				String storePath = server.getString(SettingKeys.StorePath.name());
				InputStream source = null;
				// Each connection writes its own remote file, e.g. "upload_0_1.dat", so parallel
				// uploads do not collide.
				String remoteName = "upload_" + name + ".dat";
				if (filePath != null) {
					File local = new File(filePath);
					source = new FileInputStream(local);
					remoteName = name + "_" + local.getName();
				}
				OutputStream out = client.storeFileStream((storePath.endsWith("/") ? storePath : storePath + "/") + remoteName);
				if (out == null) {
					AppLog.info(tag, "--ftp upload failed:" + client.getReplyString());
					return;
				}
				long sent = 0;
				while (!stopped && System.currentTimeMillis() < deadline && sent < limit) {
					// Without a local file the buffer's contents are sent, capped at the remaining
					// limit: a 100000-byte limit sends 65536, then 34464. A local file ends the
					// loop at end of file.
					int read = source == null ? (int) Math.min(buffer.length, limit - sent) : source.read(buffer);
					if (read <= 0) {
						break;
					}
					out.write(buffer, 0, read);
					sent += read;
					bytes.addAndGet(read);
				}
				if (source != null) {
					source.close();
				}
				out.close();
				client.completePendingCommand();
			}
			client.logout();
		} finally {
			// Disconnects only when still connected, since stopTest may already have closed it.
			ftpClients.remove(client);
			if (client.isConnected()) {
				client.disconnect();
			}
		}
	}
}
