package app.ftp.core.event;

/**
 * One frame of the controller link: its type id, argument number, payload and time (ms), as the
 * native side hands them to TaskServer.SKADBCallBack.
 */
public class SkadbEvent {
	private int typeId = 0;
	private int argNo = 0;
	private byte[] data = null;
	private long timestamp = 0;

	public SkadbEvent(int typeId, int argNo, byte[] data, int dataLen, long timestamp) {
		this.typeId = typeId;
		this.argNo = argNo;
		this.data = data;
		this.timestamp = timestamp;
	}

	public int getTypeId() {
		return typeId;
	}

	public int getArgNo() {
		return argNo;
	}

	public byte[] getData() {
		return data;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
