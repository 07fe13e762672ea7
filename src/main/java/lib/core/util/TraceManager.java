package lib.core.util;

import android.content.Context;

import app.base.util.ShellUtil;

/** Switches the modem trace: state 1 puts USB in diag+adb mode, state 0 back to rndis+diag, with the bundled scripts. */
public class TraceManager {
	private final Context context;

	public TraceManager(Context context) {
		this.context = context;
	}

	public void setTraceState(int state) {
		String script = state == 1 ? "usb_diag_adb.sh" : "usb_rndis_diag.sh";
		ShellUtil.execShellCommand("sh " + context.getFilesDir() + "/" + script);
	}
}
