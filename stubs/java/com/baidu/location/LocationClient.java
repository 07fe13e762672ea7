package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import common.base.util.CoordinateConverter;

/**
 * Stand-in for the BD location SDK's client. It hands on the fixes of Android's LocationManager
 * (GPS provider when the option opens GPS, else the network provider), at most one per scan span,
 * to the registered listeners. Asked for "gcj02", it shifts the WGS-84 fix onto the GCJ-02 grid
 * used in mainland China (points outside China are left as they are).
 */
@SuppressLint("MissingPermission")
public class LocationClient {

	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started = false;

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	private String provider() {
		return option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}

	public void start() {
		if (!started) {
			locationManager.requestLocationUpdates(provider(), option.scanSpan, 0, fixListener, Looper.getMainLooper());
			started = true;
		}
	}

	public boolean isStarted() {
		return started;
	}

	// Hands on the provider's last known fix at once, if it has one.
	public void requestLocation() {
		if (started) {
			deliver(locationManager.getLastKnownLocation(provider()));
		}
	}

	public void stop() {
		if (started) {
			locationManager.removeUpdates(fixListener);
			started = false;
		}
	}

	private void deliver(Location fix) {
		if (fix == null)
			return;
		BDLocation location = new BDLocation();
		double[] d = "gcj02".equalsIgnoreCase(option.coorType) ? CoordinateConverter.offset(fix.getLatitude(), fix.getLongitude()) : new double[]{0, 0};
		location.setLatitude(fix.getLatitude() + d[0]);
		location.setLongitude(fix.getLongitude() + d[1]);
		location.setAltitude(fix.getAltitude());
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(location);
		}
	}
}
