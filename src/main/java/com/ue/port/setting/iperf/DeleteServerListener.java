/*
 * Handles the Delete button of the saved-server list. When an entry is selected, it closes the
 * list and opens a confirmation dialog that passes the removal to DeleteConfirmListener.
 */
package com.ue.port.setting.iperf;

import android.content.DialogInterface;

import com.sparklite.test.R;

import app.dialog.MessageDialog;

class DeleteServerListener implements DialogInterface.OnClickListener{
	final String[] serverNames;
	final FtpServerSetting setting;
	
	DeleteServerListener(FtpServerSetting setting, String[] serverNames){
		this.setting = setting;
		this.serverNames = serverNames;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// selectedIndex stays -1 until the user taps an entry, so pressing Delete with nothing
		// chosen does nothing.
		if(setting.selectedIndex < 0 || setting.selectedIndex >= serverNames.length){
			return;
		}
		dialog.dismiss();
		MessageDialog.Builder builder = new MessageDialog.Builder(setting.context);
		// The prompt is the delete string, then the server name, then "?", with no separator
		// added.
		builder.setMessage(setting.context.getString(R.string.app_delete) + serverNames[setting.selectedIndex] + "?");
		builder.setNegativeButton(setting.context.getString(R.string.app_cancel), null);
		builder.setPositiveButton(setting.context.getString(R.string.app_ok), new DeleteConfirmListener(this));
		builder.create().show();
	}
	
}
