package app.base.util;

import java.util.Arrays;

/**
 * Reads the controller's payloads: integers are little-endian, as the PC tool writes them.
 */
public class ByteUtil {
	public static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8)
				| ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
	}

	// The len bytes from offset, zero-padded where the data is shorter.
	public static byte[] subBytes(byte[] data, int offset, int len) {
		return Arrays.copyOfRange(data, offset, offset + len);
	}

	// A zero-terminated string field of at most len bytes from offset, without its terminator.
	public static byte[] copyBytes(byte[] data, int offset, int len) {
		int end = offset;
		while (end < data.length && end < offset + len && 0 != data[end]) {
			end++;
		}
		return Arrays.copyOfRange(data, offset, end);
	}
}
