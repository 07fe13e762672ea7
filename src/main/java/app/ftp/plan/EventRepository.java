package app.ftp.plan;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.base.util.ByteUtil;
import app.ftp.core.event.SkadbEvent;
import lib.speed.data.bean.EventItem;

/**
 * The test-result events received in this run, oldest first. loadEvents hands out the list itself,
 * so a list view showing it sees later additions.
 */
public class EventRepository {
	private static EventRepository instance = null;
	private final List<EventItem> events = new ArrayList<EventItem>();

	public static synchronized EventRepository getInstance() {
		if (null == instance) {
			instance = new EventRepository();
		}
		return instance;
	}

	public List<EventItem> loadEvents() {
		return events;
	}

	// Content is the event code the payload holds at offset 8, property the frame's argument number.
	public void addEvent(SkadbEvent event, Context context) {
		String content = String.format("0x%08X", ByteUtil.readInt(event.getData(), 8));
		String property = 0 == event.getArgNo() ? null : String.valueOf(event.getArgNo());
		events.add(new EventItem(content, property, event.getTimestamp()));
	}
}
