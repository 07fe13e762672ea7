/*
 * Sends each packet to the wrapped file stream in a single write call. Being synchronized, two
 * packets written through one instance never interleave.
 */
package com.torvilin.toyshark;

import java.io.FileOutputStream;
import java.io.IOException;

class TunFileWriter implements PacketWriter {

	private FileOutputStream output;

	TunFileWriter(FileOutputStream output) {
		this.output = output;
	}

	@Override
	public synchronized void write(byte[] pkt) throws IOException {
		output.write(pkt);
	}

}
