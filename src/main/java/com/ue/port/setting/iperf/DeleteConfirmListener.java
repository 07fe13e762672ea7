/*
 * Runs when the user confirms a deletion. It removes the saved FTP server named at the list
 * dialog's current selected index, found through the wrapped DeleteServerListener.
 */
package com.ue.port.setting.iperf;

import android.content.DialogInterface;

import app.ftp.plan.TaskPlanner;

class DeleteConfirmListener implements DialogInterface.OnClickListener{
	final DeleteServerListener listener;
	
	DeleteConfirmListener(DeleteServerListener listener){
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		TaskPlanner.getInstance(listener.setting.context).removeFtpServer(listener.serverNames[listener.setting.selectedIndex]);
	}
}
