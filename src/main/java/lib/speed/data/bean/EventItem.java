package lib.speed.data.bean;

/**
 * One row of the event list: what happened, an optional property and when (ms).
 */
public class EventItem {
	private String content = null;
	private String property = null;
	private long time = 0;

	public EventItem(String content, String property, long time) {
		this.content = content;
		this.property = property;
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public String getProperty() {
		return property;
	}

	public long getTime() {
		return time;
	}
}
