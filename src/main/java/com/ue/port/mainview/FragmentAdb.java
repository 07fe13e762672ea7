/*
 * Hosts a two-page pager (a state page and an event page) and runs a loopback command server on
 * SERVER_PORT, turning each received command into page updates, call control, shell actions,
 * location reporting, log uploads or broadcasts. A ServerThread hands received commands to
 * MessageHandler on the main thread, whose MSGID_RECV_COMMAND case calls handleCommand. The
 * location binders report to the same handler, which forwards fixes through the native TaskServer
 * while a handle is open. Server and center-service state live in the AppSettings singleton, where
 * 0 means running and 1 means stopped. Starting either side first stops the other if it is
 * running, and a toast refuses the start while a speed test or the other link is active.
 */
package com.ue.port.mainview;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.belvelia.service.GpsServiceBinder;
import com.belvelia.service.LocationBDService;
import com.belvelia.service.LocationService;
import com.torvilin.toyshark.g;
import com.sparklite.test.R;
import com.ue.port.jni.TaskServer;
import com.ue.port.service.CenterService;
import com.ue.port.util.AppPaths;
import com.ue.port.util.UeLogOssConfig;

import app.base.util.AppLog;
import app.base.util.ByteUtil;
import app.base.util.CallUtil;
import app.base.util.DeviceInfo;
import app.base.util.GeocodeUtil;
import app.base.util.ServerThread;
import app.base.util.ShellUtil;
import app.base.util.ToastUtil;
import app.ftp.core.event.SkadbEvent;
import app.ftp.plan.AppSettings;
import app.ftp.core.plan.CommandBuilder;
import app.dialog.MessageDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class FragmentAdb extends Fragment implements View.OnClickListener {
	private final String TAG = FragmentAdb.class.getSimpleName();
	private TextView serverStateText = null;
	private ImageView serverStateIcon = null;
	private TextView wifiStateText = null;
	private ImageView wifiStateIcon = null;
	private Intent centerServiceIntent = null;
	/**
	 * Non-null only between startServer and stopServer; MSGID_SEND_COMMAND writes outgoing events
	 * through it.
	 */
	private ServerThread	serverThread = null;
	private g captureController = null;
	/**
	 * Empty until a type 25 command stores a setting; each later type 26 start passes the stored
	 * value along.
	 */
	private String captureSetting = "";
	/**
	 * Limits reverse geocoding to the first position fix this instance handles; it is cleared
	 * before the lookup, so a failed lookup is not retried.
	 */
	private boolean awaitingAddress = true;
	/**
	 * Index 0 is always FragmentAdbState and index 1 FragmentAdbEvent; the casts in handleCommand,
	 * startServer and stopServer depend on that order.
	 */
	private ArrayList<Fragment> fragments = null;
	private LinearLayout pageIndicatorLayout = null;
	private TextView[] pageIndicators = null;
	/**
	 * Commands 15 and 16 start and stop this binder, and commands 22 and 23 start and stop
	 * bdLocationService; both were given messageHandler.
	 */
	private GpsServiceBinder locationService = null;
	private GpsServiceBinder bdLocationService = null;

	// Dispatches a command received from the local command server by its type id.
	private void handleCommand(SkadbEvent command) {
		// Type 1 carries a connect state int at offset 0; type 2 is a test report that refreshes
		// the state page and is also appended to the event log.
		if (1 == command.getTypeId()) {
			((FragmentAdbState)fragments.get(0)).parseEvent(command);
		} else if (2 == command.getTypeId()) {
			((FragmentAdbState)fragments.get(0)).updateTestResult(command);
			((FragmentAdbEvent)fragments.get(1)).appendEvent(command);
		} else if (10 == command.getTypeId()) {
			// Type 10 holds a sub-command int at offset 0: 1 dials the 32-byte number field at
			// offset 4, 2 answers, 3 hangs up, and any other value is ignored.
			int cmdType = ByteUtil.readInt(command.getData(), 0);
			AppLog.info(TAG, "--call type :" + cmdType);
			if (1 == cmdType) {
				String number = new String(ByteUtil.subBytes(command.getData(), 4, 32));
				AppLog.info(TAG, "--call number :" + number);
				CallUtil.dial(getActivity(), number);
			} else if (2 == cmdType) {
				CallUtil.answer(getActivity());
			} else if (3 == cmdType) {
				CallUtil.hangUp(getActivity());
			}
		} else if (12 == command.getTypeId()) {
			// Type 12 reads a 256-byte name at offset 4 and runs it from the exec directory only
			// when the shell setting is on; the whole path is quoted so it reaches the shell as
			// one word.
			String jarName = new String(ByteUtil.subBytes(command.getData(), 4, 256));
			if (AppSettings.getInstance().isShellEnabled()) {
				ShellUtil.exec(shellQuote(String.format(".%s/%s", AppPaths.getExecDir(getActivity()), jarName)));
			}
		} else if (13 == command.getTypeId()) {
			// Type 13 issues SIGKILL by name through both pkill and killall, each given the name
			// cut at its first NUL and quoted.
			String procName = new String(ByteUtil.subBytes(command.getData(), 4, 32));
			if (AppSettings.getInstance().isShellEnabled()) {
				ShellUtil.exec(String.format("pkill -9 %s", shellQuote(procName)));
				ShellUtil.exec(String.format("killall -9 %s", shellQuote(procName)));
			}
		} else if (14 == command.getTypeId()) {
			// Type 14 replies with a device description only while a native handle is open; a
			// handle of 0 means the server is stopped.
			if (0 != serverHandle) {
				taskServer.PassCommand(serverHandle, CommandBuilder.buildDeviceCommand(getActivity()));
			}
		} else if (15 == command.getTypeId()) {
			locationService.start();
		} else if (16 == command.getTypeId()) {
			locationService.stop();
		} else if (22 == command.getTypeId()) {
			bdLocationService.start();
		} else if (23 == command.getTypeId()) {
			bdLocationService.stop();
		} else if (17 == command.getTypeId()) {
			// Type 17 holds a length int at offset 4 followed by the name bytes at offset 8. For
			// example, a length of 5 with "UE-01" stores "UE-01", and the "broad_multi_state"
			// broadcast then tells listeners to refresh.
			int len = ByteUtil.readInt(command.getData(), 4);
			String ueName = new String(ByteUtil.subBytes(command.getData(), 8, len));
			AppSettings.getInstance().setUeName(ueName);
			getActivity().sendBroadcast(new Intent("broad_multi_state"));
			AppLog.info(TAG, "--ueName:" + ueName);
		} else if (20 == command.getTypeId()) {
			// Type 20 holds three ints at offsets 0, 4 and 8 (control, task, port). Task 19 is
			// dropped; any other task is broadcast, and receivers must read the extras under these
			// exact keys.
			int controlType = ByteUtil.readInt(command.getData(), 0);
			int taskType = ByteUtil.readInt(command.getData(), 4);
			int serverPort = ByteUtil.readInt(command.getData(), 8);
			AppLog.info(TAG, "--TaskJar control:" + controlType + "--task:" + taskType + "--port:" + serverPort);
			if (19 == taskType) {
				return;
			}

			Intent intent = new Intent("com.taskjar.change");
			intent.putExtra("taskType", taskType);
			intent.putExtra("coltrolType", controlType);
			intent.putExtra("serverPort", serverPort);
			getActivity().sendBroadcast(intent);
		} else if(21 == command.getTypeId()){
			// Type 21 holds a '#'-separated string at offset 4 that must have at least four
			// fields. For example, "p1#imei1#/sdcard/a.log#a.log" uploads /sdcard/a.log as a.log
			// under the remote prefix "p1/imei1/".
			String param = new String(ByteUtil.subBytes(command.getData(), 4, 256));
			AppLog.info(TAG, "--param:" + param);
			String[] array = param.split("#");
			String projectId = array[0];
			String imei = array[1];
			String localFile = array[2];
			String targetName = array[3];
			
			AppLog.debug(TAG, "--docId:" + projectId + "--imei: " + imei + "--path:" + localFile + "--targetName:" + targetName);
			UeLogOssConfig log = new UeLogOssConfig(getActivity());
			log.upload(getActivity(), localFile, String.format("%s/%s/", projectId, imei), targetName, messageHandler);
		} else if (25 == command.getTypeId()) {
			// Type 25 only stores the setting; nothing starts until a type 26 command arrives.
			captureSetting = new String(ByteUtil.copyBytes(command.getData(), 0, 256));
			AppLog.info(TAG, "--capSetting:" + captureSetting);
		} else if(26 == command.getTypeId()) {
			// Type 26 starts when its int is 1 and takes the other branch for any other value. The
			// path is the capture directory and the name concatenated with no separator added.
			int captureCommand = ByteUtil.readInt(command.getData(), 0);
			String captureName = new String(ByteUtil.copyBytes(command.getData(), 4, 256));
			AppLog.info(TAG, "--capType:" + captureCommand+"--catName:" + captureName);
			if (null != captureController) {
				if (captureCommand == 1) {
					String path = String.format("%s%s", AppPaths.getCaptureDir(getContext()), captureName);
					captureController.a(path, captureSetting);
				} else {
					captureController.a();
				}
			}
		}
	}

	// Wraps a zero-terminated payload string as a single shell word.
	private static String shellQuote(String value) {
		// Payload fields are fixed-width, so the value is cut at its first NUL; a string with no
		// NUL is kept whole.
		int end = value.indexOf('\0');
		if (end >= 0) {
			value = value.substring(0, end);
		}
		// Each embedded quote becomes close-quote, escaped quote, reopen; for example, it's
		// becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, so the handler runs on the main thread; commands from the server
		// thread and location fixes are handled there.
		messageHandler = new MessageHandler();
		taskServer = new TaskServer(messageHandler);
		captureController = new g();
		locationService = new GpsServiceBinder(getActivity(), messageHandler, LocationService.class);
		bdLocationService = new GpsServiceBinder(getActivity(), messageHandler, LocationBDService.class);
		// After one second toggleServer runs as if the server icon were tapped, so a stopped
		// server starts by itself unless a check refuses it.
		messageHandler.sendEmptyMessageDelayed(MessageHandler.MSGID_AUTO_SERVER, 1000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View main = inflater.inflate(R.layout.main_adb, null);
		ViewPager viewPager = (ViewPager) main.findViewById(R.id.viewPager_content);
		// A limit above the page count keeps every page's view alive, so commands can update a
		// page that is not on screen.
		viewPager.setOffscreenPageLimit(6);
		viewPager.setPageMargin(5);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		pageIndicatorLayout = (LinearLayout) main.findViewById(R.id.layout_fragment_num);
		viewPager.removeAllViews();
		// The list is reused when the view is recreated; clearing it before adding keeps the state
		// page at index 0 and the event page at index 1.
		if (null == fragments) {
			fragments = new ArrayList<Fragment>();
		} else {
			fragments.clear();
		}

		Fragment state = new FragmentAdbState();
		state.setArguments(getArguments());
		fragments.add(state);
		Fragment event = new FragmentAdbEvent();
		fragments.add(event);
		// The indicators must exist before selectPageIndicator runs, because that method walks the
		// array.
		createPageIndicators(fragments.size());
		selectPageIndicator(0);

		pagerAdapter = new AdapterMyFragmentPager(getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		pagerAdapter.notifyDataSetChanged();

		serverStateText = (TextView) main.findViewById(R.id.text_ue_serverstate);
		serverStateIcon = (ImageView) main.findViewById(R.id.image_ue_serverstate);
		serverStateIcon.setOnClickListener(this);
		wifiStateText = (TextView) main.findViewById(R.id.text_ue_wifistate);
		wifiStateIcon = (ImageView) main.findViewById(R.id.image_ue_wifistate);
		wifiStateIcon.setOnClickListener(this);
		// Labels and icons are chosen from the stored AppSettings state alone, so they need
		// refreshing after every state change.
		updateServerState();
		updateWifiState();
		return main;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The server is stopped only when it is marked running and this instance holds a server
		// thread. The center service is always marked stopped, though it is only actually stopped
		// if this instance started it.
		if (0 == AppSettings.getInstance().getServerState() && null != serverThread && null != taskServer) {
			stopServer();
		}
		stopCenterService();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.image_ue_serverstate:
			toggleServer();
			break;
		case R.id.image_ue_wifistate:
			toggleWifi();
			break;
		default:
			break;
		}
	}

	private void createPageIndicators(int count) {
		// Every label gets the same text; only the colour set by selectPageIndicator marks the
		// current page.
		pageIndicators = new TextView[count];
		pageIndicatorLayout.removeAllViews();
		for (int i = 0; i < count; i++) {
			TextView pageIndicator = new TextView(getActivity().getApplicationContext());
			pageIndicator.setText(R.string.menu_fragment_state);
			pageIndicator.setTextColor(getResources().getColor(R.color.color_black));
			pageIndicator.setTextSize(8);
			pageIndicators[i] = pageIndicator;
			pageIndicatorLayout.addView(pageIndicator);
		}
	}

	private void selectPageIndicator(int position) {
		// The selected page turns white and every other page black; position must be below the
		// label count.
		for (int i = 0; i < pageIndicators.length; i++) {
			if (position == i) {
				pageIndicators[position].setTextColor(getResources().getColor(R.color.white));
			} else {
				pageIndicators[i].setTextColor(getResources().getColor(R.color.color_black));
			}
		}
	}

	private void toggleServer() {
		// A stored state of 1 means stopped, so this branch starts the server and the else branch
		// stops it.
		if (1 == AppSettings.getInstance().getServerState()) {
			// If the loopback port is busy, the state page shows -1 (port in use), a dialog opens,
			// and nothing is started.
			if (!DeviceInfo.isPortAvailable("127.0.0.1", SERVER_PORT)) {
				((FragmentAdbState)fragments.get(0)).updateConnectState(-1);
				showPortInUseDialog();
				return;
			}

			if (0 == AppSettings.getInstance().getSpeedTestState()) {
				ToastUtil.show(getActivity(), R.string.main_server_speedtest_connect);
			} else if (1 == AppSettings.getInstance().getWifiConnectState()) {
				ToastUtil.show(getActivity(), R.string.main_server_sparkwifi_connect);
			} else {
				// A running center service is stopped before the server starts, so the two never
				// run together from this path.
				if (0 == AppSettings.getInstance().getCenterServiceState()) {
					stopCenterService();
				}
				startServer();
			}
		} else {
			// While the Wi-Fi connect state is 1, stopping is refused; otherwise a confirm dialog
			// asks before stopServer runs.
			if (1 == AppSettings.getInstance().getWifiConnectState()) {
				ToastUtil.show(getActivity(), R.string.main_server_sparkadb_connect);
			} else {
				MessageDialog.Builder builder = new MessageDialog.Builder(getActivity());
				builder.setTitle(R.string.app_tip);
				builder.setMessage(R.string.main_server_want2disconnect);
				builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopServer();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.app_cancel, null);
				builder.create().show();
			}
		}
	}

	private void updateServerState() {
		if (1 == AppSettings.getInstance().getServerState()) {
			serverStateText.setText(R.string.main_serverstate_toopen);
			serverStateIcon.setBackgroundResource(R.drawable.state_disconect);
		} else {
			serverStateText.setText(R.string.main_serverstate_toclose);
			serverStateIcon.setBackgroundResource(R.drawable.state_connected);
		}
	}

	private void toggleWifi() {
		// Mirrors toggleServer for the center service: a speed test state of 0 or an ADB connect
		// state of 1 refuses the start, and a running server is stopped first.
		if (1 == AppSettings.getInstance().getCenterServiceState()) {
			if (0 == AppSettings.getInstance().getSpeedTestState()) {
				ToastUtil.show(getActivity(), R.string.main_server_speedtest_connect);
			} else if (1 == AppSettings.getInstance().getAdbConnectState()) {
				ToastUtil.show(getActivity(), R.string.main_server_sparkadb_connect);
			} else {
				if (0 == AppSettings.getInstance().getServerState()) {
					stopServer();
				}
				startCenterService();
				updateWifiState();
			}
		} else {
			if (1 == AppSettings.getInstance().getWifiConnectState()) {
				ToastUtil.show(getActivity(), R.string.main_server_sparkwifi_connect);
			} else {
				MessageDialog.Builder builder = new MessageDialog.Builder(getActivity());
				builder.setTitle(R.string.app_tip);
				builder.setMessage(R.string.main_server_want2closewifi);
				builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopCenterService();
						updateWifiState();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.app_cancel, null);
				builder.create().show();
			}
		}
	}

	private void updateWifiState() {
		if (1 == AppSettings.getInstance().getCenterServiceState()) {
			wifiStateText.setText(R.string.main_wifistate_toopen);
			wifiStateIcon.setBackgroundResource(R.drawable.main_trace_isclose);
		} else {
			wifiStateText.setText(R.string.main_wifistate_toclose);
			wifiStateIcon.setBackgroundResource(R.drawable.main_trace_isopen);
		}
	}

	private void showPortInUseDialog() {
		MessageDialog.Builder builder = new MessageDialog.Builder(getActivity());
		builder.setTitle(R.string.app_tip);
		builder.setMessage(R.string.app_serverport_disable);
		builder.setPositiveButton(R.string.app_ok, null);
		builder.create().show();
	}

	private void startCenterService() {
		// The state is marked running before the service starts; the kept intent is what
		// stopCenterService later stops.
		AppSettings.getInstance().setCenterServiceState(0);
		centerServiceIntent = new Intent(getActivity(), CenterService.class);
		getActivity().startService(centerServiceIntent);
		updateWifiState();
	}

	public void startServer() {
		// Marking the server running and resetting the state page to disconnected happens before
		// the native Init call.
		AppSettings.getInstance().setServerState(0);
		((FragmentAdbState)fragments.get(0)).updateConnectState(0);
		String appDataDir = getActivity().getFilesDir().getParent();
		// Init takes the port, loopback address, the lib directory under the app data directory
		// and the version name; any nonzero handle it returns is treated as an open server.
		serverHandle = taskServer.Init(SERVER_PORT, "127.0.0.1", appDataDir + "/lib/", DeviceInfo.getVersionName(getActivity()));
		// The thread is given messageHandler and MSGID_RECV_COMMAND, the id that handleMessage
		// routes to handleCommand.
		serverThread = new ServerThread(messageHandler, FragmentAdb.class.getSimpleName(), MessageHandler.MSGID_RECV_COMMAND);
		serverThread.start();
		updateServerState();
	}

	public void stopServer() {
		// Requires serverThread to be non-null. The thread is shut down before UnInit, and zeroing
		// the handle makes later location fixes and type 14 commands skip the native call.
		AppSettings.getInstance().setServerState(1);
		((FragmentAdbState)fragments.get(0)).updateConnectState(0);
		serverThread.shutdown();
		serverThread = null;
		taskServer.UnInit(serverHandle);
		serverHandle = 0;
		updateServerState();
	}

	public void stopCenterService() {
		// When no intent is held, only the stored state and the icon change.
		AppSettings.getInstance().setCenterServiceState(1);
		if (null != centerServiceIntent) {
			getActivity().stopService(centerServiceIntent);
			centerServiceIntent = null;
		}
		updateWifiState();
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the indicator colours in step with the page the user swipes to.
			selectPageIndicator(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

	}
	
	/**
	 * Receives both server traffic and location fixes on the main thread; msg.obj must have the
	 * type that each case casts to.
	 */
	class MessageHandler extends Handler {

		public static final int MSGID_RECV_COMMAND = 0;
		public static final int MSGID_SEND_COMMAND = 7;
		public static final int MSGID_AUTO_SERVER = 11;
		public static final int MSGID_POSITION_BDLOCATION = 109;
		public static final int MSGID_POSITION_LOCATION = 111;
		
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSGID_RECV_COMMAND:
				SkadbEvent command = (SkadbEvent) msg.obj;
				handleCommand(command);
				break;
			case MSGID_SEND_COMMAND:
				// Outgoing events with a null payload are ignored; a non-null event needs a
				// running serverThread.
				if (null != msg.obj) {
					SkadbEvent sendCommand = (SkadbEvent) msg.obj;
					AppLog.info(TAG, "--typeId:" + sendCommand.getTypeId());
					serverThread.send(sendCommand);
				}
				break;
			case MSGID_AUTO_SERVER:
				toggleServer();
				break;
			case MSGID_POSITION_BDLOCATION:
				AppLog.info(TAG, "--bdlocal:" + ((BDLocation)msg.obj).getLongitude());
				// With no open handle the fix is only logged and then dropped.
				if (0 == serverHandle) {
					return;
				}
				taskServer.PassCommand(serverHandle, CommandBuilder.buildBdLocationCommand(getActivity(), (BDLocation) msg.obj));
				break;
			case MSGID_POSITION_LOCATION:
				Location location = (Location) msg.obj;
				AppLog.info(TAG, "--bdlocal2:" + location.getLongitude());
				// Only the first fix triggers a reverse geocode, and the formatted address is
				// stored only when the reply's status is "OK".
				if (awaitingAddress) {
					awaitingAddress = false;
					try {
						JSONObject addressObject = GeocodeUtil.reverseGeocode(getActivity().getApplicationContext(),
								location);
						if (null != addressObject) {
							if (addressObject.getString("status").equals("OK")) {
								AppSettings.getInstance().setAddress(addressObject.getJSONObject("result").getString("formatted_address"));
							}
						}
					} catch (Exception e) {
						// Any failure, including missing JSON keys, is only printed; because
						// awaitingAddress is already false, no retry follows.
						e.printStackTrace();
					}
				}
				if (0 == serverHandle) {
					return;
				}
				taskServer.PassCommand(serverHandle, CommandBuilder.buildLocationCommand(getActivity(), location));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The same loopback port is used for the availability check in toggleServer and for
	 * TaskServer.Init.
	 */
	public static final int SERVER_PORT = 20600;
	/**
	 * 0 means no native server; it is set by startServer and reset by stopServer.
	 */
	private int serverHandle = 0;
	private TaskServer taskServer = null;
	private MessageHandler messageHandler = null;
	private AdapterMyFragmentPager pagerAdapter = null;
}
