/*
 * Edits one FTP server entry for either the upload or the download test, picked by mode. It loads
 * an entry from TaskPlanner into the form when built, and writes the form back into that JSON on
 * save. A new entry, index -1, is appended to the matching server list. Two icons start a remote
 * file browser whose result returns through setPathText. A history icon lists saved servers, which
 * the user can load into the form or delete. The owning screen learns of changes through handler
 * message 301.
 */
package com.ue.port.setting.iperf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.sparklite.test.R;
import com.ue.port.setting.browser.FtpFileBrowse;

import app.base.util.AppLog;
import app.ftp.core.model.FtpSiteConfig;
import app.dialog.MessageDialog;
import app.ftp.plan.SettingKeys;
import app.ftp.plan.TaskPlanner;

import org.json.JSONException;
import org.json.JSONObject;

public class FtpServerSetting extends BaseSettingFragment {

	private final String TAG = FtpServerSetting.class.getSimpleName();
	
	private EditText serverNameEdit;
	private EditText addressEdit;
	private EditText portEdit;
	private EditText userEdit;
	private EditText passwordEdit;
	private RadioButton ftpProtocolRadio;
	private RadioButton passiveRadio;
	private EditText downloadFileEdit;
	private EditText uploadFolderEdit;
	
	/**
	 * Also decides which path field is shown and saved: the upload folder for 1, the download file
	 * for anything else.
	 */
	private int mode = 1; //1 -- upload 2 -- download
	/**
	 * -1 means a new entry that saveDetailInfo appends to the server list; other values are
	 * positions in the existing upload or download list.
	 */
	private int serverIndex = -1;
	/**
	 * Package-visible so DeleteServerListener and DeleteConfirmListener can read which entry of
	 * the server list dialog is chosen.
	 */
	int selectedIndex = -1;
	private Dialog dialog = null;
	private JSONObject siteInfo = null;
	private Handler handler = null;
	private ServerClickListener clickListener = null;
	
	/**
	 * initWindowView runs inside the constructor, so mode, serverIndex and handler must be set
	 * before it loads and shows the entry.
	 */
	public FtpServerSetting(Fragment fragment, Handler handler, int mode, int index){
		super(fragment);
		this.mode = mode;
		this.serverIndex = index;
		this.handler = handler;
		initWindowView();
	}
	
	@Override
	protected void initView() {
		
	}	
	
	@Override
	protected int getLayoutId() {
		return R.layout.main_setting_ftpserver;	
	}

	/**
	 * Type matches the browser request code: 1 fills the download file field, 2 fills the upload
	 * folder field, and any other value is ignored.
	 */
	public void setPathText(int type, String path){
		EditText edit = null;
		if(type == 1){
			edit = downloadFileEdit;
		}else if(type ==2){
			edit = uploadFolderEdit;
		}
		if(edit != null){
			edit.setText(path);
		}
	}
	
	/**
	 * Any empty connection field stops the browse before an Intent is built. validateField
	 * returning true means the check failed.
	 */
	private void openFileBrowser(int type){
		if(validateField(addressEdit, R.string.setting_ping_ip)){
			return;
		}
		if(validateField(portEdit, R.string.main_udp_port)){
			return;
		}
		if(validateField(userEdit, R.string.setting_ftp_user)){
			return;
		}
		if(validateField(passwordEdit, R.string.setting_ftp_password)){
			return;
		}
		// Starts at the root. In upload mode a non-empty folder gets a trailing slash, so "data"
		// becomes "data/". In download mode the file path is used as typed.
		String path = "/";
		if(mode == 1){
			if(!validateField(uploadFolderEdit, R.string.setting_ftp_upfolder)){
				path = uploadFolderEdit.getText().toString();
				if(!path.endsWith("/")){
					path += "/";
				}
			}
		}else{
			if(!validateField(downloadFileEdit, R.string.setting_ftp_downfile)){
				path = downloadFileEdit.getText().toString();
			}
		}
		Intent intentFtp = new Intent(context, FtpFileBrowse.class);
		// The port text must parse as an int, or Integer.parseInt throws NumberFormatException.
		FtpSiteConfig site = new FtpSiteConfig(addressEdit.getText().toString(), Integer.parseInt(portEdit.getText().toString()), userEdit.getText().toString(), passwordEdit.getText().toString(), path, passiveRadio.isChecked());
		intentFtp.putExtra("ftpserver", site);
		intentFtp.putExtra("browserType", type);
		// The request code equals the browser type, so the result can be routed back to
		// setPathText with the same number.
		fragment.startActivityForResult(intentFtp, type);
	}
	
