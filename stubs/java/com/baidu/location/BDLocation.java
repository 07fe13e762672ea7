package com.baidu.location;

/**
 * Stand-in for the BD location SDK: one location fix, in the coordinate type the client's option
 * asked for.
 */
public class BDLocation {
	private double latitude;
	private double longitude;
	private double altitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	void setAltitude(double altitude) {
		this.altitude = altitude;
	}
}
