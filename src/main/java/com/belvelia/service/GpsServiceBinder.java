/*
 * Binds a caller to a location service class over Messenger IPC and registers the caller's Handler
 * as the receiver of that service's replies. start builds the bind intent once, opens the location
 * settings screen when GPS is off, and then binds with auto-create. When the connection arrives,
 * the caller's Handler is wrapped as the reply Messenger and a 101 registration is sent. stop
 * sends 102 and unbinds; both methods are synchronized on the instance.
 */
package com.belvelia.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import app.res.string.StringRes;
import app.base.util.DeviceInfo;

/**
 * 绑定位置服务
 * */
public class GpsServiceBinder {
	private final String logTag = GpsServiceBinder.class.getSimpleName();
	/**
	 * Set only once the service connects and cleared on disconnect; sendRegister and
	 * sendUnregister use it without a null check.
	 */
	private Messenger serviceMessenger = null;
	private Messenger replyMessenger = null;
	private Intent bindIntent = null;
	private Context context;
	private Handler handler;
	private Class serviceClass = null;
	
	public GpsServiceBinder(Context context, Handler handler, Class cls){
		Log.w(logTag, "--BindLocation--");
		this.context = context;
		this.handler = handler;
		serviceClass = cls;
	}
	
	/**
	 * Registration is sent from here rather than from start because bindService returns before the
	 * binder exists, so serviceMessenger is only usable after this callback.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			serviceMessenger = new Messenger(service);
			replyMessenger = new Messenger(handler);
			sendRegister();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceMessenger = null;
		}
	};
	
	private void sendRegister(){
		// 101 is the register code handled by both service handlers, which store msg.replyTo and
		// later send their fixes to it.
		Message msg = Message.obtain(null, 101);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (Exception e) {
			// A failed send is only printed, so the caller is not told that registration did not
			// happen.
			e.printStackTrace();
		}
	}
	
	private void sendUnregister(){
		Message msg = Message.obtain(null, 102);
		msg.replyTo = replyMessenger;
		try {
			serviceMessenger.send(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The bind intent is built once and reused until stop clears it.
	 */
	synchronized public void start() {
		Log.w(logTag, "--bindGpsServicd--");
		if(bindIntent == null){
			bindIntent = new Intent(context, serviceClass);
		}

		//如果GPS没有打开，则需要提示打开GPS
		if (!DeviceInfo.isGpsEnabled(context)) {
			Toast.makeText(
					context,
					StringRes.app_needto_opengps,
					Toast.LENGTH_SHORT).show();
			// Binding still goes ahead after the settings screen opens, so the service starts even
			// while GPS stays off.
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			context.startActivity(intent);
		}
		
		context.bindService(bindIntent, connection,
				Context.BIND_AUTO_CREATE);
	}
	
	synchronized public void stop(){
		// bindIntent acts as the bound flag: it is non-null only after start, so a stop with no
		// earlier start skips the unregister and unbind.
		if(bindIntent != null){
			sendUnregister();
			context.unbindService(connection);
		}
		bindIntent = null;
	}
}
