package com.baidu.location;

/**
 * Stand-in for the BD location SDK: what a LocationClient is asked for. The coordinate type
 * ("gcj02" or "wgs84"), the scan span in ms between fixes, and whether GPS may be used. Address
 * and priority have no use in the stand-in.
 */
public class LocationClientOption {
	String coorType = "gcj02";
	int scanSpan = 0;
	boolean openGps = false;

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setPriority(int priority) {
	}
}
