/*
 * Settings form for the multi-FTP upload test. It reads each value from TaskPlanner's upload map,
 * lets the user pick one of three end conditions (time, file or size), and writes the values back
 * on save. It also lists upload servers. Tapping an entry or the add icon opens FtpServerSetting
 * in upload mode. That dialog signals changes with message 301, which this class's handler turns
 * into a list refresh. File browser results reach onFileSelected, where request code 3 is the
 * local file and other codes are forwarded to the open server dialog.
 */
package com.ue.port.setting.iperf;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sparklite.test.R;
import com.ue.port.setting.browser.FileBrowse;

import app.ftp.plan.ConfigKeys;
import app.ftp.plan.SettingKeys;
import app.ftp.plan.TaskPlanner;

public class FtpUploadSetting extends BaseSettingFragment{

	private EditText testTimesEdit;
	private EditText localPathEdit;
	private EditText timeoutEdit;
	private EditText uploadSizeEdit;
	private EditText threadsEdit;
	private EditText noFlowTimeoutEdit;
	private EditText circleTimesEdit;
	private ListView serverListView;
	private LinearLayout timeLayout;
	private LinearLayout fileLayout;
	private LinearLayout sizeLayout;
	private RadioButton timeRadio;
	private RadioButton fileRadio;
	private RadioButton sizeRadio;
	private ServerListAdapter serverAdapter;
	private UploadClickListener clickListener = null;
	private FtpServerSetting serverFragment = null;
	/**
	 * Passed to every FtpServerSetting this class opens, so their save can refresh the server
	 * list.
	 */
	private Handler handler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			if(msg.what == 301){
				serverAdapter.notifyDataSetChanged();
			}
		}
		
	};
	
	public FtpUploadSetting(Fragment fragment){
		super(fragment);
	}
	
	/**
	 * Schema "time" checks the time radio, "file" checks the file radio, and any other stored
	 * value checks the size radio. updateUploadMode is then called directly so the right panel
	 * shows before any change event.
	 */
	@Override
	protected void initView() {
		clickListener = new UploadClickListener();
		
		((TextView) rootView.findViewById(R.id.tv_ftptitle)).setText(R.string.setting_ftpul);
		
		((LinearLayout)rootView.findViewById(R.id.ll_button_save)).setOnClickListener(clickListener);
		((LinearLayout)rootView.findViewById(R.id.ll_button_cancel)).setOnClickListener(clickListener);
		
		((ImageView) rootView.findViewById(R.id.iv_ft_add)).setOnClickListener(clickListener);
		((ImageView) rootView.findViewById(R.id.iv_ftp_localfile)).setOnClickListener(clickListener);
		
		timeRadio = ((RadioButton) rootView.findViewById(R.id.rb_bytime));
		fileRadio = ((RadioButton) rootView.findViewById(R.id.rb_byfile));
		sizeRadio = ((RadioButton) rootView.findViewById(R.id.rb_bysize));
		
		timeLayout = (LinearLayout) rootView.findViewById(R.id.ll_testtime_bytime);
		fileLayout = (LinearLayout) rootView.findViewById(R.id.ll_testtime_byfile);
		sizeLayout = (LinearLayout) rootView.findViewById(R.id.ll_testtime_bysize);
		
		RadioButton button = timeRadio;
		if(TaskPlanner.getInstance(context).getMftpUlValue(SettingKeys.UploadSchema.name()).equals("time")){
			button = timeRadio;
		}else if(TaskPlanner.getInstance(context).getMftpUlValue(SettingKeys.UploadSchema.name()).equals("file")){
			button = fileRadio;
		}else{
			button = sizeRadio;
		}
		button.setChecked(true);
		RadioGroup modeGroup = (RadioGroup) rootView.findViewById(R.id.rg_testmode);
		modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateUploadMode();
			}
		});
		testTimesEdit = (EditText) rootView.findViewById(R.id.et_ftp_testtimes);
		testTimesEdit.setText(TaskPlanner.getInstance(context).getMftpUlValue(SettingKeys.UploadTime.name()));
		localPathEdit = (EditText) rootView.findViewById(R.id.et_ftp_localpath);
		localPathEdit.setText(TaskPlanner.getInstance(context).getMftpUlValue(SettingKeys.FilePath.name()));
		timeoutEdit = (EditText) rootView.findViewById(R.id.et_ftp_timeout);
		timeoutEdit.setText(TaskPlanner.getInstance(context).getMftpUlValue(SettingKeys.UploadTimeout.name()));
		uploadSizeEdit = (EditText) rootView.findViewById(R.id.et_ftp_ulsize);
		uploadSizeEdit.setText(TaskPlanner.getInstance(context).getMftpUlValue(SettingKeys.FileSize.name()));
		threadsEdit = (EditText)rootView.findViewById(R.id.et_ftp_threads);
		threadsEdit.setText(TaskPlanner.getInstance(context).getMftpUlValue(SettingKeys.Thread.name()));
		noFlowTimeoutEdit = (EditText)rootView.findViewById(R.id.et_ftp_notflowtimeout);
		noFlowTimeoutEdit.setText(TaskPlanner.getInstance(context).getMftpUlValue(SettingKeys.NoFlowTimeout.name()));
		
		circleTimesEdit = (EditText)rootView.findViewById(R.id.et_ftp_circletimes);
		circleTimesEdit.setText(TaskPlanner.getInstance(context).getMftpUlValue(ConfigKeys.TestTimes.name()));
		
		// Must run after testTimesEdit, localPathEdit and uploadSizeEdit are bound, because
		// updateUploadMode moves the cursor in whichever of them is shown.
		updateUploadMode();
		
		serverListView = (ListView) rootView.findViewById(R.id.lv_ftp_serverlist);
		serverAdapter = new ServerListAdapter(context);
		// The adapter is given the upload server list object returned by TaskPlanner.
		// FtpServerSetting appends new entries to that list before it sends 301.
		serverAdapter.setData(TaskPlanner.getInstance(context).getUploadServers());
		serverListView.setAdapter(serverAdapter);
		serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position becomes serverIndex, so the dialog edits that existing upload
				// entry.
				serverFragment = new FtpServerSetting(fragment, handler, 1, position);
				serverFragment.show();
			}
			
		});
	}
	
	/**
	 * Shows exactly one of the three panels and puts the cursor at the end of its field. The size
	 * branch returns early because it already hid the other two panels, while the time and file
	 * branches hide the size panel at the end.
	 */
	private void updateUploadMode(){
		if(timeRadio.isChecked()){
			timeLayout.setVisibility(View.VISIBLE);
			testTimesEdit.setSelection(testTimesEdit.getText().length());
			testTimesEdit.setFocusable(true);
			fileLayout.setVisibility(View.GONE);
		}else if(fileRadio.isChecked()){
			timeLayout.setVisibility(View.GONE);
			fileLayout.setVisibility(View.VISIBLE);
			localPathEdit.setFocusable(true);
			localPathEdit.setSelection(localPathEdit.getText().length());
		}else{
			fileLayout.setVisibility(View.GONE);
			timeLayout.setVisibility(View.GONE);
			sizeLayout.setVisibility(View.VISIBLE);
			uploadSizeEdit.setFocusable(true);
			uploadSizeEdit.setSelection(uploadSizeEdit.getText().length());
			return;
		}
		sizeLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Type 3 comes from the local file browser started by the localfile icon. Types 1 and 2 belong
	 * to the server dialog's remote browser and are dropped if no dialog was opened.
	 */
	public void onFileSelected(int type, String path){
		if(type == 3){
			localPathEdit.setText(path);
			localPathEdit.setSelection(localPathEdit.getText().length());
		}else if(serverFragment != null){
			serverFragment.setPathText(type, path);
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.main_setting_ftpul;
	}
	
	@Override
	protected boolean saveDetailInfo() {
		if(validateField(threadsEdit, R.string.setting_ftp_threads)){
			return false;
		}
		if(validateField(testTimesEdit, R.string.setting_ftp_testtimes)){
			return false;
		}
		if(validateField(timeoutEdit, R.string.setting_ftp_timeout)){
			return false;
		}
		if(validateField(circleTimesEdit, R.string.setting_bwt_circletimes)){
			return false;
		}
		if(validateField(noFlowTimeoutEdit, R.string.setting_ftp_notflowtimeout)){
			return false;
		}
		if(timeRadio.isChecked()){
			if(validateField(testTimesEdit, R.string.setting_ftp_testtimes)){
				return false;
			}
			TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.UploadTime.name(), Integer.parseInt(testTimesEdit.getText().toString()));
			TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.UploadSchema.name(), "time");
		}else if(fileRadio.isChecked()){
			if(validateField(localPathEdit, R.string.setting_ftp_filepath)){
				return false;
			}
			if(validateField(timeoutEdit, R.string.setting_ftp_timeout)){
				return false;
			}
			TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.FilePath.name(), localPathEdit.getText().toString());
			TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.UploadTimeout.name(), Integer.parseInt(timeoutEdit.getText().toString()));
			TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.UploadSchema.name(), "file");
		}else{
			if(validateField(uploadSizeEdit, R.string.setting_ftp_ulsize)){
				return false;
			}
			TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.FileSize.name(), Integer.parseInt(uploadSizeEdit.getText().toString()));
			TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.UploadSchema.name(), "size");
		}
		// These three apply to every mode. Any of them that is not numeric makes Integer.parseInt
		// throw NumberFormatException.
		TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.NoFlowTimeout.name(), Integer.parseInt(noFlowTimeoutEdit.getText().toString()));
		TaskPlanner.getInstance(context).setMftpUlValue(SettingKeys.Thread.name(), Integer.parseInt(threadsEdit.getText().toString()));
		TaskPlanner.getInstance(context).setMftpUlValue(ConfigKeys.TestTimes.name(), Integer.parseInt(circleTimesEdit.getText().toString()));
		// Stores the updated values through TaskPlanner once all setMftpUlValue calls are done.
		TaskPlanner.getInstance(context).save();
		return true;
	}
	
	class UploadClickListener extends BaseClickListener{

		@Override
		public void onClick(View v) {
			super.onClick(v);
			switch(v.getId()){
			case R.id.iv_ft_add:
				// Index -1 makes the dialog append a new upload server on save.
				serverFragment = new FtpServerSetting(fragment, handler, 1, -1);
				serverFragment.show();
				break;
			case R.id.iv_ftp_localfile:
				Intent intent = new Intent(context, FileBrowse.class);
				// Request code 3 must match the type 3 branch in onFileSelected.
				fragment.startActivityForResult(intent, 3);
				break;
			}
		}
		
	}
}
