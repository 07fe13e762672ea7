/*
 * Gets fixes from the platform LocationManager and sends each one to every registered client.
 * onCreate creates the client list and the Messenger returned by onBind, then requests updates
 * from one chosen provider. Clients register with 101 and unregister with 102 through msg.replyTo,
 * as in the other location service. Each non-null Location is sent as message 111, carrying the
 * Location as obj; onDestroy removes the update listener.
 */
package com.belvelia.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.base.util.AppLog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 通过系统LocationManager获取位置服务
 * */
public class LocationService extends Service {
	private final String logTag = LocationService.class.getSimpleName();
	private ArrayList<Messenger> clients = null;
	private Messenger messenger = null;
	/**
	 * Created during construction with no Looper argument, so it runs on the thread that creates
	 * the service; a replyTo already present is not added twice.
	 */
	private Handler clientHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			// 注册客户端
			case 101:
				if (!clients.contains(msg.replyTo)) {
					clients.add(msg.replyTo);
				}
				break;
				
			// 注销客户端
			case 102:
				if (clients.contains(msg.replyTo)) {
					clients.remove(msg.replyTo);
				}
				break;

			default:
				break;
			};
		}
	};
	
	private LocationManager locationManager = null;
	private String provider = null;
	
	/**
	 * Only onLocationChanged has an effect; enabling or disabling a provider is only logged and
	 * status changes are ignored.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			AppLog.log(logTag, "--onProviderEnabled--");
		}

		@Override
		public void onProviderDisabled(String provider) {
			AppLog.log(logTag, "--onProviderDisabled--");
		}

		@Override
		public void onLocationChanged(Location location) {
			dispatchLocation(location);
		}
	};
	
	// 卫星状态监听，仅遍历卫星列表
	private GpsStatus.Listener gpsListener = new GpsStatus.Listener(){

		@Override
		public void onGpsStatusChanged(int event) {
			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				int maxSatellites = gpsStatus.getMaxSatellites();
				
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
				int count = 0;

				while (iters.hasNext() && count <= maxSatellites){
					GpsSatellite s = iters.next();
					count++;
				}
			}
		}
		
	};
	
	/**
	 * Asks for fine accuracy with altitude, bearing and speed, no monetary cost, and high power
	 * allowed; getBestProvider uses it to rank the providers.
	 */
	private Criteria createCriteria(){
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(true);
		criteria.setBearingRequired(true);
		criteria.setSpeedRequired(true);
		criteria.setCostAllowed(false);
		criteria.setPowerRequirement(Criteria.POWER_HIGH);
		return criteria;
	}
	
	/**
	 * Null locations are dropped; a RemoteException from one client is printed and the loop goes
	 * on to the next client.
	 */
	private void dispatchLocation(Location loc){
		if(loc != null){
			for (Messenger client : clients) {
				try {
					client.send(Message.obtain(null, 
							111,
							loc));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The lint suppression hides only the build-time check; without location permission at
	 * runtime, requestLocationUpdates throws SecurityException.
	 */
	@SuppressLint("MissingPermission") 
	private void startLocationUpdates(){
		locationManager = (LocationManager)this.getSystemService(
				Context.LOCATION_SERVICE);
		
		provider = LocationManager.GPS_PROVIDER;
		String bestProvider = locationManager.getBestProvider(
				createCriteria(), true);
		// The best enabled provider for the criteria replaces the GPS default set just above. With
		// none enabled the GPS default stays, and its fixes come once it is turned on.
		if (bestProvider != null) {
			provider = bestProvider;
		}
		
		// A minimum time of 0 and distance of 0 ask for every fix the provider produces; callbacks
		// arrive on the calling thread's Looper, here the thread that ran onCreate.
		locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.log(logTag, "--onCreate--");
		clients = new ArrayList<Messenger>();
		messenger = new Messenger(clientHandler);
		//启动位置服务
		startLocationUpdates();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(locationManager != null){
			locationManager.removeUpdates(locationListener);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
