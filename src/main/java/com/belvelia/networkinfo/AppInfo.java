/*
 * Holds an app's uid together with its display label.
 */
package com.belvelia.networkinfo;

public class AppInfo {
	public int uid = -1;
	public String label = null;
	
	public AppInfo(int uid) {
		this.uid = uid;
	}
}