	/**
	 * Fills the connection fields from a site object. A protocol of exactly "ftp" checks the FTP
	 * radio, and anything else checks the SFTP one. Passive true checks the passive radio, and
	 * false checks the active one. A missing key aborts the remaining fields, and the
	 * JSONException is logged.
	 */
	private void showFtpServerInfo(JSONObject serverSite){
		if(serverSite != null){
			try {
				RadioButton button;
				if(serverSite.getString(SettingKeys.FTPProtocol.name()).equals("ftp")){
					button = ftpProtocolRadio;
				}else{
					button = (RadioButton) rootView.findViewById(R.id.rb_issftp);
				}
				button.setChecked(true);
				if(serverSite.getBoolean(SettingKeys.Passive.name())){
					button = passiveRadio;
				}else{
					button = (RadioButton) rootView.findViewById(R.id.rb_isactive);
				}
				button.setChecked(true);
				serverNameEdit.setText(serverSite.getString(SettingKeys.Name.name()));
				serverNameEdit.setSelection(serverNameEdit.getText().length());
				addressEdit.setText(serverSite.getString(SettingKeys.Address.name()));
				portEdit.setText(serverSite.getString(SettingKeys.Port.name()));
				userEdit.setText(serverSite.getString(SettingKeys.User.name()));
				passwordEdit.setText(serverSite.getString(SettingKeys.Pass.name()));
			} catch (JSONException e) {
				AppLog.logException(TAG, "showFtpServerInfo", e);
			}
		}
	}
	
	/**
	 * Binds all clickable views to one ServerClickListener and caches the form fields. It then
	 * loads the entry for mode and serverIndex and shows only the path row for that mode.
	 */
	private void initWindowView() {
		clickListener = new ServerClickListener();
		
		((LinearLayout)rootView.findViewById(R.id.ll_button_save)).setOnClickListener(clickListener);
		((LinearLayout)rootView.findViewById(R.id.ll_button_cancel)).setOnClickListener(clickListener);
		
		((ImageView)rootView.findViewById(R.id.iv_ft_openfile)).setOnClickListener(clickListener);
		((ImageView)rootView.findViewById(R.id.iv_ft_opendirectory)).setOnClickListener(clickListener);
		((ImageView) rootView.findViewById(R.id.iv_ft_historyserv)).setOnClickListener(clickListener);
		
		try{
			ftpProtocolRadio = (RadioButton) rootView.findViewById(R.id.rb_isftp);
			passiveRadio = (RadioButton) rootView.findViewById(R.id.rb_ispassive);
			serverNameEdit = (EditText)rootView.findViewById(R.id.et_ftp_servername);
			addressEdit = (EditText)rootView.findViewById(R.id.et_ftp_server);
			portEdit = (EditText) rootView.findViewById(R.id.et_ftp_port);
			userEdit = (EditText)rootView.findViewById(R.id.et_ftp_user);
			passwordEdit = (EditText) rootView.findViewById(R.id.et_ftp_password);
			downloadFileEdit = (EditText) rootView.findViewById(R.id.et_ftp_downfile);
			uploadFolderEdit = (EditText) rootView.findViewById(R.id.et_ftp_upfolder);		
			
			if(mode == 1){
				siteInfo = TaskPlanner.getInstance(context).getUploadServer(serverIndex);
				((LinearLayout) rootView.findViewById(R.id.ll_upload_folder)).setVisibility(View.VISIBLE);
				uploadFolderEdit.setText(siteInfo.getString(SettingKeys.StorePath.name()));
			}else{
				siteInfo = TaskPlanner.getInstance(context).getDownloadServer(serverIndex);
				((LinearLayout) rootView.findViewById(R.id.ll_download_file)).setVisibility(View.VISIBLE);
				downloadFileEdit.setText(siteInfo.getString(SettingKeys.File.name()));
			}
			// The nested FTPSite object holds the connection settings. The path sits on the outer
			// entry.
			showFtpServerInfo(siteInfo.getJSONObject(SettingKeys.FTPSite.name()));
		}catch(JSONException e){
			AppLog.logException(TAG, "initWindowView", e);
		}
	}
	
