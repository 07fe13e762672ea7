/*
 * Callbacks a producer uses to report frames with size and position data, numbered chunks,
 * progress and errors.
 */
package app.net;

public interface FrameListener {
	
	public void onFrame(int width, int height, long picPts, long pktPos, byte[] data);
	public void onChunk(int number, byte[] data);
	public void onProgress(int percent, int receivedBytes);
	public void onError(String error);
}
