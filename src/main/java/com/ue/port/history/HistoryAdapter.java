/*
 * Feeds a ListView with history records held as a JSON array of objects, loaded once from
 * HistoryDao when the adapter is built. Rows run in reverse of the array order, so the element at
 * the highest index appears first. Each row shows the formatted time, the ping delay and the FTP
 * and BWT up and down values read as strings from the record. A missing key stops filling that
 * row, leaving the remaining views with their earlier text, and is logged rather than thrown.
 */
package com.ue.port.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sparklite.test.R;

import app.ftp.plan.HistoryDao;
import app.base.util.AppLog;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class HistoryAdapter extends BaseAdapter {
    private Context context = null;
    private JSONArray history = null;
    /**
     * Formats the Times value, taken as epoch milliseconds, as month/day hour:minute in the
     * default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");

    public HistoryAdapter(Context context) {
        history = null;
        this.context = context;
        history = HistoryDao.getInstance(context).getAll();
    }

    @Override
    public int getCount() {
        if (history == null) {
            return 0;
        }
        return history.length();
    }

    @Override
    public JSONObject getItem(int i) {
        // A null array or an out-of-range position returns null instead of throwing.
        if (history == null || i <= -1 || i >= history.length()) {
            return null;
        }
        try {
            // newest entries first
            return history.getJSONObject(history.length() - i - 1);
        } catch (JSONException e) {
            AppLog.error("AdapterHistory", "getItem", e);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    private class ViewHolder {
        private TextView dateView;
        private TextView pingDelayView;
        private TextView ftpUpView;
        private TextView ftpDownView;
        private TextView bwtUpView;
        private TextView bwtDownView;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;

        // A new row inflates the layout and caches its six TextViews in a ViewHolder kept as the
        // view's tag; a recycled row takes them back from the tag without calling findViewById
        // again.
        if(convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_history, null);
            viewHolder = new ViewHolder();
            viewHolder.dateView = (TextView)convertView.findViewById(R.id.tv_date);
            viewHolder.pingDelayView = (TextView)convertView.findViewById(R.id.tv_pingdelay);
            viewHolder.ftpUpView = (TextView)convertView.findViewById(R.id.tv_ftpup);
            viewHolder.ftpDownView = (TextView)convertView.findViewById(R.id.tv_ftpdown);
            viewHolder.bwtUpView = (TextView)convertView.findViewById(R.id.tv_bwtup);
            viewHolder.bwtDownView = (TextView)convertView.findViewById(R.id.tv_bwtdown);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        try {
            JSONObject item = getItem(i);
            if (item != null) {
                // A Times value of 0 or less shows as --; getLong throws if the key is missing or
                // not numeric, which the catch below logs.
                if (item.getLong("Times") > 0) {
                    viewHolder.dateView.setText(dateFormat.format(item.getLong("Times")));
                } else {
                    viewHolder.dateView.setText("--");
                }

                // getString turns a non-string value into its text form, so numbers display as
                // stored.
                viewHolder.pingDelayView.setText(item.getString("PingDelay"));

                viewHolder.ftpDownView.setText(item.getString("FtpDownQos"));
                viewHolder.ftpUpView.setText(item.getString("FtpUpQos"));
                viewHolder.bwtDownView.setText(item.getString("BwtDownQos"));
                viewHolder.bwtUpView.setText(item.getString("BwtUpQos"));
            }
        }
        catch (JSONException e) {
            AppLog.error("AdapterHistory", "getView", e);
        }

        return convertView;
    }
}
