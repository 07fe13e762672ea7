/*
 * Runs the test tab: it binds TestService, starts and stops tests through its binder, and shows
 * live rates, ping figures, progress and the current task's targets. The service connection hands
 * the handler to the binder, and from then on the service posts numbered messages that the handler
 * turns into view updates; message 100 sets the test state back to 0. Test state lives in the
 * shared AppSettings singleton, which toggleTest, the handler and updateStartButton all read or
 * write. Task details come from JSON task objects: either the task the binder reports as running
 * or the first enabled task from TaskPlanner.
 */
package com.ue.port.mainview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sparklite.test.R;
import com.ue.port.history.HistoryActivity;
import com.ue.port.service.TestService;
import com.ue.port.setting.MainSetActivity;

import app.ftp.plan.AppSettings;
import app.ftp.plan.ConfigKeys;
import app.task.setting.plan.TaskKeys;
import app.ftp.plan.SettingKeys;
import app.ftp.plan.TaskType;
import app.ftp.plan.TaskPlanner;

import app.base.util.AppLog;
import lib.core.util.NetUtils;
import app.base.util.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**测试选项卡*/
public class FragmentTest extends Fragment implements View.OnClickListener{
	private final String tag = FragmentTest.class.getSimpleName();
	
	private TestView rateView = null;
	
	private TextView upRateText = null;
	
	private TextView downRateText = null;
	
	private TextView pingDelayText = null;
	
	private TextView pingTimesText = null;
	
	private TextView taskTimesText = null;
	
	private ProgressBar progressBar = null;
	
	private Button stateButton = null;
	
	private TextView currentTaskNameText = null;
	
	private TextView taskHostText = null;
	
	private TextView taskPortText = null;
	
	private TextView taskLocalIpText = null;
	
	private TextView taskIperfCmdText = null;
	
	private LinearLayout hostLayout = null;
	
	private LinearLayout portLayout = null;
	
	private LinearLayout localIpLayout = null;
	
	private LinearLayout commandLayout = null;
	
	/**
	 * Set in onServiceConnected; null until then.
	 */
	private TestService.LocalBinder testBinder = null;
	
	private Intent serviceIntent = null;
	
	/**
	 * Type of the task last shown by showTestInfo. The handler reads it to decide whether upload
	 * figures may move the gauge.
	 */
	private String taskType = "unknown";
	
	/**
	 * Joins each server's FTPSite address with a leading space, so servers a and b give " a b" and
	 * an empty array gives an empty string. A missing key throws JSONException to the caller.
	 */
	private String collectServerAddresses(JSONObject item) throws JSONException{
		JSONArray serverAry = item.getJSONObject(ConfigKeys.TestContent.name()).getJSONArray(SettingKeys.ServerAry.name());
		JSONObject serverObj = null;
		String serverIps = "";
		for(int i=0;i<serverAry.length();i++){
			serverObj = serverAry.getJSONObject(i);
			serverIps += " "+serverObj.getJSONObject(SettingKeys.FTPSite.name()).getString(ConfigKeys.Address.name());
		}
		return serverIps;
	}
	
	/**
	 * Same walk as collectServerAddresses, but it collects each FTPSite's port.
	 */
	private String collectServerPorts(JSONObject item) throws JSONException{
		JSONArray serverAry = item.getJSONObject(ConfigKeys.TestContent.name()).getJSONArray(SettingKeys.ServerAry.name());
		JSONObject serverObj = null;
		String serverPorts = "";
		for(int i=0;i<serverAry.length();i++){
			serverObj = serverAry.getJSONObject(i);
			serverPorts += " "+serverObj.getJSONObject(SettingKeys.FTPSite.name()).getString(SettingKeys.Port.name());
		}
		return serverPorts;
	}
	
