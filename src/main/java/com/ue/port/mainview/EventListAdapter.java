/*
 * Backs a list view with event rows that the EventRepository singleton loads once in the
 * constructor; no method here reloads the list. getView inflates a row layout only when no
 * recycled view is offered, keeps its three text views in a holder stored as the view's tag, and
 * fills them from getItem. Event times are shown as hours, minutes and seconds in UTC.
 */
package com.ue.port.mainview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sparklite.test.R;

import lib.speed.data.bean.EventItem;
import app.ftp.plan.EventRepository;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class EventListAdapter extends BaseAdapter {
    private Context context = null;
    private List<EventItem> events = null;
    /**
     * The constructor pins this formatter to UTC, so an event time of 3,723,000 ms prints as
     * 01:02:03 whatever the device zone is.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public EventListAdapter(Context context) {
        this.context = context;
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        events = EventRepository.getInstance().loadEvents();
    }

    @Override
    public int getCount() {
        if (events == null) {
            return 0;
        }
        return events.size();
    }

    @Override
    public EventItem getItem(int position) {
        // A missing list or an out-of-range position gives null instead of an exception; getView
        // then leaves the row's previous texts as they were.
        if ((events != null) && (position >= 0) && (position < events.size())) {
            return events.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventViewHolder viewHolder = null;

        // Recycled rows arrive with the holder tag set below; a new row must create and tag one,
        // or the cast in the else branch would find no holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_event, null);
            viewHolder = new EventViewHolder();

            viewHolder.contentView = (TextView) convertView.findViewById(R.id.eventContent);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.eventTime);
            viewHolder.propertyView = (TextView) convertView.findViewById(R.id.eventProperty);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (EventViewHolder) convertView.getTag();
        }

        EventItem eventItem = getItem(position);
        if (eventItem != null) {
            viewHolder.contentView.setText(eventItem.getContent());
            // A null or empty property hides its view with GONE, so the row takes no space for it.
            if (eventItem.getProperty() == null || "".equals(eventItem.getProperty())) {
                viewHolder.propertyView.setText("");
                viewHolder.propertyView.setVisibility(View.GONE);
            } else {
                viewHolder.propertyView.setText(eventItem.getProperty());
                viewHolder.propertyView.setVisibility(View.VISIBLE);
            }
            // Zero or negative times show "--" instead of the 00:00:00 that epoch time would
            // format to.
            if (eventItem.getTime() > 0) {
                viewHolder.timeView.setText(timeFormat.format(eventItem.getTime()));
            } else {
                viewHolder.timeView.setText("--");
            }
        }

        return convertView;
    }

    private class EventViewHolder {

        private TextView contentView;
        private TextView timeView;
        private TextView propertyView;

    }
}
