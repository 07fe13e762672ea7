package com.belvelia.networkinfo;

/**
 * One uid's bytes for the day: Wi-Fi and mobile, each received and sent, with their sums.
 */
public class NetUsage {
	public AppInfo appInfo = null;
	public long total = 0;
	public long wifi = 0;
	public long mobile = 0;
	public long wifiRx = 0;
	public long wifiTx = 0;
	public long mobileRx = 0;
	public long mobileTx = 0;
	
	public void reset() {
		total = 0;
		wifi = 0;
		mobile = 0;
		wifiRx = 0;
		wifiTx = 0;
		mobileRx = 0;
		mobileTx = 0;
	}
}
