package com.belvelia.fragmentparam;

/**
 * One cell as CellInfoManager records it and the cell adapters show it. Every value is kept as
 * the formatted text, "" when not available.
 */
public class CellRecord {
	public String time = "";
	public String mcc = "";
	public String mnc = "";
	public String band = "";
	public String earfcn = "";
	public String frequency = "";
	public String pci = "";
	public String rsrp = "";
	public String rsrq = "";
	public String sinr = "";
	public String rssi = "";
	public String nrRsrp = "";
	public String nrRsrq = "";
	public String nrSinr = "";
}
