/*
 * Shows today's per-app WiFi and mobile traffic in a list with column totals, and lets the user
 * pick a sort column, reset the counts, and toggle timed refreshing. Queries run on short-lived
 * worker threads that call NetworkStatsCollector and then send message 1 to the handler, whose
 * thread fills the totals and hands the collector's sorted list to NetInfoAdapter. The first load
 * starts in onCreateView once usage access is granted; otherwise the user is sent to system
 * settings and message 2 polls until access appears. The collector is created in onCreate, so that
 * must run before onCreateView and onClick.
 */
package com.belvelia.networkinfo;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.core.R;
import app.base.util.AppLog;
import app.base.util.ScreenUtils;
import app.dialog.MessageDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class FragmentNetInfo extends Fragment implements View.OnClickListener {
	private final String tag = FragmentNetInfo.class.getSimpleName();
	private ListView listView = null;
	/**
	 * Header TextViews keyed by NetworkStatsCollector sort-mode constants; updateTextColors uses
	 * the keys to pick the highlighted column.
	 */
	private HashMap<Integer, TextView> orderTextViews = null;
	private NetworkStatsCollector statsCollector = null;
	private NetInfoAdapter adapter = null;
	private Button monitorButton = null;
	/**
	 * Cleared while the fragment is hidden, and then the refresh and reset runnables do nothing.
	 */
	private boolean visible = true;
	private boolean monitoring = false; // 监控开关
	private TextView wifiRxTotal = null;
	private TextView wifiTxTotal = null;
	private TextView mobileRxTotal = null;
	private TextView mobileTxTotal = null;
	
	public FragmentNetInfo() {
		
	}
	
	/**
	 * Header views change the sort mode, which re-sorts the collector's existing counts without a
	 * new query; the monitor button toggles timed refresh; the reset button only opens a confirm
	 * dialog. Whatever was clicked, the header colors and the list are then redrawn from the
	 * current sorted list.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_orderby_mobileall) {
			statsCollector.setSortMode(NetworkStatsCollector.SortMode_MobileTotal);
		} else if (v.getId() == R.id.tv_orderby_mobilerx) {
			statsCollector.setSortMode(NetworkStatsCollector.SortMode_MobileRx);
		} else if (v.getId() == R.id.tv_orderby_mobiletx) {
			statsCollector.setSortMode(NetworkStatsCollector.SortMode_MobileTx);
		} else if (v.getId() == R.id.tv_orderby_wifiall) {
			statsCollector.setSortMode(NetworkStatsCollector.SortMode_WifiTotal);
		} else if (v.getId() == R.id.tv_orderby_wifirx) {
			statsCollector.setSortMode(NetworkStatsCollector.SortMode_WifiRx);
		} else if (v.getId() == R.id.tv_orderby_wifitx) {
			statsCollector.setSortMode(NetworkStatsCollector.SortMode_WifiTx);
		} else if (v.getId() == R.id.tv_orderby_all) { 
			statsCollector.setSortMode(NetworkStatsCollector.SortMode_AllTotal);
		} else if (v.getId() == R.id.bt_auto_monitor) {
			monitoring = !monitoring;
			if(monitoring == true) {
				monitorButton.setBackground(getResources().getDrawable(R.drawable.button_back_touch));
				monitorButton.setText(getResources().getString(R.string.str_monitor_stop));
				monitorButton.setTextColor(getResources().getColor(R.color.white));
				handler.sendEmptyMessage(0);//打开监控定时
			}else {
				monitorButton.setBackground(getResources().getDrawable(R.drawable.button_back_normal));
				monitorButton.setText(getResources().getString(R.string.str_monitor_start));
				monitorButton.setTextColor(getResources().getColor(R.color.netdataTitleTextNormal));
				handler.removeMessages(0);//关闭监控定时
			}
		} else if (v.getId() == R.id.bt_reset) {
			showResetDialog();
		}
		
		updateTextColors();
		
		// getSortedUsage returns the collector's own list object, so the adapter keeps showing
		// that list as recalculateTotals refills it in place.
		adapter.setItems(statsCollector.getSortedUsage());
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance, so a later onCreateView reuses the same collector
		// and its loaded reset baseline.
		this.statsCollector = new NetworkStatsCollector(getActivity());
		this.orderTextViews = new HashMap<Integer, TextView>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.main_netinfo, null);
		orderTextViews.put(NetworkStatsCollector.SortMode_AllTotal, (TextView) root.findViewById(R.id.tv_orderby_all));
		orderTextViews.put(NetworkStatsCollector.SortMode_WifiTotal, (TextView) root.findViewById(R.id.tv_orderby_wifiall));
		orderTextViews.put(NetworkStatsCollector.SortMode_MobileTotal, (TextView) root.findViewById(R.id.tv_orderby_mobileall));
		orderTextViews.put(NetworkStatsCollector.SortMode_WifiRx, (TextView) root.findViewById(R.id.tv_orderby_wifirx));
		orderTextViews.put(NetworkStatsCollector.SortMode_WifiTx, (TextView) root.findViewById(R.id.tv_orderby_wifitx));
		orderTextViews.put(NetworkStatsCollector.SortMode_MobileRx, (TextView) root.findViewById(R.id.tv_orderby_mobilerx));
		orderTextViews.put(NetworkStatsCollector.SortMode_MobileTx, (TextView) root.findViewById(R.id.tv_orderby_mobiletx));
		
		wifiRxTotal = (TextView) root.findViewById(R.id.tv_total_wifirx);
		wifiTxTotal = (TextView) root.findViewById(R.id.tv_total_wifitx);
		mobileRxTotal = (TextView) root.findViewById(R.id.tv_total_mobilerx);
		mobileTxTotal = (TextView) root.findViewById(R.id.tv_total_mobiletx);
		
		orderTextViews.get(NetworkStatsCollector.SortMode_AllTotal).setOnClickListener(this);
		orderTextViews.get(NetworkStatsCollector.SortMode_WifiTotal).setOnClickListener(this);
		orderTextViews.get(NetworkStatsCollector.SortMode_MobileTotal).setOnClickListener(this);
		orderTextViews.get(NetworkStatsCollector.SortMode_WifiRx).setOnClickListener(this);
		orderTextViews.get(NetworkStatsCollector.SortMode_WifiTx).setOnClickListener(this);
		orderTextViews.get(NetworkStatsCollector.SortMode_MobileRx).setOnClickListener(this);
		orderTextViews.get(NetworkStatsCollector.SortMode_MobileTx).setOnClickListener(this);

		listView = (ListView) root.findViewById(R.id.lv_netinfo);
		adapter = new NetInfoAdapter(getActivity());

		listView.setAdapter(adapter);
		
		Button resetButton = (Button) root.findViewById(R.id.bt_reset);
		resetButton.setOnClickListener(this);
		
		monitorButton =  (Button) root.findViewById(R.id.bt_auto_monitor);
		monitorButton.setOnClickListener(this);
		
		// Below API level 23 access counts as granted, so the first load starts at once.
		if (hasUsageAccess()) {
			new Thread(new RefreshRunnable()).start();
		} else {
			showUsageAccessDialog();
		}

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the monitoring refreshes and the usage-access poll with the fragment.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		visible = !hidden;
	}
	
	/**
	 * Colors the header whose key equals the collector's sort mode as checked and every other
	 * header as normal; it is called only from onClick.
	 */
	private void updateTextColors() {
		Iterator<Entry<Integer, TextView>> it = orderTextViews.entrySet().iterator();
		Map.Entry<Integer, TextView> entry = null;

		int order = 0;
		int sort = 0;
		TextView tv = null;

		while (it.hasNext()) {
			entry = it.next();
			order = entry.getKey().intValue();
			sort = statsCollector.getSortMode();
			tv = entry.getValue();

			if (order == sort) {
				tv.setTextColor(getResources().getColor(R.color.netdataTitleTextCheck));
			} else {
				tv.setTextColor(getResources().getColor(R.color.netdataTitleTextNormal));
			}
		}
	}

	/**
	 * Created with the fragment and bound to that thread's looper, so the list and total updates
	 * happen there. Message 0 schedules one worker refresh 5000 ms later, 1 redraws totals and
	 * list after a worker refresh, and 2 re-checks usage access every 3000 ms until it is granted.
	 */
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			switch (msg.what) {
				case 0: { // 打开采集时钟消息
					// The posted Runnable runs on this handler's thread and starts the
					// RefreshRunnable on a worker thread, as the first load does.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							new Thread(new RefreshRunnable()).start();
						}
					}, 5000); // 5秒采集一次
					break;
				}
				case 1: { // 更新消息
					// Runs on the handler's thread, so the TextViews and adapter are updated there
					// and not on the worker thread that refreshed the data.
					updateTotals();

					adapter.setItems(statsCollector.getSortedUsage());
					adapter.notifyDataSetChanged();
					break;
				}
				case 2: {
					//用于onCreateView中重新开启流量条件判断
					if (hasUsageAccess()) {
						new Thread(new RefreshRunnable()).start();
					} else {
						AppLog.print(tag, "--wait permession usage stats--");
						// Polling goes on while access is missing; onDestroy removes the pending
						// message.
						handler.sendEmptyMessageDelayed(2, 3000);
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	};

	/**
	 * On OK, ResetRunnable saves the current counts as the new baseline on a worker thread, and
	 * the list is redrawn when its message 1 arrives. Cancel does nothing.
	 */
	private void showResetDialog() {
		MessageDialog.Builder builder = new MessageDialog.Builder(getActivity());
		
		builder.setTitle(R.string.app_tip);
		builder.setMessage(R.string.str_resetdata);
		builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new ResetRunnable()).start();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.app_cancel, null);
		builder.create().show();
	}

	/**
	 * Fills the four summary fields from the collector's totals, which cover only uids matched to
	 * an installed app; an exception is printed and the fields not yet set keep their old text.
	 */
	private void updateTotals() {
		try {
			wifiRxTotal.setText(ScreenUtils.formatSize(statsCollector.getTotalUsage().wifiRx));
			wifiTxTotal.setText(ScreenUtils.formatSize(statsCollector.getTotalUsage().wifiTx));
			mobileRxTotal.setText(ScreenUtils.formatSize(statsCollector.getTotalUsage().mobileRx));
			mobileTxTotal.setText(ScreenUtils.formatSize(statsCollector.getTotalUsage().mobileTx));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the usage-stats app-op mode for this app's uid; only MODE_ALLOWED counts, so any other
	 * mode returns false.
	 */
	private boolean hasUsageAccess() {
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		
		AppOpsManager appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getActivity().getPackageName());
		
		return (mode == AppOpsManager.MODE_ALLOWED);
	}

	/**
	 * On OK, opens the system usage-access settings and sends message 2 after 5000 ms to start
	 * polling for the grant; Cancel leaves the list empty with no further checks.
	 */
	private void showUsageAccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		
		builder.setTitle(R.string.msg_powerset);
		builder.setMessage(R.string.msg_tip_permession);
		builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				getActivity().startActivity(intent);

				handler.sendEmptyMessageDelayed(2, 5000);
			}
		});
		
		builder.setNegativeButton(R.string.app_cancel, null);
		builder.create().show();
	}

	/**
	 * Queries today's stats on a worker thread, then sends message 1 so the results are drawn on
	 * the handler's thread.
	 */
	class RefreshRunnable implements Runnable {
		@Override
		public void run() {
			if (visible) {
				statsCollector.refreshUsage();
				handler.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * Saves the current counts as the baseline before refreshing, so right after a reset each app
	 * shows only the traffic since that moment.
	 */
	class ResetRunnable implements Runnable {
		@Override
		public void run() {
			if (visible) {
				statsCollector.saveUsage();
				statsCollector.refreshUsage();
				handler.sendEmptyMessage(1);
			}
		}
	}
}
