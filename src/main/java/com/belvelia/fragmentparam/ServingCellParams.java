package com.belvelia.fragmentparam;

/**
 * CDMA/EVDO values of the serving cell, formatted text, "" when not available.
 */
public class ServingCellParams {
	public String dbm = "";
	public String evdoSnr = "";
	public String cdmaDbm = "";
	public String evdoDbm = "";
	public String cdmaEcio = "";
	public String evdoEcio = "";
}
