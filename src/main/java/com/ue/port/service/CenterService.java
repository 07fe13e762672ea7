package com.ue.port.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ue.port.jni.TaskServer;
import com.ue.port.mainview.FragmentAdb;

import app.base.util.ByteUtil;
import app.base.util.DeviceInfo;
import app.base.util.NetUtil;
import app.ftp.core.event.SkadbEvent;
import app.ftp.plan.AppSettings;

/**
 * The Wi-Fi link to the controller: while the service runs, the link listens at the device's
 * network address on the ADB link's port, and AppSettings' Wi-Fi connect state tells whether a
 * controller is connected (1) or not (0), which the ADB tab reads before switching links.
 */
public class CenterService extends Service {
	private TaskServer taskServer = null;
	private int serverHandle = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		taskServer = new TaskServer(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				SkadbEvent event = (SkadbEvent) msg.obj;
				if (1 == event.getTypeId()) {
					AppSettings.getInstance().setWifiConnectState(ByteUtil.readInt(event.getData(), 0));
				}
			}
		});
		serverHandle = taskServer.Init(FragmentAdb.SERVER_PORT, NetUtil.getIpAddress(),
				getFilesDir().getParent() + "/lib/", DeviceInfo.getVersionName(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		taskServer.UnInit(serverHandle);
		AppSettings.getInstance().setWifiConnectState(0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
