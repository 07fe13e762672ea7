package com.torvilin.toyshark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the packet-capture library's capture controller (toyshark): a(path, setting) starts
 * a capture into a pcap file of raw IP packets, a() stops it and closes the file. This host has no
 * tun device to read packets from, so the file holds the pcap header only; the setting (the
 * controller's capture options) is not used.
 */
public class g {
	private FileOutputStream output = null;

	public synchronized void a(String path, String setting) {
		a();
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			output = new FileOutputStream(file);
			PacketWriter writer = new TunFileWriter(output);
			// pcap global header: magic, version 2.4, zone 0, accuracy 0, snap length 65535, LINKTYPE_RAW
			writer.write(new byte[] {(byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1, 2, 0, 4, 0,
					0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, 0, 0, 101, 0, 0, 0});
		} catch (IOException e) {
			e.printStackTrace();
			a();
		}
	}

	public synchronized void a() {
		if (null != output) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		output = null;
	}
}