	/**
	 * Receives messages only after onServiceConnected has passed it to the binder.
	 * super.dispatchMessage runs first, then the switch acts on msg.what; unknown codes are
	 * ignored.
	 */
	private Handler handler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch(msg.what){
				// Both task-level messages reset the progress bar to 0 before showing the new
				// count or task.
				case 201:
					progressBar.setProgress(0);
					taskTimesText.setText(msg.obj.toString());
					break;
				case 200:
					progressBar.setProgress(0);
					showTestInfo((JSONObject) msg.obj);
					break;
				case 108:
					pingDelayText.setText(msg.obj.toString());
					break;
				case 107:
					pingTimesText.setText(msg.obj.toString());
					break;
				// The payload is "delay,count": the first part goes to the delay label and the
				// second to the count label.
				case 101:
					if(msg.obj!=null){
						String[] pings = msg.obj.toString().split(",");
						pingDelayText.setText(pings[0]);
						pingTimesText.setText(String.format("%s", pings[1]));
					}
					break;
				// Rate payloads are "label,value": the text part is shown as is and the numeric
				// part moves the gauge, so "x,7.5" shows x and animates the gauge to 7.5. The bar
				// takes the binder's progress; the binder is non-null here because the handler is
				// only set once it exists.
				case 105:
					if(msg.obj!=null){
						String[] downIperfs = msg.obj.toString().split(",");
						rateView.setCreditValueWithAnim(Float.parseFloat(downIperfs[1]));
						downRateText.setText(downIperfs[0]);
						progressBar.setProgress(testBinder.getProgress());
					}
					break;
				case 102:
					{
						String[] upIperfs = msg.obj.toString().split(",");
						// In a multi task with FTP download enabled, the gauge is left to the
						// download messages, so only the upload label and the bar change.
						if(!taskType.equals(TaskType.multi.name()) || !TaskPlanner.getInstance(getActivity()).isMftpDlEnabled()){
							rateView.setCreditValueWithAnim(Float.parseFloat(upIperfs[1]));
						}
						upRateText.setText(upIperfs[0]);
						progressBar.setProgress(testBinder.getProgress());
					}
					break;
				case 103:
					{
						String[] downIperfs = msg.obj.toString().split(",");
						rateView.setCreditValueWithAnim(Float.parseFloat(downIperfs[1]));
						downRateText.setText(downIperfs[0]);
						progressBar.setProgress(testBinder.getProgress());
					}
					break;
				case 104:
					if (msg.obj!=null) {
						String[] upIperfs = msg.obj.toString().split(",");
						upRateText.setText(upIperfs[0]);
						
						// Same rule as message 102, with the payload null-checked first.
						if(taskType.equals(TaskType.multi.name()) && TaskPlanner.getInstance(getActivity()).isMftpDlEnabled()){
							progressBar.setProgress(testBinder.getProgress());
						}else{
							rateView.setCreditValueWithAnim(Float.parseFloat(upIperfs[1]));
							progressBar.setProgress(testBinder.getProgress());
						}
					}
					break;
				case 106:
					// Forces the bar to full.
					progressBar.setProgress(100);
					break;
				case 100:
					// Marks the test idle again and redraws the start button from that state.
					AppSettings.getInstance().setTestState(0);
					updateStartButton();
					break;
			}
		}
	};
	
	private void bindTestService(){
		serviceIntent = new Intent(getActivity(), TestService.class);
		getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * onServiceDisconnected leaves testBinder and the handler in place.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			testBinder = (TestService.LocalBinder) service;
			testBinder.setHandler(handler);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	
	/**
	 * Guarded by serviceIntent, so a second call does nothing. The service is unbound first and
	 * then stopped.
	 */
	private void unbindTestService(){
		if(serviceIntent!=null){
			getActivity().unbindService(serviceConnection);
			getActivity().stopService(serviceIntent);
			serviceIntent = null;
		}
	}
	
	private void resetDisplay(){
		upRateText.setText("--");
		downRateText.setText("--");
		pingDelayText.setText("--");
		pingTimesText.setText("-/-");
		taskTimesText.setText("-/-");
		rateView.setCreditValueWithAnim(0);
	}
	
	/**
	 * Shows the start icon while idle and the other icon in any other state, including while
	 * stopping.
	 */
	private void updateStartButton(){
		boolean isTestIdle = AppSettings.getInstance().isIdle();
		Drawable drawable = isTestIdle ? getResources().getDrawable(R.drawable.bt_start_test_check) :
			getResources().getDrawable(R.drawable.bt_start_puash_check);
		stateButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}
	
	/**
	 * A null task hides every detail row. Otherwise the name and host rows are shown and the local
	 * IP and command rows reset to hidden, then the task type picks which rows and texts follow. A
	 * type matched by none of the branches keeps only these defaults and leaves the host and port
	 * texts as they were. A JSONException is logged, and whatever was set before it stays.
	 */
	private void showTestInfo(JSONObject item){
		try {
			if(item!=null){
				currentTaskNameText.setVisibility(View.VISIBLE);
				hostLayout.setVisibility(View.VISIBLE);
				localIpLayout.setVisibility(View.GONE);
				commandLayout.setVisibility(View.GONE);
				taskType = item.getString(ConfigKeys.TaskType.name());
				currentTaskNameText.setText(item.getString(ConfigKeys.TaskName.name()));
				if(taskType.equals(TaskType.iperf.name())){
					portLayout.setVisibility(View.VISIBLE);
					localIpLayout.setVisibility(View.VISIBLE);
					commandLayout.setVisibility(View.VISIBLE);
					JSONObject obj = item.getJSONObject(ConfigKeys.TestContent.name());
					taskHostText.setText(obj.getString(ConfigKeys.Address.name()));
					taskPortText.setText(obj.getString(TaskKeys.Port.name()));
					taskLocalIpText.setText(NetUtils.getLocalIp());
					String protocol = item.getJSONObject(ConfigKeys.TestContent.name()).getString(TaskKeys.Protocol.name());
					// UDP builds a bandwidth command: Address h, Port 5001, TestTime 10, Thread 2
					// and UDPBandwidth 1000 give "iperf -c h -p 5001 -t 10 -P 2 -u -b 1000K". Any
					// other protocol gets the TCP buffer, window and segment options instead.
					if(protocol.equals("UDP")){
						taskIperfCmdText.setText(String.format("iperf -c %s -p %d -t %d -P %d -u -b %dK", 
								obj.getString(ConfigKeys.Address.name()),
								obj.getInt(TaskKeys.Port.name()),
								obj.getInt(TaskKeys.TestTime.name()),
								obj.getInt(TaskKeys.Thread.name()),
								obj.getInt(TaskKeys.UDPBandwidth.name())));
					}else{
						taskIperfCmdText.setText(String.format("iperf -c %s -p %d -t %d -P %d -l %dK -w %dK -M %dB", 
								obj.getString(ConfigKeys.Address.name()),
								obj.getInt(TaskKeys.Port.name()),
								obj.getInt(TaskKeys.TestTime.name()),
								obj.getInt(TaskKeys.Thread.name()),
								obj.getInt(TaskKeys.TCPBufferLength.name()),
								obj.getInt(TaskKeys.TCPWindowsSize.name()),
								obj.getInt(TaskKeys.MaxSegmentSize.name())));
					}
					
					return;
				}
				if(taskType.equals(TaskType.ping.name())){
					taskHostText.setText(item.getJSONObject(ConfigKeys.TestContent.name()).getString(ConfigKeys.Address.name()));
					portLayout.setVisibility(View.GONE);
					return;
				}
				if(taskType.equals(TaskType.mftpdl.name()) || taskType.equals(TaskType.mftpul.name())){
					portLayout.setVisibility(View.VISIBLE);
					taskHostText.setText(collectServerAddresses(item));
					taskPortText.setText(collectServerPorts(item));
					return;
				}
				// Only enabled entries of the planner's multi list count. FTP entries add a
				// prefixed server list to both the host and port texts, and ping adds its address
				// to the host text only. Segments are split by two spaces in the host text and
				// four in the port text, so an enabled download with server a on 21 plus ping p
				// gives host "FTPDL: a  Ping:p" and port "FTPDL: 21".
				if(taskType.equals(TaskType.multi.name())){
					portLayout.setVisibility(View.VISIBLE);
					JSONObject multiObj = null;
					StringBuffer hostBuffer = new StringBuffer();
					StringBuffer portBuffer = new StringBuffer();
					for(int j=0;j<TaskPlanner.getInstance(getActivity()).getMultiList().length();j++){
						multiObj = TaskPlanner.getInstance(getActivity()).getMultiList().getJSONObject(j);
						if(multiObj.getBoolean(ConfigKeys.TaskEnable.name())){
							String multiTaskType = multiObj.getString(ConfigKeys.TaskType.name());
							if(multiTaskType.equals(TaskType.mftpdl.name())){
								if(hostBuffer.length()>0){
									hostBuffer.append("  ");
								}
								if(portBuffer.length()>0){
									portBuffer.append("    ");
								}
								hostBuffer.append("FTPDL:");
								JSONObject taskObj = TaskPlanner.getInstance(getActivity()).getTaskByType(multiTaskType);
								hostBuffer.append(collectServerAddresses(taskObj));
								portBuffer.append("FTPDL:");
								portBuffer.append(collectServerPorts(taskObj));
							}else if(multiTaskType.equals(TaskType.mftpul.name())){
								if(hostBuffer.length()>0){
									hostBuffer.append("  ");
									portBuffer.append("    ");
								}
								hostBuffer.append("FTPUL:");
								JSONObject taskObj = TaskPlanner.getInstance(getActivity()).getTaskByType(multiTaskType);
								hostBuffer.append(collectServerAddresses(taskObj));
								portBuffer.append("FTPUL:");
								portBuffer.append(collectServerPorts(taskObj));
							}else if(multiTaskType.equals(TaskType.ping.name())){
								if(hostBuffer.length()>0){
									hostBuffer.append("  ");
								}
								hostBuffer.append("Ping:");
								hostBuffer.append(TaskPlanner.getInstance(getActivity())
										.getTaskByType(multiTaskType).getJSONObject(ConfigKeys.TestContent.name()).getString(ConfigKeys.Address.name()));
							}
						}
					}
					
					taskHostText.setText(hostBuffer.toString());
					taskPortText.setText(portBuffer.toString());
					return;
				}
				
				return;
			}
			currentTaskNameText.setVisibility(View.GONE);
			hostLayout.setVisibility(View.GONE);
			portLayout.setVisibility(View.GONE);
			localIpLayout.setVisibility(View.GONE);
			commandLayout.setVisibility(View.GONE);
		} catch (JSONException e) {
			AppLog.e(tag, "showTestPlanInfo", e);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The test button toggles the test in place and leaves the intent null. Each of the three
		// icons builds an intent, and only a non-null intent starts an activity.
		Intent intent = null;
		switch(v.getId()){
			case R.id.bt_test_state:
				toggleTest();
				break;
			case R.id.iv_task_edit:
				intent = new Intent(getActivity(), MainSetActivity.class);
				break;
			case R.id.iv_history_data:
				intent = new Intent(getActivity(), HistoryActivity.class);
				break;
			case R.id.iv_about:
				intent = new Intent(getActivity(), AboutActivity.class);
				break;
		}
		if(intent!=null){
			startActivity(intent);
		}
	}
	
	/**
	 * Does nothing, not even a button redraw, until the service is bound. From idle, the start
	 * checks run in order and the first failure shows its toast: no enabled task or invalid first
	 * servers, then the Wi-Fi state, then the adb state. While running, a tap sets state 2 and
	 * asks the service to stop; while stopping, it only shows a toast.
	 */
	private void toggleTest(){
		if(testBinder == null){
			return;
		}
		if(AppSettings.getInstance().isIdle()){
			if(TaskPlanner.getInstance(getActivity()).getFirstEnabledTask() == null 
					|| !TaskPlanner.getInstance(getActivity()).isFirstServersValid()){
				ToastUtil.showToast(getActivity(), R.string.test_enabletask_null);
			}else if(AppSettings.getInstance().getWifiConnectState() == 1){
				ToastUtil.showToast(getActivity(), R.string.main_server_sparkwifi_connect);
			}else if(AppSettings.getInstance().getAdbConnectState() == 1){
				ToastUtil.showToast(getActivity(), R.string.main_server_sparkadb_connect);
			}else{
				// Before starting, the center service and the adb server are stopped when their
				// AppSettings states read 0.
				if(AppSettings.getInstance().getCenterServiceState()==0){
					((MainActivity)getActivity()).stopCenterService();
				}
				if(AppSettings.getInstance().getServerState()==0){
					((MainActivity)getActivity()).stopAdbServer();
				}
				
				// The display is cleared and the state set to 1 before control(1), so the button
				// redrawn below already shows the non-idle icon.
				resetDisplay();
				
				AppSettings.getInstance().setTestState(1);
				testBinder.control(1);
			}
		}else{
			if(AppSettings.getInstance().isTestRunning()){
				AppSettings.getInstance().setTestState(2);
				testBinder.control(0);
			}else{
				if(AppSettings.getInstance().isTestStopping()){
					ToastUtil.showToast(getActivity(), R.string.test_isstopping);
				}
			}
		}
		
		updateStartButton();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding starts here, before the views exist; testBinder stays null until the connection
		// callback runs.
		bindTestService();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.main_test, null);
		
		upRateText = (TextView) fragView.findViewById(R.id.tv_datarate_up);
		downRateText = (TextView) fragView.findViewById(R.id.tv_datarate_down);
		pingDelayText = (TextView) fragView.findViewById(R.id.tv_ping_delay);
		pingTimesText = (TextView) fragView.findViewById(R.id.tv_ping_times);
		taskTimesText = (TextView) fragView.findViewById(R.id.tv_task_times);
		
		currentTaskNameText = (TextView) fragView.findViewById(R.id.tv_cur_task_name);
		taskHostText = (TextView) fragView.findViewById(R.id.tv_task_host);
		taskPortText = (TextView) fragView.findViewById(R.id.tv_task_port);
		taskLocalIpText = (TextView) fragView.findViewById(R.id.tv_task_localip);
		taskIperfCmdText = (TextView) fragView.findViewById(R.id.tv_task_iperf_cmd);
		
		hostLayout = (LinearLayout) fragView.findViewById(R.id.ll_task_ip);
		portLayout = (LinearLayout) fragView.findViewById(R.id.ll_task_port);
		localIpLayout = (LinearLayout) fragView.findViewById(R.id.ll_task_localip);
		commandLayout = (LinearLayout) fragView.findViewById(R.id.ll_task_commond);
		
		progressBar = (ProgressBar) fragView.findViewById(R.id.pb_taskprogress);
		stateButton = (Button) fragView.findViewById(R.id.bt_test_state);
		stateButton.setOnClickListener(this);
		
		ImageView editView = (ImageView) fragView.findViewById(R.id.iv_task_edit);
		editView.setOnClickListener(this);
		
		editView = (ImageView) fragView.findViewById(R.id.iv_history_data);
		editView.setOnClickListener(this);
		
		editView = (ImageView) fragView.findViewById(R.id.iv_about);
		editView.setOnClickListener(this);
		
		rateView = (TestView) fragView.findViewById(R.id.tv_data_rate_view);
		rateView.invalidate();
		
		return fragView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds and stops the service when the fragment is destroyed.
		unbindTestService();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		JSONObject object = null;
		// While a test runs and the binder is ready, the task shown is the one the service
		// reports. Otherwise it is the first enabled task from the planner, which may be null and
		// then hides the details.
		if(AppSettings.getInstance().isTestRunning() && testBinder != null){
			AppLog.d(tag, "--onResume show task--");
			object = testBinder.getCurrentTask();
		}else{
			object = TaskPlanner.getInstance(getActivity()).getFirstEnabledTask();
		}
		showTestInfo(object);
		updateStartButton();
	}
}
