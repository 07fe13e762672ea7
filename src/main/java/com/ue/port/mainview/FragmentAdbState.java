/*
 * Shows device details and the latest test progress, which the parent FragmentAdb feeds through
 * parseEvent, updateTestResult and updateConnectState. updateConnectState also copies the connect
 * state into AppSettings, where the parent's toggles read it. A connectivity receiver, registered
 * from onCreate until onDestroy, refreshes the IP label.
 */
package com.ue.port.mainview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sparklite.test.R;

import app.base.util.ByteUtil;
import app.base.util.DeviceInfo;
import app.base.util.NetUtil;
import app.base.util.ScreenUtils;
import app.ftp.core.event.SkadbEvent;
import app.ftp.plan.AppSettings;

public class FragmentAdbState extends Fragment {
	private TextView connectStateText = null;
	private TextView curTaskText = null;
	private TextView timesText = null;
	private TextView rateText = null;
	private TextView qosText = null;
	private TextView ipAddressText = null;
	private IpAddressReceiver ipReceiver = null;

	public void parseEvent(SkadbEvent command) {
		// A type 1 payload carries the connect state int at offset 0.
		updateConnectState(ByteUtil.readInt(command.getData(), 0));
	}

	// The event payload holds the test type at offset 8, followed by its results.
	public void updateTestResult(SkadbEvent command) {
		switch (ByteUtil.readInt(command.getData(), 8)) {
		// The two FTP cases set the label, the task name and the run count at offset 24, and leave
		// the rate text unchanged.
		case 536939521:
			qosText.setText(R.string.main_test_rate);
			curTaskText.setText("FTP Download");
			timesText.setText(String.valueOf(ByteUtil.readInt(command.getData(), 24)));
			break;
		case 536939777:
			qosText.setText(R.string.main_test_rate);
			curTaskText.setText("FTP Upload");
			timesText.setText(String.valueOf(ByteUtil.readInt(command.getData(), 24)));
			break;
		case 536938246:
		case 536939529:
		case 536939785:
			// These types only clear the rate text.
			rateText.setText("");
			break;
		case 536939010:
		case 536939011:
			// Reads the int at offset 28 and formats it with a 1e-06 scale factor.
			double valueUdpUl = ByteUtil.readInt(command.getData(), 28);
			rateText.setText(ScreenUtils.formatScaled(valueUdpUl, 1e-06F));
			break;
		case 536939009:
			qosText.setText(R.string.main_test_rate);
			timesText.setText(String.valueOf(ByteUtil.readInt(command.getData(), 24)));
			// The int at offset 28 selects the iPerf mode name; the count again comes from offset
			// 24.
			curTaskText.setText(iperfModeName(ByteUtil.readInt(command.getData(), 28)));
			break;
		case 536939528:
		case 536939784:
			// The same scaled formatting as above, but the value is read from offset 36.
			double valueUdpState = ByteUtil.readInt(command.getData(), 36);
			rateText.setText(ScreenUtils.formatScaled(valueUdpState, 1e-06F));
			break;
		case 536938243:
			qosText.setText(R.string.main_test_delay);
			curTaskText.setText("Ping");
			timesText.setText(String.valueOf(ByteUtil.readInt(command.getData(), 24)));

			// The delay at offset 168 is formatted without scaling.
			double valueDelayPing = ByteUtil.readInt(command.getData(), 168);
			rateText.setText(ScreenUtils.formatValue(valueDelayPing));
			break;
		// Unknown test types leave every label unchanged.
		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered with the activity in onCreate and removed in onDestroy, so it outlives each
		// view recreation.
		ipReceiver = new IpAddressReceiver();
		IntentFilter filter = new IntentFilter ("android.net.conn.CONNECTIVITY_CHANGE");
		getActivity().registerReceiver(ipReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View main = inflater.inflate(R.layout.main_adb_state, null);
		TextView softVersionText = (TextView) main.findViewById(R.id.text_main_softversion);
		softVersionText.setText(DeviceInfo.getVersionName(getActivity()));
		TextView imeiText = (TextView) main.findViewById(R.id.text_main_imei);
		imeiText.setText(DeviceInfo.getImei(getActivity()));
		ipAddressText = (TextView) main.findViewById(R.id.text_main_ipaddress);
		ipAddressText.setText(NetUtil.getIpAddress());
		TextView copyText = (TextView) main.findViewById(R.id.text_main_copyright);
		copyText.setText(String.format(getString(R.string.main_copyright_timeinfo), AppSettings.getInstance().getCopyrightTime()));

		connectStateText = (TextView) main.findViewById(R.id.text_ue_connectstate);
		curTaskText = (TextView) main.findViewById(R.id.text_ue_curtask);
		timesText = (TextView) main.findViewById(R.id.text_ue_times);
		rateText = (TextView) main.findViewById(R.id.text_ue_rate);
		qosText = (TextView) main.findViewById(R.id.tv_taskqos);
		return main;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(ipReceiver);
	}

	private String iperfModeName(int test_way) {
		// Mode values outside 0 to 3 fall back to "iPerf Uplink", the same as mode 1.
		String name = "iPerf Uplink";
		switch (test_way) {
		case 0:
			name = "iPerf Downlink";
			break;
		case 1:
			name = "iPerf Uplink";
			break;
		case 2:
			name = "iPerf Bidirectional";
			break;
		case 3:
			name = "iPerf Tradeoff";
			break;
		default:
			break;
		}

		return name;
	}

	public void updateConnectState(int connState) {
		// Before the view exists nothing is shown or recorded, and AppSettings keeps its previous
		// value.
		if (null != connectStateText) {
			// 1 is connected and -1 is port in use; any other value is recorded as 0.
			if (1 == connState) {
				connectStateText.setText(R.string.main_serverstate_connected);
				AppSettings.getInstance().setAdbConnectState(1);
			} else if (-1 == connState) {
				connectStateText.setText(R.string.main_serverstate_portused);
				AppSettings.getInstance().setAdbConnectState(-1);
			} else {
				connectStateText.setText(R.string.main_serverstate_disconnect);
				AppSettings.getInstance().setAdbConnectState(0);
			}
		}
	}

	class IpAddressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String ipString = NetUtil.getIpAddress();
			// A null address leaves the previous text in place.
			if (null != ipString) {
				ipAddressText.setText(ipString);
			}
		}

	}

}
