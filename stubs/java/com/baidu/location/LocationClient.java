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

/**
 * Stand-in for the BD location SDK's client. It hands on the fixes of Android's LocationManager
 * (GPS provider when the option opens GPS, else the network provider), at most one per scan span,
 * to the registered listeners. Asked for "gcj02", it shifts the WGS-84 fix onto the GCJ-02 grid
 * used in mainland China (points outside China are left as they are).
 */
@SuppressLint("MissingPermission")
public class LocationClient {
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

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
		double[] d = "gcj02".equalsIgnoreCase(option.coorType) ? gcjOffset(fix.getLatitude(), fix.getLongitude()) : new double[]{0, 0};
		location.setLatitude(fix.getLatitude() + d[0]);
		location.setLongitude(fix.getLongitude() + d[1]);
		location.setAltitude(fix.getAltitude());
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(location);
		}
	}

	// The GCJ-02 shift (lat, lon) at a WGS-84 point
	private static double[] gcjOffset(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return new double[]{0, 0};
		}
		double x = lon - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[]{dLat, dLon};
	}
}