	@Override
	protected boolean saveDetailInfo(){
		if(validateField(serverNameEdit, R.string.setting_ftp_servername)){
			return false;
		}
		if(validateField(addressEdit, R.string.setting_ping_ip)){
			return false;
		}
		if(validateField(portEdit, R.string.main_udp_port)){
			return false;
		}
		if(validateField(userEdit, R.string.setting_ftp_user)){
			return false;
		}
		if(validateField(passwordEdit, R.string.setting_ftp_password)){
			return false;
		}
		try{
			// With no loaded entry nothing is written, yet the method still returns true.
			if(siteInfo != null){
				if(mode == 1){
					if(validateField(uploadFolderEdit, R.string.setting_ftp_upfolder)){
						return false;
					}					
					siteInfo.put(SettingKeys.StorePath.name(), uploadFolderEdit.getText().toString());
				}else{
					if(validateField(downloadFileEdit, R.string.setting_ftp_downfile)){
						return false;
					}
					siteInfo.put(SettingKeys.File.name(), downloadFileEdit.getText().toString());
				}
			
				// Each put replaces the key in the nested FTPSite object. The port is stored as a
				// number, and the other fields are stored as strings or booleans.
				siteInfo.getJSONObject(SettingKeys.FTPSite.name()).put(SettingKeys.Name.name(), serverNameEdit.getText().toString());
				siteInfo.getJSONObject(SettingKeys.FTPSite.name()).put(SettingKeys.Address.name(), addressEdit.getText().toString());
				siteInfo.getJSONObject(SettingKeys.FTPSite.name()).put(SettingKeys.Port.name(), Integer.parseInt(portEdit.getText().toString()));
				siteInfo.getJSONObject(SettingKeys.FTPSite.name()).put(SettingKeys.User.name(), userEdit.getText().toString());
				siteInfo.getJSONObject(SettingKeys.FTPSite.name()).put(SettingKeys.Pass.name(), passwordEdit.getText().toString());
				// Protocol is stored as "ftp" when the FTP radio is checked, otherwise "sftp",
				// which is the value showFtpServerInfo reads back.
				siteInfo.getJSONObject(SettingKeys.FTPSite.name()).put(SettingKeys.FTPProtocol.name(), ftpProtocolRadio.isChecked() ? "ftp" : "sftp");
				siteInfo.getJSONObject(SettingKeys.FTPSite.name()).put(SettingKeys.Passive.name(), passiveRadio.isChecked());

				// Only new entries are appended. An existing entry is changed by the puts above on
				// the siteInfo object already obtained from TaskPlanner.
				if(serverIndex == -1){
					if(mode == 1){
						TaskPlanner.getInstance(context).getUploadServers().put(siteInfo);	
					}else{
						TaskPlanner.getInstance(context).getDownloadServers().put(siteInfo);
					}
				}				
				
				// 301 is sent before saveFtpServer runs. FtpUploadSetting answers it by refreshing
				// its server list adapter.
				if(handler != null){
					handler.sendEmptyMessage(301);
				}
				
				// Only the nested FTPSite connection object goes to saveFtpServer, not the outer
				// entry with its path.
				TaskPlanner.getInstance(context).saveFtpServer(siteInfo.getJSONObject(SettingKeys.FTPSite.name()));
			}
		}catch(JSONException e){
			AppLog.logException(TAG, "saveDetailInfo", e);
		}
		// A JSONException during the writes is logged, and true is still returned.
		return true;
	}
	
	private void showServerList(){
		// Reset so a choice from an earlier list does not carry into this one.
		selectedIndex = -1;
		final String[] serverNames = TaskPlanner.getInstance(context).getServerNames();
		MessageDialog.Builder builder = new MessageDialog.Builder(context);
		// Passing -1 starts the list with no entry checked. Each tap stores the tapped position in
		// selectedIndex.
		builder.setSingleChoiceItems(serverNames, -1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
			}
		} );
		builder.setTitle(R.string.setting_ftp_list);
		builder.setNegativeButton(R.string.app_cancel, null);
		// The names array captured here is shared with the delete listener, so both use the same
		// index space.
		builder.setNeutralButton(R.string.app_delete, new DeleteServerListener(this, serverNames));
		builder.setPositiveButton(R.string.app_ok, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Same guard as Delete: OK with no valid selection does nothing.
				if(selectedIndex < 0 || selectedIndex >= serverNames.length){
					return;
				}
				dialog.dismiss();
				// Loading a saved server fills only the connection fields. The path fields and
				// siteInfo keep their current values until save.
				showFtpServerInfo(TaskPlanner.getInstance(context).getFtpServerInfo(serverNames[selectedIndex]));
			}
			
		});
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * The base onClick runs first. After it, icon 1 browses for a download file, icon 2 browses
	 * for an upload folder, and the history icon opens the saved-server list.
	 */
	class ServerClickListener extends BaseClickListener{

		@Override
		public void onClick(View v) {
			super.onClick(v);
			switch(v.getId()){
			case R.id.iv_ft_openfile:
				openFileBrowser(1);
				break;
			case R.id.iv_ft_opendirectory:
				openFileBrowser(2);
				break;
			case R.id.iv_ft_historyserv:
				showServerList();
				break;
			}
		}		
		
	}
}
