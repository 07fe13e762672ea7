/*
 * Runs a location SDK client inside a bound service and passes each fix to every registered
 * client. onCreate initializes the SDK, creates the client list and the Messenger that onBind
 * hands out, and then starts locating. Clients register with 101 and unregister with 102, each
 * identified by msg.replyTo. Each fix has its coordinates converted and is then sent as message
 * 109, carrying the location object as obj. onDestroy stops the client.
 */
package com.belvelia.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

import common.base.util.CoordinateConverter;

import java.util.ArrayList;

/**
 * 位置服务，同步获取BaiDu位置信息
 * */
public class LocationBDService extends Service{
	private final String logTag = LocationBDService.class
			.getSimpleName();
	/**
	 * Reply Messengers of the registered clients, filled by clientHandler and read on every fix by
	 * LocationReceiver.
	 */
	private ArrayList<Messenger> clients = null;
	private Messenger messenger = null;
	
	class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if(location != null &&
					location.getAltitude() != location.getLongitude()){
				// 转换坐标后分发给所有客户端
				double[] value = CoordinateConverter
						.convert(location
								.getLatitude(), location
								.getLongitude());
				// convert returns latitude at index 0 and longitude at index 1; both are written
				// back into the same BDLocation, so every client receives the converted values.
				location.setLatitude(value[0]);
				location.setLongitude(value[1]);
				for (Messenger client : clients) {
					try {
						client.send(Message.obtain(null,
								109,
								location));
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	/**
	 * Created with no Looper argument while the service is being constructed, so messages are
	 * handled on the thread that created the service.
	 */
	private Handler clientHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// 注册客户端
			case 101:
				Log.w(logTag, "--Hander_Regist_ClientMSG--");
				// Messenger equality compares the underlying binders, so a client that sends 101
				// twice is stored only once, and 102 removes it by the same comparison.
				if (!clients.contains(msg.replyTo)) {
					clients.add(msg.replyTo);
				}
				break;
				
			// 注销客户端
			case 102:
				Log.w(logTag, "--Hander_UnRegist_ClientMSG--");
				if (clients.contains(msg.replyTo)) {
					clients.remove(msg.replyTo);
				}
				break;

			default:
				break;
			};
		}
	};
	
	private LocationClient locationClient = null;
	private LocationReceiver locationListener = null;
	private void startLocating(){
		locationClient = new LocationClient(getApplicationContext());
		locationListener = new LocationReceiver();
		locationClient.registerLocationListener(locationListener);
		
		LocationClientOption option =new LocationClientOption();  
		option.setCoorType("gcj02");
		// The 1000 ms scan span asks for a fix every second, with GPS allowed and address data
		// included in each result.
		option.setScanSpan(1000);
		option.setOpenGps(true);
		option.setIsNeedAddress(true);
		option.setPriority(2);
		locationClient.setLocOption(option);
		locationClient.start();  
		
		// Asks for an immediate fix once start has taken effect, instead of waiting for the first
		// periodic scan.
		if(locationClient != null && locationClient.isStarted()){
			locationClient.requestLocation();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every binding receives this one Messenger, so all clients feed the same clientHandler
		// and share one client list.
		return messenger.getBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w(logTag, "--onCreate--");
		
		SDKInitializer.initialize(getApplicationContext());
		clients = new ArrayList<Messenger>();
		messenger = new Messenger(clientHandler);
		//启动位置服务
		startLocating();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(locationClient != null){
			// After stop, no more 109 messages reach clients, even those still registered.
			locationClient.stop();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
