package com.ue.port.setting.iperf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sparklite.test.R;

import app.ftp.plan.SettingKeys;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of a plan's server list (ServerAry): each server's FTPSite Name and Address.
 */
public class ServerListAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private JSONArray servers = new JSONArray();

	public ServerListAdapter(Context context){
		inflater = LayoutInflater.from(context);
	}

	public void setData(JSONArray servers){
		this.servers = servers != null ? servers : new JSONArray();
	}

	@Override
	public int getCount() {
		return servers.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return servers.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.listview_item_server, null);
		}
		JSONObject site = getItem(position).optJSONObject(SettingKeys.FTPSite.name());
		((TextView) convertView.findViewById(R.id.tv_server_name)).setText(site.optString(SettingKeys.Name.name()));
		((TextView) convertView.findViewById(R.id.tv_server_address)).setText(site.optString(SettingKeys.Address.name()));
		return convertView;
	}
}
