/*
 * Binds a list of NetUsage records to rows showing the app label and its four byte counts, each
 * formatted by ScreenUtils.formatSize. FragmentNetInfo passes it the collector's sorted list
 * through setItems and then calls notifyDataSetChanged.
 */
package com.belvelia.networkinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.core.R;
import app.base.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class NetInfoAdapter extends BaseAdapter {
	/**
	 * Caches a row's five TextViews in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView rxWifiView;
		TextView txWifiView;
		TextView rxMobileView;
		TextView txMobileView;
	}
	
	private Context context = null;
	private List<NetUsage> items = null;
	
	public NetInfoAdapter(Context context) {
		this.context = context;
		items = new ArrayList<NetUsage>();
	}
	
	/**
	 * Returns null for a position at or beyond the list size, for example 3 on a three-item list.
	 */
	public NetUsage getRecord(int position) {
		if (position >= items.size()) {
			return null;
		}
		
		return items.get(position);
	}
	
	/**
	 * Stores the given list itself; the caller must call notifyDataSetChanged for the ListView to
	 * redraw.
	 */
	public void setItems(List<NetUsage> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getRecord(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.listview_item_netinfo, null);
			holder = new ViewHolder();
			
			holder.nameView = (TextView) view.findViewById(R.id.tv_name);
			holder.rxWifiView = (TextView) view.findViewById(R.id.tv_rx_wifi_td);
			holder.txWifiView = (TextView) view.findViewById(R.id.tv_tx_wifi_td);
			holder.rxMobileView = (TextView) view.findViewById(R.id.tv_rx_mobile_td);
			holder.txMobileView = (TextView) view.findViewById(R.id.tv_tx_mobile_td);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		NetUsage usage = getRecord(position);
		
		if (usage != null) {
			holder.nameView.setText(usage.appInfo.label);
			holder.rxWifiView.setText(ScreenUtils.formatSize(usage.wifiRx));
			holder.txWifiView.setText(ScreenUtils.formatSize(usage.wifiTx));
			holder.rxMobileView.setText(ScreenUtils.formatSize(usage.mobileRx));
			holder.txMobileView.setText(ScreenUtils.formatSize(usage.mobileTx));
		}
		
		return view;
	}
}
